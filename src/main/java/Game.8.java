/*
 * Keeps the shared game and camera state as static fields, with a camera update meant to run once
 * per frame. updateCamera first picks a target (heroState, heroDir) for the current cameraMode and
 * clamps it to Unit.worldBounds. It then moves cameraX2/cameraY2 toward that target using the
 * speeds in bulletCount and comboCount, adds any shake offset set by startScroll, draws the
 * level's background layers and publishes cameraRect and heroY. Tile helpers read and clear
 * keyBuffer2 using the sizes in itemCounts. Pointer callbacks forward to chanceRoller, and the
 * screen methods drive the bigFont animation, currentScreen and the screen id in comboTimer,
 * raising flagK on change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
   public static int frameCount;
   public static int gameState;
   private static String statusText;
   private static boolean finished;
   private static boolean creditsShown;
   private static boolean firstBlockLoaded;
   private static int[] levelData2;
   public static int[] animValues;
   public static int tickCount;
   private static Image[][][] spriteFrames;
   private static byte[][] entries;
   public static boolean effectsOn;
   public static boolean soundEnabled;
   public static boolean sfxOn;
   private static byte[] frameLengths;
   public static int selectedItem;
   private static byte[] bgmTable;
   static PlayerCharacter player;
   static int levelIndex;
   private static byte[] jumpTable;
   private static byte[][] mapData2;
   private static byte[] routeA;
   public static final byte[][] cheatCodes;
   private static boolean[] actionFlags;
   private static Sprite leftArrow;
   private static Unit[] enemies;
   static boolean musicOn;
   private static long lastTickTime;
   private static long lastFrameTime;
   public static boolean inMenu;
   public static boolean isFading;
   public static short[] attributes;
   static final byte[] configBytes;
   public static int originX;
   public static int originY;
   public static int areaWidth;
   public static int areaHeight;
   public static boolean paused;
   public static int menuSelection;
   public static int menuTop;
   public static boolean redrawMenu;
   public static int menuScroll;
   static int blinkTimer;
   /**
    * View rectangle as {left, top, right, bottom} in 8.8 units, rewritten at the end of every
    * updateCamera that gets past the null-player check.
    */
   public static int[] cameraRect;
   /**
    * Outer rectangle: the view grown by half a screen (160 px, 120 px) on every side. The next
    * frame reads it to test whether the partner has strayed.
    */
   public static int[] heroY;
   /**
    * Actual camera top-left in 8.8 units; cameraY2 below is its vertical counterpart.
    */
   public static int cameraX2;
   public static int cameraY2;
   public static int heroLevel;
   /**
    * Camera target X (8.8), despite the name; clamped so the view stays inside the world bounds.
    */
   private static int heroState;
   /**
    * Camera target Y (8.8), clamped like heroState.
    */
   private static int heroDir;
   public static int cameraMode;
   /**
    * Horizontal camera speed per frame. It is signed in the tracking branch, and easeCamera treats
    * it as a magnitude.
    */
   private static int bulletCount;
   /**
    * Vertical camera speed per frame, with the same double use as bulletCount.
    */
   public static int comboCount;
   public static int missCount;
   public static int scrollSpan;
   public static int scrollBaseY;
   /**
    * Auto-scroll position in pixels for backgrounds of style 2; it wraps around the first layer's
    * width.
    */
   public static int bestScore;
   public static Unit followUnit;
   public static Waypoint followPoint;
   private static int followSpeed;
   private static int boundsLeft;
   private static int boundsTop;
   private static int boundsRight;
   private static int bottomBound;
   /**
    * Frames of shake left; while it is positive, the offsets in cursorX and cursorY flip sign
    * every frame.
    */
   private static int scrollTimer;
   public static int cursorX;
   public static int cursorY;
   /**
    * Map sizes: [0] and [1] are pixel width and height, [3] and [4] are tile columns and rows, and
    * [3] is also the row stride.
    */
   public static int[] itemCounts;
   /**
    * Tile values stored minus one, so a cleared tile (-1) reads back as 0.
    */
   private static byte[] keyBuffer2;
   private static KeyInput chanceRoller;
   static boolean flagA;
   static boolean clipFlag;
   private static boolean overlayShown;
   static boolean flagK;
   private static boolean drawDialogs;
   static boolean dirty;
   private static int delay;
   static int state;
   private static int focus;
   static int controlFlags;
   private static Sprite bigFont;
   /**
    * Unit that owns the dialog or screen now shown; null when none is.
    */
   static Unit currentScreen;
   /**
    * Current screen id; setScreenId changes it and raises flagK.
    */
   static int comboTimer;
   static int comboLimit;
   public static boolean[] enabledItems;
   private static boolean hudHidden;
   private static short[] boundingBox;
   private static boolean hintPending;
   private static boolean menuPending;
   public static Layer[] sprites;
   public static boolean needsRepaint;
   private static long pauseStart;
   private static byte[] bitSetBytes;
   static final int MAX_ACTORS;
   private static byte[][] entityLinks;
   static int previousTile;
   private static int pointerX;
   private static int pointerY;
   private static boolean flagOne;
   private static boolean flagTwo;
   private static boolean draggedThisFrame;

   // Moves the camera toward its target for the current camera mode and updates the view rectangles.
   // Positions are 8.8 fixed point; the screen is 320x240 pixels (81920 x 61440).
   private static void updateCamera() {
      // With no player nothing is updated, and cameraRect and heroY keep last frame's values.
      if (player == null) {
         return;
      }

      if (Unit.cursor != null && !Unit.cursor.isSelectable2()) {
         Unit.cursor = null;
      }

      // Focus and cursor units are released, losing flag 64, once they stop overlapping the
      // player. The rectangle tested is bounds while the player is active and bounds2 otherwise.
      if (player.isPlayerActive()) {
         if (Unit.focusUnit != null && !Unit.rectsOverlap(player.bounds, Unit.focusUnit.bounds)) {
            Unit.focusUnit.removeFlag(64);
            Unit.focusUnit = null;
         }

         if (Unit.cursor != null && !Unit.rectsOverlap(player.bounds, Unit.cursor.bounds)) {
            Unit.cursor.removeFlag(64);
            Unit.cursor = null;
         }
      }
      else {
         if (Unit.focusUnit != null && !Unit.rectsOverlap(player.bounds2, Unit.focusUnit.bounds)) {
            Unit.focusUnit.removeFlag(64);
            Unit.focusUnit = null;
         }

         if (Unit.cursor != null && !Unit.rectsOverlap(player.bounds2, Unit.cursor.bounds)) {
            Unit.cursor.removeFlag(64);
            Unit.cursor = null;
         }
      }

      // Levels of category one force the fixed mode 3. All others call Unit.updateLimits before
      // Unit.worldBounds is read further down.
      if (isCategoryOne(levelIndex)) {
         cameraMode = 3;
      }
      else {
         Unit.updateLimits();
      }

      // Shake alternates sign each frame. For example, startScroll(3, 2, 4) yields x offsets -3,
      // +3, -3, +3 over four frames and then 0 once the timer is spent.
      if (scrollTimer > 0) {
         --scrollTimer;
         cursorX = -cursorX;
         cursorY = -cursorY;
      }
      else {
         cursorX = 0;
         cursorY = 0;
      }

      // When forceLead ends up true, the target is centred horizontally on targetX (targetX -
      // 40960, half the 320 px width).
      boolean forceLead = false;
      switch(cameraMode) {
      case 0: {
         int targetX = player.posX;
         int targetY = player.posY - ((Unit)player).heading;
         pickTarget: {
            // Leaving the labeled block with break pickTarget skips the burstCount check below; a
            // plain break still runs it.
            switch(player.state) {
            case 3:
               forceLead = true;
               break pickTarget;
            case 31:
            case 37:
               break;
            // In state 46 under isStateSeven, a dead and frozen target2 centres the view.
            // Otherwise the leader's counters[6], compared against its posX ± 10240 (40 px),
            // places the player 280, 40 or 160 px from the left edge, panning at 2048 (8 px) a
            // frame.
            case 46:
               if (isStateSeven()) {
                  if (player.target2 != null && player.target2.isDead() && player.target2.isFrozen2()) {
                     forceLead = true;
                     break pickTarget;
                  }

                  if (player.leader != null) {
                     if (player.leader.counters[6] < player.leader.posX - 10240) {
                        heroState = player.posX - (280 << 8);
                        bulletCount = 2048;
                        break pickTarget;
                     }

                     if (player.leader.counters[6] > player.leader.posX + 10240) {
                        heroState = player.posX - 10240;
                        bulletCount = 2048;
                        break pickTarget;
                     }

                     heroState = player.posX - (160 << 8);
                     bulletCount = 2048;
                     break pickTarget;
                  }
                  break;
               }

               forceLead = true;
               break;
            // If the partner lies outside heroY shrunk by 2560 on each side, the target becomes
            // the midpoint of both units. For example, posX 10000 and 20000 give targetX 15000.
            default: {
               Unit partner;
               if ((partner = PlayerCharacter.sharedPlayerRef) != null) {
                  int[] outer = heroY;
                  if (!Unit.overlapsRect(partner.posX, partner.posY, outer[0] + 2560, outer[1] + 2560, outer[2] - 2560, outer[3] - 2560)) {
                     int sumX = targetX + partner.posX;
                     int sumY = targetY + partner.posY;
                     targetX = sumX >> 1;
                     targetY = sumY >> 1;
                     forceLead = true;
                  }
               }
               break pickTarget;
            }
            }

            // While the given key masks are held, burst counts 2 and 4 shift the target so the
            // player sits 280 px or 40 px from the left.
            switch(player.burstCount) {
            case 2:
               if (isKeyDown(4112)) {
                  heroState = player.posX - (280 << 8);
                  bulletCount = 2048;
               }
               break;
            case 4:
               if (isKeyDown(8256)) {
                  heroState = player.posX - 10240;
                  bulletCount = 2048;
               }
               break;
            default:
               break;
            }
         }

         forceLead |= player.isState(60);
         // leadX is how far from the left edge the player appears: 27306 (about 107 px, a third of
         // the width), or 54614 (about 213 px) when flipped. In kind-three rooms it is 80 px or
         // 260 px.
         int leadX = 27306;
         boolean flipped;
         if (flipped = player.isFlipped()) {
            leadX = 54614;
         }

         if (isCurrentKindThree()) {
            leadX = 20480;
            if (flipped) {
               leadX = 66560;
            }
         }

         // The player's angle, in pixels, can replace leadX when it lies between 20 px and leadX,
         // or between leadX and 300 px when flipped. For example, angle 50 gives 12800 and is used
         // when unflipped; angle 150 (38400) is not.
         if (!enabledItems[2]) {
            int angleLead = player.angle << 8;
            if (flipped) {
               if (angleLead > leadX && angleLead < 76800) {
                  leadX = angleLead;
               }
            }
            else if (angleLead > 5120 && angleLead < leadX) {
               leadX = angleLead;
            }
         }

         if (forceLead) {
            heroState = targetX - 40960;
            if (player.isState(60)) {
               heroState -= 8960;
            }
         }
         else if (isKindThree(levelIndex)) {
            // In kind-three levels a centred horizontal target (40960) is used unless the player
            // is in one of the listed states and counters[41] is 0 or 4. In that case the
            // directional leadX applies.
            if (((Unit)player).previousState != 11 && !player.isState(37) && !player.isState(50) && !player.isState(11) && !player.isState(12)
                  || player.counters[41] != 0 && player.counters[41] != 4) {
               if (!isStateSeven() || player.state != 46) {
                  setCameraTarget(targetX, targetY, 40960, 48768, true, false);
               }
            }
            else {
               setCameraTarget(targetX, targetY, leadX, 48768, true, false);
            }
         }
         else {
            setCameraTarget(targetX, targetY, leadX, 30720, true, false);
         }

         // setCameraTarget adds 10240 in place of scaling by 3/2 during game end. Here y - 58112 +
         // 10240 leaves the player about 187 px below the top of the view.
         if (!isKindThree(levelIndex) && isGameEnd()) {
            setCameraTarget(targetX, targetY, 40960, 58112, false, true);
            break;
         }

         // Outside game end this gives y - 30720 * 3 / 2 = y - 46080, so the player sits 180 px
         // below the top.
         setCameraTarget(targetX, targetY, 40960, 30720, false, true);
         break;
      }
      case 1: {
         Unit.updateFollow();
         Unit riding;
         // The ridden unit of type 48 is shifted by how far the camera moved from the old target.
         // This must happen before heroState and heroDir are overwritten below.
         if (player != null && player.ridingUnit != null && (riding = player.ridingUnit).type == 48 && riding.counters[9] != 0) {
            riding.counters[3] += cameraX2 - heroState;
            riding.counters[4] += cameraY2 - heroDir;
         }

         heroState = cameraX2;
         heroDir = cameraY2;
         break;
      }
      // The camera is pinned at the origin, so scrollBaseY reduces to Viewport.originY.
      case 3:
         heroLevel += missCount;
         cameraY2 = 0;
         cameraX2 = 0;
         scrollSpan = 160;
         scrollBaseY = (cameraY2 >> 8) + Viewport.originY;
         break;
      // The camera stays where it is and is only clamped so the 320x240 view stays within the
      // world. Negative lower bounds are raised to 0.
      case 4: {
         if (player.ridingUnit != null) {
            player.ridingUnit.updatePosition();
         }

         int minX = Math.max(Unit.worldBounds[0], 0);
         int right = Unit.worldBounds[2];
         int minY = Math.max(Unit.worldBounds[1], 0);
         int bottom = Unit.worldBounds[3];
         int maxX = right - 81920;
         int maxY = bottom - 61440;
         if (cameraX2 < minX) {
            cameraX2 = minX;
         }
         else if (cameraX2 > maxX) {
            cameraX2 = maxX;
         }

         if (cameraY2 < minY) {
            cameraY2 = minY;
            break;
         }

         if (cameraY2 > maxY) {
            cameraY2 = maxY;
         }
         break;
      }
      // Pans toward followUnit, or followPoint when there is no unit, and stays still when both
      // are null. It snaps onto the centred goal once both remaining distances are under
      // followSpeed.
      case 5: {
         int followX;
         int followY;
         if (followUnit != null) {
            followX = followUnit.posX;
            followY = followUnit.posY;
         }
         else {
            if (followPoint == null) {
               break;
            }

            followX = followPoint.x;
            followY = followPoint.y;
         }

         int goalX = followX - 40960;
         followY -= 30720;
         int distX = goalX - cameraX2;
         int distY = followY - cameraY2;
         cameraX2 += stepToward(distX, followSpeed);
         cameraY2 += stepToward(distY, followSpeed);
         if (Math.abs(goalX - cameraX2) < followSpeed && Math.abs(followY - cameraY2) < followSpeed) {
            cameraX2 = goalX;
            cameraY2 = followY;
         }

         int minX = Math.max(Unit.worldBounds[0], 0);
         int right = Unit.worldBounds[2];
         int minY = Math.max(Unit.worldBounds[1], 0);
         int bottom = Unit.worldBounds[3];
         int maxX = right - 81920;
         int maxY = bottom - 61440;
         if (cameraX2 < minX) {
            cameraX2 = minX;
         }
         else if (cameraX2 > maxX) {
            cameraX2 = maxX;
         }

         if (cameraY2 < minY) {
            cameraY2 = minY;
            break;
         }

         if (cameraY2 > maxY) {
            cameraY2 = maxY;
         }
         break;
      }
      // Scrolls down by comboCount each frame with no clamping in this case; only the final check
      // against negative values applies.
      case 6:
         cameraY2 += comboCount;
         break;
      // The player supplies the camera velocity, and the clamp compares the view's right and
      // bottom edges with the world's.
      case 7: {
         bulletCount = player.cameraVelX;
         comboCount = player.cameraVelY;
         cameraX2 += bulletCount;
         cameraY2 += comboCount;
         int minX = Math.max(Unit.worldBounds[0], 0);
         int right = Unit.worldBounds[2];
         int minY = Math.max(Unit.worldBounds[1], 0);
         int bottom = Unit.worldBounds[3];
         int viewRight = 81920 + cameraX2;
         int viewBottom = 61440 + cameraY2;
         if (cameraX2 < minX) {
            cameraX2 = minX;
         }
         else if (viewRight > right) {
            cameraX2 = right - 81920;
         }

         if (cameraY2 < minY) {
            cameraY2 = minY;
            break;
         }

         if (viewBottom > bottom) {
            cameraY2 = bottom - 61440;
         }
         break;
      }
      default:
         break;
      }

      // The target is clamped for every mode. The bounds are also saved in boundsLeft, boundsTop,
      // boundsRight and bottomBound.
      int minX = Math.max(Unit.worldBounds[0], 0);
      int right = Unit.worldBounds[2];
      int minY = Math.max(Unit.worldBounds[1], 0);
      int bottom = Unit.worldBounds[3];
      boundsLeft = minX;
      boundsTop = minY;
      boundsRight = right;
      bottomBound = bottom;
      int maxX = right - 81920;
      int maxY = bottom - 61440;
      if (heroState < minX) {
         heroState = minX;
      }
      else if (heroState > maxX) {
         heroState = maxX;
      }

      if (heroDir < minY) {
         heroDir = minY;
      }
      else if (heroDir > maxY) {
         heroDir = maxY;
      }

      // Second pass: move the real camera toward the clamped target.
      switch(cameraMode) {
      case 0:
         // A nonzero counters[27] sets the minimum for the horizontal speed, and the camera then
         // eases toward the target.
         if (player.counters[27] != 0) {
            if (bulletCount < player.counters[27]) {
               bulletCount = player.counters[27];
            }

            easeCamera();
            break;
         }

         if (player.linkedUnit == null && Unit.isControlled && !forceLead && !player.isVisible() && !player.hasShield() && !player.isAttackable()) {
            if (player.isStunned2()) {
               easeCamera();
               break;
            }

            int dx = heroState - cameraX2;
            int dy = heroDir - cameraY2;
            int absDx = Math.abs(dx);
            int absDy = Math.abs(dy);
            int speedX = Math.abs(bulletCount);
            // In state 0, a far target is closed by a fifth of the gap per frame (dx 10000 gives
            // 2000). Within 1280 (5 px) the step is raised to 256 (one pixel) whenever at least a
            // pixel remains.
            if (player.isState(0)) {
               if (absDx <= 1280) {
                  if ((speedX = Math.abs(bulletCount = decelerate(bulletCount, dx))) < 256 && absDx >= 256) {
                     speedX = Math.abs(bulletCount = dx >= 0 ? 256 : -256);
                  }
               }
               else {
                  speedX = Math.abs(bulletCount = dx / 5);
               }
            }
            else if (player.state == 46 && isStateSeven()) {
               if (dx < 0) {
                  bulletCount = -2048;
               }
               else if (dx > 0) {
                  bulletCount = 2048;
               }
            }
            else {
               bulletCount = accelerate(bulletCount, dx);
            }

            int speedY;
            if (player.isState(0)) {
               if (absDy <= 1280) {
                  if ((speedY = Math.abs(comboCount = decelerate(comboCount, dy))) < 256 && absDy >= 256) {
                     comboCount = dy >= 0 ? 256 : -256;
                  }
               }
               else {
                  speedY = Math.abs(comboCount = dy / 5);
               }
            }
            else {
               speedY = Math.abs(comboCount = accelerate(comboCount, dy));
            }

            // The camera moves only while it is more than a step and more than a pixel away;
            // otherwise it snaps to the target and stops. It also stops when the player's velocity
            // opposes the camera speed, unless the player is waiting for input or in state 11, 0
            // or 46.
            if (absDx > speedX && absDx > 256) {
               if (!player.waitingForInput && !sameDirection(((Unit)player).velX, bulletCount) && player.state != 11 && player.state != 0 && player.state != 46) {
                  bulletCount = 0;
               }
               else {
                  cameraX2 += bulletCount;
               }
            }
            else {
               cameraX2 = heroState;
               bulletCount = 0;
            }

            // The vertical axis follows the same rule against velY, without the state exceptions.
            if (absDy > speedY && absDy > 256) {
               if (!player.waitingForInput && !sameDirection(player.velY, comboCount)) {
                  comboCount = 0;
                  break;
               }

               cameraY2 += comboCount;
               break;
            }

            cameraY2 = heroDir;
            comboCount = 0;
            break;
         }

         easeCamera();
         break;
      case 1:
         cameraX2 = heroState;
         cameraY2 = heroDir;
         break;
      default:
         break;
      }

      // This overrides every mode: focus and cursor are dropped and the camera sits exactly on the
      // target each frame.
      if (enabledItems[2]) {
         Unit.focusUnit = null;
         Unit.cursor = null;
         cameraX2 = heroState;
         cameraY2 = heroDir;
      }

      // Shake offsets are in pixels, so they are shifted into 8.8 units.
      cameraX2 += cursorX << 8;
      cameraY2 += cursorY << 8;
      // Unless isStateTwo holds, the camera never goes above or left of 0, even after the shake
      // offset.
      if (!isStateTwo()) {
         if (cameraX2 < 0) {
            cameraX2 = 0;
         }

         if (cameraY2 < 0) {
            cameraY2 = 0;
         }
      }

      int pixelX = toPixel(cameraX2);
      int pixelY = toPixel(cameraY2);
      // Background style per level. Every fourth entry of cheatCodes[levelIndex] names a layer to
      // draw, and -1 skips that layer. Levels 0 and 1 stop after the second layer (idx 4).
      switch(jumpTable[levelIndex]) {
      case 0:
      case 3:
      case 4:
         for(int idx = 0; idx < cheatCodes[levelIndex].length; idx += 4) {
            byte layer;
            if ((layer = cheatCodes[levelIndex][idx]) != -1) {
               Sprite.drawFrame(layer, pixelX, pixelY);
            }

            if ((levelIndex == 0 || levelIndex == 1) && idx == 4) {
               break;
            }
         }
         break;
      // Auto-scrolls 24 px per frame and wraps by the first layer's frameInfo[..][5] minus 320.
      // For example, 800 gives a wrap of 480, so 490 becomes 10.
      case 2: {
         bestScore += 24;
         byte first = cheatCodes[levelIndex][0];
         int wrap = Sprite.frameInfo[first][5] - 320;
         if (bestScore > wrap) {
            bestScore -= wrap;
         }

         for(int idx = 0; idx < cheatCodes[levelIndex].length; idx += 4) {
            byte layer;
            if ((layer = cheatCodes[levelIndex][idx]) != -1) {
               Sprite.drawFrame(layer, bestScore, pixelY);
            }

            if ((levelIndex == 0 || levelIndex == 1) && idx == 4) {
               break;
            }
         }
         break;
      }
      default:
         break;
      }

      // Both rectangles are built from the final camera position after shake and clamping.
      cameraRect[0] = cameraX2;
      cameraRect[1] = cameraY2;
      cameraRect[2] = cameraX2 + 81920;
      cameraRect[3] = cameraY2 + 61440;
      heroY[0] = cameraX2 - 40960;
      heroY[1] = cameraY2 - 30720;
      heroY[2] = cameraX2 + 81920 + 40960;
      heroY[3] = cameraY2 + 61440 + 30720;
   }

   /**
    * The new mode takes effect on the next updateCamera.
    */
   public static void setCameraMode(int mode) {
      if (cameraMode != mode) {
         cameraMode = mode;
      }

   }

   /**
    * Stops any shake at once rather than letting it run down.
    */
   public static void resetScroll() {
      scrollTimer = 0;
      cursorX = 0;
      cursorY = 0;
   }

   /**
    * Offsets are in pixels and duration is in frames; the sign flips every frame while the effect
    * lasts.
    */
   public static void startScroll(int offsetX, int offsetY, int duration) {
      cursorX = offsetX;
      cursorY = offsetY;
      scrollTimer = duration;
      vibrate(500);
   }

   static int getScrollTimer() {
      return scrollTimer;
   }

   /**
    * Only the axes flagged by setX and setY change. The Y lead is scaled by 3/2, or during game
    * end reduced to leadY - 10240. For example, y 50000 with lead 30720 gives 3920.
    */
   private static void setCameraTarget(int x, int y, int leadX, int leadY, boolean setX, boolean setY) {
      if (setX) {
         heroState = x - leadX;
      }

      if (setY) {
         if (isGameEnd()) {
            heroDir = y - leadY + 10240;
         } else {
            heroDir = y - leadY * 3 / 2;
         }
      }

   }

   /**
    * Ramps speed by 512 per frame toward the distance's sign, capped at ±3072, and restarts from 0
    * when the direction flips. For example, 2560 becomes 3072, and -1000 with a positive distance
    * becomes 512.
    */
   private static int accelerate(int speed, int distance) {
      if (!sameDirection(speed, distance)) {
         speed = 0;
      }

      if (distance >= 0) {
         speed += 512;
      } else {
         speed -= 512;
      }

      if (Math.abs(speed) > 3072) {
         if (speed >= 0) {
            speed = 3072;
         } else {
            speed = -3072;
         }
      }

      return speed;
   }

   /**
    * Callers raise a result below 256 to ±256 while the target is still at least a pixel away.
    */
   private static int decelerate(int speed, int distance) {
      if (!sameDirection(speed, distance)) {
         speed = 0;
      }

      if (distance >= 0) {
         speed -= 768;
      } else {
         speed += 768;
      }

      if (Math.abs(speed) > 0) {
         speed = 0;
      }

      return speed;
   }

   /**
    * Speeds are treated as magnitudes here. With the player inside the view and no key, kind-three
    * room or tryBegin holding, or with the camera already on target, both speeds drain by 768 to
    * 0. Otherwise X grows by 512 up to 3072 and Y by 256 up to 1536.
    */
   private static void easeCamera() {
      int dx = heroState - cameraX2;
      int dy;
      int absDy = Math.abs(dy = heroDir - cameraY2);
      if (player.counters[27] == 0 && player.bounds[0] > cameraRect[0] && player.bounds[2] < cameraRect[2] && player.bounds[1] > cameraRect[1]
            && player.bounds[3] < cameraRect[3] && (!isKeyDown(16350) && !isCurrentKindThree() && !player.tryBegin() || dx == 0 && dy == 0)) {
         bulletCount = Math.max(bulletCount -= 768, 0);
         comboCount = Math.max(comboCount -= 768, 0);
      } else {
         bulletCount = Math.min(bulletCount += 512, 3072);
         comboCount = Math.min(comboCount += 256, 1536);
      }

      cameraX2 += stepToward(dx, bulletCount);
      // The Y step goes in the sign of dy and snaps once within a step or a pixel. For example,
      // comboCount 1280 with dy -5000 moves up 1280.
      if (absDy > comboCount && absDy > 256) {
         cameraY2 += dy > 0 ? comboCount : -comboCount;
      } else {
         cameraY2 = heroDir;
      }

   }

   public static int getCameraMode() {
      return cameraMode;
   }

   /**
    * Takes pixel coordinates on a 20 px grid and checks them against the pixel size. For example,
    * (45, 30) reads column 2, row 1. The result is 0 outside the map or on a cleared tile.
    */
   public static int tileValueAt(int x, int y) {
      if (x >= 0 && x < itemCounts[0] && y >= 0 && y < itemCounts[1]) {
         int column = x / 20;
         int row = y / 20;
         return keyBuffer2[column + row * itemCounts[3]] + 1;
      } else {
         return 0;
      }
   }

   /**
    * Same lookup by tile column and row, checked against the tile counts.
    */
   public static int tileValueAtIndex(int column, int row) {
      if (column >= 0 && column < itemCounts[3] && row >= 0 && row < itemCounts[4]) {
         return keyBuffer2[column + row * itemCounts[3]] + 1;
      } else {
         return 0;
      }
   }

   /**
    * Writes -1 so later lookups return 0; the third argument is ignored, and false means out of
    * range.
    */
   public static boolean clearTile(int column, int row, int unused) {
      if (column >= 0 && column < itemCounts[3] && row >= 0 && row < itemCounts[4]) {
         keyBuffer2[column + row * itemCounts[3]] = -1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Order: reset all layers, select group 0, then rewind each non-null sprite whose bit is set to
    * frame 0.
    */
   private static void resetLayers() {
      Layer.resetAll();
      Layer.setGroup(0);

      for(int idx = 0; idx < sprites.length; ++idx) {
         if (sprites[idx] != null && isBitSet(idx)) {
            sprites[idx].reset();
            sprites[idx].setFrame(0);
         }
      }

   }

   /**
    * The coordinates are stored before swapBounds. Outside gameState 13 the forwarded point is
    * pointerX/pointerY, so it differs from the raw one only if swapBounds changed them.
    */
   protected final void pointerReleased(int x, int y) {
      pointerX = x;
      pointerY = y;
      swapBounds();
      flagTwo = true;
      if (gameState == 13) {
         chanceRoller.release(x, y);
      } else {
         chanceRoller.release(pointerX, pointerY);
      }
   }

   protected final void pointerPressed(int x, int y) {
      pointerX = x;
      pointerY = y;
      swapBounds();
      flagOne = true;
      if (gameState == 13) {
         chanceRoller.press(x, y);
      } else {
         chanceRoller.press(pointerX, pointerY);
      }

      // A press asks for a repaint except when frameCount or gameState is 1; a release never does.
      if (frameCount != 1 && gameState != 1) {
         needsRepaint = true;
      }

   }

   protected final void pointerDragged(int x, int y) {
      pointerX = x;
      pointerY = y;
      swapBounds();
      draggedThisFrame = true;
      if (gameState == 13) {
         chanceRoller.drag(x, y);
      } else {
         chanceRoller.drag(pointerX, pointerY);
      }

      if (frameCount != 1 && gameState != 1) {
         needsRepaint = true;
      }

   }

   /**
    * flagK is raised only on a real change, so repeated calls with the same id do nothing.
    */
   public static void setScreenId(int screenId) {
      if (comboTimer != screenId) {
         flagK = true;
         comboTimer = screenId;
      }

   }

   /**
    * Acts only while the screen id is 7, and then only when subId differs from state.
    */
   public static void setSubScreenId(int subId) {
      if (comboTimer == 7 && (state != subId || comboTimer != 7)) {
         state = subId;
         flagK = true;
      }

   }

   /**
    * A change is detected by subId alone; the same subId with a different screenId is ignored.
    */
   private static void setScreen(int screenId, int subId) {
      if (comboLimit != subId) {
         flagK = true;
         comboTimer = screenId;
         comboLimit = subId;
      }

   }

   public static void markDirty() {
      clipFlag = true;
   }

   /**
    * The animation starts only if it is not already running, so repeated calls don't restart it.
    */
   public static void showMainMenu() {
      if (bigFont.currentAnim != getFrameIndex(2)) {
         bigFont.playAnim(getFrameIndex(2), -1);
      }

   }

   public static void showLoading() {
      showScreen(null, true, false);
   }

   /**
    * The whole call is a no-op while this animation plays, and a null screen keeps currentScreen.
    * markDirty sets dirty; otherwise controlFlags becomes 261 and flagA is set.
    */
   public static void showScreen(Unit screen, boolean switchScreen, boolean markDirty) {
      if (bigFont.currentAnim != getFrameIndex(1)) {
         if (screen != null) {
            currentScreen = screen;
         }

         bigFont.playAnim(getFrameIndex(1), -1);
         if (markDirty) {
            dirty = markDirty;
         } else {
            controlFlags = 261;
            flagA = true;
         }

         if (switchScreen) {
            setScreenId(8);
         }
      }

   }

   /**
    * The delay of 7 is set only when the game-over animation starts.
    */
   public static void showGameOver() {
      if (bigFont.currentAnim != getFrameIndex(18)) {
         bigFont.playAnim(getFrameIndex(18), -1);
         controlFlags = 517;
         flagA = true;
         setScreenId(8);
         delay = 7;
      }

   }

   /**
    * Ignored when the screen is already current. With bit 128 set, low codes 0-4 and 6-9 play
    * animation code+26 directly (131 plays 29), 5 goes through showScreen and 10 or higher does
    * nothing. Without bit 128, the code becomes controlFlags.
    */
   public static void enterState(int code, Unit screen) {
      if (screen != currentScreen) {
         if ((code & 128) != 0) {
            switch(code & 127) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
               int animIndex = code & 127;
               drawDialogs = true;
               bigFont.playAnim(animIndex + 26, -1);
               currentScreen = screen;
               break;
            case 5:
               showScreen(screen, false, true);
               break;
            case 10:
            default:
               break;
            }
         } else {
            showScreenById(code, true, screen);
         }

      }
   }

   public static void showDialog(int flags) {
      showScreenById(flags, true, null);
   }

   /**
    * Replays the dialog animation unless it is already shown with an owner. It picks a random
    * focus, stores the flags and switches to screen id 8.
    */
   private static void showScreenById(int flags, boolean unused, Unit screen) {
      if (bigFont.currentAnim != getFrameIndex(9) || currentScreen == null) {
         if (screen != null) {
            currentScreen = screen;
         }

         bigFont.playAnim(getFrameIndex(9), -1);
         focus = random(0, 3);
         controlFlags = flags;
         flagA = true;
         setScreenId(8);
      }
   }

   /**
    * Both paths set delay 5; the animation indices are used directly rather than through
    * getFrameIndex.
    */
   public static void showConfirm(boolean confirmed) {
      if (confirmed) {
         delay = 5;
         bigFont.playAnim(18, -1);
      } else {
         delay = 5;
         bigFont.playAnim(19, -1);
      }

   }

   /**
    * Returns to the level's screen id from jumpTable, stops the animation and drops the owner.
    */
   public static void resetScreen() {
      flagA = false;
      drawDialogs = false;
      dirty = false;
      setScreenId(jumpTable[levelIndex]);
      bigFont.playAnim(-1, -1);
      currentScreen = null;
   }

   /**
    * Only the owning screen can close it. While the dialog animation plays, the confirm animation
    * starts and currentScreen stays set; otherwise the teardown matches resetScreen.
    */
   public static void hideIfActive(Unit screen) {
      if (screen != null && screen == currentScreen) {
         if (bigFont.currentAnim == getFrameIndex(9)) {
            showConfirm(true);
         } else {
            flagA = false;
            drawDialogs = false;
            dirty = false;
            setScreenId(jumpTable[levelIndex]);
            currentScreen = null;
            bigFont.playAnim(-1, -1);
         }

      }
   }
}
