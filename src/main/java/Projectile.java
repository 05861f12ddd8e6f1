/**
 * Animates a launched projectile: for its first 19 updates it climbs 4 pixels each, it then pauses
 * through update 25, and after that it homes on a point 20 pixels above the player. launch must
 * run first, because update does nothing while inactive. Each active update also redraws the
 * projectile. On contact it deactivates, sets hit, adds 60 exp to the player and sets two
 * GameState fields.
 */
class Projectile {
	private boolean active;
	private int posX, posY;
	private int deltaX, deltaY;
	private boolean showSecond;
	private int frame;
	public boolean hit;

	public void launch(int x, int y) {
		frame = 0;
		active = true;
		setPosition(x, y);
	}

	private void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public void update() {
		if (!active) {
			return;
		}
		// Frames 20 to 25 neither rise nor step, so the projectile hangs in place.
		frame++;
		if (frame < 20) {
			posY -= 4;
		} else if (frame > 25) {
			step();
		}
		draw();
	}

	private void draw() {
		// Alternate between the two images every frame
		showSecond = !showSecond;
		if (showSecond) {
			GameState.graphics.drawImage(GameState.iconSheet2, posX
					- GameState.cameraX, posY - GameState.cameraY, 3);
		} else {
			GameState.graphics.drawImage(GameState.iconSheet, posX
					- GameState.cameraX, posY - GameState.cameraY, 3);
		}
	}

	private void step() {
		// The target is recomputed every step, so the projectile follows a moving player.
		int[] delta = computeVelocity(posX, posY, GameState.player.posX,
				GameState.player.posY - 20, 4);
		deltaX = delta[0];
		deltaY = delta[1];
		posX += deltaX;
		posY += deltaY;

		if (collides(posX, posY, GameState.player.posX,
				GameState.player.posY - 20, 10, 10)) {
			active = false;
			hit = true;
			GameState.player.exp += 60;
			GameState.timerWander = true;
			GameState.textHeight = 0;
		}
	}

	// Checks whether the point (rx, ry) lies within tx/ty of (x, y)
	private boolean collides(int x, int y, int rx, int ry, int tx, int ty) {
		// True only when each axis differs by at most tx or ty, a box of ±10 here.
		if (x + tx < rx || x - tx > rx || y + ty < ry		|| y - ty > ry) {
			return false;
		} else if (x + tx < rx || y + ty < ry) {
			return false;
		} else if (x + tx < rx || y - ty > ry) {
			return false;
		}
		return true;
	}

	// Step towards (rx, ry): the dominant axis moves at full speed, the other proportionally
	private int[] computeVelocity(int sx, int sy, int rx, int ry, int modifier) {

		int dx = 0, dy = 0;
		int speed = 9;

		// Division is safe because each divisor is strictly larger than the other distance, so
		// never zero. Example: from (0,0) to (30,10) gives dx 9 and dy 10*9/30 = 3, then (18,6)
		// after scaling by 4/2.
		if (Math.abs(sx - rx) > Math.abs(sy - ry)) {
			if (rx < sx) {
				dx = -speed;
			} else {
				dx = speed;
			}
			if (ry < sy) {
				dy = -(Math.abs(sy - ry) * speed / Math.abs(sx - rx));
			} else {
				dy = Math.abs(sy - ry) * speed / Math.abs(sx - rx);
			}
		} else if (Math.abs(sx - rx) < Math.abs(sy - ry)) {
			if (ry < sy) {
				dy = -speed;
			} else {
				dy = speed;
			}
			if (rx < sx) {
				dx = -(Math.abs(sx - rx) * speed / Math.abs(sy - ry));
			} else {
				dx = Math.abs(sx - rx) * speed / Math.abs(sy - ry);
			}
		} else {
			// Equal distances, including zero, move diagonally at full speed on both axes.
			if (ry < sy) {
				dy = -speed;
			} else {
				dy = speed;
			}
			if (rx < sx) {
				dx = -speed;
			} else {
				dx = speed;
			}
		}
		return new int[] { dx * modifier / 2, dy * modifier / 2 };
	}
}
