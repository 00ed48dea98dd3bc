/*
 * Models one game actor: its grid cell, a fixed-point pixel position and an animation state
 * machine driven by static per-type tables. Each tick, callers queue intents with requestMove,
 * lockTarget or attackNearest, and then update consumes them. Units with a nonzero teams
 * entry also pick their own intents in updateTargeting. update moves the unit and then picks the
 * animation through applyState. The tables are indexed by getStateIndex. frameDurations is shared
 * and rewritten at runtime, so a change made for one unit affects every unit of that type.
 * loadFrameOffsets must fill frameOffsets before draw runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
	/**
	 * Speed base per type, in 1/256 pixel units per 1024 ms. speedOf adds savedLevel<<8 for type 1,
	 * so savedLevel 2 gives 5632 + 512 = 6144.
	 */
	public static final int[] SPEEDS = {11520, 5632};
	/**
	 * place copies this per-type value into health as the starting hit points.
	 */
	public static byte[] startHealth = {40, 1};
	/**
	 * A nonzero entry makes update run AI targeting, makes attacks damage the player's type
	 * directly and makes kills score points.
	 */
	public static final byte[] teams = {0, 2};
	public static final byte[] typeIndex = {0, 1};
	public static final byte[] frameIndexTable = {0, 1};
	/**
	 * Height in pixels subtracted from the row's y to place hit particles at body height.
	 */
	private static byte[] bodyHeights = new byte[]{24, 27};

	/**
	 * applyState divides this by speedOf to get the per-frame delay of the move state. Type 0:
	 * 1408000/11520 = 122 ms. Type 1 at level 0: 1536000/5632 = 272 ms.
	 */
	private static final int[] moveDelayBase = {1408000, 1536000};
	/**
	 * Margin in pixels kept from both ends of the 10-column field by moveBy.
	 */
	public static int boundary = 10;
	/**
	 * First row of this type's states in the animation tables: 0 for type 0, 7 for type 1.
	 */
	private static byte[] stateOffsets = new byte[]{0, 7};
	// ============= AI
	public static boolean aiEnabled = true;

	public byte health;
	public byte type;
	public short col;
	public byte row;
	/**
	 * Fixed point with 8 fractional bits. Shift right by 8 to get whole pixels.
	 */
	public int pixelX;
	public int pixelY;
	public byte state;
	public byte frameIndex;
	public int stateTimer;
	/**
	 * The sign picks the direction: positive draws image set 0, anything else draws the mirrored
	 * set 1.
	 */
	public byte facing;
	public byte moveDelta;
	public boolean moveRequested;
	public boolean hasTarget;
	public int targetRow;

	private static int speedOf(byte kind) {
		return Unit.SPEEDS[kind] + (kind == 1 ? GameCanvasScreen.savedLevel << 8 : 0);
	}

	public static byte levelFor(byte type) {
		return (byte) (1 + (type == 1 ? GameCanvasScreen.savedLevel : 0));
	}

	public Unit(byte type, int col, int row) {
		place(type, col, row);
	}

	private void place(byte type, int col, int row) {
		this.type = type;
		this.col = (short) col;
		this.row = (byte) row;
		// Centres the unit in its column. With tileSize 16 and col 3 this is (48 + 8) << 8.
		this.pixelX = (col * GameCanvasScreen.tileSize + (GameCanvasScreen.tileSize >> 1)) << 8;
		this.pixelY = GameCanvasScreen.rowToY(row) << 8;
		this.health = startHealth[type];
	}

	public final int getBodyHeight() {
		return bodyHeights[typeIndex[frameIndexTable[this.type]]];
	}

	private void moveBy(int deltaMs, int speedPxPerSec) {
		// Distance in 1/256 pixels: speed times milliseconds divided by 1024. At speed 11520 and
		// 50 ms this is 576000 >> 10 = 562, about 2.2 pixels.
		int deltaX = this.moveDelta * ((speedPxPerSec * deltaMs) >> 10);
		if (this.pixelX + deltaX > (boundary << 8) && this.pixelX + deltaX < ((10 * GameCanvasScreen.tileSize) - boundary) << 8) {
			this.pixelX += deltaX;
		} else {
			// When the step would leave the margins, the position is clamped and the flag is set.
			// update then treats the unit as not moving for animation.
			this.hitBoundary = true;
			this.pixelX = Math.max(boundary << 8, Math.min(((10 * GameCanvasScreen.tileSize) - boundary) << 8, this.pixelX + deltaX));
		}
	}

	public boolean hitBoundary;

	public final void update(int deltaMs) {
		// AI-controlled units pick their next action here
		int step = 0;
		try {
			step = 1;
			hitBoundary = false;

			if (teams[this.type] != 0 && aiEnabled) {
				updateTargeting();
			}

			step = 2;

			// A vertical move to targetRow takes priority over horizontal movement and is allowed
			// only in states whose role is nonzero.
			if (hasTarget && roles[getStateIndex()] != 0) {

				step = 21;
				int yPixelPos = GameCanvasScreen.rowToY(this.targetRow) << 8;
				step = 22;
				// Moves toward the target by the smaller of the remaining distance and one tick's
				// step, so the unit never overshoots the row.
				int deltaY = (GameCanvasScreen.directionOf(yPixelPos - pixelY, false) * Math.min(Math.abs(yPixelPos - pixelY), Math.abs((speedOf(type) * deltaMs) >> 10)));
				step = 3;
				pixelY += deltaY;
				step = 6;
				// Once the whole-pixel rows match, the position snaps exactly and hasTarget
				// clears, so requestMove can set moveDelta again.
				if ((pixelY >> 8) == (yPixelPos >> 8)) {
					pixelY = yPixelPos;
					hasTarget = false;
				}
				step = 7;
				row = (byte) GameCanvasScreen.yToRow(pixelY >> 8);
				step = 8;
			} else if (moveRequested) {
				moveBy(deltaMs, speedOf(type));
			}

			col = (byte) GameCanvasScreen.xToColumn(pixelX >> 8);
			step = 14;
			if ((!moveRequested && (!hasTarget || roles[getStateIndex()] == 0)) || hitBoundary) {
				// With no movement, held or non-idle animations keep running. A running idle or
				// move animation resets to idle state 0.
				if (roles[getStateIndex()] != 2 || frameDurations[getStateIndex()][frameIndex] == -1) {
					applyState(this.state, deltaMs, false);
				} else {
					applyState((byte) 0, deltaMs, false);
				}
			} else {
				applyState((byte) 1, deltaMs, false);
			}

			step = 16;
			// Intents last one tick only; callers must request again every update.
			moveRequested = false;
			moveDelta = 0;
		} catch (Exception ex) {
			System.out.println("DEBUG : " + step + " " + targetRow);
			ex.printStackTrace();
		}
	}

	public final void draw(Graphics g) {
		// Don't show this frame
		if (animFrames[getStateIndex()][frameIndex] == -1) {
			return;
		}

		Image frameImage = GameCanvasScreen.characterImages[frameIndexTable[this.type]][this.facing > 0 ? 0 : 1][animFrames[getStateIndex()][this.frameIndex]];

		if (this.facing > 0) {
			g.drawImage(frameImage, GameCanvasScreen.screenX(this.pixelX >> 8) + frameOffsetX(false), GameCanvasScreen.screenY(this.pixelY >> 8) + frameOffsetY(false), Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			// Mirrored frames subtract the x offset, plus 1 for odd-width images, so the mirrored
			// sprite lines up with the unflipped one.
			g.drawImage(frameImage, GameCanvasScreen.screenX(this.pixelX >> 8) - frameOffsetX(true), GameCanvasScreen.screenY(this.pixelY >> 8) + frameOffsetY(false), Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public final void requestMove(int deltaX, boolean setFacing) {
		// Check if the state supports moving
		if (roles[getStateIndex()] == 0) {
			return;
		}
		// Set even during a vertical move so update still treats the unit as active, but moveDelta
		// is left at 0 until the target is reached.
		this.moveRequested = true;
		if (this.hasTarget) {
			return;
		}
		this.moveDelta = GameCanvasScreen.directionOf(deltaX, true);
		if (setFacing) {
			this.facing = this.moveDelta;
		}
	}

	// Starts a vertical move to the row at the given offset
	public final boolean lockTarget(int rowDelta) {
		if (roles[getStateIndex()] == 0) {
			return false;
		}
		if (this.hasTarget) {
			return false;
		}
		this.targetRow = (this.row + rowDelta);
		this.hasTarget = true;
		return true;
	}

	public final boolean attackNearest() {
		Unit targetUnit;
		// -1 is passed as the type when this unit's flag is zero.
		byte enemyType = teams[this.type] != 0 ? GameCanvasScreen.player.type : (byte) -1;
		// If findActor returns a unit the attack is melee; otherwise a projectile is fired.
		targetUnit = GameCanvasScreen.findActor(GameCanvasScreen.actors, enemyType, -1, this.col, this.row, (facing < 0 ? 1 : 0), (facing >= 0 ? 1 : 0), this);
		if (targetUnit != null) {
			return attackUnit(targetUnit);
		}
		return fireProjectile();
	}

	/* Melee attack */
	private boolean attackUnit(Unit targetUnit) {
		if ((roles[getStateIndex()] == 0) || this.moveRequested || this.hasTarget) {
			return false;
		}
		// A melee attack is refused while a timed attack frame is still playing. Held (-1) frames
		// allow a new attack.
		if (this.state == 3 && frameDurations[getStateIndex()][frameIndex] != -1) {
			return false;
		}
		if (targetUnit.health <= 0) {
			return false;
		}
		applyState((byte) 3, 0, true);

		if (teams[this.type] != 0) {
			// Flagged attackers damage the target at once with source 1. Unflagged attackers only
			// record the target in GameCanvasScreen.hitTarget.
			targetUnit.takeDamage((byte) 1, levelFor(this.type));
			int x = targetUnit.pixelX >> 8;
			int y = GameCanvasScreen.rowToY(this.row) - getBodyHeight();
			GameCanvasScreen.spawnParticle((byte) 2, x + (Math.abs(GameCanvasScreen.random.nextInt()) % 10 - 5), y + (Math.abs(GameCanvasScreen.random.nextInt()) % 10 - 5));
		} else {
			GameCanvasScreen.hitTarget = targetUnit;
		}
		return true;
	}

	/* Ranged attack */
	private boolean fireProjectile() {
		if (roles[getStateIndex()] == 0 || this.moveRequested || this.hasTarget) {
			return false;
		}
		if (this.state == 2 && frameDurations[getStateIndex()][frameIndex] != -1) {
			return false;
		}
		// Units with a zero flag spend one energy per shot and cannot fire at 0.
		if (teams[this.type] == 0 && GameCanvasScreen.energy <= 0) {
			return false;
		}
		if (teams[this.type] == 0) {
			GameCanvasScreen.energy--;
		}
		applyState((byte) 2, 0, true);
		byte status = -1;
		int[] coords = new int[2];
		if (this.facing > 0) {
			// Preset to the far edge, so a shot that reaches column 9 or 0 without a hit puts its
			// particle there.
			coords[0] = GameCanvasScreen.tileSize * 10;
			// Scans up to five columns ahead, clamped to 0..9. From col 7 facing right it checks 8
			// and 9.
			for (int i = this.col + 1; i <= Math.min(this.col + 5, 9); i++) {
				status = strikeAt(i, this.facing, coords);
				if (status != -1) {
					break;
				}
			}
		} else {
			coords[0] = 0;
			for (int i = this.col - 1; i >= Math.max(this.col - 5, 0); i--) {
				status = strikeAt(i, this.facing, coords);
				if (status != -1) {
					break;
				}
			}
		}
		if (status != -1) {
			coords[1] = GameCanvasScreen.rowToY(this.row) - getBodyHeight();
			coords[0] += Math.abs(GameCanvasScreen.random.nextInt()) % 10 - 5;
			coords[1] += Math.abs(GameCanvasScreen.random.nextInt()) % 10 - 5;
			GameCanvasScreen.spawnParticle((byte) 2, coords[0], coords[1]);
		}
		return true;
	}

	/**
	 * Damages the first living actor on this row in the given column and returns 2. With no hit it
	 * returns 0 at column 0 or 9, otherwise -1, so the scan goes on.
	 */
	private byte strikeAt(int col, int direction, int[] coords) {
		Unit actorAt;
		for (int i = 0; i < GameCanvasScreen.actors.size(); i++) {
			actorAt = GameCanvasScreen.getActor(GameCanvasScreen.actors, i);
			if (actorAt.row == this.row && actorAt.col == col && actorAt.health > 0) {
				coords[0] = actorAt.pixelX >> 8;
				actorAt.takeDamage((byte) 0, levelFor(this.type));
				return 2;
			}
		}

		return (col == 0 || col == 9) ? (byte) 0 : -1;
	}

	private void updateTargeting() {
		if (roles[getStateIndex()] == 0) {
			return;
		}
		this.facing = GameCanvasScreen.directionOf(GameCanvasScreen.player.pixelX - this.pixelX, true);
		// Off the player's row or more than one column away, the unit closes in: vertically when
		// it shares the player's column, otherwise horizontally. When adjacent on the same row it
		// attacks.
		if (GameCanvasScreen.player.row != this.row || Math.abs(GameCanvasScreen.player.col - this.col) > 1) {
			if (this.col == GameCanvasScreen.player.col) {
				lockTarget(GameCanvasScreen.player.row - this.row);
			} else {
				requestMove(this.facing, true);
			}

			return;
		}
		attackNearest();
	}

	private int getStateIndex() {
		return state + stateOffsets[typeIndex[frameIndexTable[type]]];
	}
	
	public static void loadFrameOffsets(byte[] data, int type) {
		// Big-endian 16-bit entry count, followed by a signed 16-bit x and y for each entry.
		int length = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);

		frameOffsets[type] = new int[length][2];

		int at = 2;
		for (int i = 0; i < length; i++) {
			for (int axis = 0; axis < 2; axis++) {
				if ((data[at] & 0x80) != 0) {// MSB set - negative
					// Sign-extends: bytes FF FE become 0xFFFF0000 + 0xFFFE = -2.
					frameOffsets[type][i][axis] = 0xFFFF << 16;
				}
				frameOffsets[type][i][axis] += ((data[at] & 0xFF) << 8) + (data[at + 1] & 0xFF);
				at += 2;
			}
		}
	}

	private int frameOffsetX(boolean widthCheck) {
		return frameOffsets[typeIndex[frameIndexTable[type]]][animFrames[getStateIndex()][frameIndex]][0] + ((widthCheck && (GameCanvasScreen.characterImages[frameIndexTable[type]][0][animFrames[getStateIndex()][frameIndex]].getWidth() & 1) != 0) ? 1 : 0);
	}

	private int frameOffsetY(boolean widthCheck) {
		return frameOffsets[typeIndex[frameIndexTable[type]]][animFrames[getStateIndex()][this.frameIndex]][1] + ((widthCheck && (GameCanvasScreen.characterImages[frameIndexTable[type]][0][animFrames[getStateIndex()][frameIndex]].getHeight() & 1) != 0) ? 1 : 0);
	}

	/**
	 * Returns the current state only while it rests on a held (-1) frame, and -1 otherwise.
	 */
	public final byte getFinishedState() {
		if (frameDurations[getStateIndex()][frameIndex] == -1) {
			return this.state;
		}
		return -1;
	}

	public final void advanceHeld() {
		if (frameDurations[getStateIndex()][frameIndex] != -1) {
			return;
		}
		nextFrame();
	}

	public final void setState(byte newState, boolean force, boolean ignoreAlive) {
		// States with role 0 (attack, hurt, death, down) block changes unless ignoreAlive is set.
		// Flagged units with no health accept only death, state 5.
		if (roles[getStateIndex()] == 0 && !ignoreAlive) {
			return;
		}

		if (teams[this.type] != 0) {
			if (newState != 5 && this.health <= 0) {
				return;
			}
		}
		applyState(newState, 0, force);
	}

	public final void takeDamage(byte source, int amount) {
		health -= amount;
		if (health > 0) {
			setState((byte) 4, true, true);// hurt
			return;
		}
		health = 0;
		if (teams[type] == 0) {
			setState((byte) 5, true, true);// death
			GameCanvasScreen.phaseTarget = 10;
			return;
		}
		// Flagged units score when killed: source 0 is a shot and source 1 a melee hit. At
		// savedLevel 2 these are worth 150 or 300 points.
		switch (source) {
			case 0:
				GameCanvasScreen.score += (GameCanvasScreen.savedLevel + 1) * 50;
				break;
			case 1:
				GameCanvasScreen.score += (GameCanvasScreen.savedLevel + 1) * 100;
				break;
		}
		setState((byte) 5, true, true);// death 
	}

	private void applyState(byte nextState, int deltaMs, boolean forceLoop) {
		stateTimer += deltaMs;

		// Entering a new state, or forcing a restart, rewinds to frame 0 and discards the
		// accumulated time.
		if (this.state != nextState || forceLoop) {
			this.state = nextState;
			this.frameIndex = 0;
			this.stateTimer = 0;
		}

		if (nextState == 1) {
			// The move delay is recomputed on every call, so a change in level affects the delay
			// at once.
			frameDurations[getStateIndex()][frameIndex] = moveDelayBase[typeIndex[frameIndexTable[type]]] / speedOf(this.type);
		}

		// A frame lasting -1 is held until advanceHeld or a state change moves it on.
		if (stateTimer >= frameDurations[getStateIndex()][frameIndex] && frameDurations[getStateIndex()][frameIndex] != -1) {
			nextFrame();
		}
	}

	// Go to the next frame in the animation
	private void nextFrame() {
		if (++frameIndex == animFrames[getStateIndex()].length) {
			frameIndex = 0;
			// Non-looping animations return to idle after their last frame.
			if (!loops[getStateIndex()]) {
				applyState((byte) 0, 0, false);
			}
		}
		stateTimer = 0;
		if (teams[this.type] == 0 && state == 0 && frameIndex == 0) {
			// random idle duration before the idle animation plays again
			frameDurations[getStateIndex()][0] = Math.abs(GameCanvasScreen.random.nextInt()) % 1500 + 500;
		}
	}

	/*
	 *
	 * STATIC DATA 
	 *
	 */

	// all state things are 0 indexed
	private static final byte[][] animFrames =
			{//					STATE :		 IDLE	 MOVE	SHOOT	ATCK	HURT	DEATH	DOWN		 
					/* civ 		0 */{0},
					{1, 2, 3, 4, 5},
					{6, 7, 8},
					{9, 10, 10, 11},
					{12, 13},
					{17, 18, 19, 19},
					{14, 15, 16, 16, 15, 14},
					/* sold		 7 */{0},
					{0, 1, 2, 3},
					{0},
					{4, 5, 6},
					{7, 8},
					{9, 10, 11, -1, 11, -1, 11, -1, 11, -1, 11, -1, 11, -1}

			};
	/**
	 * Per-state action class, indexed by getStateIndex: 2 is idle or move, 1 is shoot, 0 means no
	 * new action may start.
	 */
	public static final byte[] roles =
			{
					2, 2, 1, 0, 0, 0, 0,
					2, 2, 1, 0, 0, 0,
			};
	
	/**
	 * Milliseconds per frame, row for row with animFrames. -1 holds the frame. Move rows are
	 * filled by applyState, and the type 0 idle row is rewritten by nextFrame.
	 */
	private static final int[][] frameDurations =
		{//			STATE :		IDLE	MOVE	SHOOT	ATCK	HURT	DEATH	DOWN		 
				/* civ 		 0 */ {1000},
				{0, 0, 0, 0, 0},// delay will be computed in-game
				{100, 100, -1},
				{50, -1, 80, 150},
				{120, 120},
				{300, 300, 500, -1},
				{120, 120, 150, -1, 120, 120},
				/* sold		 7 */{-1},
				{0, 0, 0, 0},// delay will be computed in-game
				{80},
				{120, 120, 1000},
				{120, 120},
				{160, 160, 160, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, -1}

		};
	/**
	 * Per type, frame and axis pixel offsets used by draw, filled by loadFrameOffsets.
	 */
	public static int[][][] frameOffsets;
	/* which states loop */
	private static final boolean[] loops =
			{true, true, false, false, false, false, false,
					true, true, false, false, false, false};
}
