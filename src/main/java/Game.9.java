/*
 * Draws the on-screen control overlay and a debug menu onto a Canvas. The overlay uses frames of
 * the shared sprites[65] layer, placed at Unit.spriteFrames rows whose columns 2 and 3 serve as x
 * and y. Most helpers choose a pressed or a released frame by asking chanceRoller.isKeyDown with a
 * key index. Looping animations pick their frame as animTick modulo the animation's frame count.
 * Static state links the helpers: delay counts down across calls, dirty is cleared after each
 * draw, and markAllPanelsDirty sets the panel flags that drawDialogLayer then clears. removeItem
 * and indexOfId keep the commands list and the stats[12] indices of type 43 units in step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {
	private static final int WORLD_HEIGHT = 240; // Logical Screen Height
	private static final int WORLD_WIDTH = 320; // Logical Screen Width
	
	private static final int CURSOR_MAX_Y = 220;
	
	/**
	 * Keeps the low 28 bits of a command word, so indexOfId ignores the top four bits when it
	 * compares ids.
	 */
	private static final int ID_MASK = 0xFFFFFFF;
	/**
	 * Values of focus: the slot that has focus is not drawn as a button by drawSlotRow, and its
	 * position becomes lastX/lastY, where bigFont is rendered.
	 */
	private static final int SLOT_JACKPOT = 0;
	private static final int SLOT_RIGHT = 1;
	private static final int SLOT_LEFT = 2;
	/**
	 * Graphics.setColor uses only the low 24 bits, so -1 gives 0xFFFFFF, -256 gives 0xFFFF00 and
	 * -65536 gives 0xFF0000.
	 */
	private static final int WHITE = -1;
	private static final int YELLOW = -256;
	private static final int RED = -65536;

	public static int frameCount;
	static boolean paused;
	static boolean gameOver;
	public static Sprite cameraSprite;
	private static String statusText;
	private static boolean drawHud;
	private static boolean drawOverlay;
	public static final byte[] tileData;
	public static byte[] actionKeys;
	private static int[] levelData2;
	public static int[] commands;
	public static int bulletX;
	public static int bulletY;
	private static int commandCount;
	static TextDialog dialog;
	private static int[] levelData3;
	private static boolean drawTopBar;
	static PlayerCharacter player;
	static int levelIndex;
	private static boolean drawBottomBar;
	private static boolean[] actionFlags;
	private static Sprite bullet;
	private static long endTime;
	public static byte[][][] mapData;
	public static short[] attributes;
	private static boolean drawBackground;
	public static boolean exitRequested3;
	public static int animFrame;
	public static boolean debugDraw;
	private static boolean bossAlive;
	public static boolean bigFont2;
	public static int turnPhase;
	public static int entityCount;
	public static int combo;
	private static boolean drawStatusBar;
	private static KeyInput chanceRoller;
	static boolean flagB;
	static boolean bannerDone;
	private static boolean drawPanelLeft;
	private static boolean drawPanelRight;
	private static boolean drawSlots;
	private static boolean drawDialogs;
	static boolean dirty;
	/**
	 * Countdown shared by drawCornerIcons and drawSlotRow: a positive value drops by one per call,
	 * zero fires a one-shot step and is then parked at -1, and a negative value stays idle.
	 */
	private static int delay;
	static int state;
	static int lastX;
	static int lastY;
	private static int focus;
	static int controlFlags;
	private static Sprite bigFont;
	static Unit currentScreen;
	private static boolean blinkAlert;
	private static boolean buttonReleased;
	private static int buttonCount;
	public static boolean[] enabledItems;
	private static String[] optionNames;
	private static short[] boundingBox;
	private static boolean isFading;
	public static Layer[] sprites;
	private static boolean dirtyFlag;
	
	public static Graphics graphics = null;
	private static Display display;
	static int activeCount;
	static int animTick;
	static int flags2;
	
	/**
	 * Draws the icons at spriteFrames rows 2 and 4, or the animated icon at row 2, and steps the
	 * shared delay countdown.
	 */
	private static void drawCornerIcons() {
		if (delay > 0) {
			--delay;
		}

		// Static frames are used only when the selected unit's state is not 81 and dirty is clear.
		// Otherwise animation 37 loops, and while key 0 is down frame 0 of animation 16 is held
		// instead.
		if (Unit.selectedUnit.state != 81 && !dirty) {
			sprites[65].drawFrame(graphics, getLayerFrame(1, chanceRoller.isKeyDown(0) ? 1 : 0), Unit.spriteFrames[2][2], Unit.spriteFrames[2][3], 0, 0, 0);
			sprites[65].drawFrame(graphics, 37, Unit.spriteFrames[4][2], Unit.spriteFrames[4][3], 0, 0, 0);
		} else {
			sprites[65].drawAnimation(graphics, chanceRoller.isKeyDown(0) ? 16 : 37, chanceRoller.isKeyDown(0) ? 0 : animTick % sprites[65].getFrameCount(37), Unit.spriteFrames[2][2], Unit.spriteFrames[2][3], 0, 0, 0);
		}

		// Parking delay at -1 lets the zero value be seen for a single call only.
		if (delay == 0) {
			delay = -1;
		}

		// dirty is consumed here, so a later drawHeaderRow in the same frame sees it clear.
		dirty = false;
	}

	/**
	 * Loops animation 36 at row 0 unless the hold check passes and the current key is 2 or 7,
	 * which show that key's static frame. For example, animTick 13 with 4 frames shows frame 1.
	 */
	private static void drawCounterIcon() {
		if (!chanceRoller.isHeld(10000)) {
			sprites[65].drawAnimation(graphics, 36, animTick % sprites[65].getFrameCount(36), Unit.spriteFrames[0][2], Unit.spriteFrames[0][3], 0, 0, 0);
		} else {
			switch (KeyInput.currentKey()) {
				case 2:
					sprites[65].drawFrame(graphics, getLayerFrame(0, 2), Unit.spriteFrames[0][2], Unit.spriteFrames[0][3], 0, 0, 0);
					break;
				case 7:
					sprites[65].drawFrame(graphics, getLayerFrame(0, 7), Unit.spriteFrames[0][2], Unit.spriteFrames[0][3], 0, 0, 0);
					break;
				default:
					sprites[65].drawAnimation(graphics, 36, animTick % sprites[65].getFrameCount(36), Unit.spriteFrames[0][2], Unit.spriteFrames[0][3], 0, 0, 0);
				}
		}

	}

	private static void drawTopRow() {
		sprites[65].drawFrame(graphics, getLayerFrame(16, chanceRoller.isKeyDown(5) ? 1 : 0), Unit.spriteFrames[16][2], Unit.spriteFrames[16][3], 0, 0, 0);
		sprites[65].drawFrame(graphics, getLayerFrame(3, 0), Unit.spriteFrames[19][2], Unit.spriteFrames[19][3], 0, 0, 0);
	}

	/**
	 * Draws the same two frames as drawTopRow, plus two more at rows 17 and 20 while the player's
	 * actionState is 70.
	 */
	private static void drawBottomRow() {
		sprites[65].drawFrame(graphics, getLayerFrame(16, chanceRoller.isKeyDown(5) ? 1 : 0), Unit.spriteFrames[16][2], Unit.spriteFrames[16][3], 0, 0, 0);
		sprites[65].drawFrame(graphics, getLayerFrame(3, 0), Unit.spriteFrames[19][2], Unit.spriteFrames[19][3], 0, 0, 0);
		if (player.actionState == 70) {
			sprites[65].drawFrame(graphics, getLayerFrame(17, chanceRoller.isKeyDown(0) ? 1 : 0), Unit.spriteFrames[17][2], Unit.spriteFrames[17][3], 0, 0, 0);
			sprites[65].drawFrame(graphics, getLayerFrame(19, 0), Unit.spriteFrames[20][2], Unit.spriteFrames[20][3], 0, 0, 0);
		}

	}

	/**
	 * While the hold check passes, the current key value is used directly as the frame index. A
	 * lastKey of -9999 falls back to the default frame.
	 */
	private static void drawStatusIcons() {
		if (chanceRoller.isHeld(10000)) {
			if (chanceRoller.lastKey() == -9999) {
				sprites[65].drawFrame(graphics, getLayerFrame(0, 0), Unit.spriteFrames[0][2], Unit.spriteFrames[0][3], 0, 0, 0);
			} else {
				sprites[65].drawFrame(graphics, KeyInput.currentKey(), Unit.spriteFrames[0][2], Unit.spriteFrames[0][3], 0, 0, 0);
			}
		} else {
			sprites[65].drawFrame(graphics, getLayerFrame(0, 0), Unit.spriteFrames[0][2], Unit.spriteFrames[0][3], 0, 0, 0);
		}

	}

	/**
	 * When dirty is set, row 1 animates like drawCornerIcons. Otherwise it is static, and row 3
	 * shows frame 37 or 11 depending on useAltIcon.
	 */
	private static void drawHeaderRow() {
		if (dirty) {
			sprites[65].drawAnimation(graphics, chanceRoller.isKeyDown(5) ? 16 : 37, chanceRoller.isKeyDown(5) ? 0 : animTick % sprites[65].getFrameCount(37), Unit.spriteFrames[1][2], Unit.spriteFrames[1][3], 0, 0, 0);
		} else {
			sprites[65].drawFrame(graphics, getLayerFrame(1, chanceRoller.isKeyDown(5) ? 1 : 0), Unit.spriteFrames[1][2], Unit.spriteFrames[1][3], 0, 0, 0);
			sprites[65].drawFrame(graphics, useAltIcon() ? 37 : 11, Unit.spriteFrames[3][2], Unit.spriteFrames[3][3], 0, 0, 0);
		}

		dirty = false;
	}

	/**
	 * Checked in order: flagB shows frame 12. An unusable partner, a kind-twenty player or mode 6
	 * shows frame 38 only if the banner is done and an action or menu lock holds, and the default
	 * frame otherwise. A usable partner shows frame 38.
	 */
	private static void drawStatusRow() {
		if (flagB) {
			sprites[65].drawFrame(graphics, 12, Unit.spriteFrames[3][2], Unit.spriteFrames[3][3], 0, 0, 0);
		} else if (player.partner == null || !player.partner.isVisible() || !player.partner.isIdle() || player.partner.isDone() || PlayerCharacter.isKindTwenty() || PlayerCharacter.currentMode == 6) {
			if (bannerDone && (isActionLocked() || isMenuLocked())) {
				sprites[65].drawFrame(graphics, 38, Unit.spriteFrames[3][2], Unit.spriteFrames[3][3], 0, 0, 0);
			} else {
				sprites[65].drawFrame(graphics, getLayerFrame(3, 0), Unit.spriteFrames[3][2], Unit.spriteFrames[3][3], 0, 0, 0);
			}
		} else {
			sprites[65].drawFrame(graphics, 38, Unit.spriteFrames[3][2], Unit.spriteFrames[3][3], 0, 0, 0);
		}

	}

	private static void drawLeftPanel() {
		if (chanceRoller.isKeyDown(13)) {
			sprites[65].drawFrame(graphics, getLayerFrame(7, 1), Unit.spriteFrames[7][2], Unit.spriteFrames[7][3], 0, 0, 0);
		} else {
			sprites[65].drawFrame(graphics, getLayerFrame(7, 0), Unit.spriteFrames[7][2], Unit.spriteFrames[7][3], 0, 0, 0);
		}

	}

	private static void drawRightPanel() {
		if (chanceRoller.isKeyDown(12)) {
			sprites[65].drawFrame(graphics, getLayerFrame(8, 1), Unit.spriteFrames[8][2], Unit.spriteFrames[8][3], 0, 0, 0);
		} else {
			sprites[65].drawFrame(graphics, getLayerFrame(8, 0), Unit.spriteFrames[8][2], Unit.spriteFrames[8][3], 0, 0, 0);
		}

	}

	/**
	 * Draws the slot buttons, then renders bigFont at the focused slot or at row 1. It also runs
	 * its own step of the delay countdown.
	 */
	private void drawSlotRow() {
		// bits 0x100 and 0x200 of controlFlags hide the three slot buttons
		if ((controlFlags & 0x100) == 0 && (controlFlags & 0x200) == 0) {
			if (focus != SLOT_JACKPOT) {
				sprites[65].drawFrame(graphics, getLayerFrame(9, 0), Unit.spriteFrames[9][2], Unit.spriteFrames[9][3], 0, 0, 0);
			}

			if (focus != SLOT_RIGHT) {
				sprites[65].drawFrame(graphics, getLayerFrame(10, 0), Unit.spriteFrames[10][2], Unit.spriteFrames[10][3], 0, 0, 0);
			}

			if (focus != SLOT_LEFT) {
				sprites[65].drawFrame(graphics, getLayerFrame(11, 0), Unit.spriteFrames[11][2], Unit.spriteFrames[11][3], 0, 0, 0);
			}

			// Records the focused slot's position, where bigFont is drawn below in place of that
			// slot's button.
			switch (focus) {
				case SLOT_JACKPOT:
					lastX = Unit.spriteFrames[9][2];
					lastY = Unit.spriteFrames[9][3];
					break;
				case SLOT_RIGHT:
					lastX = Unit.spriteFrames[10][2];
					lastY = Unit.spriteFrames[10][3];
					break;
				case SLOT_LEFT:
					lastX = Unit.spriteFrames[11][2];
					lastY = Unit.spriteFrames[11][3];
			}
		} else {
			// With the slots hidden, bigFont falls back to the row 1 position.
			lastX = Unit.spriteFrames[1][2];
			lastY = Unit.spriteFrames[1][3];
		}

		// With flag 0x200 and key 5 held, only a pressed frame is drawn, so bigFont and the delay
		// countdown are skipped for that call.
		if ((controlFlags & 0x200) != 0 && chanceRoller.isKeyDown(5)) {
			sprites[65].drawFrame(graphics, 2 + getLayerFrame(18, 0), Unit.spriteFrames[1][2], Unit.spriteFrames[1][3], 0, 0, 0);
		} else {
			if (delay > 0) {
				--delay;
			}

			// When delay reaches zero on a finished level, bigFont starts animation 37. Setting -1
			// keeps the next check from also firing.
			if (isLevelDone(levelIndex) && delay == 0) {
				bigFont.setAnimation(37, -1);
				delay = -1;
			}

			// When delay reaches zero on an unfinished level, the current screen is hidden if
			// there is one, and the screen is reset otherwise.
			if (!isLevelDone(levelIndex) && delay == 0) {
				if (currentScreen != null) {
					hideIfActive(currentScreen);
				} else {
					resetScreen();
				}

				delay = -1;
			}

			// Position is set after tick, so the render uses lastX/lastY even if the tick moved
			// the sprite.
			bigFont.tick(activeCount);
			bigFont.posX = lastX;
			bigFont.posY = lastY;
			bigFont.render();
		}

		if ((controlFlags & 0x100) != 0) {
			sprites[65].drawFrame(graphics, isLevelDone(levelIndex) ? 37 : 38, Unit.spriteFrames[3][2], Unit.spriteFrames[3][3], 0, 0, 0);
		}

	}
	
	/**
	 * Does nothing unless markAllPanelsDirty or another setter raised a panel flag. State 3 draws
	 * the pending panels once, and state 4 draws the status icons without clearing any flag.
	 */
	private void drawDialogLayer() {
		boolean flag = !drawSlots && !drawPanelRight && !drawPanelLeft;
		if (flag) return;
		switch (state) {
		case 1:
			return;
		case 3:
			if (drawPanelLeft && dialog == null) {
				// Each of the four frames 26 to 29 sits near a screen edge and is centred with
				// half of the row's width or height (columns 4 and 5). It shifts 5 pixels while
				// its key (2, 8, 4 or 6) is down.
				sprites[65].drawFrame(graphics, 26, Unit.spriteFrames[15][2] - 15 + (Unit.spriteFrames[15][4] >> 1), (Unit.spriteFrames[15][5] >> 1) + (chanceRoller.isKeyDown(2) ? 5 : 0), 0, 0, 0);
				sprites[65].drawFrame(graphics, 27, Unit.spriteFrames[14][2] - 15 + (Unit.spriteFrames[14][4] >> 1), 220 - (Unit.spriteFrames[14][5] >> 1) + (chanceRoller.isKeyDown(8) ? 5 : 0), 0, 0, 0);
				// Since + binds tighter than >>, x is (-27 + w) >> 1 and y is (y + h) >> 1. For
				// example, w = 40 gives 6.
				sprites[65].drawFrame(graphics, 28, (-27 + Unit.spriteFrames[12][4] >> 1) + (chanceRoller.isKeyDown(4) ? 5 : 0), Unit.spriteFrames[12][3] + Unit.spriteFrames[12][5] >> 1, 0, 0, 0);
				sprites[65].drawFrame(graphics, 29, 320 - (Unit.spriteFrames[13][4] >> 1) + (chanceRoller.isKeyDown(6) ? 5 : 0), Unit.spriteFrames[13][3] + Unit.spriteFrames[13][5] >> 1, 0, 0, 0);
				// Cleared so these frames are drawn only once per markAllPanelsDirty.
				drawPanelLeft = false;
			}
			
			if (drawPanelRight) {
				sprites[65].drawFrame(graphics, getLayerFrame(16, chanceRoller.isKeyDown(5) ? 1 : 0), Unit.spriteFrames[16][2], Unit.spriteFrames[16][3], 0, 0, 0);
				sprites[65].drawFrame(graphics, getLayerFrame(19, 0), Unit.spriteFrames[19][2], Unit.spriteFrames[19][3], 0, 0, 0);
				drawPanelRight = false;
			}
			break;
		case 4:
			drawStatusIcons();
			return;
		default:
			break;
		}
	}

	public static void markAllPanelsDirty() {
		drawSlots = true;
		drawPanelRight = true;
		drawPanelLeft = true;
	}

	/**
	 * While buttonReleased is set, a full-screen options list replaces the other debug drawing.
	 * Otherwise a blinking marker and the optional outlines are drawn.
	 */
	private static void drawDebugMenu() {
		if (buttonReleased) {
			graphics.setColor(0);
			fillRectMirrored(graphics, 0, 0, WORLD_WIDTH, WORLD_HEIGHT, true);
			for (int row = 0; row < optionNames.length; row++) {
				// Rows are 20 pixels apart from y = 10, so option 3 sits at y = 70. Enabled
				// options are red, and the marker follows buttonCount.
				int y = row * 20 + 10;
				String s = optionNames[row];
				if (enabledItems[row]) {
					s = new StringBuffer().append(s).append("->Enable").toString();
					graphics.setColor(RED);
				} else {
					s = new StringBuffer().append(s).append("->Disable").toString();
					graphics.setColor(WHITE);
				}
				drawText(s, 10, y, 6);
				if (row == buttonCount) {
					drawMarker(3, y + 2, 6);
				}
			}
		    // Bit 0x200 of the millisecond clock flips every 512 ms, so the hint blinks on and off
		    // at that period.
		    if ((System.currentTimeMillis() & 0x200L) != 0) {
		    	graphics.setColor(WHITE);
		    	drawText("Press '0' to Exit", 160, CURSOR_MAX_Y, 3);
		    }
			return;
		}
		if (blinkAlert
				&& (System.currentTimeMillis() & 0x200L) != 0) {
			graphics.setColor(RED);
			drawMarker(315, 10, 24);
		}

		// debug option 5 outlines the shapes of some unit types
		if (enabledItems[5]) {
			for (int index = 0; index < Unit.unitCount; index++) {
				Unit unit;
				// Type 95 outlines a four-point loop from fixed-point counters, and type 11 uses
				// stats 7 to 14 as raw coordinates. Type 94 draws a rectangle from bounds, whose
				// width and height are taken as differences.
				if ((unit = Unit.units2[index]).type == 95) {
					int x1 = unit.toScreenX(fixedToInt(unit.counters[0]), false);
					int y1 = Unit.toScreenY(fixedToInt(unit.counters[1]), false);
					int x2 = unit.toScreenX(fixedToInt(unit.counters[2]), false);
					int y2 = Unit.toScreenY(fixedToInt(unit.counters[1]), false);
					int x3 = unit.toScreenX(fixedToInt(unit.counters[4]), false);
					int y3 = Unit.toScreenY(fixedToInt(unit.counters[5]), false);
					int x4 = unit.toScreenX(fixedToInt(unit.counters[6]), false);
					int y4 = Unit.toScreenY(fixedToInt(unit.counters[7]), false);
					graphics.setColor(YELLOW);
					drawLineMirrored(graphics, x1, y1, x2, y2, true);
					drawLineMirrored(graphics, x2, y2, x3, y3, true);
					drawLineMirrored(graphics, x3, y3, x4, y4, true);
					drawLineMirrored(graphics, x4, y4, x1, y1, true);
				} else if (unit.type == 94) {
					int x1 = unit.toScreenX(unit.bounds[0], true);
					int y1 = Unit.toScreenY(unit.bounds[1], true);
					int x2 = unit.toScreenX(unit.bounds[2], true);
					int y2 = Unit.toScreenY(unit.bounds[3], true);
					graphics.setColor(YELLOW);
					drawRectMirrored(graphics, x1, y1, x2 - x1, y2 - y1, true);
				} else if (unit.type == 11) {
					int x1 = unit.toScreenX(unit.stats[7], false);
					int y1 = Unit.toScreenY(unit.stats[8], false);
					int x2 = unit.toScreenX(unit.stats[9], false);
					int y2 = Unit.toScreenY(unit.stats[10], false);
					int x3 = unit.toScreenX(unit.stats[11], false);
					int y3 = Unit.toScreenY(unit.stats[12], false);
					int x4 = unit.toScreenX(unit.stats[13], false);
					int y4 = Unit.toScreenY(unit.stats[14], false);
					graphics.setColor(YELLOW);
					drawLineMirrored(graphics, x1, y1, x2, y2, true);
					drawLineMirrored(graphics, x2, y2, x3, y3, true);
					drawLineMirrored(graphics, x3, y3, x4, y4, true);
					drawLineMirrored(graphics, x4, y4, x1, y1, true);
				}
			}
		}
	}

	private static void drawProgress(int index, int palette) {
		// blinks with the animation tick
		if ((animTick & 0x08) != 0) {
			// The palette is reset to 0 afterwards so later draws with this sprite use the default
			// palette. Message 40 is drawn at (160, 215).
			sprites[index].setPalette(palette);
			sprites[index].drawMessage(graphics, getMessage(40), 160, 215, 17);
			sprites[index].setPalette(0);
		}

	}

	/**
	 * Does nothing if the id is not in commands. Type 43 units among the first Unit.lives entries
	 * of groupA that point at the removed index are flagged 0x20000 when they have flag 0x50, and
	 * a type 1 unit right after them is flagged as well. Units pointing past it shift down by one,
	 * so index 4 becomes 3 when index 2 goes. compactSecond runs after the loop.
	 */
	private static void removeItem(int id) {
		int index;
		if ((index = indexOfId(id)) == -1) {
			return;
		}
		markItem(id, true);
		for (int i = 0; i < Unit.lives; ++i) {
			Unit unit;
			if ((unit = Unit.groupA[i]).type == 43) {
				if (unit.stats[12] == index) {
					if (unit.hasFlag(0x50)) {
						unit.addFlag(0x20000);
					}
					Unit next;
					if (i + 1 < Unit.lives && (next = Unit.groupA[i + 1]).type == 1) {
						next.addFlag(0x20000);
					}
				} else if (unit.stats[12] > index) {
					unit.stats[12]--;
				}
			}
		}
		Unit.compactSecond();
	}

	/**
	 * Linear search over the first commandCount entries that returns the first match. It returns
	 * -1 when nothing matches or commandCount is 0. For example, 0x30000005 matches id 5 because
	 * the mask drops the top bits.
	 */
	public static int indexOfId(int id) {
		for (int i = 0; i < commandCount; ++i) {
			if ((commands[i] & ID_MASK) == id) {
				return i;
			}
		}
		return -1;
	}

}
