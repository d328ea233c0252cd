/*
 * Loads and recolours sprite layers on demand, parses level script records into units, and runs a
 * scrollable command list from key input. It also starts script runners for sounds and tracks, and
 * pre-renders five scaled copies of animation frames for drawing by percentage. All state is
 * static and shared. loadSprite fills sprites, and the bound helpers read sprites[14] and
 * sprites[65] directly, so those layers must already be loaded. setItems fills commands,
 * commandCount, cursor and cameraX4, which handleKeys, markItem, isSelected and applyVariant then
 * read. parseScript with type 3 fills Unit.spriteFrames records that the getSpriteFrame* and item
 * helpers index into.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
	public static int frameCount;
	public static int gameState;
	private static int animFrame;
	static boolean paused;
	static boolean gameOver;
	public static Sprite playerSprite;
	public static Sprite cameraSprite;
	public static Sprite bossSprite;
	private static String statusText;
	/**
	 * Per-index flag bytes read by isReady: 0 means ready, bits in mask 5 ask for a load and bits
	 * in mask 0xA ask for an unload.
	 */
	private static byte[] saveBuffer;
	public static final byte[] tileData;
	public static byte[] actionKeys;
	private static int[] orderIndex;
	/**
	 * Each entry keeps an item id in its low 28 bits, and the top bit marks it as used; the array
	 * needs at least commandCount slots.
	 */
	public static int[] commands;
	/**
	 * Index of the selected entry in commands, or -1 when none is selected.
	 */
	public static int cursor;
	/**
	 * First visible row of the command list; in state 19 it is instead a page offset of 0 or 6.
	 */
	public static int cameraX4;
	private static int commandCount;
	private static int visibleCount;
	static TextDialog dialog;
	/**
	 * Indexed by slot, then frame, then scale level 0..4; filled by buildScaledFrames.
	 */
	private static Image[][][] spriteFrames;
	/**
	 * Per slot and frame, ten values: an offset pair for each of the five scale levels, matching
	 * spriteFrames.
	 */
	private static int[][][] spriteOffsets;
	private static int[] levelData3;
	/**
	 * Cache of 18 script byte arrays, filled lazily by ensureCached.
	 */
	private static byte[][] mapData2;
	public static boolean hintsOn;
	public static boolean firstRun;
	private static int[] cooldowns;
	static PlayerCharacter player;
	static int levelIndex;
	static byte[] levelData;
	static int cursorIndex;
	private static boolean drawBottomBar;
	/**
	 * loadSprite does nothing for an index whose flag here is false.
	 */
	private static boolean[] actionFlags;
	private static Sprite leftArrow;
	private static Sprite bgSprites;
	private static byte[] keyBuffer;
	private static long lastFrameTime;
	public static ScriptRunner player2;
	public static boolean hasDrawn;
	public static byte[][][] mapData;
	public static short[] attributes;
	public static int target;
	public static int targetY2;
	public static int bonus;
	public static int kills;
	public static boolean bigFont2;
	public static int entityCount;
	private static Image backgroundImage;
	public static boolean cheatsEnabled;
	public static int comboCount;
	public static int missCount;
	public static int cameraMode;
	public static Unit activeSprite;
	public static Waypoint activeObject;
	private static KeyInput chanceRoller;
	private static Sprite bigFont;
	public static boolean[] enabledItems;
	public static Layer[] sprites;
	public static boolean needsRepaint;
	public static boolean exitRequested;
	private static long lastTickTime2;
	public static Graphics graphics = null;
	private static Display display;
	static final int maxPercent;
	private static InputStream resourceStream;

	/**
	 * Loads layer index into sprites at most once, and only when actionFlags allows it. Each index
	 * then gets its own treatment: a frame count for loadActorWithFlags, two boolean flags, colour
	 * replacements and animation ranges. Most layers have their pure black pixels replaced by
	 * Integer.MIN_VALUE, a value with only the top bit set.
	 */
	private static void loadSprite(int index) {
		if (sprites[index] != null || !actionFlags[index]) {
			return;
		}
		// One 11000-byte scratch buffer is created on the first load and shared by all later
		// loads.
		if (Layer.scratch == null) {
			Layer.scratch = new byte[11000];
		}
		switch (index) {
			case 4:
			case 5:
			case 9:
			case 16:
			case 19:
			case 24:
			case 26:
			case 28:
			case 34:
			case 41:
			case 43:
			case 45:
			case 47:
			case 48:
			case 56:
			case 64: {
				// Index 48 loads with a second argument of 2 when isCurrentKindFour holds, and
				// with 1 otherwise.
				if (index == 48 && Game.isCurrentKindFour()) {
					sprites[index] = Game.loadActorWithFlags(index, 2, false, false);
				} else {
					sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				}
				// Index 5 maps its own RGB value; every other layer in this group maps black.
				if (index == 5) {
					Game.replaceColor(sprites[index], 17763, -1442822813);
				} else {
					Game.replaceColor(sprites[index], 0, Integer.MIN_VALUE);
				}
				switch (index) {
					case 4: {
						// When firstRun is false, the pixel slots holding two marker colours are
						// zeroed in every frame and the bounds are reset to -1 extents.
						if (!firstRun) {
							Game.clearColumnByColor(sprites[index], 16715533, 0);
							Game.clearColumnByColor(sprites[index], 15470592, 0);
							sprites[index].setBounds(0, 0, -1, -1);
						}
						sprites[index].setOffset(0, 114, -1);
						sprites[index].reset();
						sprites[index].setRange(0, sprites[index].frames - 1);
						break;
					}
					case 9: {
						if (!firstRun) {
							Game.clearColumnByColor(sprites[index], 10485760, 0);
							Game.clearColumnByColor(sprites[index], 15728640, 0);
							sprites[index].setBounds(0, 0, -1, -1);
						}
						// In state seven, layer 9 keeps its current animation state instead of
						// being reset.
						if (Game.isStateSeven()) break;
						sprites[index].reset();
						break;
					}
					case 13:
					case 24:
					case 41:
					case 47:
					case 56:
					case 64: {
						if (index == 13 && Game.isCategoryOne(levelIndex)) {
							sprites[index].setAnimRange(0, 1);
						} else if (index == 13 && Game.isStateSeven()) {
							sprites[index].setAnimRange(0, 1);
						} else {
							sprites[index].setAnimRange(0, 1);
						}
						break;
					}
					case 19: {
						sprites[index].setAnimRange(0, 1);
						break;
					}
					case 34: {
						if (Game.isCategoryOne(levelIndex)) break;
						if (Game.isStateSeven()) break;
						sprites[index].reset();
						break;
					}
					case 43: {
						sprites[index].reset();
						sprites[index].setRange(0, sprites[index].frames - 1);
						break;
					}
					// Layer 45 animates over frames 1..2 rather than 0..1.
					case 45: {
						sprites[index].setAnimRange(1, 2);
					}
				}
				break;
			}
			case 7:
			case 62: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				sprites[index].setAnimRange(0, 1);
				break;
			}
			case 8:
			case 21: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				Game.replaceColor(sprites[index], 0, Integer.MIN_VALUE);
				break;
			}
			case 10:
			case 25: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				Game.replaceColor(sprites[index], 0, Integer.MIN_VALUE);
				break;
			}
			case 12: {
				sprites[index] = Game.loadActorWithFlags(index, 3, true, true);
				break;
			}
			case 13: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				sprites[index].setAnimRange(0, 1);
				if (Game.isCategoryOne(levelIndex)) break;
				if (Game.isStateSeven()) break;
				break;
			}
			case 14: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				break;
			}
			case 17: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				break;
			}
			case 18:
			case 22:
			case 31: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				Game.replaceColor(sprites[index], 0, Integer.MIN_VALUE);
				break;
			}
			case 20: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				break;
			}
			case 23: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				Game.replaceColor(sprites[index], 0, Integer.MIN_VALUE);
				break;
			}
			case 27: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				// Only frame 0 of pixels[0] is scanned, and matches compare the full 32-bit value,
				// alpha included, unlike replaceColor, which masks to 24 bits.
				for (int i = 0; i < sprites[index].pixels[0][0].length; ++i) {
					switch (sprites[index].pixels[0][0][i]) {
						case -15856114: {
							sprites[index].pixels[0][0][i] = 2131627534;
							break;
						}
						case -16777216: {
							sprites[index].pixels[0][0][i] = -872415232;
						}
					}
				}
				break;
			}
			case 29: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				sprites[index].reset();
				sprites[index].setRange(0, sprites[index].frames - 1);
				// The last frame is given alpha 128 after the range covers all frames.
				sprites[index].setAlpha(sprites[index].frames - 1, 128);
				break;
			}
			case 30:
			case 42:
			case 59:
			case 63: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				break;
			}
			case 32: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				Game.replaceColor(sprites[index], 0, Integer.MIN_VALUE);
				break;
			}
			case 33: {
				// The third flag is true on every level except level 0.
				sprites[index] = Game.loadActorWithFlags(index, 1, levelIndex != 0, false);
				break;
			}
			case 35:
			case 49:
			case 50:
			case 53:
			case 54: {
				// These five layers load with 2 on kind-four levels and with 1 otherwise, both
				// with true, true.
				if (Game.isCurrentKindFour()) {
					sprites[index] = Game.loadActorWithFlags(index, 2, true, true);
					break;
				}
				sprites[index] = Game.loadActorWithFlags(index, 1, true, true);
				break;
			}
			case 37: {
				if (Game.isCategoryOne(levelIndex)) {
					// If firstRun is false, two colours become fully zero pixels whatever the
					// level category. If firstRun is true, category-one levels load with false,
					// false flags and the rest load with true, true.
					if (!firstRun) {
						sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
						int n = 13369344;
						Game.replaceColor(sprites[index], 13369344, 0);
						int n2 = 11927553;
						Game.replaceColor(sprites[index], 11927553, 0);
						break;
					}
					sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
					break;
				}
				if (!firstRun) {
					sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
					int n = 13369344;
					Game.replaceColor(sprites[index], 13369344, 0);
					int n2 = 11927553;
					Game.replaceColor(sprites[index], 11927553, 0);
					break;
				}
				sprites[index] = Game.loadActorWithFlags(index, 1, true, true);
				break;
			}
			case 46: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				break;
			}
			case 58: {
				sprites[index] = Game.loadActorWithFlags(index, 1, true, false);
				break;
			}
			case 61: {
				sprites[index] = Game.loadActorWithFlags(index, 1, false, false);
				// A second copy is loaded with the first flag true; it is used only to build
				// keyBuffer and is not stored.
				Layer layer = Game.loadActorWithFlags(index, 1, true, false);
				Layer loaded = layer;
				Image image = layer.getImage(0, loaded.imageIndex, 0);
				int width = image.getWidth();
				int height = image.getHeight();
				Game.keyBuffer = new byte[width * height];
				int[] rgb = Layer.allocBuffer(null);
				// The shared buffer is read in horizontal strips of slice rows, so rgb.length must
				// be at least width. For example, with a length of 4096, width 100 and height 90,
				// slice is 40 and the strips are 40, 40 and 10 rows.
				int slice = rgb.length / width;
				int src = 0;
				// read the image in strips that fit into the shared buffer, keeping the red channel
				for (int stripY = 0; stripY < height; stripY += slice) {
					int rows = height - stripY;
					if (rows > slice) {
						rows = slice;
					}
					int pixelCount = width * rows;
					image.getRGB(rgb, 0, width, 0, stripY, width, rows);
					for (int i = 0; i < pixelCount; ++i) {
						// keyBuffer ends up with one byte per pixel in row-major order, taken from
						// bits 16..23.
						Game.keyBuffer[src++] = (byte)(rgb[i] >> 16);
					}
				}
				break;
			}
			case 65: {
				sprites[index] = Game.loadActorWithFlags(index, 1, true, true);
				// bigFont wraps layer 65 at position 0,0; the item-size helpers below also read
				// layer 65.
				Game.bigFont = new Sprite(sprites[65], 0, 0);
				break;
			}
			default: {
				sprites[index] = Game.loadActorWithFlags(index, 1, true, true);
				break;
			}
		}
	}

	/**
	 * Goes through every frame of pixels[0], up to layer.frames. Any pixel whose low 24 bits equal
	 * from is replaced by the whole value to, so any alpha on the old pixel is ignored when
	 * matching and then lost. For example, with from set to 0, both 0xFF000000 and 0 match.
	 */
	private static void replaceColor(Layer layer, int from, int to) {
		int base = layer.frames;
		int[][] newImage = layer.pixels[0];
		for (int baseFrame = 0; baseFrame < base; ++baseFrame) {
			for (int pixel = 0; pixel < newImage[baseFrame].length; ++pixel) {
				if ((newImage[baseFrame][pixel] & 0xFFFFFF) != from) continue;
				newImage[baseFrame][pixel] = to;
			}
		}
	}

	/**
	 * Looks for the last pixel position in frame 0 whose RGB equals color, then sets that same
	 * flat position to 0 in every frame. If no pixel matches, the layer is left unchanged.
	 */
	private static void clearColumnByColor(Layer layer, int color, int index) {
		int base = layer.frames;
		int col = -1;
		for (int i = 0; i < layer.pixels[0][0].length; ++i) {
			if ((layer.pixels[0][0][i] & 0xFFFFFF) != color) continue;
			col = i;
		}
		if (col == -1) {
			return;
		}
		int[][] newImage = layer.pixels[0];
		for (int baseFrame = 0; baseFrame < base; ++baseFrame) {
			newImage[baseFrame][col] = 0;
		}
	}

	/**
	 * Returns true at once when the entry is 0 or the index is unlocked. For mask 5 it returns
	 * true if the resource is already cached; otherwise it loads from "/3", clears bit 0 and
	 * returns false. For mask 0xA it returns true if the resource is not cached; otherwise it
	 * unloads it and returns true. Load and unload exceptions are ignored.
	 */
	private static boolean isReady(int index) {
		boolean missing = false;
		if (Game.saveBuffer[index] == 0 || Game.isUnlocked(index)) {
			return true;
		}
		if ((Game.saveBuffer[index] & 5) != 0) {
			if (Sprite.isCached(index)) {
				return true;
			}
			try {
				Sprite.loadResource("/3", index, false);
				int n = index;
				Game.saveBuffer[n] = (byte)(Game.saveBuffer[n] & -2);
			}
			catch (Exception e) {}
			missing = false;
		} else if ((Game.saveBuffer[index] & 0xA) != 0) {
			if (!Sprite.isCached(index)) {
				return true;
			}
			try {
				Sprite.unload(index);
			}
			catch (Exception e) {}
			missing = true;
		}
		return missing;
	}

	/**
	 * Sets the flag to 1 only for indexes that are not cached; a 1 falls in the mask-5 branch, so
	 * the next isReady call tries a load.
	 */
	private static void markLoaded(int index) {
		if (Sprite.isCached(index)) {
			return;
		}
		Game.saveBuffer[index] = 1;
	}

	/**
	 * Copies items into commands and works out a scroll offset that keeps orderIndex[index] among
	 * the first visibleCount rows. For example, with 6 visible rows and position 9, cameraX4
	 * becomes 4. A negative index starts at 0, and a position beyond commandCount falls back to 0.
	 */
	private static void setItems(int index, int[] items, int maxVisible) {
		Game.commandCount = items.length;
		for (int i = 0; i < Game.commandCount; ++i) {
			Game.commands[i] = items[i];
		}
		cameraX4 = 0;
		Game.visibleCount = maxVisible;
		Game.cursor = index < 0 ? 0 : Game.orderIndex[index];
		if (Game.cursor > Game.commandCount) {
			Game.cursor = 0;
		}
		if (Game.cursor > Game.visibleCount - 1) {
			cameraX4 = Game.cursor - (Game.visibleCount - 1);
		}
		Game.cursor = -1;
	}

	public static boolean hasMarkedItem(int index) {
		for (int i = 0; i < Game.commandCount; ++i) {
			// An entry counts only if its id matches and its top bit is set.
			if ((Game.commands[i] & 0xFFFFFFF) != index || (Game.commands[i] & Integer.MIN_VALUE) == 0) continue;
			return true;
		}
		return false;
	}

	public static boolean isSelected(int index) {
		int n;
		// No selection means nothing is selected.
		if (Game.cursor < 0) {
			return false;
		}
		if ((n = Game.commands[Game.cursor] & 0xFFFFFFF) != index && (n != 273 || index != 103)) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the top bit on every entry whose id matches. When bl is true, from the first match
	 * onward each slot takes the value of the next one, which drops one entry, so commands needs a
	 * spare slot past commandCount. Afterwards the count and scroll offset are updated.
	 */
	private static void markItem(int index, boolean bl) {
		boolean bl2 = false;
		for (int i = 0; i < Game.commandCount; ++i) {
			if ((Game.commands[i] & 0xFFFFFFF) == index) {
				int n = i;
				Game.commands[n] = Game.commands[n] | Integer.MIN_VALUE;
				if (bl) {
					bl2 = true;
				}
			}
			if (bl2) {
				Game.commands[i] = Game.commands[i + 1];
			}
		}
		if (bl2) {
			--Game.commandCount;
			if (Game.cursor > Game.commandCount) {
				Game.cursor = 0;
			}
			if (Game.cursor > Game.visibleCount - 1) {
				cameraX4 = Game.cursor - (Game.visibleCount - 1);
			}
		}
	}

	/**
	 * The key masks move the cursor up or down, and state 5 also accepts a second pair of masks.
	 * Nothing happens when the list has 6 or fewer entries. The cursor wraps at both ends and
	 * skips entries whose top bit is set, so at least one unmarked entry must exist.
	 */
	private static void handleKeys() {
		int n = Game.cursor;
		if (Game.isKeyJustPressed(1028) || Game.gameState == 5 && Game.isKeyJustPressed(4112)) {
			if (Game.commandCount > 6) {
				Game.clearKeys();
				do {
					if (--Game.cursor >= 0) continue;
					Game.cursor = Game.commandCount - 1;
				} while ((Game.commands[Game.cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
				// State 19 treats the list as two pages of 6. Crossing a page edge switches
				// cameraX4 between 0 and 6, sets or clears the top bit of the last actionKeys byte
				// and mixes actionKeys with 53. The cursor always returns to -1 in this state.
				if (Game.gameState == 19) {
					if (cameraX4 == 6) {
						cameraX4 = 0;
						Game.actionKeys[Game.actionKeys.length - 1] = (byte)(Game.actionKeys[Game.actionKeys.length - 1] & 127);
						Game.cursor = -1;
						Game.chanceRoller.mixBytes(Game.actionKeys, 53);
					} else {
						Game.cursor = -1;
					}
				} else if (Game.gameState != 19) {
					// Other states scroll the view by one row, wrapping between 0 and commandCount
					// - visibleCount.
					if (cameraX4 > 0) {
						--cameraX4;
					} else {
						cameraX4 = Game.commandCount - Game.visibleCount;
					}
				}
				Game.needsRepaint = true;
			}
		}
		if (Game.isKeyJustPressed(2304) || Game.gameState == 5 && Game.isKeyJustPressed(8256)) {
			if (Game.commandCount > 6) {
				Game.clearKeys();
				do {
					if (++Game.cursor < Game.commandCount) continue;
					Game.cursor = 0;
				} while ((Game.commands[Game.cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
				if (Game.gameState == 19) {
					if (cameraX4 == 0) {
						cameraX4 = 6;
						Game.actionKeys[Game.actionKeys.length - 1] = (byte)(Game.actionKeys[Game.actionKeys.length - 1] | 128);
						Game.cursor = -1;
						Game.chanceRoller.mixBytes(Game.actionKeys, 53);
					} else {
						Game.cursor = -1;
					}
				} else if (Game.gameState != 19) {
					if (cameraX4 < Game.commandCount - Game.visibleCount) {
						++cameraX4;
					} else {
						cameraX4 = 0;
					}
				}
				Game.needsRepaint = true;
			}
		}
		// Runs whenever the cursor moved; if audio is not ready, state is cleared and the thread
		// sleeps 10 ms before slot 21 is activated.
		if (Game.cursor != n) {
			if (!Game.isAudioReady()) {
				Game.clearAll();
				try {
					Thread.sleep(10L);
				}
				catch (Exception e) {}
			}
			Game.activateSlot(21);
		}
	}

	/**
	 * Each record is an unsigned count byte followed by that many shorts, the first of which picks
	 * the record kind. For example, the bytes 2,a,b,c,d give one record of two shorts. Any
	 * exception stops parsing and skips linkNodes, but updateGroup still runs for type.
	 */
	static void parseScript(byte[] data, int type) {
		try {
			int n2 = 0;
			int index = 0;
			while (index < data.length) {
				int n3 = index++;
				short[] data2 = new short[data[n3] & 255];
				int n4 = 0;
				while (n4 < data2.length) {
					data2[n4] = readShort(data, index);
					++n4;
					index += 2;
				}
				int n5 = data2[0];
				if (n5 == 6 || n5 == 28) {
					// A player record sets both Unit.player and Game.player, with flag 64 on
					// category-one levels and 192 elsewhere.
					Unit.player = Game.player = (PlayerCharacter)PlayerCharacter.spawnUnit(n5, type, data2);
					if (Game.isCategoryOne(levelIndex)) {
						Game.player.addFlag(64);
					} else {
						Game.player.addFlag(192);
					}
				} else if (n5 == 128) {
					Unit enemy = Enemy.spawnUnit(n5, type, data2);
					// An enemy whose stats[12] is 0 becomes Unit.battleState. Otherwise, if
					// stats[19] is not -1, the enemy gets a fresh ScriptRunner started at the slot
					// for that id.
					if (enemy.stats[12] == 0) {
						Unit.battleState = (Enemy)enemy;
						Unit.battleState.addFlag(128);
					} else if (enemy.stats[19] != -1) {
						enemy.animation = null;
						enemy.animation = new ScriptRunner();
						int n6 = ScriptRunner.findSlot(enemy.stats[19]);
						enemy.animation.start(n6);
						enemy.animation.reset();
					}
				} else if (n5 == 93) {
					Waypoint.applyRoute(data2);
				} else if (type == 3) {
					// For type 3, records are stored in order in Unit.spriteFrames instead of
					// spawning units.
					Unit.spriteFrames[n2++] = data2;
				} else {
					Unit.spawnUnit(n5, type, data2);
				}
			}
			Unit.linkNodes();
		}
		catch (Exception e) {
		}
		Unit.updateGroup(type);
		// Only type 0 initialises the first Unit.enemyCount effects.
		if (type == 0) {
			for (int i = 0; i < Unit.enemyCount; ++i) {
				Unit.effects[i].initType();
			}
		}
	}

	/**
	 * Raises to min first and then caps at max, so when min exceeds max the result is max; for
	 * example, clamp(15, 0, 10) gives 10.
	 */
	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	public static void playSound(int index) {
		Game.playTrack(index, false);
	}

	/**
	 * A negative index is ignored. A running player2 is stepped once and dropped before any new
	 * start. With bl false, index is an id mapped through findSlot; with bl true, it is already a
	 * slot. When drawBottomBar is set and the slot's attribute is 1, slot 3955's lookup is used
	 * instead. A new runner starts only if the final slot is at least 0.
	 */
	public static void playTrack(int index, boolean bl) {
		if (index < 0) {
			return;
		}
		if (Game.player2 != null) {
			Game.player2.step();
			Game.player2 = null;
		}
		if (!bl) {
			index = ScriptRunner.findSlot(index);
		}
		if (Game.attributes[index] == 1 && Game.drawBottomBar) {
			index = ScriptRunner.findSlot(3955);
		}
		if (index >= 0) {
			PlayerCharacter.transitionSetIndexAlt = 0;
			Game.hasDrawn = false;
			Game.player2 = new ScriptRunner();
			Game.player2.start(index);
			Game.player2.reset();
		}
	}

	/**
	 * For each frame of animIndex in layerIndex, or frame 0 alone when animIndex is -1, draws the
	 * frame over a magenta fill and reads it back into levelData3. It then builds five
	 * nearest-neighbour copies at 1/5 to 5/5 size. If any frame's area exceeds Config.bufferSize,
	 * it returns early and leaves the slot's earlier contents in place.
	 */
	private static void buildScaledFrames(int slot, int layerIndex, int animIndex, int arg4, int arg5, int arg6) {
		int[] bounds = new int[4];
		Layer[] layers = sprites;
		int count;
		if (animIndex == -1) {
			count = 1;
		} else {
			count = layers[layerIndex].animFrameCount(animIndex);
		}
		int[][] offsets = new int[count][];
		Image[][] scaled = new Image[count][];
		for (int i = 0; i < count; ++i) {
			int frame;
			if (animIndex == -1) {
				frame = 0;
			} else {
				frame = layers[layerIndex].frameIndexOf(animIndex, i);
			}
			layers[layerIndex].getFrameRect(bounds, frame);
			int left = bounds[0];
			int top = bounds[1];
			int rows = bounds[2] - left;
			int cols = bounds[3] - top;
			Game.levelData3 = new int[Config.bufferSize];
			if (rows * cols > Game.levelData3.length) {
				return;
			}
			Image image = Image.createImage(cols, rows);
			Graphics offscreen = image.getGraphics();
			// getDisplayColor gives the colour the device actually shows for the fill, so the
			// background is still recognised after the device reduces colour depth.
			int keyColor = Game.graphics.getDisplayColor(16711935) & 0xFFFFFF;
			offscreen.setColor(16711935);
			offscreen.fillRect(0, 0, cols, rows);
			layers[layerIndex].drawFrame(offscreen, frame, -left, 240 - bounds[3], 0, 0, 0);
			int width = image.getWidth();
			int height = image.getHeight();
			Game.grabPixels(image, Game.levelData3, width, 0, 0, width, height);
			System.gc();
			offsets[i] = new int[10];
			scaled[i] = new Image[5];
			for (int level = 0; level < 5; ++level) {
				// scale factor in 1/256 units, from 1/5 up to 5/5
				int scale = (level + 1 << 8) / 5;
				// For example, level 2 has scale 768 / 5 = 153, and level 4 has 256, or full size.
				int scaledCols = Game.fromFixed(cols * scale);
				int scaledRows = Game.fromFixed(rows * scale);
				if (scaledCols < 1) {
					scaledCols = 1;
				}
				if (scaledRows < 1) {
					scaledRows = 1;
				}
				// The offsets are cast through byte, so scaled values outside -128..127 wrap.
				offsets[i][level << 1] = (byte) Game.fromFixed(bounds[0] * scale);
				offsets[i][(level << 1) + 1] = (byte) Game.fromFixed(-bounds[3] * scale);
				int[] pixels = new int[rows * cols];
				for (int y = 0; y < scaledRows; ++y) {
					for (int x = 0; x < scaledCols; ++x) {
						// Nearest-neighbour sampling: with cols 40 and scaledCols 16, x 5 reads
						// source column 12.
						int srcX = x * cols / scaledCols;
						int srcY = y * rows / scaledRows;
						int color = Game.levelData3[srcX + srcY * cols];
						// These checks chain: a pixel matching 8323199, black or the key colour
						// ends up as 16777215. That value has a zero top byte, so createRGBImage
						// with processAlpha true draws it transparent.
						if ((color & 0xFFFFFF) == 8323199) {
							color = 0;
						}
						if ((color & 0xFFFFFF) == 0) {
							color = keyColor;
						}
						if ((color & 0xFFFFFF) == keyColor) {
							color = 16777215;
						}
						pixels[x + y * scaledCols] = color;
					}
				}
				scaled[i][level] = Image.createRGBImage(pixels, scaledCols, scaledRows, true);
			}
		}
		// Both tables are replaced only after every frame has been built.
		Game.spriteOffsets[slot] = offsets;
		Game.spriteFrames[slot] = scaled;
		System.gc();
	}

	/**
	 * Picks the frame from animFrame modulo the frame count and the scale level from percentage
	 * n2, capped at maxPercent. The level is levels * n2 / 100 - 1, clamped to 0..4; with 5
	 * levels, 50 gives level 1, 100 gives 4 and 10 gives 0. Returns the level used.
	 */
	static int drawAnimFrame(int n, int n2, int n3, int n4, int depth) {
		n4 = 240 - n4;
		int frameIndex = animFrame % Game.spriteFrames[n].length;
		Image[] resX = Game.spriteFrames[n][frameIndex];
		int levels = resX.length;
		if (n2 > maxPercent) {
			n2 = maxPercent;
		}
		if ((n2 = levels * n2 / 100 - 1) >= 4) {
			n2 = 4;
		} else if (n2 < 0) {
			n2 = 0;
		}
		Image frameImage = resX[n2];
		n2 <<= 1;
		int resY = Game.spriteOffsets[n][frameIndex][n2];
		// The stored pair is added as the level's offsets: the first value goes to n3 and the
		// second to n4, which starts as 240 - n4.
		n4 += Game.spriteOffsets[n][frameIndex][n2 + 1];
		n3 += resY;
		Image image = frameImage;
		// Anchor 0x14 is TOP | LEFT, so n4 is the x position and n3 is the y position of the
		// top-left corner.
		Game.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Layer.colorTable[0], n4, n3, 0x14);
		return n2 >> 1;
	}

	static boolean isOptionEnabled() {
		// Returns true when bit savedStage of setting 4 is clear.
		return (SettingsState.readSetting(4) >> SettingsState.savedStage & 1) == 0;
	}

	private static void initCache() {
		Game.mapData2 = new byte[18][];
		int i = 0;
		while (i < 18) {
			Game.mapData2[i] = null;
			++i;
		}
	}

	/**
	 * Each stage's bytes are fetched once and reused on later calls.
	 */
	private static void ensureCached(int n) {
		if (Game.mapData2[n] != null) {
			return;
		}
		Game.mapData2[n] = Game.backgroundImageBytes(n);
	}

	/**
	 * Reloads group 1 from the cached script for stageIndex, so ensureCached must have run for it.
	 * Then each type-1 unit with stats[14] > 0 takes the next commands value in order, and every
	 * other type-1 unit gets mapState. For example, with two such units, they take commands[0] and
	 * commands[1].
	 */
	private static void applyVariant(int stageIndex, int mapState) {
		Unit.clearGroup(1);
		Game.parseScript(Game.mapData2[stageIndex], 1);
		int commandCursor = 0;
		for (int i = 0; i < Unit.lives; ++i) {
			Unit unit;
			if ((unit = Unit.groupA[i]).type != 1) continue;
			if (unit.stats[14] > 0) {
				unit.stats[11] = (short) Game.commands[commandCursor++];
				continue;
			}
			unit.stats[11] = (short)mapState;
		}
	}

	/**
	 * Fills a fresh 4-element array from getFrameBounds; each wrapper below returns one element of
	 * it.
	 */
	private static int[] getLayerBounds(int layerIndex, int frameIndex, int arg4, boolean arg5) {
		int[] result = new int[4];
		sprites[layerIndex].getFrameBounds(frameIndex, 0, arg4, result, 0, arg5);
		return result;
	}

	static int getMinX() {
		return getLayerBounds(14, 4, 1, true)[0];
	}

	static int getMinY() {
		return getLayerBounds(14, 4, 1, true)[1];
	}

	static int getMaxX(int layerIndex, int frameIndex, int arg4, boolean arg5) {
		return getLayerBounds(layerIndex, frameIndex, arg4, arg5)[2];
	}

	static int getMaxY(int layerIndex, int frameIndex, int arg4, boolean arg5) {
		return getLayerBounds(layerIndex, frameIndex, arg4, arg5)[3];
	}

	/**
	 * These read fields 2..5 of the raw records that parseScript stored for type 3.
	 */
	static int getSpriteFrameX(int index) {
		return Unit.spriteFrames[index][2];
	}

	static int getSpriteFrameY(int index) {
		return Unit.spriteFrames[index][3];
	}

	static int getSpriteFrameW(int index) {
		return Unit.spriteFrames[index][4];
	}

	static int getSpriteFrameH(int index) {
		return Unit.spriteFrames[index][5];
	}

	static int getItemWidth(int index) {
		return getLayerBounds(65, getFrameIndex(index), 0, false)[2];
	}

	static int getItemHeight(int index) {
		return getLayerBounds(65, getFrameIndex(index), 0, false)[3];
	}

	/**
	 * Field 6 of a record is an animation index within layer 65.
	 */
	private static int getFrameIndex(int index) {
		return Unit.spriteFrames[index][6];
	}

	/**
	 * Looks up the record's animation in layer 65 and returns its frameIndex-th frame.
	 */
	static int getLayerFrame(int layerIndex, int frameIndex) {
		return Game.sprites[65].frameIndexOf(getFrameIndex(layerIndex), frameIndex);
	}

	/**
	 * Position values are read from stats[2] and stats[3] of the unit in groupA.
	 */
	static int getEntityX(int index) {
		return Unit.groupA[index].stats[2];
	}

	static int getEntityY(int index) {
		return Unit.groupA[index].stats[3];
	}

	/**
	 * The layer comes from the unit's stats[4] and the frame from its stats[6].
	 */
	private static int[] getEntityBounds(int index) {
		int[] result = new int[4];
		Unit unit = Unit.groupA[index];
		sprites[Unit.groupA[index].stats[4]].getFrameBounds(unit.stats[6], 0, 0, result, 0, true);
		return result;
	}

	static int getEntityLeft(int index) {
		return getEntityBounds(index)[2];
	}

	static int getEntityTop(int index) {
		return getEntityBounds(index)[3];
	}
}
