/*
 * Draws and runs the town screens on a 240 by 320 canvas: a village map plus panels chosen by
 * panelMode, for buying weapons, learning skills, a status menu, buying herbs and a task board.
 * drawPanel is the per-frame entry point: it clears the frame, draws one panel's content, the
 * shared gold readout, the soft-key buttons and the scrolling character text, then flushes. Each
 * purchase runs as a dialog in dialogState (browse 0, confirm 1, result 2) and is charged against
 * gold once per pendingCheck. Owned items are kept in PlayerActor, GameState.player and the static
 * herbCounts. Drawing expects the images set up by loadImages, and unloadImages releases them.
 * Both countdowns count frames and step once every 13 calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implementing GameConstants lets the tables used below (rewardGold, skillNames, weaponNames,
 * experienceTable, mapRects, spawnPoints and others) be named without qualification.
 */
public class TownView implements GameConstants
{
  GameState game;
  /**
   * Picks the character portrait, the animated map item, the spawn point and the character text
   * line. The switches handle values 0 to 4, and 2 draws no portrait.
   */
  int areaIndex = 2;
  /**
   * Small bob offset that cycles 0, 1, 2 through advanceBob. It is added to arrow and map sprite
   * positions to make them bounce.
   */
  int bobFrame;
  public Image backgroundImage;
  public Image villageImage;
  public Image characterImage;
  public Image iconImage;
  public SpriteSheet itemData;
  /**
   * Value 10 shows the village map. Values 0 to 4 pick the panels drawn in drawPanel, and
   * mapRects[panelMode + 1] is each panel's title sprite.
   */
  public int panelMode = 10;
  int taskGroup;
  int taskIndex;
  /**
   * One row per task, indexed by taskIndex. Column 0 is -1 while the task is open and 0 once
   * isTaskDone reports it complete. When it is 1 on row 3, the stage key check in drawPanel can
   * switch the screen to mode 95.
   */
  int[][] taskFlags = { { -1, 1 }, { -1, 2 }, { -1, 3 }, { -1, 4 } };
  /**
   * Money spent by every purchase in this class. It is only lowered after a check that it covers
   * the full price.
   */
  int gold = 2000;
  /**
   * Pixels the character text has scrolled up. It grows by 5 per frame up to 50 and is reset to 0
   * whenever the village map is drawn.
   */
  int scrollOffset;
  Image headImage;
  int goldPopupY;
  boolean goldPopupVisible;
  int goldGained;
  byte selectedSkill;
  Image[] skillImages = new Image[3];
  boolean skillLearned;
  byte selectedWeapon = 1;
  /**
   * Set true so the next result frame (dialogState 2) evaluates a purchase once. Each purchase
   * branch clears it, so it must be set again before the next purchase is checked.
   */
  boolean pendingCheck = true;
  /**
   * Outcome of the last purchase check. The result message is chosen from it on every later frame
   * while the dialog stays open.
   */
  boolean purchaseOk = true;
  /**
   * Shared frame counter for the player preview in drawEffectFrame. It wraps to 0 past the
   * lastFrame passed by the caller.
   */
  int weaponFrame;
  /**
   * Frames spent browsing the weapon shop. The preview plays a short alternate animation once this
   * passes 100.
   */
  int idleTicks;
  boolean buttonsEnabled = true;
  int shakeX = 0;
  int shakeY = 0;
  boolean shaking;
  int skillRow;
  int subMenu;
  int healTicks;
  /**
   * Starts at 5 and is set back to 5 each time the status menu list (subMenu 0) is shown, so each
   * visit to healing counts down from 5.
   */
  int healCountdown = 5;
  int modeRow;
  boolean loadDone;
  int tab;
  int itemFrame;
  int itemAnim;
  int itemIndex;
  boolean restoring;
  boolean dirty;
  int taskState;
  int taskStep;
  /**
   * One-based row of the highlighted task, so taskIndex becomes taskRow - 1.
   */
  int taskRow = 1;
  int dialogState;
  /**
   * Per-row counters shown by drawTaskRewards, one for each of up to rowCount rows. They are
   * zeroed when the return countdown finishes.
   */
  int[] counts = new int[3];
  int spareCounter;
  int rowCount = 1;
  int remainingTime;
  int returnTicks;
  int returnCountdown = 5;
  int savedCase;
  int savedByte;
  int savedEvent;
  boolean pendingFlag;
  int selectedRow;
  /**
   * Static, so the herb stock is shared by all instances. Entries 0 to 4 are bought in
   * drawShopList. Entries 0 to 3 are shown by drawItemCount.
   */
  static int[] herbCounts = { 0, 0, 9, 9, 0 };
  /**
   * Number of units bought in one herb purchase. The cost shown and charged is
   * tierCosts[selectedRow] * quantity.
   */
  int quantity;

  TownView(GameState game) {
    this.game = game;
  }

  /**
   * Each resource is loaded only while its field is null, so repeated calls reuse what is already
   * loaded. panelMode is always reset to 10, so the town opens on the village map.
   */
  public void loadImages() {
    this.panelMode = 10;

    if (this.backgroundImage == null) {
      this.backgroundImage = GameState.loadImage("villageback");
    }

    if (this.villageImage == null) {
      this.villageImage = GameState.loadImage("village0");
    }

    if (this.characterImage == null) {
      this.characterImage = GameState.loadImage("y001");
    }

    if (this.headImage == null) {
      this.headImage = GameState.loadImage("head0");
    }

    if (this.iconImage == null) {
      this.iconImage = GameState.loadImage("a2");
    }

    if (this.itemData == null) {
      this.itemData = new SpriteSheet("/data/cityItem.dat");
    }

    this.loadSkillImages();
  }

  /**
   * Clears the references so the images and sprite data can be reclaimed once nothing else refers
   * to them. loadImages must run again before drawing.
   */
  public void unloadImages() {
    if (this.backgroundImage != null) {
      this.backgroundImage = null;
    }

    if (this.villageImage != null) {
      this.villageImage = null;
    }

    if (this.characterImage != null) {
      this.characterImage = null;
    }

    if (this.headImage != null) {
      this.headImage = null;
    }

    if (this.iconImage != null) {
      this.iconImage = null;
    }

    if (this.itemData != null) {
      this.itemData = null;
    }

    this.unloadSkillImages();
  }

  /**
   * Draws the portrait for areaIndex, then the text lines clipped to the box at 68,30 (150 by 65).
   * Each call lifts the text 5 px until it has risen 50 px, ten calls in all. The clip stays set
   * on the shared Graphics, so drawPanel calls this last in each panel.
   */
  public void drawScrollText(String[] lines, int x, int y) {
    switch (this.areaIndex) {
    case 0:
      GameState.drawRegion(this.headImage, 48, 0, 48, 50, 0, 27, 38, 0);
      break;

    case 1:
      GameState.drawRegion(this.headImage, 48, 50, 48, 50, 0, 27, 38, 0);
      break;

    case 2:
    default:
      break;

    case 3:
      GameState.drawRegion(this.headImage, 0, 50, 48, 50, 0, 27, 38, 0);
      break;

    case 4:
      GameState.drawRegion(this.headImage, 0, 0, 48, 50, 0, 27, 38, 0);
    }

    GameState.graphics.setClip(68, 30, 150, 65);

    for (int i = 0; i < lines.length; ++i) {
      this.game.drawText(lines[i], x + 23, y + i * 20 - this.scrollOffset);
    }

    this.scrollOffset += 5;

    if (this.scrollOffset > 50) {
      this.scrollOffset = 50;
    }
  }

  /**
   * The amount is centred on the 240 px screen and then moved by x. A black copy is drawn first
   * and the coloured copy 1 px up and left, which gives a drop shadow. For a string 60 px wide and
   * x 0, the text starts at 90 and the coin sprite at 75.
   */
  public void drawGoldAmount(int amount, int x, int y) {
    GameState.graphics.setColor(0);

    int width = GameState.font.stringWidth("  " + String.valueOf(amount));

    GameState.graphics.drawString("  " + String.valueOf(amount),
        (240 - width) / 2 + x, y + 2, 0);

    GameState.graphics.setColor(16637189);

    GameState.graphics.drawString("  " + String.valueOf(amount),
        (240 - width) / 2 - 1 + x, y - 1 + 2, 0);

    this.game.drawSprite(this.game.uiImage, (240 - width) / 2 - 15 + x,
        y + 4, 0, 0, GameConstants.spriteRectsB[17]);
  }

  /**
   * The text rises 5 px each call. It is drawn at offsets 0, 5, 10 and 15, and after the fourth
   * call goldPopupY is 20, so it is hidden. The next call with the popup hidden puts the offset
   * back to 0 for the next gain.
   */
  public void drawGoldPopup(int x, int y) {
    GameState.graphics.setColor(16643077);

    if (this.goldPopupVisible) {
      this.game.drawColoredText("+" + this.goldGained + "金幣", x, y
          - this.goldPopupY, 0, 16643077);

      this.goldPopupY += 5;

      if (this.goldPopupY > 15) {
        this.goldPopupVisible = false;
      }
    } else {
      this.goldPopupY = 0;
    }
  }

  /**
   * Lists the three skills with price and name, with the cursor on selectedSkill. dialogState 1
   * shows the description and a confirm prompt. dialogState 2 runs the purchase check once. A
   * skill counts as learned when its cooldowns entry is 0, so learning one sets that entry to 0.
   */
  public void drawSkillLearn() {
    for (int i = 0; i < 3; ++i) {
      GameState.graphics.drawImage(this.skillImages[i], 40, 130 + i * 30, 0);

      this.drawGoldAmount(rewardGold[i], 50, 130 + i * 33);

      this.game.drawText(skillNames[i], 80, 130 + i * 33);
    }

    this.game.drawSprite(this.game.uiImage, 36, 127 + this.selectedSkill * 30, 0,
        0, GameConstants.spriteRectsB[21]);

    if (this.dialogState == 1) {
      this.drawMessageBox(0, 120, 0, 3, null, null, GameState.wrapText(skillDescriptions[this.selectedSkill], 240 - 60));

      int width = GameState.font.stringWidth("確定學習嗎");
      this.game.drawText("確定學習嗎", (240 - width) / 2, (320 - 15) / 2 + 60);
    } else if (this.dialogState == 2) {
      // Trace: cooldown -1 and gold at least rewardGold[s] gives skillLearned false, gold reduced,
      // cooldown set to 0 and purchaseOk true. skillLearned is not computed again on later frames,
      // so the success message stays up.
      if (this.pendingCheck) {
        if (GameState.player.cooldowns[this.selectedSkill] == 0) {
          this.skillLearned = true;
        } else {
          this.skillLearned = false;
        }

        // Gold is checked before ownership, but the message below tests skillLearned first. An
        // owned skill therefore always shows the already-learned message whatever the gold.
        if (this.gold < rewardGold[this.selectedSkill]) {
          this.purchaseOk = false;
        } else if (!this.skillLearned) {
          this.gold -= rewardGold[this.selectedSkill];

          GameState.player.cooldowns[this.selectedSkill] = 0;

          this.purchaseOk = true;
        }

        this.pendingCheck = false;
      }

      if (!this.skillLearned) {
        if (!this.purchaseOk) {
          this.drawMessageBox(0, 120, 0, 2, null, "金錢不夠!", null);
        } else {
          this.drawMessageBox(0, 120, 0, 2, null, "學習成功!", null);
        }
      } else {
        this.drawMessageBox(0, 120, 0, 2, null, "您已學習過此技能!", null);
      }

    }

    GameState.flush();
  }

  /**
   * Loads jn0, jn1 and jn2 into the three slots, skipping slots that are already filled.
   */
  public void loadSkillImages() {
    for (int i = 0; i < 3; ++i) {
      if (this.skillImages[i] == null) {
        this.skillImages[i] = GameState.loadImage("jn" + i);
      }
    }
  }

  public void unloadSkillImages() {
    for (int i = 0; i < 3; ++i) {
      if (this.skillImages[i] != null) {
        this.skillImages[i] = null;
      }
    }
  }

  /**
   * Draws the weapon layer, the body layer and, only for effectGroup 0 with a loaded effect image,
   * the effect layer, all from the same weaponFrame. It then advances weaponFrame, wrapping to 0
   * after lastFrame. With lastFrame 5 the frames run 0 to 5.
   */
  public void drawEffectFrame(int x, int y, int weaponGroup, int bodyGroup, int effectGroup, int lastFrame) {
    int tile = 0;
    tile = PlayerActor.weaponSprite.getGroupTile(weaponGroup, this.weaponFrame);

    PlayerActor.weaponSprite.drawFrame(PlayerActor.weaponFrames[this.selectedWeapon], x, y, false, false, tile);

    tile = PlayerActor.bodySprite.getGroupTile(bodyGroup, this.weaponFrame);

    PlayerActor.bodySprite.drawFrame(PlayerActor.bodyImage, x, y, false, false, tile);

    if (effectGroup == 0) {
      tile = PlayerActor.effectSprite.getGroupTile(effectGroup, this.weaponFrame);

      if (PlayerActor.effectImage != null) {
        PlayerActor.effectSprite.drawFrame(PlayerActor.effectImage, x, y, false, false, tile);
      }

    }

    ++this.weaponFrame;

    if (this.weaponFrame > lastFrame) {
      this.weaponFrame = 0;
    }
  }

  /**
   * Previews selectedWeapon between corner brackets, with up and down arrows, its cost and its
   * name. The arrows are hidden at the ends, so selection runs from 1 to 10. The dialog flow
   * matches drawSkillLearn, but a weapon can only be bought when it is exactly one above
   * PlayerActor.frameIndex.
   */
  public void drawWeaponShop() {
    this.game.prepareScreen();

    if (PlayerActor.weaponFrames[this.selectedWeapon] == null) {
      PlayerActor.weaponFrames[this.selectedWeapon] = GameState.loadImage("by" + this.selectedWeapon);
    }

    // Keep only the owned and the selected weapon images in memory
    for (int i = 0; i < 11; ++i) {
      // Loaded images are kept only for the owned weapon (frameIndex) and the selected one. Every
      // other slot of the 11 is dropped, and a slot is reloaded from "by" + index when selected
      // again.
      if (i != PlayerActor.frameIndex && i != this.selectedWeapon) {
        PlayerActor.weaponFrames[i] = null;
      }
    }

    GameState.graphics.setColor(16771280);

    int boxWidth = 100;
    int boxHeight = 50;

    GameState.graphics.fillRect((240 - boxWidth) / 2 - 45, (320 - boxHeight) / 2, boxWidth, boxHeight);

    this.game.drawSprite(this.game.uiImage, (240 - boxWidth) / 2 + 20 - 45, (320 - boxHeight) / 2 + 8, 0, 0, GameConstants.spriteRectsB[19]);
    // The four bracket corners move outward by shakeX and shakeY while a shake is running.
    this.game.drawSprite(this.game.uiImage, (240 - boxWidth) / 2 - 5 - this.shakeX - 45, (320 - boxHeight) / 2 - 5 - this.shakeY, 0, 0, GameConstants.spriteRectsB[18]);
    this.game.drawSprite(this.game.uiImage, (240 - boxWidth) / 2 + 68 + this.shakeX - 45, (320 - boxHeight) / 2 - 5 - this.shakeY, 0, 2, GameConstants.spriteRectsB[18]);
    this.game.drawSprite(this.game.uiImage, (240 - boxWidth) / 2 - 5 - this.shakeX - 45, (320 - boxHeight) / 2 + 35 + this.shakeY, 0, 1, GameConstants.spriteRectsB[18]);
    this.game.drawSprite(this.game.uiImage, (240 - boxWidth) / 2 + 68 + this.shakeX - 45, (320 - boxHeight) / 2 + 35 + this.shakeY, 0, 3, GameConstants.spriteRectsB[18]);

    GameState.drawRegion(PlayerActor.weaponFrames[this.selectedWeapon], 0, 0, 60, 50, 0, (240 - 60) / 2 - 45, (320 - 50) / 2 + 10, 0);

    if (this.selectedWeapon != 1) {
      this.game.drawSprite(this.game.uiImage, (240 - 12) / 2 - 45, (320 - boxHeight) / 2 - 25 - this.bobFrame, 0, 1, GameConstants.spriteRectsB[20]);
    }

    if (this.selectedWeapon != 10) {
      this.game.drawSprite(this.game.uiImage, (240 - 12) / 2 - 45, (320 - boxHeight) / 2 + 58 + this.bobFrame, 0, 0, GameConstants.spriteRectsB[20]);
    }

    // Animation and the idle counter only advance while browsing. During confirm and result the
    // preview is not drawn.
    if (this.dialogState == 0) {
      this.advanceBob();

      this.updateShake();

      // On ticks 1 to 100 the 6-frame group 4 animation plays. On ticks 101 to 109 the 12-frame
      // group 0/2 animation plays with the effect layer. Tick 109 resets both counters, so the
      // cycle repeats.
      if (++this.idleTicks > 100) {
        this.drawEffectFrame(180, 240, 0, 2, 0, 11);

        if (this.idleTicks > 108) {
          this.idleTicks = 0;

          this.weaponFrame = 0;
        }
      } else {
        this.drawEffectFrame(180, 240, 4, 4, 1, 5);
      }
    }

    int costWidth = GameState.font.stringWidth("花費: " + experienceTable[this.selectedWeapon]);

    this.game.drawText("花費: " + experienceTable[this.selectedWeapon], (240 - costWidth) / 2 - 45, (320 - boxHeight) / 2 + 95);

    int nameWidth = GameState.font.stringWidth("" + weaponNames[this.selectedWeapon]);

    this.game.drawText("" + weaponNames[this.selectedWeapon], (240 - nameWidth) / 2 - 45, (320 - boxHeight) / 2 + 75);

    if (this.dialogState == 1) {
      this.drawMessageBox(0, 120, 0, 3, null, null, GameState.wrapText(GameConstants.weaponDescriptions[this.selectedWeapon], 240 - 60));

      int promptWidth = GameState.font.stringWidth("確定購買嗎");
      this.game.drawText("確定購買嗎", (240 - promptWidth) / 2, (320 - 15) / 2 + 60);
    } else if (this.dialogState == 2) {
      // Trace with frameIndex 3: selecting 4 with enough gold charges experienceTable[4], sets
      // frameIndex to 4 and gives success. Selecting 5 sets purchaseOk false and shows the
      // needs-previous-weapon message. Selecting 2 shows the already-bought message.
      if (this.pendingCheck) {
        if (this.gold < experienceTable[this.selectedWeapon]) {
          this.purchaseOk = false;
        } else if (this.selectedWeapon == PlayerActor.frameIndex + 1) {
          this.gold -= experienceTable[this.selectedWeapon];

          PlayerActor.frameIndex = this.selectedWeapon;

          this.purchaseOk = true;
        } else {
          this.purchaseOk = false;
        }

        this.pendingCheck = false;
      }

      if (this.selectedWeapon < PlayerActor.frameIndex) {
        this.drawMessageBox(0, 120, 0, 2, null, "您已買過此武器", null);
      } else if (this.selectedWeapon > PlayerActor.frameIndex + 1) {
        this.drawMessageBox(0, 120, 0, 2, null, "需要上一級武器", null);
      } else if (!this.purchaseOk) {
        // After a successful buy frameIndex equals the selection, but purchaseOk is then true. So
        // this branch only sees equality when the weapon was owned before the check.
        if (this.selectedWeapon == PlayerActor.frameIndex) {
          this.drawMessageBox(0, 120, 0, 2, null, "您已買過此武器", null);
        } else {
          this.drawMessageBox(0, 120, 0, 2, null, "金錢不夠", null);
        }
      } else {
        this.drawMessageBox(0, 120, 0, 2, null, "購買成功", null);
      }
    }

    GameState.flush();
  }

  /**
   * Each call adds 2 to both offsets. After three calls they reach 6, pass 5, and snap back to 0,
   * which ends the shake.
   */
  public void updateShake() {
    if (this.shaking) {
      this.shakeX += 2;

      this.shakeY += 2;

      if (this.shakeX > 5) {
        this.shakeX = 0;

        this.shaking = false;
      }

      if (this.shakeY > 5) {
        this.shakeY = 0;

        this.shaking = false;
      }

    }
  }

  /**
   * subMenu 0 draws the three-entry menu with its cursor on skillRow. Values 1 to 3 show the
   * status tabs, healing and the trial mode page. Any other value draws nothing.
   */
  public void drawStatusMenu() {
    int width = 0;

    switch (this.subMenu) {
    case 0:
      this.healCountdown = 5;

      int titleWidth = GameState.font.stringWidth("查看狀態");

      this.game.drawSprite(this.game.uiImage, (240 - titleWidth) / 2 - 8, 145 + this.skillRow * 30, 0, 0, GameConstants.spriteRectsB[13]);

      for (int i = 0; i < 3; ++i) {
        int labelWidth = GameState.font.stringWidth(menuLabels[i]);

        this.game.drawText(menuLabels[i], (240 - labelWidth) / 2, 150 + i * 30);
      }

      break;

    case 1:
      this.drawStatusTab();

      break;

    case 2:
      this.drawHealing();

      break;

    case 3:
      this.drawTrialMode();
    }
  }

  /**
   * Shows a notice, the five mode names with a cursor on modeRow, and the price
   * itemPrices[modeRow]. In the result state it shows either a not-enough-money box or the mode's
   * description, taken from modeNames[modeRow + 5]. No gold is charged here.
   */
  public void drawTrialMode() {
    int width = 0;
    String[] lines = GameState.wrapText("啟動試煉模式將重置本關任務資料.", 240 - 40);

    for (int i = 0; i < lines.length; ++i) {
      width = GameState.font.stringWidth(lines[i]);

      this.game.drawColoredText(lines[i], (240 - width) / 2, 125 + i * 20, 13815170, 0);
    }

    width = GameState.font.stringWidth("友情提示!");

    this.game.drawColoredText("友情提示!", (240 - width) / 2, 105, 0, 16708865);

    width = GameState.font.stringWidth("菜鳥模式");

    this.game.drawSprite(this.game.uiImage, (240 - width) / 2 - 8, 160 + this.modeRow * 20, 0, 0, GameConstants.spriteRectsB[13]);

    for (int i = 0; i < 5; ++i) {
      this.game.drawText(modeNames[i], (240 - width) / 2, 165 + i * 20);
    }

    // Buttons are enabled only while the result box is up and disabled during browsing and
    // confirm.
    if (this.dialogState == 2) {
      this.buttonsEnabled = true;

      if (this.gold < itemPrices[this.modeRow]) {
        this.drawMessageBox(0, 120, 0, 2, null, "金錢不夠", null);
      } else {
        this.drawMessageBox(0, 120, 0, 2, null, null, GameState.wrapText(modeNames[this.modeRow + 5], 240 - 80));
      }

    } else {
      this.buttonsEnabled = false;
    }

    width = GameState.font.stringWidth("花費:" + itemPrices[this.modeRow]);

    this.game.drawText("花費:" + itemPrices[this.modeRow], (240 - width) / 2, 265);
  }

  /**
   * Healing stops at PlayerActor.maxHp. One step is taken every 13 ticks, so the
   * countdown goes from 5 down past 0 in six steps, about 78 ticks.
   */
  public void drawHealing() {
    int width = 0;

    // healTicks is never reset here, so the first step may arrive sooner than 13 frames after
    // entry. Once hp has been set to maxHp, the next call takes the already-full branch.
    if (GameState.player.hp < PlayerActor.maxHp) {
      ++this.healTicks;

      if (this.healTicks % 13 == 0) {
        --this.healCountdown;
      }

      if (this.healCountdown < 0) {
        this.healCountdown = -1;

        GameState.player.hp = PlayerActor.maxHp;

        int doneWidth = GameState.font.stringWidth("已恢復滿氣血!");

        this.game.drawText("已恢復滿氣血!", (240 - doneWidth) / 2, 180);
      } else {
        int hintWidth = GameState.font.stringWidth("5秒後將回復滿血.");

        this.game.drawText("5秒後將回復滿血", (240 - hintWidth) / 2, 150);

        int timeWidth = GameState.font.stringWidth("剩餘時間:" + this.healCountdown);

        this.game.drawText("剩餘時間:" + this.healCountdown, (240 - timeWidth) / 2, 175);
      }
    } else {
      this.healCountdown = -1;

      int fullWidth = GameState.font.stringWidth("您的氣血是滿的!");

      this.game.drawText("您的氣血是滿的!", (240 - fullWidth) / 2, 150);
    }
  }

  /**
   * Tab 0 shows hp, exp, skill charges, the owned weapon and each skill's name. A skill shows the
   * not-learned label while its cooldown is nonzero. Tab 1 lists the five herb counts. The bobbing
   * arrow sits on opposite sides of the two tabs.
   */
  public void drawStatusTab() {
    int width = 0;

    if (this.tab == 0) {
      width = GameState.font.stringWidth("血氣: " + GameState.player.hp + "/" + PlayerActor.maxHp);

      this.game.drawText("血氣: " + GameState.player.hp + "/" + PlayerActor.maxHp, (240 - width) / 2, 120);

      width = GameState.font.stringWidth("氣力: " + GameState.player.exp + "/" + PlayerActor.maxExp);

      this.game.drawText("氣力: " + GameState.player.exp + "/" + PlayerActor.maxExp, (240 - width) / 2, 140);

      width = GameState.font.stringWidth("氣力數量: " + GameState.skillCharges);

      this.game.drawText("氣力數量: " + GameState.skillCharges, (240 - width) / 2, 160);

      width = GameState.font.stringWidth("持有武器: " + weaponNames[PlayerActor.frameIndex]);

      this.game.drawText("持有武器: " + weaponNames[PlayerActor.frameIndex], (240 - width) / 2, 180);

      this.game.drawSprite(this.game.uiImage, 180 + this.bobFrame, 180, 0, 4, GameConstants.spriteRectsB[20]);

      for (int i = 0; i < 3; ++i) {
        width = GameState.font.stringWidth("技能" + (i + 1) + ": ");

        this.game.drawText("技能" + (i + 1) + ": ", (240 - width) / 2 - 20,
            200 + i * 20);

        if (GameState.player.cooldowns[i] == 0) {
          this.game.drawText(skillNames[i], (240 - width) / 2 + 30, 200 + i * 20);
        } else {
          this.game.drawText("未學", (240 - width) / 2 + 30, 200 + i * 20);
        }

      }

    } else if (this.tab == 1) {
      width = GameState.font.stringWidth("攜帶藥品列表");

      this.game.drawText("攜帶藥品列表", (240 - width) / 2, 120);

      for (int i = 0; i < 5; ++i) {
        width = GameState.font.stringWidth(potionNames[i]);

        this.game.drawText(potionNames[i], (240 - width) / 2 - 15, 150 + 20 * i);

        width = GameState.font
            .stringWidth(" x " + herbCounts[i]);

        this.game.drawText(" x " + herbCounts[i],
            (240 - width) / 2 + 30, 150 + 20 * i);
      }

      this.game.drawSprite(this.game.uiImage, 50 - this.bobFrame, 180, 0, 5, GameConstants.spriteRectsB[20]);
    }

    this.advanceBob();
  }

  /**
   * Per area this picks a position, a sprite group and a last frame for the map item, then cycles
   * its frame. A second two-frame sprite at 60,130 always toggles. In area 2 itemFrame is forced
   * to 1 before drawing and wraps to 0 after, so frame 1 is shown every time.
   */
  public void updateItemAnim() {
    int x = 0;
    int y = 0;
    int lastFrame = 0;

    switch (this.areaIndex) {
    case 0:
      x = 61;
      y = 75;
      lastFrame = 1;
      this.itemIndex = 3;
      break;

    case 1:
      x = 181;
      y = 88;
      lastFrame = 1;
      this.itemIndex = 4;
      break;

    case 2:
      x = 163;
      y = 176;
      lastFrame = 0;
      this.itemFrame = 1;
      this.itemIndex = 2;
      break;

    case 3:
      x = 61;
      y = 160;
      lastFrame = 4;
      this.itemIndex = 1;
      break;

    case 4:
      x = 135;
      y = 292;
      lastFrame = 1;
      this.itemIndex = 5;
    }

    int tile = this.itemData.getGroupTile(this.itemIndex, this.itemFrame);

    this.itemData.drawFrame(this.iconImage, x, y, false, false, tile);

    int animTile = this.itemData.getGroupTile(0, this.itemAnim);

    this.itemData.drawFrame(this.iconImage, 60, 130, false, false, animTile);

    ++this.itemAnim;

    if (this.itemAnim > 1) {
      this.itemAnim = 0;
    }

    ++this.itemFrame;

    if (this.itemFrame > lastFrame) {
      this.itemFrame = 0;
    }
  }

  /**
   * The text is wrapped to 130 px once, before the switch, and every panel except the map shows
   * it.
   */
  public void drawPanel() {
    String[] dialogLines = GameState.wrapText(GameConstants.npcLines[this.areaIndex], 240 - 110);

    switch (this.panelMode) {
    case 10:
      // Resetting the scroll here means each panel's text starts again from the top of its box
      // after the map has been shown.
      this.scrollOffset = 0;

      GameState.graphics.drawImage(this.backgroundImage, 0, 0, 0);

      this.updateItemAnim();

      // The map marker and its label sprite bounce with bobFrame. The label is mapRects[areaIndex
      // + 1], and the character image is drawn 50 px right of and below the spawn point.
      this.game.drawSprite(this.villageImage, spawnPoints[this.areaIndex][0],
          spawnPoints[this.areaIndex][1] + this.bobFrame, 0, 0,
          mapRects[0]);

      this.game.drawSprite(this.villageImage, spawnPoints[this.areaIndex][0] + 20,
          spawnPoints[this.areaIndex][1] + 20 + this.bobFrame, 0, 0,
          mapRects[(this.areaIndex + 1)]);

      GameState.graphics.drawImage(this.characterImage,
          spawnPoints[this.areaIndex][0] + 50,
          spawnPoints[this.areaIndex][1] + 50, 0);

      this.advanceBob();

      // Mode 1 draws only the left button.
      this.drawButtons(-10, 10, 1, 28, 27);

      break;

    case 1:
      drawFrame();

      this.drawSkillLearn();

      this.game.drawSprite(this.villageImage, 95, 15, 0, 0, mapRects[(this.panelMode + 1)]);

      this.drawGoldAmount(this.gold, 0, 290);

      this.drawButtons(0, 0, 10, 26, 27);

      this.drawScrollText(dialogLines, 60, 85);

      // Soft keys stay enabled only while browsing. Both the confirm and result states disable
      // them.
      if (this.dialogState == 0)
        this.buttonsEnabled = true;
      else
        this.buttonsEnabled = false;
      break;

    case 0:
      drawFrame();

      this.drawWeaponShop();

      this.game.drawSprite(this.villageImage, 95, 15, 0, 0, mapRects[(this.panelMode + 1)]);

      this.drawGoldAmount(this.gold, 0, 290);

      this.drawButtons(0, 0, 10, 26, 27);

      this.drawScrollText(dialogLines, 60, 85);

      if (this.dialogState == 0)
        this.buttonsEnabled = true;
      else
        this.buttonsEnabled = false;
      break;

    case 2:
      drawFrame();

      this.drawStatusMenu();

      this.game.drawSprite(this.villageImage, 95, 15, 0, 0, mapRects[(this.panelMode + 1)]);

      this.drawGoldAmount(this.gold, 0, 290);

      this.drawButtons(0, 0, 10, 26, 27);

      this.drawScrollText(dialogLines, 60, 85);

      break;

    case 3:
      drawFrame();

      this.drawShopList();

      this.game.drawSprite(this.villageImage, 95, 15, 0, 0, mapRects[(this.panelMode + 1)]);

      this.drawGoldAmount(this.gold, 0, 290);

      this.drawButtons(0, 0, 10, 26, 27);

      this.drawScrollText(dialogLines, 60, 85);

      if (this.dialogState == 0)
        this.buttonsEnabled = true;
      else
        this.buttonsEnabled = false;
      break;

    case 4:
      drawFrame();
      int width;
      // taskState 0 picks between accepting and completing, with the cursor on taskStep (rows at
      // 150 and 180). State 1 lists the tasks of GameState.stage. State 2 reports completion.
      switch (this.taskState) {
      case 0:
        int acceptWidth = GameState.font.stringWidth("接受任務");

        this.game.drawSprite(this.game.uiImage, (240 - acceptWidth) / 2 - 8, 145 + 30 * this.taskStep, 0, 0, GameConstants.spriteRectsB[13]);

        this.game.drawText("接受任務", (240 - acceptWidth) / 2, 150);

        width = GameState.font.stringWidth("完成任務");

        this.game.drawText("完成任務", (240 - width) / 2, 180);

        break;

      case 1:
        int titleWidth = GameState.font.stringWidth("可接任務");

        this.game.drawText("可接任務", (240 - titleWidth) / 2, 120);

        this.game.drawSprite(this.game.uiImage, (240 - titleWidth) / 2 - 8, 145 + 30 * (this.taskRow - 1), 0, 0, GameConstants.spriteRectsB[13]);

        this.taskGroup = GameState.stage;

        this.taskIndex = (this.taskRow - 1);

        // Every label is drawn greyed first, then only the row at taskRow - 1 is drawn again in
        // the highlight colours on top.
        for (int i = 0; i < mapLabels[this.taskGroup].length; ++i) {
          int labelWidth = GameState.font.stringWidth(mapLabels[this.taskGroup][i]);

          this.game.drawColoredText(mapLabels[this.taskGroup][i], (240 - labelWidth) / 2, 150 + i * 30, 10131865, 11842483);
        }

        for (int i = this.taskRow - 1; i < this.taskRow; ++i) {
          int labelWidth = GameState.font.stringWidth(mapLabels[this.taskGroup][i]);

          this.game.drawColoredText(mapLabels[this.taskGroup][i], (240 - labelWidth) / 2, 150 + i * 30, 5043002, 0);
        }

        if (this.dialogState == 2) {
          // Flag -1 means the task is still open, so its description and objective are shown. Any
          // other value shows the already-completed box.
          if (this.taskFlags[this.taskIndex][0] == -1) {
            this.drawMessageBox(0, 80, 0, 5, null, null, GameState.wrapText(questTexts[GameState.stage][this.taskIndex], 240 - 60));

            width = GameState.font.stringWidth("委託人:柏鑒");
            this.game.drawText("委託人:柏鑒", (240 - width) / 2, (320 - 15) / 2 + 35);

            String[] goalLines = GameState.wrapText("任務目標:" + questObjectives[GameState.stage][this.taskIndex], 240 - 60);
            for (int i = 0; i < goalLines.length; ++i) {
              int lineWidth = GameState.font.stringWidth(goalLines[i]);
              this.game.drawText(goalLines[i], (240 - lineWidth) / 2, (320 - 15) / 2 + 55 + i * 20);
            }
          } else {
            this.drawMessageBox(0, 120, 0, 2, null, "您已完成這個任務", null);
          }

        }

        break;

      case 2:
        if (this.dialogState == 1) {
          // A finished task (flag 0) shows the reward message with damageTable[stage][taskIndex]
          // as the money amount. This code only displays it and adds no gold.
          if (this.taskFlags[this.taskIndex][0] == 0) {
            this.drawMessageBox(0, 120, 0, 2, null, "", null);

            width = GameState.font.stringWidth("幹的太棒了!這是你的獎勵.");

            this.game.drawText("幹的太棒了!這是你的獎勵.", (240 - width) / 2, (320 - 15) / 2 + 5);

            int rewardWidth = GameState.font.stringWidth("獎勵：金錢 + " + damageTable[GameState.stage][this.taskIndex]);

            this.game.drawText("獎勵：金錢 + " + damageTable[GameState.stage][this.taskIndex], (240 - rewardWidth) / 2, (320 - 15) / 2 + 25);
          } else {
            this.drawMessageBox(0, 120, 0, 2, null, "您沒有任何委託", null);
          }
        }

      }

      // Each stage 0 to 4 has its own isKeyHeld argument pair. When that is set and task row 3 has
      // flag 1, the screen switches to mode 95.
      if (GameState.stage == 0) {
        if ((this.game.isKeyHeld(0, 5)) && (this.taskFlags[3][0] == 1))
          this.game.screenMode = 95;
      } else if (GameState.stage == 1) {
        if ((this.game.isKeyHeld(0, 9)) && (this.taskFlags[3][0] == 1))
          this.game.screenMode = 95;
      } else if (GameState.stage == 2) {
        if ((this.game.isKeyHeld(1, 8)) && (this.taskFlags[3][0] == 1))
          this.game.screenMode = 95;
      } else if (GameState.stage == 3) {
        if ((this.game.isKeyHeld(1, 12)) && (this.taskFlags[3][0] == 1))
          this.game.screenMode = 95;
      } else if (GameState.stage == 4) {
        if ((this.game.isKeyHeld(1, 10)) && (this.taskFlags[3][0] == 1))
          this.game.screenMode = 95;
      }

      this.game.drawSprite(this.villageImage, 95, 15, 0, 0, mapRects[(this.panelMode + 1)]);

      this.drawGoldAmount(this.gold, 0, 290);

      this.drawButtons(0, 0, 10, 26, 27);

      this.drawScrollText(dialogLines, 60, 85);
    }

    if (this.panelMode != 10)
    {
    }

    GameState.flush();
  }

  /**
   * Box height is 86 + (rows - 2) * 24, so 2 rows give 86, 3 give 110 and 5 give 158. Edge tiles,
   * corners and the text positions move by the same amount. A single message sits near the bottom
   * edge, while lines start at top + 25 and step 20.
   */
  public void drawMessageBox(int x, int top, int style, int rows,
      String[][][] pages, String message, String[] lines) {
    GameState.graphics.setColor(16771280);

    GameState.graphics.fillRect(14, 14 + top, 212, 86 + (rows - 2) * 24);

    for (int i = 0; i < 8; ++i) {
      this.game.drawSprite(this.game.uiImage, 36 + i * 24, 10 + top, 0, 1,
          GameConstants.spriteRectsB[12]);

      this.game.drawSprite(this.game.uiImage, 14 + i * 24, 98 + top + (rows - 2) * 24, 0, 0, GameConstants.spriteRectsB[12]);
    }

    for (int i = 0; i < rows; ++i) {
      this.game.drawSprite(this.game.uiImage, 226, 14 + i * 24 + top, 0, 6, GameConstants.spriteRectsB[12]);

      this.game.drawSprite(this.game.uiImage, 10, 50 + i * 24 + top, 0, 5, GameConstants.spriteRectsB[12]);
    }

    this.game.drawSprite(this.game.uiImage, 10, 10 + top, 0, 0,
        GameConstants.spriteRectsB[10]);

    this.game.drawSprite(this.game.uiImage, 226, 10 + top, 0, 3,
        GameConstants.spriteRectsB[11]);

    this.game.drawSprite(this.game.uiImage, 10, 98 + top + (rows - 2) * 24, 0, 0,
        GameConstants.spriteRectsB[11]);

    this.game.drawSprite(this.game.uiImage, 199, 62 + top + (rows - 2) * 24, 0, 3,
        GameConstants.spriteRectsB[10]);

    // Backing plate for a soft key at the lower right. It moves down with top.
    this.game.drawSprite(this.game.uiImage, 181, 285 + top, 0, 0,
        GameConstants.spriteRectsB[14]);

    if (message != null) {
      int width = GameState.font.stringWidth(message);
      this.game.drawText(message, (240 - width) / 2, 48 + top + (rows - 2) * 24);
    }

    if (lines != null) {
      for (int i = 0; i < lines.length; ++i) {
        int width = GameState.font.stringWidth(lines[i]);
        this.game.drawText(lines[i], (240 - width) / 2, 25 + top + i * 20);
      }
    }

    GameState.flush();
  }

  /**
   * Only flag 0 counts as done, so both -1 and 1 return false.
   */
  public boolean isTaskDone(int index) {
    if (this.taskFlags[index][0] == 0) {
      return true;
    }
    return false;
  }

  /**
   * Draws rowCount lines (1 to 3) in two colours offset by 1 px, each joining a name from
   * monsterTable[stage], a count and a suffix from monsterTable[stage + 5]. Stage 2 uses other
   * colours in the one-row case.
   */
  public void drawTaskRewards(int index) {
    for (int i = 0; i < this.rowCount; ++i)
      if (this.rowCount == 1) {
        if (GameState.stage == 2)
          GameState.graphics.setColor(0);
        else
          GameState.graphics.setColor(16777215);

        GameState.graphics.drawString(GameConstants.monsterTable[GameState.stage][index][0] + "  " + this.counts[i] + monsterTable[(GameState.stage + 5)][index][0], 10, 90, 0);

        if (GameState.stage == 2)
          GameState.graphics.setColor(261408);
        else {
          GameState.graphics.setColor(16605701);
        }

        GameState.graphics.drawString(GameConstants.monsterTable[GameState.stage][index][0] + "  " + this.counts[i] + GameConstants.monsterTable[(GameState.stage + 5)][index][0], 9, 89, 0);
      }
      else
      {
        if (this.rowCount == 2) {
          GameState.graphics.setColor(16777215);

          GameState.graphics.drawString(GameConstants.monsterTable[GameState.stage][(index + i * 3)][0] + "  " + this.counts[i] + GameConstants.monsterTable[(GameState.stage + 5)][index][0], 10, 90 + i * 20, 0);

          GameState.graphics.setColor(16605701);

          GameState.graphics.drawString(GameConstants.monsterTable[GameState.stage][(index + i * 3)][0] + "  " + this.counts[i] + GameConstants.monsterTable[(GameState.stage + 5)][index][0], 9, 89 + i * 20, 0);
        }
        else if (this.rowCount == 3)
          if (i == 2) {
            GameState.graphics.setColor(16777215);

            GameState.graphics.drawString(GameConstants.monsterTable[GameState.stage][(index + 3)][0] + "  " + this.counts[i] + GameConstants.monsterTable[(GameState.stage + 5)][index][0], 10, 90 + i * 20, 0);

            GameState.graphics.setColor(16605701);

            GameState.graphics.drawString(GameConstants.monsterTable[GameState.stage][(index + 3)][0] + "  " + this.counts[i] + GameConstants.monsterTable[(GameState.stage + 5)][index][0], 9, 89 + i * 20, 0);
          }
          else
          {
            GameState.graphics.setColor(16777215);

            GameState.graphics.drawString(GameConstants.monsterTable[GameState.stage][(index + i * 2)][0] + "  " + this.counts[i] + GameConstants.monsterTable[(GameState.stage + 5)][index][0], 10, 90 + i * 20, 0);

            GameState.graphics.setColor(16605701);

            GameState.graphics.drawString(GameConstants.monsterTable[GameState.stage][(index + i * 2)][0] + "  " + this.counts[i] + GameConstants.monsterTable[(GameState.stage + 5)][index][0], 9, 89 + i * 20, 0);
          }
      }
  }

  /**
   * Draws remainingTime at the top left in green. Nothing in this class changes it.
   */
  public void drawRemainingTime()
  {
    this.game.drawColoredText("剩餘時間: " + this.remainingTime, 10, 90, 65280, 0);
  }

  /**
   * Draws the countdown and lowers it every 13 calls. Once it drops below 0 it resets to 5,
   * reloads the town images and picks area 4 for mode 0 or area 2 otherwise. Mode 1 then loads the
   * stage and moves to screen 90. Any other mode saves the player state and moves to screen 25.
   */
  public void updateReturnCountdown(int mode)
  {
    GameState.graphics.setColor(16711680);

    int width = GameState.font.stringWidth("回城倒計時: ");

    this.game.drawText("回城倒計時:  " + this.returnCountdown, (240 - width) / 2, 150);

    if (++this.returnTicks % 13 == 0)
    {
      --this.returnCountdown;

      if (this.returnCountdown < 0) {
        this.returnCountdown = 5;

        loadImages();

        if (mode == 0)
          this.areaIndex = 4;
        else {
          this.areaIndex = 2;
        }

        if (mode != 1) {
          // Records the player state, stance and area, which restoreSavedState reads back later.
          setSavedState(PlayerActor.state,
              PlayerActor.stance, GameState.savedArea);

          this.taskStep = 1;

          this.dirty = true;

          // At stage 0 in area 0 every skill goes back to unlearned (cooldown -1) and every herb
          // count is cleared.
          if ((GameState.stage == 0) && 
            (GameState.savedArea == 0)) {
            for (int i = 0; i < 3; ++i) {
              GameState.player.cooldowns[i] = -1;
            }

            for (int i = 0; i < 5; ++i) {
              herbCounts[i] = 0;
            }

          }

          this.game.screenMode = 25;

          for (int i = 0; i < this.rowCount; ++i)
            this.counts[i] = 0;
        }
        else {
          this.restoring = true;

          // When the record exists, its first entry becomes the current stage. Otherwise the stage
          // is left as it is.
          if (GameState.loadRecord("feng") != null) {
            GameState.stage = GameState.loadRecord("feng")[0];
          }

          this.game.menuCursor = 0;

          this.loadDone = false;

          this.game.screenMode = 90;
        }
      }
    }
  }

  /**
   * Steps through 0, 1, 2 and then back to 0.
   */
  public void advanceBob() {
    if (++this.bobFrame > 2)
      this.bobFrame = 0;
  }

  public void setSavedState(int savedCase, int savedByte, int savedEvent)
  {
    this.savedCase = savedCase;
    this.savedByte = savedByte;
    this.savedEvent = savedEvent;
  }

  // Has no effect outside: the saved values are only copied into the parameters.
  public void restoreSavedState(int savedCase, int savedByte, int savedEvent) {
    savedCase = this.savedCase;
    savedByte = this.savedByte;
    savedEvent = this.savedEvent;
  }

  /**
   * Fills the whole screen and draws the outer border: three tiles along the top and bottom, four
   * down each side, and a corner piece at each corner.
   */
  public void drawMapFrame() {
    GameState.graphics.setColor(11513564);

    GameState.graphics.fillRect(0, 0, 240, 320);

    for (int i = 0; i < 3; ++i) {
      this.game.drawSprite(this.game.uiImage, 41 + i * 75, 0, 0, 0,
          GameConstants.spriteRectsB[9]);

      this.game.drawSprite(this.game.uiImage, 41 + i * 75, 310, 0, 1,
          GameConstants.spriteRectsB[9]);
    }

    for (int i = 0; i < 4; ++i) {
      this.game.drawSprite(this.game.uiImage, 0, 41 + i * 75, 0, 6,
          GameConstants.spriteRectsB[9]);

      this.game.drawSprite(this.game.uiImage, 230, 41 + i * 75, 0, 5, GameConstants.spriteRectsB[9]);
    }

    this.game.drawSprite(this.game.uiImage, 0, 0, 0, 0, GameConstants.spriteRectsB[8]);

    this.game.drawSprite(this.game.uiImage, 199, 0, 0, 2,
        GameConstants.spriteRectsB[8]);

    this.game.drawSprite(this.game.uiImage, 0, 279, 0, 1,
        GameConstants.spriteRectsB[8]);

    this.game.drawSprite(this.game.uiImage, 199, 279,
        0, 3, GameConstants.spriteRectsB[8]);

    GameState.flush();
  }

  /**
   * Draws the same outer border as drawMapFrame. Outside screen mode 90 it also draws the text
   * panel at 14,14 (212 by 86), matching a two-row message box with top 0, which holds the
   * character text.
   */
  public void drawFrame() {
    GameState.graphics.setColor(11513564);

    GameState.graphics.fillRect(0, 0, 240, 320);

    if (this.game.screenMode != 90) {
      GameState.graphics.setColor(7567832);

      GameState.graphics.fillRect(14, 14, 212, 86);
    }

    for (int i = 0; i < 3; ++i) {
      this.game.drawSprite(this.game.uiImage, 41 + i * 75, 0, 0, 0,
          GameConstants.spriteRectsB[9]);

      this.game.drawSprite(this.game.uiImage, 41 + i * 75, 310, 0, 1,
          GameConstants.spriteRectsB[9]);
    }

    for (int i = 0; i < 4; ++i) {
      this.game.drawSprite(this.game.uiImage, 0, 41 + i * 75, 0, 6,
          GameConstants.spriteRectsB[9]);

      this.game.drawSprite(this.game.uiImage, 230, 41 + i * 75, 0, 5, GameConstants.spriteRectsB[9]);
    }

    if (this.game.screenMode != 90) {
      for (int i = 0; i < 8; ++i) {
        this.game.drawSprite(this.game.uiImage, 41 + i * 24, 10, 0, 1, GameConstants.spriteRectsB[12]);

        this.game.drawSprite(this.game.uiImage, 14 + i * 24, 98, 0, 0, GameConstants.spriteRectsB[12]);
      }

      for (int i = 0; i < 2; ++i) {
        this.game.drawSprite(this.game.uiImage, 226, 14 + i * 24, 0, 6, GameConstants.spriteRectsB[12]);

        this.game.drawSprite(this.game.uiImage, 10, 50 + i * 24, 0, 5, GameConstants.spriteRectsB[12]);
      }

    }

    this.game.drawSprite(this.game.uiImage, 0, 0, 0, 0, GameConstants.spriteRectsB[8]);

    this.game.drawSprite(this.game.uiImage, 199, 0, 0, 2,
        GameConstants.spriteRectsB[8]);

    this.game.drawSprite(this.game.uiImage, 0, 279, 0, 1,
        GameConstants.spriteRectsB[8]);

    this.game.drawSprite(this.game.uiImage, 199, 279,
        0, 3, GameConstants.spriteRectsB[8]);

    if (this.game.screenMode != 90) {
      this.game.drawSprite(this.game.uiImage, 10, 10, 0, 0,
          GameConstants.spriteRectsB[10]);

      this.game.drawSprite(this.game.uiImage, 226, 10, 0, 3,
          GameConstants.spriteRectsB[11]);

      this.game.drawSprite(this.game.uiImage, 10, 98, 0, 0,
          GameConstants.spriteRectsB[11]);

      this.game.drawSprite(this.game.uiImage, 199, 62, 0, 3,
          GameConstants.spriteRectsB[10]);
    }

    GameState.flush();
  }

  /**
   * Draws three column headers, five herb rows with unit costs, the selected row's effect and the
   * total cost. The quantity sits between two arrows that bob only while browsing. With a unit
   * cost of 30 and quantity 3, the cost shown and charged is 90.
   */
  public void drawShopList() {
    int width = 0;

    this.game.drawSprite(this.game.uiImage, 35, 135 + 20 * this.selectedRow, 0, 0, GameConstants.spriteRectsB[13]);

    width = GameState.font.stringWidth(potionNames[5]);

    this.game.drawText(potionNames[5], (240 - width) / 2 - 50, 120);

    width = GameState.font.stringWidth(potionNames[6]);

    this.game.drawText(potionNames[6], (240 - width) / 2, 120);

    width = GameState.font.stringWidth(potionNames[7]);

    this.game.drawText(potionNames[7], (240 - width) / 2 + 50, 120);

    for (int i = 0; i < 5; ++i) {
      width = GameState.font.stringWidth(potionNames[i]);

      this.game.drawText(potionNames[i], (240 - width) / 2 - 50, 140 + 20 * i);

      width = GameState.font.stringWidth("" + tierCosts[i]);

      this.game.drawText("" + tierCosts[i], (240 - width) / 2, 140 + 20 * i);
    }

    width = GameState.font.stringWidth(potionEffects[this.selectedRow]);

    this.game.drawText(potionEffects[this.selectedRow], (240 - width) / 2, 240);

    width = GameState.font.stringWidth("花費:" + tierCosts[this.selectedRow] * this.quantity);

    this.game.drawText("花費:" + tierCosts[this.selectedRow] * this.quantity, (240 - width) / 2, 260);

    width = GameState.font.stringWidth("" + this.quantity);

    this.game.drawText("" + this.quantity, (240 - width) / 2 + 50, 140 + 20 * this.selectedRow);

    this.game.drawSprite(this.game.uiImage, 146 - this.bobFrame, 144 + 20 * this.selectedRow, 0, 5, GameConstants.spriteRectsB[29]);

    this.game.drawSprite(this.game.uiImage, 183 + this.bobFrame, 144 + 20 * this.selectedRow, 0, 4, GameConstants.spriteRectsB[29]);

    if (this.dialogState == 0) {
      this.advanceBob();
    }

    // Like the other purchases, this runs once the purchase is confirmed (dialogState 2), once per
    // pendingCheck, and then clears it. Rows bought add quantity to that herb's count.
    if (this.dialogState == 2 && this.pendingCheck) {
      // A quantity of 0 costs 0, so the purchase succeeds and adds nothing.
      if (this.gold < tierCosts[this.selectedRow] * this.quantity) {
        this.purchaseOk = false;
      } else {
        this.gold -= this.quantity * tierCosts[this.selectedRow];

        herbCounts[this.selectedRow] += this.quantity;

        this.purchaseOk = true;
      }

      this.pendingCheck = false;
    }

    if (this.dialogState == 1) {
      this.drawMessageBox(0, 120, 0, 2, null, "確定購買嗎?", null);
    } else if (this.dialogState == 2) {
      if (!this.purchaseOk)
        this.drawMessageBox(0, 120, 0, 2, null, "金錢不夠!", null);
      else
        this.drawMessageBox(0, 120, 0, 2, null, "購買成功!", null);
    }
  }

  /**
   * For kind 1 the icon shows the highest herb tier in stock: tier 2, then tier 1, then tier 0.
   * The tier 0 icon is drawn unless its count is negative, and its count is drawn whenever no
   * higher tier is held. Kind 0 draws a blue-tinted icon with the count of entry 3. Other kinds
   * draw nothing.
   */
  public void drawItemCount(int x, int y, Graphics g, int kind) {
    if (kind == 1) {
      if (herbCounts[2] > 0) {
        g.setColor(170384);

        g.fillRect(x, y, 9, 3);

        g.drawRect(x - 2, y + 3, 12, 10);

        // Shades 0, 19, ..., 190 give 11 one-pixel stripes from x - 1 to x + 9, fading from pale
        // to full red inside the 12 px outline. The tier 1 loop gives 7 stripes and the tier 0
        // loop gives 5.
        for (int shade = 0; shade < 200; shade += 19) {
          g.setColor(255, 200 - shade, 200 - shade);

          g.fillRect(x - 1 + shade / 19, y + 4, 1, 9);
        }

        this.game.drawColoredText(" x " + herbCounts[2], x + 10, y, 0, 16055556);

        return;
      }

      if (herbCounts[1] > 0) {
        g.setColor(170384);

        g.fillRect(x, y, 5, 3);

        g.drawRect(x - 2, y + 3, 8, 10);

        for (int shade = 0; shade < 120; shade += 19) {
          g.setColor(255, 120 - shade, 120 - shade);

          g.fillRect(x - 1 + shade / 19, y + 4, 1, 9);
        }

        this.game.drawColoredText(" x " + herbCounts[1], x + 10, y, 0, 16055556);

        return;
      }

      if (herbCounts[0] >= 0) {
        g.setColor(170384);

        g.fillRect(x, y, 3, 3);

        g.drawRect(x - 2, y + 3, 6, 10);

        for (int shade = 0; shade < 80; shade += 19) {
          g.setColor(255, 80 - shade, 80 - shade);

          g.fillRect(x - 1 + shade / 19, y + 4, 1, 9);
        }

      }

      this.game.drawColoredText(" x " + herbCounts[0], x + 10, y, 0, 16055556);
    } else if (kind == 0) {
      g.setColor(170384);

      g.fillRect(x, y, 9, 3);

      g.drawRect(x - 2, y + 3, 12, 10);

      for (int shade = 0; shade < 200; shade += 19) {
        g.setColor(200 - shade, 200 - shade, 255);

        g.fillRect(x - 1 + shade / 19, y + 4, 1, 9);
      }

      this.game.drawColoredText(" x " + herbCounts[3], x + 10, y, 0, 16055556);
    }
  }

  /**
   * Mode 1 draws only the left key, mode 2 only the right key and mode 10 both. Any other mode
   * draws nothing. Each label sprite is inset 10 px right and 3 px down on its backing plate.
   */
  public void drawButtons(int offsetX, int offsetY, int mode, int leftSprite, int rightSprite) {
    if (mode == 1) {
      this.game.drawSprite(this.game.buttonImage, 10 + offsetX, 285 + offsetY, 0, 0,
          GameConstants.spriteRectsB[14]);

      this.game.drawSprite(this.game.buttonImage, 20 + offsetX, 288 + offsetY, 0, 0,
          GameConstants.spriteRectsB[leftSprite]);
    }
    else if (mode == 2) {
      this.game.drawSprite(this.game.buttonImage, 181 + offsetX, 285 + offsetY, 0, 0, 
        GameConstants.spriteRectsB[14]);

      this.game.drawSprite(this.game.buttonImage, 191 + offsetX, 288 + offsetY, 0, 0, 
        GameConstants.spriteRectsB[rightSprite]);
    }
    else if (mode == 10) {
      this.game.drawSprite(this.game.buttonImage, 10 + offsetX, 285 + offsetY, 0, 0, 
        GameConstants.spriteRectsB[14]);

      this.game.drawSprite(this.game.buttonImage, 181 + offsetX, 285 + offsetY, 0, 0, 
        GameConstants.spriteRectsB[14]);

      this.game.drawSprite(this.game.buttonImage, 20 + offsetX, 288 + offsetY, 0, 0, 
        GameConstants.spriteRectsB[leftSprite]);

      this.game.drawSprite(this.game.buttonImage, 191 + offsetX, 288 + offsetY, 0, 0, 
        GameConstants.spriteRectsB[rightSprite]);
    }
  }
}
