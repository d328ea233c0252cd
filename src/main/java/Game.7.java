/*
 * Holds the game's shared static state and the helpers that act on it, on a canvas that also runs
 * as a Runnable. Key events OR bits from keyCodeToBit into several masks, and the isKey* queries
 * test those masks against caller-supplied bit masks. Colour fades, blinks and border flashes are
 * drawn over a 320x240 area through the static graphics field, so that field must be set before
 * the draw helpers run. Other methods switch play and pause flags, pick the camera target and
 * decay the combat value.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas
  implements Runnable
{
  public static int gameState;
  private static boolean suspended;
  private static boolean running;
  private static boolean repaintPending;
  public static int viewWidth;
  public static int viewHeight;
  private static int[][][] spriteOffsets;
  private static int[] cooldowns;
  public static boolean sfxOn;
  public static boolean musicOn;
  public static boolean vibrationOn;
  private static byte[] frameLengths;
  private static int[] frameOffsets;
  public static int scrollX;
  public static int scrollY;
  static ScriptRunner scriptRunner;
  static int levelIndex;
  static byte[] levelData;
  static int animStartFrame;
  static int animEndFrame;
  static int animCount;
  private static byte[] tileData;
  private static byte[] collisionData;
  private static byte[] objectData;
  private static byte[] eventData;
  private static byte[][] levelChunks;
  private static Sprite cursorSprite;
  private static Sprite arrowSprite;
  private static byte[] saveData;
  static int loadStep;
  private static long startTime;
  private static long endTime;
  private static long lastTickTime;
  private static long lastFrameTime;
  static int frameCount;
  public static PlayerCharacter player2;
  public static int selectedItem;
  public static short[] scriptStates;
  private static boolean dirty;
  public static boolean exitRequested;
  public static boolean active;
  private static short[] blockHeights;
  public static int score;
  public static int combat;
  private static boolean bossAlive;
  private static int balance;
  public static boolean bigFont2;
  private static int flashTimer;
  private static int alphaLevel;
  private static int alphaStep;
  private static int tickRate;
  private static int alpha;
  public static int entityCount;
  private static Image backgroundImage;
  private static Image fgImage;
  public static int combo;
  public static boolean cheatsEnabled;
  public static int distance;
  public static boolean canContinue;
  public static int bonusCount2;
  /**
   * viewX, viewY, viewZoom, spawnX, cameraX, exitX and exitY are used as key bitmasks or key state
   * by the input methods below, not as coordinates.
   */
  private static int viewX;
  private static int viewZoom;
  private static int viewY;
  static int spawnX;
  static int keyMask;
  private static int cameraX;
  private static int exitY;
  private static int exitX;
  private static int pressAge;
  public static int cameraX2;
  public static int cameraY2;
  public static int cameraMode;
  public static Unit activeSprite;
  public static Waypoint activeObject;
  private static int maxDistance;
  public static int flags;
  public static Graphics graphics = null;
  private static boolean initialized;
  static int combatDecay;

  private static void resetTimers()
  {
    endTime = 0L;
    lastTickTime = 0L;
    // Only startTime gets the current clock, and the other three times restart at zero.
    startTime = System.currentTimeMillis();
    lastFrameTime = 0L;
  }

  static boolean isKeyHeld()
  {
    return Unit.isBitSet(flags, 2);
  }

  private static void clearShortBuffer()
  {
    for (int i = 0; i < blockHeights.length; i++)
      blockHeights[i] = 0;
  }

  /**
   * Always sets dirty and clears active. It returns early when player2 exists, flag bit 2 is set
   * and player2.step is below 10, which leaves exitRequested and blockHeights as they were.
   */
  public static void enterPlay()
  {
    dirty = true;
    active = false;
    if ((player2 != null) && (Unit.isBitSet(flags, 2)) && (player2.step < 10))
      return;
    exitRequested = false;
    clearShortBuffer();
  }

  public static void enterPause() {
    dirty = false;
    exitRequested = true;
    active = false;
    clearShortBuffer();
  }

  public static void exitPause() {
    dirty = false;
    active = false;
    clearShortBuffer();
  }

  /**
   * Returns true at the first unit whose isDead() is true and isOffScreen(0) is false. With
   * skipSpecial, units in a special action are passed over too. No units means false.
   */
  public static boolean hasActiveUnit(boolean skipSpecial)
  {
    for (int i = 0; i < Unit.unitCount; i++) {
      Unit sprite = Unit.units2[i];
      if (skipSpecial) {
        if ((sprite.isDead()) && (!sprite.isSpecialAction()) && (!sprite.isOffScreen(0))) return true;
      }
      else if ((sprite.isDead()) && (!sprite.isOffScreen(0))) return true;
    }
    return false;
  }

  public static void decayShake()
  {
    // Lowers combat by combatDecay and floors it at zero, so combat 5 with decay 3 gives 2, then 0
    // rather than -1.
    if ((combat -= combatDecay) < 0)
      combat = 0;
  }

  public static void beginFade()
  {
    // Repeated calls while bossAlive is set change nothing, so balance resets only on the first
    // call.
    if (bossAlive) return;
    bossAlive = true;
    balance = 0;
  }
  public static void endFade()
  {
    bossAlive = false;
  }

  static boolean isFadeDone() {
    // True when bossAlive is set, or when levelIndex is 0 and player2's script state is 1. player2
    // is read only when bossAlive is false.
    if ((!bossAlive) && ((levelIndex != 0) || (scriptStates[player2.scriptId] != 1))) {
      return false;
    }
    return true;
  }

  public static Unit startColorFade(int fromColor, int toColor, int step, int kind)
  {
    // flashTimer holds the current colour, alphaLevel the target and alphaStep the per-call
    // change, all read by updateColorFade once bigFont2 is set.
    flashTimer = fromColor;
    alphaLevel = toColor;
    alphaStep = step;
    Unit u = Unit.createEntity(0, 0, -1, -1, 0, kind, 100);
    u.opacity = 128;
    u.cooldown2 = 6005;
    bigFont2 = true;
    return u;
  }

  public static void stopColorFade() {
    bigFont2 = false;
  }

  // Steps each ARGB channel of the current colour toward the target colour.
  public static void updateColorFade()
  {
    // Each channel moves alphaStep toward its target and snaps once the gap is below the step. For
    // R 0 to 255 with step 100 the values are 100, 200, then 255.
    if (bigFont2) {
      int color;
      if (flashTimer != alphaLevel) {
        // Unsigned shift keeps alpha in 0..255. A signed shift would make channels from 0x80
        // upward negative.
        int curA = flashTimer >>> 24;
        int curR = flashTimer >> 16 & 0xFF;
        int curG = flashTimer >> 8 & 0xFF;
        int curB = flashTimer & 0xFF;
        int targetA = alphaLevel >>> 24;
        int targetR = alphaLevel >> 16 & 0xFF;
        int targetG = alphaLevel >> 8 & 0xFF;
        int targetB = alphaLevel & 0xFF;
        int diff;
        if ((diff = targetA - curA) != 0)
          if (Math.abs(diff) < alphaStep)
            curA = targetA;
          else if (diff > 0)
            curA += alphaStep;
          else {
            curA -= alphaStep;
          }
        if ((diff = targetR - curR) != 0)
          if (Math.abs(diff) < alphaStep)
            curR = targetR;
          else if (diff > 0)
            curR += alphaStep;
          else {
            curR -= alphaStep;
          }
        if ((diff = targetG - curG) != 0)
          if (Math.abs(diff) < alphaStep)
            curG = targetG;
          else if (diff > 0)
            curG += alphaStep;
          else {
            curG -= alphaStep;
          }
        if ((diff = targetB - curB) != 0)
          if (Math.abs(diff) < alphaStep)
            curB = targetB;
          else if (diff > 0)
            curB += alphaStep;
          else {
            curB -= alphaStep;
          }
        flashTimer = ((curA << 24) | curR << 16 | curG << 8 | curB);
      }

      // Fill happens only while the current alpha is non-zero and the target alpha byte is 0xFF,
      // which a signed shift reads as -1. A current alpha of zero ends the fade.
      if ((flashTimer & 0xFF000000) != 0)
      {
        if (alphaLevel >> 24 == -1) {
          color = flashTimer;
          graphics.setColor(color);
          fillRectMirrored(graphics, 0, 0, 320, 240, true);
        }
      }
      else bigFont2 = false;
    }
  }
  private static void updateBlink() {
    // After startBlink sets 5, calls decrement to 4, 3 (red fill), 2, 1 (white fill), 0, then -1.
    // Java's -1 % 4 is -1, so nothing draws there, and the next call returns at once.
    if (tickRate < 0) return;
    --tickRate;
    if (tickRate % 4 == 3) {
      // 16711680 is 0xFF0000, pure red. 16777215 is 0xFFFFFF, white.
      graphics.setColor(16711680);
      fillRectMirrored(graphics, 0, 0, 320, 240, true);
    }

    if (tickRate % 4 == 1) {
      graphics.setColor(16777215);
      fillRectMirrored(graphics, 0, 0, 320, 240, true);
    }
  }
  public static void startBlink() {
    tickRate = 5;
  }
  public static void triggerFlash() {
    // entityCount counts the frames left for drawFlash here.
    entityCount = 5;
  }

  public static void setFlashTimer(int frames) {
    entityCount = frames;
  }
  public static void drawFlash(int color) {
    // Each active frame lowers alpha by 10 and wraps to 60 once it hits zero or less, so the cycle
    // is 50, 40, 30, 20, 10, 60.
    if (entityCount > 0) {
      --entityCount;
      if ((alpha -= 10) <= 0) alpha = 60; 
    }
    else return;

    if (isCategoryOne(levelIndex)) {
      if ((backgroundImage != null) && (fgImage != null)) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.drawImage(backgroundImage, 235, 0, 0);
        graphics.drawImage(fgImage, 0, 0, 0);
        graphics.drawImage(fgImage, 0, 315, 0);
      }
    } else {
      // alpha is a percentage turned into the top colour byte. At alpha 50 that is 255*50/100 =
      // 127.
      int i = (255 * alpha / 100 << 24 | color);
      cacheImage(i);
      // Four 5-pixel strips frame the 320x240 screen: top, bottom, left and right.
      fillTiled(graphics, 5, 0, 310, 5);
      fillTiled(graphics, 5, 235, 310, 5);
      fillTiled(graphics, 0, 0, 5, 240);
      fillTiled(graphics, 315, 0, 5, 240);
    }
  }

  public static void resetMessages()
  {
    clearBit(0);
    cheatsEnabled = false;
    distance = -1;
    Unit.invincibleEnabled = false;
    combo = 0;
    clearSelection();
  }

  private static void drawImageStrip(Graphics g, int[] rgb, int x, int y, int width, int height, int transform, boolean useAlpha)
  {
    drawRgbTransformed(g, rgb, 0, x, y, width, height, transform, useAlpha, true, 0, -1, false);
  }

  public static void clearSelection() {
    bonusCount2 = -1;
    canContinue = false;
  }

  public static void resetMessageState() {
    distance = 0;
  }

  // Maps a key code to its bit in the key masks.
  private static int keyCodeToBit(int keyCode)
  {
    // Codes -1 to -8 map to bits 10 to 17, digit codes 48 to 57 to bits 0 to 9, 42 to bit 18, 35
    // to bit 19, and 1009 and 1010 to bits 20 and 21. Any other code yields 0 and sets no bit.
    switch (keyCode) {
    case -1:
      return 1024;
    case -2:
      return 2048;
    case -3:
      return 4096;
    case -4:
      return 8192;
    case -5:
      return 16384;
    case -6:
      return 32768;
    case -7:
      return 65536;
    case -8:
      return 131072;
    case 48:
      return 1;
    case 49:
      return 2;
    case 50:
      return 4;
    case 51:
      return 8;
    case 52:
      return 16;
    case 53:
      return 32;
    case 54:
      return 64;
    case 55:
      return 128;
    case 56:
      return 256;
    case 57:
      return 512;
    case 35:
      return 524288;
    case 42:
      return 262144;
    case 1009:
      return 1048576;
    case 1010:
      return 2097152;
    }
    return 0;
  }

  protected final void keyPressed(int keyCode)
  {
    // viewZoom only grows until clearKeys, so every press copies all bits gathered so far into
    // spawnX and viewY.
    viewZoom |= keyCodeToBit(keyCode);

    spawnX |= viewZoom;

    viewY |= viewZoom;
  }

  protected final void keyReleased(int keyCode)
  {
    exitY |= keyCodeToBit(keyCode);

    // XOR with 0xFFFFFFFF is bitwise NOT, so every bit ever released since clearKeys is taken out
    // of viewY.
    viewY &= (exitY ^ 0xFFFFFFFF);
  }

  public static boolean isKeyDown(int mask) { return (spawnX & mask) != 0; }

  public static boolean areBothKeysDown(int mask1, int mask2)
  {
    return ((spawnX & mask1) != 0) && ((spawnX & mask2) != 0);
  }

  public static boolean isKeyJustPressed(int mask)
  {
    return (viewX & mask) != 0;
  }

  public static boolean isKeyActive(int mask) {
    return ((viewX & mask) != 0) || ((spawnX & mask) != 0);
  }

  public static boolean isKeyLatched(int mask)
  {
    return (cameraX & mask) != 0;
  }

  public static boolean isDoubleTapped(int mask)
  {
    // Needs the mask bit in viewX, viewX equal to exitX as a whole mask, and pressAge under 5, so
    // a second held key stops the match.
    return ((viewX & mask) != 0) && (viewX == exitX) && (pressAge < 5);
  }

  public static boolean hasAnyKeyPressed()
  {
    return viewX != 0;
  }

  public static void clearKeys()
  {
    viewZoom = 0;
    spawnX = 0;
    viewX = 0;
    viewY = 0;
    // cameraX and exitY restart at 1, not 0, so bit 0 (key code 48) stays set. After this,
    // isKeyLatched(1) is true.
    cameraX = 1;
    exitY = 1;
    keyMask = 0;
  }

  public static int toWorldX(int fixed)
  {
    // Inputs are fixed point with 8 fraction bits. 0x1200 >> 8 is 18 before the offset is taken
    // off.
    return (fixed >> 8) - Sprite.frameTable[0][13];
  }

  public static int toWorldY(int fixed)
  {
    return (fixed >> 8) - Sprite.getOriginX();
  }

  static int leftOffset(int cell)
  {
    return cellToPixel(cell) - cellToPixel(cameraX2);
  }

  static int rightOffset(int cell)
  {
    return cellToPixel(cell) - cellToPixel(cameraY2);
  }

  public static void setActiveSprite(Unit unit)
  {
    // A null unit is ignored and the camera keeps its old target. setActiveOverlay below does the
    // same, and also clears activeSprite so the waypoint wins.
    if (unit != null) {
      activeSprite = unit;
      cameraMode = 5;
      maxDistance = 3072;
    }
  }

  public static void setActiveOverlay(Waypoint waypoint)
  {
    if (waypoint != null) {
      activeSprite = null;
      activeObject = waypoint;
      cameraMode = 5;
      maxDistance = 3072;
    }
  }

  private static int clampStep(int i, int limit)
  {
    // Halves, then clamps to [-limit, limit]. For i 50 and limit 10 that is 25, clamped to 10.
    // Integer division rounds toward zero, so -7 gives -3.
    i /= 2;
    if (i > limit) {
      i = limit;
    } else if (i < -limit) {
      i = -limit;
    }
    return i;
  }
}
