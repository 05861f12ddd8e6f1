/*
 * Draws each game frame onto the shared 240x320 Graphics held in GameState and runs the per-frame
 * entity logic that goes with the drawing. paint() and paintScene() are the two frame entry
 * points; paintScene() either scrolls the story text over the world map or draws the scene. A
 * scene frame clears the screen, then draws the tile map, the walker and entities in depth order,
 * the combo counter, the overlay tiles, the weather and the curtain, the sliding HUD panels, and
 * then the menu and flash layers. updateEntities() also triggers boss dialogs, sets hint flags,
 * removes dead entities, and credits task counts and gold when an entity's marker is hit. Shared
 * state lives in static GameState fields and on the game object, and resetClip() is called between
 * layers because several steps narrow the clip.
 */
import javax.microedition.lcdui.Image;

public class GameRenderer {
	/**
	 * Source of every image, entity array, hero and per-level counter used here; set once by the
	 * constructor.
	 */
	GameState game;

	/**
	 * Set in paintScene() on stages 2 and 4 at task 0 once the player's posX passes 35. While it
	 * is set, hero.counts[0] drops by one every 13th frame, and the flag clears when the count
	 * would go below zero.
	 */
	boolean bossReady;

	// 形如"0123456789/"的数字图片
	int[][] spriteRects = {
			{ 99, 36, 24, 36 },
			{ 0, 0, 17, 36 },
			{ 17, 0, 24, 36 },
			{ 41, 0, 25, 36 },
			{ 66, 0, 25, 36 },
			{ 91, 0, 24, 36 },
			{ 0, 36, 25, 36 },
			{ 25, 36, 25, 36 },
			{ 50, 36, 25, 36 },
			{ 75, 36, 24, 36 },
			{ 0, 72, 47, 50 },
			{ 49, 72, 56, 60 } };
			
	/**
	 * Sheet cut by spriteRects: drawNumber() uses entry n for digit n and entry 10 +
	 * GameState.comboIcon for the icon after the number.
	 */
	public Image digitSheet;
	/**
	 * Alternates 0, 1, 0, ... through advanceFrame(), once per drawn menu panel. It is added to
	 * each smallSpriteRects base index, so every action button flips between two neighbouring
	 * sprites.
	 */
	int iconFrame;
	int unusedCounter;// 未使用

	// 帮助提示文字
	String[] helpLines = {
			"上下左右,2468鍵移動.", "5,ok鍵攻擊", "9鍵回復一格氣力(需消耗品)", "7鍵回復定量血氣(需消耗品)",
			"1鍵施放衝擊波(消耗一格氣力)", "3鍵施放旋風斬(消耗一格氣力)", "本小節過後將遺忘所有技能!",
			"您可以在回城後去冥想崖去學習技能!", "您可以在回城後去神器穀購買武器!", "您可以在回城後去神泉購買道具!",
			"您可以在回城後去任務房開始主線任務!", "本遊戲為多重卷軸動作遊戲.", "您可以通過試煉增強自己的實力.",
			"您可以完成系列關卡任務直到通關.", "祝您遊戲愉快!", "", "", "" };

	/**
	 * Counts drawHelpText() calls; when it passes 40 it returns to 0 and the page advances. Its
	 * parity picks the text colour.
	 */
	int helpTimer;
	/**
	 * Index into helpLines; it stops at 15, which is an empty entry, so the tips end on a blank.
	 * Entries 16 and 17 are never reached.
	 */
	int helpPage;

	// -----------------------------------------------------------------
	GameRenderer(GameState g) {
		game = g;
	}

	// -----------------------------------------------------------------
	public void paint() {
		// A blank screen only gets the black fill, with no game logic run, so entities, timers and
		// counters do not advance on such frames.
		if (GameState.screenBlank) {
			GameState.graphics.setColor(0);
			GameState.graphics.fillRect(0, 0, 240, 320);
		} else {
			game.prepareFrame();
			GameState.graphics.setColor(0);
			GameState.graphics.fillRect(0, 0, 240, 320);
			// The map is skipped when mapHidden is set on stages 1 to 4 or townMapHidden on stage
			// 0; any other stage value always draws it.
			if (!(GameState.mapHidden && GameState.stage == 4)) {
				if (!(GameState.mapHidden && GameState.stage == 3)) {
					if (!(GameState.mapHidden && GameState.stage == 2)) {
						if (!(GameState.mapHidden && GameState.stage == 1)) {
							if (!(GameState.townMapHidden && GameState.stage == 0)) {
								TileMap.drawMapView(GameState.cameraX, GameState.cameraY);
							}
						}
					}
				}
			}
			// drawMapView may leave a narrowed clip, so the full screen is restored before sprites
			// are drawn.
			GameState.resetClip();
			// Depth order: when the stage 1 walker is higher on screen than the player, it is
			// drawn first and entities overlap it; otherwise it is drawn after them. For example,
			// walkerY 100 with player screenY 150 draws the walker first.
			if (TileMap.walkerY < GameState.player.screenY) {
				if (TileMap.walkerImage != null) {
					if (GameState.stage == 1) {
						TileMap.updateWalker(GameState.cameraX, GameState.cameraY);
					}
				}
				updateEntities();
			} else {
				updateEntities();
				if (TileMap.walkerImage != null) {
					if (GameState.stage == 1) {
						TileMap.updateWalker(GameState.cameraX, GameState.cameraY);
					}
				}
			}
			// While the combo shows, its count is drawn at (140, 80). Once it is hidden, the count
			// returns to 1 so the next combo starts fresh.
			if (GameState.showCombo) {
				drawNumber(GameState.comboCount, 140, 80);
				GameState.updateCombo();
			} else {
				GameState.comboCount = 1;
			}

			// The gold popup follows the player, 10 px left of and 90 px above the player's screen
			// position.
			game.hero.drawGoldPopup(GameState.player.screenX - 10, GameState.player.screenY - 90);

			GameState.resetClip();
			// Uses the same hide rules as the base map, and runs after the entities so these tiles
			// cover them.
			if (!(GameState.mapHidden && (GameState.stage == 1 || GameState.stage == 2 || GameState.stage == 3 || GameState.stage == 4))) {
				if (!(GameState.townMapHidden && GameState.stage == 0)) {
					TileMap.drawOverlayTiles(GameState.cameraX, GameState.cameraY);
				}
			}

			if (GameState.stage == 2) {
				for (int i = 0; i < 3; i++) {
					// Three copies 240 px apart, anchored at world x 50 and y 320 and shifted by
					// the camera, so the weather scrolls with the map. With cameraX 0 they sit at
					// x 50, 290 and 530.
					GameState.weatherSprite.drawFrame(GameState.weatherImage, 50 - GameState.cameraX + i
							* 240, 320 - GameState.cameraY, false, false,
							GameState.weatherFrame);
				}
				// Cycles the weather animation through frames 0 to 3.
				GameState.weatherFrame++;
				if (GameState.weatherFrame > 3) {
					GameState.weatherFrame = 0;
				}
			}

			GameState.resetClip();
			// While curtainStep is below 8, the screen is cut into 107 strips 3 px tall. Strip i
			// is clipped at y = 3i and the image is drawn at 3(i - curtainStep), so every strip
			// shows the same band of the image starting at row 3*curtainStep. For example, step 2
			// repeats rows 6 to 8 down the screen. From step 8 on the screen is black.
			if (GameState.stage == 4 && GameState.curtainActive) {
				if (game.curtainStep < 8) {
					for (int i = 0; i < 320 / 3 + 1; i++) {
						GameState.graphics.setClip(0, i * 3, 240,
								3);
						GameState.graphics.drawImage(game.curtainImage, 0, (i - game.curtainStep) * 3, 20);
					}
				} else {
					GameState.graphics.setColor(0);
					GameState.graphics.fillRect(0, 0, 240, 320);
				}
			}

			GameState.resetClip();
			// 绘制menu菜单栏
			drawMenuPanel();
			if (GameState.stage == 0) {
			}
			game.drawOverlay();

			GameState.resetClip();// 返回时必须set clip!
			// The button strip is drawn only while a weapon effect is active.
			if (GameState.weaponEffect != -1) {
				game.hero.drawButtons(-10, 10, 1, 28, 26);
			}

			GameState.resetClip();// 返回时必须set clip!
			// spareCounter grows by one each frame, and every 13th frame removes one unit of
			// remainingTime, which is held at 0. This counter is shared with the bossReady
			// countdown in paintScene().
			game.hero.spareCounter++;
			if (game.hero.spareCounter % 13 == 0) {
				game.hero.remainingTime--;
				if (game.hero.remainingTime < 0) {
					game.hero.remainingTime = 0;
				}
			}
			// Runs on every frame while time is 0 and the player state is not 15, so
			// setGameState(0) and updateReturnCountdown(1) repeat until one of those changes.
			if (game.hero.remainingTime == 0) {
				if (PlayerActor.state != 15) {
					game.setGameState(0);
					game.hero.updateReturnCountdown(1);
				}
			}
			game.hero.drawRemainingTime();

			// Compact mode never draws the menu, even when it is open.
			if (GameState.menuOpen) {
				if (!GameState.compactMode) {
					game.drawMenu();
				}
			}

			// Shows flashImages 0, 1 and 2 on three frames, then clears the flag on the fourth.
			// Large layout draws at (37, 15) without a clip; otherwise the image is clipped to
			// 60x60 at (1, -4). flashFrame is not reset here.
			if (GameState.flashActive) {
				if (GameState.flashFrame > 2) {
					GameState.flashActive = false;
				} else {
					int size = 60;
					if (GameState.largeLayout) {
						if (!GameState.compactMode) {
							GameState.graphics.drawImage(game.flashImages[GameState.flashFrame],
									37, 15, 20);
						}
					} else {
						if (!GameState.compactMode) {
							GameState.graphics.setClip(1, -4, size, size);
							GameState.graphics.drawImage(game.flashImages[GameState.flashFrame],
									1, -4, 20);
						}
					}
				}
				GameState.flashFrame++;
			}
		}
	}

	// -----------------------------------------------------------------
	public void paintScene() {
		// Outside the story, the world images are released (references set to null) each frame.
		// The story branch reloads them lazily when it is shown again.
		if (!game.showingStory) {
			if (!GameState.compactMode) {
				if (game.worldImage != null) {
					game.worldImage = null;
				}
			}

			for (int i = 0; i < 5; i++) {
				if (game.worldMarks[i] != null) {
					game.worldMarks[i] = null;
				}
			}

			if (GameState.screenBlank) {
				GameState.graphics.setColor(0);
				GameState.graphics.fillRect(0, 0, 240, 320);
			} else {
				game.prepareFrame();
				GameState.graphics.setColor(0);
				GameState.graphics.fillRect(0, 0, 240, 320);
				if (!(GameState.mapHidden && GameState.stage == 4)) {
					if (!(GameState.mapHidden && GameState.stage == 3)) {
						if (!(GameState.mapHidden && GameState.stage == 2)) {
							if (!(GameState.mapHidden && GameState.stage == 1)) {
								if (!(GameState.townMapHidden && GameState.stage == 0)) {
									TileMap.drawMapView(GameState.cameraX,
											GameState.cameraY);
								}
							}
						}
					}
				}
				GameState.resetClip();

				if (GameState.stage == 0) {
				}

				if (GameState.stage == 1) {
				}

				if (GameState.stage == 2) {
					if (GameState.weatherImage != null) {
					}
				}

				GameState.resetClip();

				// The boss countdown runs only while a weapon effect is active and
				// hero.pendingFlag is clear.
				if (GameState.weaponEffect != -1) {
					if (!game.hero.pendingFlag) {
						if ((GameState.stage == 2 && game.hero.taskIndex == 0 && GameState.player.posX > 35)
								|| (GameState.stage == 4 && game.hero.taskIndex == 0 && GameState.player.posX > 35)) {
							bossReady = true;
						}
						if (bossReady) {
							game.hero.spareCounter++;
							if (game.hero.spareCounter % 13 == 0) {
								// Uses the same every-13th-frame rhythm as paint(), so counts[0]
								// falls by about one unit per 13 frames until it would go
								// negative. It is then held at 0 and bossReady ends.
								game.hero.counts[0]--;
								if (game.hero.counts[0] < 0) {
									game.hero.counts[0] = 0;
									bossReady = false;
								}
							}
						}
					}
				}

				if (TileMap.walkerY < GameState.player.screenY) {
					if (TileMap.walkerImage != null) {
						if (GameState.stage == 1) {
							TileMap.updateWalker(GameState.cameraX,
									GameState.cameraY);
						}
					}
					updateEntities();
				} else {
					updateEntities();
					if (TileMap.walkerImage != null) {
						if (GameState.stage == 1) {
							TileMap.updateWalker(GameState.cameraX,
									GameState.cameraY);
						}
					}
				}

				if (GameState.showCombo) {
					drawNumber(GameState.comboCount, 140, 80);
					GameState.updateCombo();
				} else {
					GameState.comboCount = 1;
				}

				game.hero.drawGoldPopup(GameState.player.screenX - 10, GameState.player.screenY - 90);

				// Help tips show only in stage 0, section 0, before the story is done, with no
				// menu or dialog open.
				if (!game.storyDone) {
					if (!GameState.menuOpen) {
						if (GameState.stage == 0) {
							if (GameState.section == 0) {
								if (!GameState.inDialog) {
									drawHelpText();
								}
							}
						}
					}
				}

				if (BattleScreen.debugDraw) {
				}

				GameState.resetClip();
				if (!(GameState.mapHidden && (GameState.stage == 1 || GameState.stage == 2 || GameState.stage == 3 || GameState.stage == 4))) {
					if (!(GameState.townMapHidden && GameState.stage == 0)) {
						TileMap.drawOverlayTiles(GameState.cameraX,
								GameState.cameraY);
					}
				}

				if (GameState.stage == 2) {
					for (int i = 0; i < 3; i++) {
						GameState.weatherSprite.drawFrame(GameState.weatherImage, 50
								- GameState.cameraX + i * 240, 320
								- GameState.cameraY, false, false,
								GameState.weatherFrame);
					}
					GameState.weatherFrame++;
					if (GameState.weatherFrame > 3) {
						GameState.weatherFrame = 0;
					}
				}

				GameState.resetClip();
				if (GameState.stage == 4 && GameState.curtainActive) {
					if (game.curtainStep < 8) {
						for (int i = 0; i < 320 / 3 + 1; i++) {
							GameState.graphics.setClip(0,
									i * 3, 240, 3);
							GameState.graphics.drawImage(game.curtainImage, 0,
									(i - game.curtainStep) * 3, 20);
						}
					} else {
						GameState.graphics.setColor(0);
						GameState.graphics.fillRect(0, 0, 240, 320);
					}
				}

				GameState.resetClip();
				// 绘制menu菜单栏
				drawMenuPanel();
				if (GameState.stage == 0) {
				}
				game.drawOverlay();

				GameState.resetClip();// 返回时必须set clip!
				// The boss bar appears in each stage's boss section: stage 0 section 5 with two
				// layers, and stage 1 section 9, stage 2 section 8, stage 3 section 12 and stage 4
				// section 10 with three. These are the same sections in which updateEntities()
				// starts the boss dialog.
				switch (GameState.stage) {
				case 0:
					if (GameState.section == 5) {
						drawStatusBar(2, GameState.stage);
					}
					break;
				case 1:
					if (GameState.section == 9) {
						drawStatusBar(3, GameState.stage);
					}
					break;
				case 2:
					if (GameState.section == 8) {
						drawStatusBar(3, GameState.stage);
					}
					break;
				case 3:
					if (GameState.section == 12) {
						drawStatusBar(3, GameState.stage);
					}
					break;
				case 4:
					if (GameState.section == 10) {
						drawStatusBar(3, GameState.stage);
					}
					break;
				}

				if (GameState.weaponEffect != -1) {
					game.hero.drawButtons(-10, 10, 1, 28, 26);
				}

				GameState.resetClip();// 返回时必须set clip!
				if (GameState.inDialog) {
					game.drawDialog();
				}
				// Re-checked each frame; while the current task is done and the player state is
				// not 15, the return countdown is advanced in mode 0.
				if (game.hero.isTaskDone(game.hero.taskIndex)) {
					if (PlayerActor.state != 15) {
						game.hero.updateReturnCountdown(0);
					}
				}
				// Task rewards are hidden in screen mode 95 and during dialogs.
				if (game.screenMode != 95) {
					if (!GameState.inDialog) {
						game.hero.drawTaskRewards(game.hero.taskIndex);
					}
				}
				if (GameState.menuOpen) {
					if (!GameState.compactMode) {
						game.drawMenu();
					}
				}

				if (GameState.flashActive) {
					if (GameState.flashFrame > 2) {
						GameState.flashActive = false;
					} else {
						int size = 60;
						if (GameState.largeLayout) {
							if (!GameState.compactMode) {
								GameState.graphics.drawImage(
										game.flashImages[GameState.flashFrame], 37, 15, 20);
							}
						} else {
							if (!GameState.compactMode) {
								GameState.graphics.setClip(1, -4, size, size);
								GameState.graphics.drawImage(
										game.flashImages[GameState.flashFrame], 1, -4, 20);
							}
						}
					}
					GameState.flashFrame++;
				}
			}
		} else {
			// Story screen: "world" and "world0" to "world4" are loaded only while null, so each
			// is loaded once until the scene branch drops it again. The text window starts 20 px
			// below the world image and ends at y 280.
			if (!GameState.compactMode) {
				if (game.worldImage == null) {
					game.worldImage = GameState.loadImage("world");
				}
				for (int i = 0; i < 5; i++) {
					if (game.worldMarks[i] == null) {
						game.worldMarks[i] = GameState.loadImage("world"
								+ i);
					}
				}

				drawDialogText(game.storyLines, game.worldImage
						.getHeight() + 20, 320 - 40);
			}
		}
	}

	// -----------------------------------------------------------------
	private void drawDialogText(String[] text, int yPos, int height) {
		// Lines are the font height plus 5 pixels apart.
		int lineSpacing = GameState.fontHeight + 5;
		// Each story frame repaints everything: a black clear, then the world image at the
		// top-left (anchor 20 is TOP|LEFT).
		GameState.resetClip();
		GameState.graphics.setColor(0);
		GameState.graphics.fillRect(0, 0, 240, 320);
		if (!GameState.compactMode) {
			GameState.graphics.drawImage(game.worldImage, 0, 0, 20);
		}
		// The current stage's mark blinks, shown on 4 frames out of every 8 of frameCounter. The
		// loop repeats the same draw at the same spot 5 times.
		for (int i = 0; i < 5; i++) {
			if (GameState.frameCounter % 8 < 4) {
				GameState.graphics.drawImage(game.worldMarks[GameState.stage],
						game.markPositions[GameState.stage][0], game.markPositions[GameState.stage][1],
						20);
			}
		}
			// "跳過" is drawn with anchor 40 (BOTTOM|RIGHT) at the bottom-right corner, clipped to a
			// strip fontHeight + 5 tall at the bottom edge.
			GameState.graphics.setColor(0xffffff);
			GameState.graphics.setClip(0, 320 - 5 - GameState.fontHeight,
							240, 5 + GameState.fontHeight);
			GameState.graphics.drawString("跳過", 240 - 5, 320 - 5, 40);
			// The clip height is height - yPos, so height works as the window's bottom y. A world
			// image 100 px high gives a window from y 120 to y 280.
			GameState.graphics.setClip(0, yPos, 240, height - yPos);
			GameState.graphics.setFont(GameState.font);
		// While scrolling, the whole text block moves up by scrollSpeed pixels per frame.
		if (game.scrolling) {
			game.scrollY -= game.scrollSpeed;
		}
		for (int i = 0; i < text.length; i++) {
			// A line whose top lies between yPos and height - fontHeight is drawn bright; lines
			// outside that band are grey and mostly clipped away.
			int lineY = game.scrollY + lineSpacing * i;

			if(lineY <= height - GameState.fontHeight && lineY >= yPos) {
				GameState.graphics.setColor(0xffffd8);
			} else {
				GameState.graphics.setColor(0x605e60);
			}
			GameState.graphics.drawString(text[i], 20, lineY, 20);
		}
		// Fires once the last line's top is more than fontHeight above the window, meaning all the
		// text has scrolled out. Scrolling stops and a pass is counted, and only the 5th pass ends
		// the story and returns paintScene() to the scene.
		if (game.scrollY + lineSpacing * (text.length - 1)
				< yPos - GameState.fontHeight) {
			game.scrolling = false;
			game.scrollLoops++;
			if (game.scrollLoops == 5) {
				game.storyDone = true;
				GameState.frameCounter = 0;
				game.showingStory = false;
			}
		}
	}

	// --------更新并渲染实体（NPC，怪物等）-------------------------------------------
	private void updateEntities() {
		// In compact mode the story, dialog, intro, hint and boss-talk flags are cleared on every
		// call.
		if (GameState.compactMode) {
			game.storyDone = false;
			GameState.inDialog = false;
			game.introShown = false;
			game.hintShown = false;
			game.bossTalked = false;
		}
		int i;
		// Zero hp calls gameOver(), but the entities are still processed in the same call.
		if (GameState.player.hp == 0) {
			game.gameOver();
		}

		// drawOrder holds entityCount + 1 slots. The value entityCount marks the player's place,
		// -1 marks an empty slot, and any other value indexes entities, so the player is updated
		// in depth order among them.
		for (i = 0; i < game.entityCount + 1; i++) {
			if (game.drawOrder[i] == game.entityCount) {
				GameState.player.update(true);
			} else {
				if (game.drawOrder[i] != -1) {
					if (game.entities[game.drawOrder[i]] != null) {
						if (!GameState.inDialog) {
							// Only entities ahead of the player by less than
							// 240*(activeRange-1)/activeRange px are processed; activeRange must
							// be non-zero. For example, activeRange 4 gives 180 px. Entities
							// behind the player always pass this check.
							if (game.entities[game.drawOrder[i]].posX
									- GameState.player.posX < 240 * (game.activeRange - 1)
									/ game.activeRange) {
								if (!GameState.compactMode) {
									// Entities with distanceClass 95 to 99 that are within 216 px
									// of the camera's left edge can start the boss dialog.
									if (game.entities[game.drawOrder[i]].distanceClass <= 99) {
										if (game.entities[game.drawOrder[i]].distanceClass >= 95) {
											if (game.entities[game.drawOrder[i]].posX
													- GameState.cameraX < 240 * 9 / 10) {
												// One-shot: the player is reset to state 0 and the
												// stage's dialogue script is chosen before the first
												// startDialog().
												if (game.dialogPending) {
													GameState.player
															.setState(0);
													game.dialogPending = false;
													game.dialogScript =
														GameConstants.dialogueScriptB[GameState.stage];
												}

												// 执行对话
												switch (GameState.stage) {
												case 0:
													if (GameState.section == 5) {
														game.startDialog();
													}
													break;
												case 1:
													if (GameState.section == 9) {
														game.startDialog();
													}
													break;
												case 2:
													if (GameState.section == 8) {
														game.startDialog();
													}
													break;
												case 3:
													if (GameState.section == 12) {
														game.startDialog();
													}
													break;
												case 4:
													if (GameState.section == 10) {
														if (game.curtainStep == -1) {
															game.startDialog();
														}
													}
													break;
												}
											}
										}
									}
								}

								// Pop up dialog box
								if (!game.entities[game.drawOrder[i]].isItem) {
									if (GameState.menuOpen) {
										GameState.showHint = false;
									} else {
										if (GameState.stage == 0) {
											if (GameState.section != 5) {
												GameState.showHint = true;
											} else {
												if (!game.bossTalked) {
													GameState.showHint = true;
												}
											}
										} else if (GameState.stage == 1) {
											if (GameState.section != 9) {
												GameState.showHint = true;
											} else {
												if (!game.bossTalked) {
													GameState.showHint = true;
												}
											}
										} else if (GameState.stage == 2) {
											if (GameState.section != 8) {
												GameState.showHint = true;
											} else {
												if (!game.bossTalked) {
													GameState.showHint = true;
												}
											}
										} else if (GameState.stage == 3) {
											if (GameState.section != 12) {
												GameState.showHint = true;
											} else {
												if (!game.bossTalked) {
													GameState.showHint = true;
												}
											}
										} else if (GameState.stage == 4) {
											if (GameState.section != 10) {
												GameState.showHint = true;
											} else {
												if (!game.bossTalked) {
													GameState.showHint = true;
												}
											}
										}
									}
									game.hintVisible = GameState.showHint;
									if (BattleScreen.paused) {
										game.hintVisible = false;
									}
								}
							}
							// An entity in state 6 that is not an item is removed once its death
							// animation reports finished. Other entities idle in screen mode 30.
							// Both steps are skipped during dialogs.
							if (game.entities[game.drawOrder[i]].state == 6) {
								if (!game.entities[game.drawOrder[i]].isItem) {
									if (game.entities[game.drawOrder[i]].deathFinished()) {
										game.entities[game.drawOrder[i]] = null;
									}
								}
							} else {
								if (game.screenMode == 30) {
									game.entities[game.drawOrder[i]]
									                        .idle();
								}
							}
						}

						// Checked again because the death step above may have just cleared this
						// slot.
						if (game.entities[game.drawOrder[i]] != null) {
							game.entities[game.drawOrder[i]].update(true);
							if (GameState.weaponEffect == 1) {
							}

							// Any hurt enemy (state 5) restarts the combo timer. Otherwise the
							// timer grows once per entity per frame, so the limits scale with
							// entityCount. For example, with 10 entities comboStep resets after 30
							// ticks and the combo hides after 150, with the timer parked at 150.
							if (game.entities[game.drawOrder[i]].state == 5
									&& !game.entities[game.drawOrder[i]].isItem) {
								GameState.comboTimer = 0;
								GameState.showCombo = true;
							} else {
								GameState.comboTimer++;
								if (GameState.comboTimer >= 3 * game.entityCount) {
									GameState.comboStep = 0;
								}
								if (GameState.comboTimer >= 15 * game.entityCount) {
									GameState.showCombo = false;
									GameState.comboTimer = 150;
								}
							}

							// Food items leave the array as soon as they are touched.
							if (game.entities[game.drawOrder[i]].isItem) {
								if (game.entities[game.drawOrder[i]].touchedFood) {
									GameMIDlet.log("食物置空");
									game.entities[game.drawOrder[i]] = null;
								}
							} else {
								// When an enemy's marker reports a hit, the kill is credited to
								// the current task by stage, task index and entity kind. Each
								// count is capped at its target, for example 10 for stage 0 task
								// 0, and the credit is skipped while pendingFlag is set. Gold is
								// always awarded.
								if (game.entities[game.drawOrder[i]].marker != null) {
									game.entities[game.drawOrder[i]].marker
									.update();
									if (game.entities[game.drawOrder[i]].marker.hit) {
										if (!game.hero.pendingFlag) {
											switch (GameState.stage) {
											case 0:
												switch (game.hero.taskIndex) {
												case 0:
													if (game.entities[game.drawOrder[i]].kind == 0) {
														game.hero.counts[0]++;
														if (game.hero.counts[0] > 10) {
															game.hero.counts[0] = 10;
														}
													}
													break;
												case 1:
													if (game.entities[game.drawOrder[i]].kind == 0) {
														game.hero.counts[0]++;
														if (game.hero.counts[0] > 8) {
															game.hero.counts[0] = 8;
														}
													}
													break;
												case 2:
													if (game.entities[game.drawOrder[i]].kind == 0) {
														game.hero.counts[0]++;
														if (game.hero.counts[0] > 5) {
															game.hero.counts[0] = 5;
														}
													}
													break;
												case 3:
													if (game.entities[game.drawOrder[i]].kind == 8) {
														game.hero.counts[0]++;
														if (game.hero.counts[0] > 1) {
															game.hero.counts[0] = 1;
														}
													}
													break;
												}
												break;
											case 1:
												switch (game.hero.taskIndex) {
												case 0:
													if (game.entities[game.drawOrder[i]].kind == 4) {
														game.hero.counts[0]++;
														if (game.hero.counts[0] > 10) {
															game.hero.counts[0] = 10;
														}
													}
													break;
												case 1:
													if (game.entities[game.drawOrder[i]].kind == 0) {
														game.hero.counts[1]++;
														if (game.hero.counts[1] > 10) {
															game.hero.counts[1] = 10;
														}
													}
													if (game.entities[game.drawOrder[i]].kind == 1) {
														game.hero.counts[0]++;
														if (game.hero.counts[0] > 10) {
															game.hero.counts[0] = 10;
														}
													}
													break;
												case 2:
													if (game.entities[game.drawOrder[i]].kind == 0) {
														game.hero.counts[1]++;
														if (game.hero.counts[1] > 10) {
															game.hero.counts[1] = 10;
														}
													}
													if (game.entities[game.drawOrder[i]].kind == 4) {
														game.hero.counts[2]++;
														if (game.hero.counts[2] > 10) {
															game.hero.counts[2] = 10;
														}
													}
													if (game.entities[game.drawOrder[i]].kind == 1) {
														game.hero.counts[0]++;
														if (game.hero.counts[0] > 10) {
															game.hero.counts[0] = 10;
														}
													}
													break;
												case 3:
													if (game.entities[game.drawOrder[i]].kind == 9) {
														game.hero.counts[0]++;
														if (game.hero.counts[0] > 1) {
															game.hero.counts[0] = 1;
														}
													}
													break;
												}
												break;
											case 2:
												switch (game.hero.taskIndex) {
												case 2:
													if (game.entities[game.drawOrder[i]].kind == 9) {
														game.hero.counts[0]++;
														if (game.hero.counts[0] > 1) {
															game.hero.counts[0] = 1;
														}
													}
													break;
												}
												break;
											case 3:
												switch (game.hero.taskIndex) {

												case 0:
													if (game.entities[game.drawOrder[i]].kind == 3) {
														game.hero.counts[0]++;
														if (game.hero.counts[0] > 10) {
															game.hero.counts[0] = 10;
														}
													}
													break;
												case 3:
													if (game.entities[game.drawOrder[i]].kind == 11) {
														game.hero.counts[0]++;
														if (game.hero.counts[0] > 1) {
															game.hero.counts[0] = 1;
														}
													}
													break;
												}
												break;
											case 4:
												switch (game.hero.taskIndex) {
												case 0:
													break;
												}
												break;
											}
										}
										if (!game.hero.goldPopupVisible) {
											game.hero.goldPopupVisible = true;
										}
										// Gold scales with stage: randomInt is called with 10 +
										// 50*stage and 80 + 50*stage, which for stage 2 is 110 and
										// 180.
										game.hero.goldGained =
											GameState.randomInt(10 + 50 * GameState.stage,
													80 + 50 * GameState.stage);

										game.hero.gold += game.hero.goldGained;
										// Clearing both the marker and the slot makes each hit pay
										// out only once.
										game.entities[game.drawOrder[i]].marker = null;
										game.entities[game.drawOrder[i]] = null;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------
	public void drawNumber(int n, int x, int y) {
		// n must be 0 or more. Digits are 17 px apart and the combo icon sits 13 px after the last
		// digit and 5 px higher: 7 puts the icon at x + 30, and 47 draws 4 at x, 7 at x + 17 and
		// the icon at x + 47. Values of 1000 or more draw nothing.
		if (n < 10) {
			game.drawSprite(digitSheet, x, y, 0, 0,
							spriteRects[n]);
			game.drawSprite(digitSheet, x + 20 + 10, y
					+ (10 - 15), 0, 0,
					spriteRects[10 + GameState.comboIcon]);

		} else if (n >= 10 && n < 100) {
			game.drawSprite(digitSheet, x, y, 0, 0,
							spriteRects[n / 10]);
			game.drawSprite(digitSheet, x + 17, y, 0, 0,
							spriteRects[n % 10]);
			game.drawSprite(digitSheet, x + 37 + 10, y
					+ (10 - 15), 0, 0,
					spriteRects[10 + GameState.comboIcon]);

		} else if (n >= 100 && n < 1000) {
			game.drawSprite(digitSheet, x, y, 0, 0,
							spriteRects[n / 100]);
			game.drawSprite(digitSheet, x + 17, y, 0, 0,
							spriteRects[n % 100 / 10]);
			game.drawSprite(digitSheet, x + 17 + 17, y, 0, 0,
							spriteRects[n % 100 % 10]);
			game.drawSprite(digitSheet, x + 54 + 10, y
					+ (10 - 15), 0, 0,
					spriteRects[10 + GameState.comboIcon]);

		}
	}

	// -----------------------------------------------------------------
	private void drawMenuPanel() {

		int panelX = 0;
		int panelY = 0;
		int hpBarOffset = 0;
		int bpBarOffset = 0;

		// Layout origin of the hp and exp bars; the large layout uses (47, 5) and the other uses
		// (34, 16).
		if (GameState.largeLayout) {
			panelX = 47;
			panelY = 5;
			hpBarOffset = panelX + 7;
			bpBarOffset = panelY + 14 + 10;
		} else {
			panelX = 34;
			panelY = 16;
			hpBarOffset = panelX + 4;
			bpBarOffset = panelY + 4;
		}

		// During a dialog both panels are parked off-screen, so when the dialog ends they slide
		// back in.
		if (GameState.inDialog) {
			game.topPanelY = -game.topPanel.getHeight();
			game.bottomPanelY = 320;
		} else {
			// Eases the top panel in by a third of its remaining offset each frame, using
			// truncating division: -30 goes to -20, -14, -10, -7, -5, -4, -3, -2, and then snaps
			// to 0.
			if (game.topPanelY < -2) {
				game.topPanelY -= game.topPanelY / 3;
			} else {
				game.topPanelY = 0;
			}

			// The UI sheet is loaded on first use and kept afterwards.
			if (game.uiSheet == null) {
				game.uiSheet = GameState.loadImage("jiemian0");
			}
			GameState.graphics.drawImage(game.topPanel, 0, game.topPanelY, 20);

			game.drawSprite(game.uiSheet, 5, 290, 0, 0,
					GameConstants.spriteRectsB[16]);
			game.drawSprite(game.uiSheet, game.topPanel.getWidth() - 16, 34, 0,
					0,
					GameConstants.spriteRectsB[15]);
			// Item counts are drawn at x 150 and x 200, on the exp bar's row.
			game.hero.drawItemCount(50 * 3, panelY + 15, GameState.graphics, 1);
			game.hero.drawItemCount(50 * 4, panelY + 15, GameState.graphics, 0);

			// 角色級別 不會超過10級
			drawProgressBar(panelX + 10, panelY, PlayerActor.maxHp,
					GameState.player.hp, 1);
			// The hp bar (red, colour 1) sits on top and the exp bar (blue, colour 0) 15 px below
			// it.
			drawProgressBar(panelX + 10, panelY + 15,
					PlayerActor.maxExp,
					GameState.player.exp, 0);
			// Level-up is checked only once the top panel has settled. Below level 9, reaching
			// maxExp experience raises the level and resets experience. At level 9,
			// experience is clamped at maxExp, so the level never passes 9.
			if (game.topPanelY == 0) {
				if (GameState.player.exp >= PlayerActor.maxExp) {
					if (GameState.playerLevel < 9) {
						GameState.playerLevel++;
						GameState.player.exp = 0;
					} else {
						GameState.player.exp = PlayerActor.maxExp;
					}
				}
				// The level number appears only once the top panel has settled.
				game.drawLevel(62, 41, GameState.playerLevel);
			}

			// Action picture
			if (game.bottomPanelY > 320 - game.bottomPanel.getHeight() + 2) {
				// The bottom panel eases up by a third of its distance to its rest position, 320
				// minus its height, and snaps there within 2 px. With height 60 it goes from 320
				// to 300, 287, 278, ... and ends at 260.
				game.bottomPanelY -= (game.bottomPanelY - 320
						+ game.bottomPanel.getHeight()) / 3;
			} else {
				game.bottomPanelY = 320 - game.bottomPanel.getHeight();
			}

			// Clips to the panel's rest rectangle at the bottom-right; the clip stays in place for
			// the button sprites drawn next, so they are cut to the panel's area.
			GameState.graphics.setClip(240 - game.bottomPanel.getWidth(), 320
					- game.bottomPanel.getHeight(), game.bottomPanel.getWidth(),
					game.bottomPanel.getHeight());
			GameState.graphics.drawImage(game.bottomPanel, 240
					- game.bottomPanel.getWidth(), game.bottomPanelY, 20);

			// 繪制動作按鈕
			switch (GameState.stage) {
			// Each stage shows the buttons of the stage before plus one more: stage 0 has button
			// 0, stage 1 adds 3, stage 2 adds 2, stage 3 adds 1 and stage 4 adds 4. Each sprite
			// index is base 0, 6, 4, 2 or 8 plus iconFrame.
			case 0:
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[0][0],
						game.bottomPanelY + GameConstants.buttonSizes[0][1],
						0, 0,
						GameConstants.smallSpriteRects[0 + iconFrame]);
				break;
			case 1:
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[0][0],
						game.bottomPanelY + GameConstants.buttonSizes[0][1],
						0, 0,
						GameConstants.smallSpriteRects[0 + iconFrame]);
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[3][0],
						game.bottomPanelY + GameConstants.buttonSizes[3][1],
						0, 0,
						GameConstants.smallSpriteRects[6 + iconFrame]);

				break;
			case 2:
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[0][0],
						game.bottomPanelY + GameConstants.buttonSizes[0][1],
						0, 0,
						GameConstants.smallSpriteRects[0 + iconFrame]);
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[3][0],
						game.bottomPanelY + GameConstants.buttonSizes[3][1],
						0, 0,
						GameConstants.smallSpriteRects[6 + iconFrame]);
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[2][0],
						game.bottomPanelY + GameConstants.buttonSizes[2][1],
						0, 0,
						GameConstants.smallSpriteRects[4 + iconFrame]);

				break;
			case 3:
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[0][0],
						game.bottomPanelY + GameConstants.buttonSizes[0][1],
						0, 0,
						GameConstants.smallSpriteRects[0 + iconFrame]);
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[3][0],
						game.bottomPanelY + GameConstants.buttonSizes[3][1],
						0, 0,
						GameConstants.smallSpriteRects[6 + iconFrame]);
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[2][0],
						game.bottomPanelY + GameConstants.buttonSizes[2][1],
						0, 0,
						GameConstants.smallSpriteRects[4 + iconFrame]);
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[1][0],
						game.bottomPanelY + GameConstants.buttonSizes[1][1],
						0, 0,
						GameConstants.smallSpriteRects[2 + iconFrame]);

				break;
			case 4:
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[0][0],
						game.bottomPanelY + GameConstants.buttonSizes[0][1],
						0, 0,
						GameConstants.smallSpriteRects[0 + iconFrame]);
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[3][0],
						game.bottomPanelY + GameConstants.buttonSizes[3][1],
						0, 0,
						GameConstants.smallSpriteRects[6 + iconFrame]);
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[2][0],
						game.bottomPanelY + GameConstants.buttonSizes[2][1],
						0, 0,
						GameConstants.smallSpriteRects[4 + iconFrame]);
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[1][0],
						game.bottomPanelY + GameConstants.buttonSizes[1][1],
						0, 0,
						GameConstants.smallSpriteRects[2 + iconFrame]);
				game.drawSprite(game.buttonSheet, GameConstants.buttonSizes[4][0],
						game.bottomPanelY + GameConstants.buttonSizes[4][1],
						0, 0,
						GameConstants.smallSpriteRects[8 + iconFrame]);
				break;
			}
			// Toggled after drawing, so the next frame uses the other sprite of each pair.
			advanceFrame();
		}
	}

	/**
	 * Flips iconFrame between 0 and 1.
	 */
	public void advanceFrame() {
		iconFrame++;
		if (iconFrame > 1) {
			iconFrame = 0;
		}
	}

	// ---------------------------------------------------
	private void drawProgressBar(int xPos, int yPos, int width,
			int progress, int color) {
		// width is a maximum value drawn at one third scale, so maxHp 300 gives a bar frame about
		// 100 px wide. A black fill, a 3 px green border of nested rectangles and a black inner
		// outline are drawn before the fill.
		GameState.graphics.setColor(0);
		GameState.graphics.fillRect(xPos + 2, yPos + 1, width
				/ 3 - 2, 10 - 1);
		GameState.graphics.setColor(0x1eb80e);
		for (int i = 0; i < 3; i++) {
			GameState.graphics.drawRect(xPos - 1 + i, yPos - 1 + i, width
					/ 3 + 1 - i
					* 2, 11 - i * 2);
		}
		GameState.graphics.setColor(0);
		for (int i = 0; i < 1; i++) {
			GameState.graphics.drawRect(xPos + i, yPos + i, width
					/ 3 - 1 - i
					* 2, 9 - i * 2);
		}

		// 根据传入的颜色参数，确定填满色
		if (color == 0) {
			// The fill is ten 1 px lines drawn at row offset i/35 (0, 0, 1, 1, 2, 2, 3, 4, 4, 5),
			// so later, darker colours overwrite earlier ones on shared rows. The length is
			// progress/3 minus 5 px here and minus 4 px in the red branch.
			for (int i = 0; i < 200; i += 20) {
				// Blue gradient from (200, 200, 255) down to (20, 20, 255).
				GameState.graphics.setColor(200 - i, 200 - i, 255);
				GameState.graphics.setClip(xPos + 2, yPos + 1,
						width / 3 - 6, 8 - 1);
				GameState.graphics.fillRect(xPos + 2, yPos + i / 35 + 2, progress
						/ 3 - 5, 1);
			}
		} else {
			for (int i = 0; i < 200; i += 20) {
				// Red gradient from (255, 200, 200) down to (255, 20, 20); unlike the blue branch,
				// it sets no clip of its own.
				GameState.graphics.setColor(255, 200 - i, 200 - i);
				GameState.graphics.fillRect(xPos + 2, yPos + i / 35 + 2, progress
						/ 3 - 4, 1);
			}
		}
	}

	// ---------------------------------------------------
	public void drawHelpText() {
		helpTimer++;
		if (helpTimer > 40) {
			helpTimer = 0;
			if (helpPage < 15) {
				helpPage++;
			} else {
				helpPage = 15;
			}
		}
		String[] text = GameState.wrapText(helpLines[helpPage], 220);
		int j = 0;

		// The colour swaps between white and yellow on every call, so the tip flickers.
		if (helpTimer % 2 == 0) {
			for (int i = 0; i < text.length; i++) {
				int k = GameState.font.stringWidth(text[i]);
				game.drawColoredText(text[i], (240 - k) / 2, 60 + i * 20, 0, 0xffffff);
			}
		} else {
			for (int i = 0; i < text.length; i++) {
				int k = GameState.font.stringWidth(text[i]);
				game.drawColoredText(text[i], (240 - k) / 2, 60 + i * 20, 0, 0xf4fd04);
			}
		}
	}

	// ---------------------------------------------------
	private void drawStatusBar(int type, int levelNo) {
		// The maximum is hpTable[stage][8 + levelNo], and paintScene() always passes the current
		// stage as levelNo.
		int statusMax = 0;
		switch (levelNo) {
		case 0:
			statusMax = BattleScreen.hpTable[GameState.stage][8];
			break;
		case 1:
			statusMax = BattleScreen.hpTable[GameState.stage][9];
			break;
		case 2:
			statusMax = BattleScreen.hpTable[GameState.stage][10];
			break;
		case 3:
			statusMax = BattleScreen.hpTable[GameState.stage][11];
			break;
		case 4:
			statusMax = BattleScreen.hpTable[GameState.stage][12];
			break;
		}

		int _x = 0;
		int _y = 0;
		if (GameState.compactMode) {
			// The bar frame sits 13 px above the bottom in compact mode and 43 px above it
			// otherwise.
			_y = 320 - 7 - 6;
		} else {
			_y = 320 - 7 - 36;
		}

		int width = game.barImages[1].getWidth();
		int num = 0;

		// The multiply comes before the divide to keep precision. For example, type 3, width 60,
		// boss hp 10 and statusMax 20 give 90. levelNo must be 0 to 4 and the table entry
		// non-zero, or this division throws.
		num = type * width * BattleScreen.bossHp[GameState.stage] / statusMax;

		// barImages[0] is the frame, drawn at its own size; barImages[1] holds three stacked bar
		// rows, each a third of its height.
		GameState.graphics.setClip(_x, _y, game.barImages[0].getWidth(),
				game.barImages[0].getHeight());
		GameState.graphics.drawImage(game.barImages[0], _x, _y, 20);

		width = game.barImages[1].getWidth();
		int height = game.barImages[1].getHeight() / 3;

		// The fill starts 18 px from the left and 7 px below the frame's top.
		int sx = 18;
		int sy = _y + 7;

		if (type == 1) {

			// Type 1 shows one row, clipped to num px.
			GameState.graphics.setClip(sx, sy, num, height);
			GameState.graphics.drawImage(game.barImages[1], sx, sy, 20);
		} else if (type == 2) {

			// 判断色值是第几排图
			if (num > width) {
				GameState.graphics.setClip(sx, sy, width, height);
				GameState.graphics.drawImage(game.barImages[1], sx, sy, 20);

				GameState.graphics.setClip(sx, sy, num - width, height);
				GameState.graphics.drawImage(game.barImages[1], sx, sy
						- height, 20);
			} else {
				GameState.graphics.setClip(sx, sy, num, height);
				GameState.graphics.drawImage(game.barImages[1], sx, sy, 20);
			}
		} else if (type == 3) {

			// 判断色值是第几排图
			if (num <= width) {
				GameState.graphics.setClip(sx, sy, num, height);
				GameState.graphics.drawImage(game.barImages[1], sx, sy, 20);

			} else if (num > width && num <= 2 * width) {
				GameState.graphics.setClip(sx, sy, width, height);
				GameState.graphics.drawImage(game.barImages[1], sx, sy, 20);

				GameState.graphics.setClip(sx, sy, num - width, height);
				GameState.graphics.drawImage(game.barImages[1], sx, sy
						- height, 20);
			} else if (num > 2 * width) {
				GameState.graphics.setClip(sx, sy, width, height);
				GameState.graphics.drawImage(game.barImages[1], sx, sy
						- height, 20);

				GameState.graphics.setClip(sx, sy, num - 2 * width, height);
				GameState.graphics.drawImage(game.barImages[1], sx, sy
						- 2 * height, 20);
			}
		}

		if (!GameState.compactMode) {
		}
	}

}
