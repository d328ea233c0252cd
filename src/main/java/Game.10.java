/*
 * Runs several menu and text screens on a MIDP canvas, each driven by a handler that takes a phase
 * number. Phase 0 builds the item list and view, phase 1 reads keys and acts on the highlighted
 * command, phase 2 draws, and phase 3 tears down and often stores the cursor. The handlers share
 * static state: commands, commandCount, cursor and cameraX4 describe the list, graphics is the
 * current draw target, and bits of flags select screen variants. Settings toggles are written to
 * SettingsState and saved as soon as they change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Almost all state is static, so every handler reads and writes the same list, cursor and drawing
 * target no matter which screen is active.
 */
public final class Game extends Canvas implements Runnable {

   /**
    * Used as a screen id: handlers compare it with 10, 21 and 23 to pick variants, and pass it to
    * setMode as the screen to go back to.
    */
   public static int frameCount;
   public static int gameState;
   public static int lastScreenId;
   static boolean paused;
   static boolean gameOver;
   private static String statusText;
   private static int fadeStep;
   /**
    * Set to 10 or 5, together with fadeStep, just before setMode(3), so the two always change as a
    * pair.
    */
   private static int fadeTarget;
   /**
    * Vertical position of the scrolling help text; it starts at screenHeight and counts down as
    * the text rises.
    */
   public static int frameCounter2;
   private static int[] flagsA;
   private static int[] fireKeys;
   private static int[] jumpKeys;
   private static int[] levelData2;
   /**Saved menu cursor positions.*/
   private static int[] counters;
   /**
    * Each entry carries a command id in its low 28 bits; an entry with the top bit set is skipped
    * when the start position is chosen.
    */
   public static int[] commands;
   public static int cursor;
   // position of the active (=highlighted) element
   public static int cameraX4;
   // first visible menu element (scroll offset)
   private static int commandCount;
   // menu element count
   private static int visibleCount;
   // how many menu items are displayed on the screen
   private static Image[][][] spriteFrames;
   private static byte[][] mapData2;
   public static boolean soundEnabled;
   // sound on/off (options)
   public static boolean hintsOn;
   // vibration on/off (options)
   public static boolean exitRequested2;
   public static boolean sfxOn;
   public static int activeLevel;
   static PlayerCharacter player;
   static int levelIndex;
   public static final byte[][] cheatCodes;
   private static byte[][] bonusTable;
   private static Sprite leftArrow;
   private static Sprite bgSprites;
   private static byte[] keyBuffer;
   private static long startTime;
   private static long endTime;
   public static boolean exitRequested3;
   public static int bonusTimer2;
   public static int bonusX;
   public static boolean autoSave;
   public static int kills;
   public static int entityCount;
   public static int combo;
   public static boolean cheatsEnabled;
   public static int distance;
   public static int bonusCount2;
   static int cameraX;
   static int cameraY;
   public static int cameraMode;
   public static int comboCount;
   public static int missCount;
   public static int bonusTimer;
   public static int[] itemCounts;
   /**
    * Set by the help screen when it fades out; the main menu's phase 0 clears it and calls
    * switchTo(0, false), so the hand-off happens once.
    */
   private static boolean drawStatusBar;
   static boolean flagC;
   static boolean flagD;
   static boolean creditsOpen;
   static boolean isSaving;
   /**
    * Records that the help screen opened while audio was ready in state 0; while it is set,
    * leaving the screen does not call clearState.
    */
   private static boolean creditsShown;
   /**
    * Bit field: bit 1 picks the alternate options layout and return screen, bit 2 is set by
    * command 273, and the main menu clears several low bits on entry.
    */
   public static int flags;
   private static boolean inMenu;
   public static Layer[] sprites;
   private static String footerText;
   public static int footerIndex;
   /**
    * Result of wrapWidths for footerText; its first element times the line height gives the total
    * text height used for the scroll limit.
    */
   private static short[] glyphWidths;
   public static boolean needsRepaint;
   /**
    * Background image; the draw phases lazily load it from Sprite.images[0][0], and some phase 0
    * code draws straight into it through getGraphics().
    */
   private static Image logoImage;
   /**
    * Current drawing target; phase 0 code may point it at logoImage's Graphics, and the repaint
    * branches point it back at bufferGraphics.
    */
   public static Graphics graphics = null;
   private static Graphics bufferGraphics = null;
   static boolean drawPending;
   /**
    * 320x240 is the size the handlers also hard-code in their clip and fill calls, so changing
    * these alone would not resize those areas.
    */
   static int screenWidth = 320;
   static int screenHeight = 240;
   private static MIDlet midlet;
   /**
    * Only bit 0x10 is set here, when the links screen exits back to screen 10 with a non-negative
    * distance.
    */
   private static int dirtyBits;

   /**
    * Main menu handler. Phase 0 loads item list 0, removes entries the HUD mode does not allow and
    * adjusts the scroll; phase 1 dispatches the highlighted command; phase 3 saves the cursor into
    * counters[0].
    */
   private void handleMainMenu(int phase) {

      if (phase == 0) {
         Game.setItems(0, Game.flagsA, 9);
         Game.setViewOffset(-3, -1);
         Game.footerIndex = 1;
         Game.needsRepaint = true;
         // -60 clears the bits worth 1, 2, 8, 16 and 32 (59 in total) and leaves every other flag
         // bit unchanged.
         Game.flags &= -60;
         Unit.clearGroup(1);
         Game.parseScript(Game.mapData2[3], 1);
         // Not expanded removes both 67 and 70; expanded but not compact removes only 70; expanded
         // and compact keeps both.
         if (!HudRenderer.isExpanded()) {
            Game.removeItem(67);
            Game.removeItem(70);
         } else if (!HudRenderer.isCompact()) {
            Game.removeItem(70);
         }
         if (Sprite.getState() != 0 && Game.drawStatusBar) {
            Game.drawStatusBar = false;
            Game.switchTo(0, false);
         }
         // skip entries flagged with the top bit
         Game.cursor = -1;
         // Moves cursor forward until it reaches an entry without the top bit, scrolling cameraX4
         // whenever cursor passes the last visible row and wrapping both to 0 at commandCount. At
         // least one entry must be unflagged or the loop never ends. Example: with visibleCount 3,
         // entries 0 to 3 flagged and entry 4 clear, cameraX4 ends at 2.
         do {
            Game.cursor++;
            if (Game.cursor > Game.cameraX4 + Game.visibleCount - 1) {
               Game.cameraX4++;
            }
            if (Game.cursor == Game.commandCount) {
               Game.cursor = 0;
               Game.cameraX4 = 0;
            }
         } while ((Game.commands[Game.cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
         // Cursor is reset to -1 right after the loop, so the loop's lasting effect is the scroll
         // offset in cameraX4.
         Game.cursor = -1;
         // -9 clears only the bit worth 8.
         Game.flags &= -9;
      }
      if (phase == 3) {
         Game.counters[0] = Game.cursor;
         Unit.clearGroup(1);
         return;
      }
      if (phase == 1) {

         Game.handleKeys();
         Unit.renderGroup(1);
         // The select key group has to be latched before a command runs; a just-pressed back key
         // queues action 41 instead.
         if (Game.isKeyLatched(49184)) {

            Game.activateSlot(22);
            // Masking with 268435455 keeps the low 28 bits, so flag bits in the top nibble do not
            // change which case matches.
            switch (Game.commands[Game.cursor] & 268435455) {
               // highlighted element's "command"
               case 66 :
                  Game.setMode(22);
                  break;
               case 67 :
               case 68 :
               case 69 :
                  Game.setMode(13);
                  break;
               case 70 :
                  HudRenderer.openMenu();
                  break;
               case 73 :
                  Game.setMode(6);
                  Game.counters[1] = 0;
                  break;
               case 75 :
                  Game.setMode(11);
                  break;
               case 103 :
                  Game.fadeTarget = 10;
                  Game.fadeStep = 1;
                  Game.setMode(3);
                  break;
               // Same fade-out as 103, but it also sets flag bit 2 first so later code can tell
               // the two exits apart.
               case 273 :
                  Game.flags |= 2;
                  Game.fadeTarget = 10;
                  Game.fadeStep = 1;
                  Game.setMode(3);
                  break;
               default :
                  break;
            }
         } else if (Game.isKeyJustPressed(65536)) {
            Game.activateSlot(22);
            Game.queueAction(41);
         }
      }
      if (phase == 2) {
         // The static layer is redrawn only when a repaint is requested or pending; the units and
         // the highlighted label are drawn on every call.
         if (Game.needsRepaint || Game.drawPending) {
            Unit.updateVisible(false);
            Game.needsRepaint = false;
         }
         Unit.updateVisible(true);
         Unit unit;
         // The label is drawn only for a type 1 target and only after a cursor is set, because
         // phase 0 leaves the cursor at -1.
         if ((unit = Unit.attackTarget) != null && unit.type == 1 && Game.cursor > -1) {
            unit.drawLabel(Game.graphics, 0, null);
         }
      }
   }

   /**
    * Options screen. Phase 0 copies the saved sound and sfx flags into soundEnabled and sfxOn and
    * builds list 1, whose contents depend on flag bit 1. Each toggle in phase 1 writes its setting
    * back to SettingsState and saves at once.
    */
   private static void handleOptionsMenu(int phase) {

      if (phase == 0) {
         soundEnabled = SettingsState.savedFlag12 == 1;
         sfxOn = SettingsState.savedFlag13 == 1;
         Game.setItems(1, Game.levelData2, 6);
         Game.setViewOffset(-2, -1);

         if (isOptionEnabled() && !Game.hasFlag(1)) {
            Game.markItem(94, false);
         }
         // With flag bit 1 set, the first command 94 becomes 75, items 48 and 77 are marked, and
         // variant 17 is applied to item 73 instead of variant 4.
         if ((Game.flags & 1) != 0) {
            Game.markItem(48, true);

            for (int idx = 0; idx < commandCount; idx++) {
               if (commands[idx] == 94) {
                  commands[idx] = 75;
                  break;
               }
            }

            Game.markItem(77, true);
            Game.applyVariant(17, 73);
         } else {
            Game.applyVariant(4, 73);
         }
         Game.footerIndex = 1;
         Game.needsRepaint = true;
         Game.cursor = -1;
      }

      if (phase == 3) {
         Unit.clearGroup(1);
         return;
      }
      if (phase == 1) {

         Game.handleKeys();
         Unit.renderGroup(1);
         if (Game.isKeyLatched(49184)) {

            switch (Game.commands[Game.cursor] & 268435455) {
               // highlighted element's "command"
               case 32 :
                  // Toggling sfx clears the current state, restarts playback at index 8 or 0
                  // depending on flag bit 1, and persists the new value as 1 or 0.
                  Game.clearState(0, true);
                  Game.sfxOn = !Game.sfxOn;
                  if ((Game.flags & 1) != 0) {
                     Game.clearAll();
                     Game.switchTo(8, false);
                  } else {
                     Game.clearAll();
                     Game.switchTo(0, true);
                  }
                  SettingsState.savedFlag13 = Game.sfxOn ? 1 : 0;
                  SettingsState.saveSettings();
                  Game.cursor = -1;
                  break;
               case 48 :
                  Game.activateSlot(22);
                  Game.setMode(18);
                  break;
               case 75 :
                  Game.activateSlot(22);
                  Game.setMode(11);
                  break;
               case 77 :
                  Game.activateSlot(22);
                  Game.setMode(12);
                  break;
               case 94 :
                  Game.activateSlot(22);
                  Game.queueAction(97);
                  break;
               case 95 :
                  Game.activateSlot(22);
                  // The assignment toggles hintsOn, and the 300 ms vibration runs only when it has
                  // just been turned on, as feedback.
                  if (Game.hintsOn = !Game.hintsOn) {
                     Game.vibrate(300);
                  }
                  SettingsState.saveSettings();
                  Game.cursor = -1;
                  break;
               case 297 :
                  // sound
                  if (Game.soundEnabled = !Game.soundEnabled) {
                     Game.clearAll();
                     try {
                        Thread.sleep(200L);
                     } catch (Exception e) {
                     }
                     Game.activateSlot(22);
                  }
                  SettingsState.savedFlag12 = Game.soundEnabled ? 1 : 0;
                  SettingsState.saveSettings();
                  Game.cursor = -1;
                  break;
               default :
                  break;
            }
            // Any select press forces a redraw so the changed option text is shown.
            Game.needsRepaint = true;
         } else if (Game.isKeyJustPressed(65536)) {
            Game.activateSlot(20);
            // Back returns to screen 7 in the flag bit 1 layout and to screen 5 otherwise,
            // mirroring the layout choice made in phase 0.
            if ((Game.flags & 1) != 0) {
               Game.setMode(7);
            } else {
               Game.setMode(5);
            }
            Game.needsRepaint = true;
         }
         // On screen id 7 the options redraw on every frame rather than only on demand.
         if (frameCount == 7) {
            Game.needsRepaint = true;
         }
      }
      if (phase == 2) {
         if (Game.needsRepaint || Game.drawPending) {
            if (Game.inMenu) {
               if (logoImage == null) {
                  logoImage = Sprite.images[0][0];
               }
               Game.graphics.drawImage(Game.logoImage, 0, 0, 0);
            }
            // Runs at most once, because visibleCount is then set to commandCount. Example: with 3
            // commands, (4 - 3) << 2 = 4 is subtracted from Unit.lives; the shift binds after the
            // subtraction.
            if (Game.commandCount < Game.visibleCount && Game.visibleCount == 4) {
               Unit.lives -= 4 - Game.commandCount << 2;
               Game.visibleCount = Game.commandCount;
            }

            Unit.updateVisible(false);
            // Points graphics back at the back buffer after the static layer is drawn, then resets
            // the clip to the full screen.
            Game.graphics = null;
            Game.graphics = Game.bufferGraphics;
            int x = Game.screenWidth;
            int y = Game.screenHeight;
            Game.setClipMirrored(Game.graphics, 0, 0, x, y, true);
            Game.needsRepaint = false;
         }
         Unit.updateVisible(true);
         Unit unit;
         if ((unit = Unit.attackTarget) != null && unit.type == 1 && Game.cursor > -1) {
            unit.drawLabel(Game.graphics, 0, null);
         }
      }
   }

   /**
    * Links screen. Phase 0 may first render the scene into logoImage, then builds list 2 from the
    * snapshot state and the URL-SUPPORT property. Phase 3 either resets or stores the cursor
    * depending on the screen being opened.
    */
   private void handleLinksScreen(int phase) {

      if (phase == 0) {
         Game.setItems(2, Game.fireKeys, 4);
         Game.setViewOffset(-2, -1);

         // On screen 10 the scene is drawn once with gameState briefly set to 10 and isSaving
         // true. Then three tiled fills are drawn into logoImage between two cacheImage calls,
         // which gives the static background phase 2 reuses. gameState ends at 7 and the cursor at
         // 0.
         if (Game.frameCount == 10) {
            Game.gameState = 10;
            Game.isSaving = true;
            drawScene();
            Game.isSaving = false;
            Game.needsRepaint = true;
            Game.graphics = logoImage.getGraphics();
            Game.cacheImage(-583771049);

            Game.fillTiled(Game.graphics, 0, 0, 320, 240);
            Game.fillTiled(Game.graphics, 0, 0, 320, 240);
            Game.fillTiled(Game.graphics, 0, 0, 320, 240);

            Game.cacheImage(-16777216);
            Game.gameState = 7;
            Game.cursor = 0;
            if (isAudioReady() && !isCategoryOne(Game.levelIndex)) {
            }
         } else {
            if (Game.counters[2] != 0) {
               Game.cursor = Game.counters[2];
            }
         }

         if (!SettingsState.hasSnapshot()) {
            Game.markItem(235, true);
         }

         Game.markItem(104, true);
         String appProperty;
         // A missing URL-SUPPORT property or a value of "0" marks item 109. Otherwise, on screen
         // 10, the cursor moves one step.
         if ((appProperty = midlet.getAppProperty("URL-SUPPORT")) != null && appProperty.compareTo("0") != 0) {
            if (frameCount == 10)
               Game.cursor++;
         }
         else{
            Game.markItem(109, true);
         }

         // Variant 4 is applied to item 102 when a saved snapshot exists, variant 8 when it does
         // not.
         Game.applyVariant(SettingsState.hasSnapshot() ? 4 : 8, 102);

         if (Sprite.getState() == 19) {
            Sprite.setPhase(0);
         } else if (Sprite.getState() == 19) {
            Sprite.setPhase(0);
         }
         Game.clearKeys();
         Game.footerIndex = 1;
         Game.needsRepaint = true;
         Game.cameraX4 = 0;
         Game.cursor = -1;
      }

      if (phase == 3) {
         Unit.clearGroup(1);
         // Opening screen 10 forgets the saved cursor and unlocks input; any other target keeps
         // the cursor in counters[2] so phase 0 can restore it.
         if (Game.lastScreenId == 10) {
            Game.counters[2] = 0;
            Unit.lockInput = false;
            if (distance >= 0) {
               dirtyBits |= 0x10;
            }
         } else {
            Game.counters[2] = Game.cursor;
         }
      }
      if (phase == 1) {
         handleKeys();
         Unit.renderGroup(1);

         if (Game.isKeyLatched(49184)) {

            Game.activateSlot(22);
            switch (Game.commands[Game.cursor] & 268435455) {
               // highlighted element's "command"
               case 104 :
                  Game.inMenu = false;
                  Game.setMode(10);
                  return;
               // Asks the platform to open statusText when it is set, waits 200 ms, requests exit
               // and saves settings. Any exception is swallowed, so a failed request leaves the
               // menu as it was.
               case 109 :
                  Game.stopSound();
                  try {
                     if (statusText != null)
                        midlet.platformRequest(statusText);
                     Thread.sleep(200L);
                     Game.exitRequested2 = true;
                     SettingsState.saveSettings();
                  } catch (Exception ex) {
                  }
                  break;
               case 74 :
                  Game.setMode(6);
                  break;
               case 75 :
                  Game.setMode(11);
                  break;
               case 63 :
                  Game.queueAction(107);
                  break;
               case 105 :
                  Game.queueAction(106);
                  break;
               case 340 :
                  Game.queueAction(41);
                  break;
               case 235 :
                  Game.queueAction(393);
                  break;
               default :
                  break;
            }
         } else if (Game.isKeyJustPressed(65536)) {
            Game.activateSlot(20);
            Game.inMenu = false;
            Game.setMode(10);
         }
      }
      if (phase == 2) {
         // Nothing is drawn while lastScreenId holds a screen id; drawing resumes only when it is
         // -1.
         if (lastScreenId != -1) {
            return;
         }
         if (Game.needsRepaint || Game.drawPending) {
            // A pending draw first clears sprite slots 0 to 4 and then refills slot 0 always, and
            // slots 1 and 2 only when entries 4 and 8 of the level's cheatCodes row are not -1.
            if (Game.drawPending) {
               for (int i = 0; i < 5; i++) {
                  Sprite.clearSlot(i);
               }
               Sprite.setSprite(null, 0, 0, 0);
               if (Game.cheatCodes[Game.levelIndex][4] != -1)
                  Sprite.setSprite(null, 0, 0, 1);
               if (Game.cheatCodes[Game.levelIndex][8] != -1)
                  Sprite.setSprite(null, 0, 0, 2);
            }
            Game.setClipMirrored(Game.graphics, 0, 0, 320, 240, true);
            if (logoImage == null) {
               logoImage = Sprite.images[0][0];
            }
            Game.graphics.drawImage(Game.logoImage, 0, 0, 0);
            Game.cacheImage(-583771049);

            Game.fillTiled(Game.graphics, 0, 0, 320, 240);

            Game.cacheImage(-16777216);
            Unit.updateVisible(false);
            Game.graphics = null;
            Game.graphics = Game.bufferGraphics;
            int x = Game.screenWidth;
            int y = Game.screenHeight;
            Game.setClipMirrored(Game.graphics, 0, 0, x, y, true);
            Game.needsRepaint = false;
         }
         Unit.updateVisible(true);
         Unit unit;
         if ((unit = Unit.attackTarget) != null && unit.type == 1 && Game.cursor > -1) {
            unit.drawLabel(Game.graphics, 0, null);
         }
      }
   }

   /**
    * Loading screen: phase 0 parses script 9 into group 1, and phase 1 returns to the screen
    * stored in frameCount on the back key, otherwise it renders the group.
    */
   private static void handleLoadingScreen(int phase) {

      if (phase == 0) {
         Game.setViewOffset(-2, -1);
         Unit.clearGroup(1);
         Game.parseScript(Game.mapData2[9], 1);
         Game.needsRepaint = true;
      }
      if (phase == 1) {

         if (Game.isKeyJustPressed(65536)) {
            Game.activateSlot(20);
            Game.setMode(frameCount);
            return;
         }
         // Unit.dying is held true only while the group is rendered and is reset right after.
         Unit.dying = true;

         Unit.renderGroup(1);
         Unit.dying = false;
      }
      if (phase == 2 && (Game.needsRepaint || Game.drawPending)) {
         Unit.dying = true;
         Unit.sortGroup(1);
         Unit.dying = true;
         Game.needsRepaint = true;
      }
      if (phase == 3) {
         Unit.clearGroup(1);
      }
   }

   /**
    * Help and credits screen. Phase 0 builds footerText from string 152 with placeholders filled,
    * wraps it to 290 pixels and starts the scroll at the bottom. Phase 1 scrolls it and handles
    * leaving; on screen 21 the first back press shows a closing page instead of leaving at once.
    */
   private static void handleHelpScreen(int phase) {

      if (phase == 0) {
         Unit.clearGroup(1);
         Game.parseScript(Game.mapData2[14], 1);
         Game.needsRepaint = true;
         Game.setViewOffset(frameCount != 21 ? -2 : 5, -1);

         String text = Game.footerText = getString2(152);
         // Only index 0 exists in tokens, so only a %s0 placeholder has a value to take.
         String[] tokens = {midlet.getAppProperty("MIDlet-Version")};
         // replace "%s<digit>" placeholders with the matching token
         String result = "";
         int start = 0;
         int searchPos = 0;
         // Each %s followed by a digit is replaced by the token at that index, and the scan
         // continues after the three characters. Example: "v%s0" with token "1.0" becomes "v1.0".
         // A %s with no digit after it is kept, and a '%' at the very end stops the loop.
         while ((searchPos = text.indexOf('%', searchPos)) >= 0 && searchPos != text.length() - 1) {
            if (text.charAt(searchPos + 1) == 's') {
               int paramIndex = -1;
               if (searchPos + 2 < text.length()) {
                  paramIndex = text.charAt(searchPos + 2) - '0';
               }
               if (paramIndex >= 0 && paramIndex <= 9) {
                  result += text.substring(start, searchPos) + tokens[paramIndex];
                  start = searchPos + 3;
                  searchPos = start;
               } else {
                  searchPos++;
               }
            } else {
               searchPos++;
            }
         }
         result += text.substring(start);
         Game.footerText = result;
         // init scrolling
         Game.glyphWidths = Game.sprites[1].wrapWidths(Game.footerText, 320 - (15 << 1), false);
         Game.frameCounter2 = Game.screenHeight;

         Game.footerIndex = 0;

         int audioState = Sprite.getState();
         // Records whether audio was already running in state 0, so that leaving the screen later
         // does not call clearState.
         if (isAudioReady() && audioState == 0) {
            Game.creditsShown = true;
         }
         // Screen 21 restarts playback at once; other screens wait 500 ms and restart only when
         // Sprite.getState() is not 0.
         if (frameCount == 21) {
            Game.switchTo(0, true);
         } else {
            try {
               Thread.sleep(500L);
            } catch (Exception e) {
            }
            if (Sprite.getState() != 0) {
               Game.switchTo(0, true);
            }
         }
      }

      if (phase == 5) {
         Game.clearKeys();
      }
      if (phase == 4) {
         Game.clearKeys();
         if (Sprite.getState() != 0) {
            Game.switchTo(0, true);
         }
      }
      if (phase == 1) {

         // When sfx is on but audio is not ready in state 0, waits 200 ms and restarts playback
         // only if it still is not ready.
         if (Game.sfxOn && !isAudioReady() && Sprite.getState() == 0) {
            try {
               Thread.sleep(200L);
            } catch (Exception e) {
            }
            if (!isAudioReady() && Sprite.getState() == 0) {
               Game.switchTo(0, true);
            }
         }
         int scrollSpeed = 2;
         int textHeight2 = Game.sprites[1].getLineHeight();
         // Total text height: the first wrap entry times the line height, for example 20 lines at
         // 12 pixels gives 240.
         int textHeight = Game.glyphWidths[0] * textHeight2;
         if (Game.isKeyJustPressed(65536)) {

            if (Game.frameCount == 21) {
               // The first back press on screen 21 switches to the closing page. Expanded HUD mode
               // parks the text above the top edge; otherwise the screen fades to mode 3 and sets
               // drawStatusBar for the main menu to consume.
               if (Game.footerIndex != 1) {

                  Game.footerIndex = 1;
                  if (!Game.creditsShown) {
                     Game.clearState(0, true);
                  }
                  Game.creditsShown = false;
                  Game.activateSlot(20);

                  if (HudRenderer.isExpanded()) {
                     Game.frameCounter2 = -textHeight - Game.screenHeight * 3 / 2;
                     Game.setViewOffset(-1, -1);
                  } else {
                     Game.fadeStep = 2;
                     Game.fadeTarget = 5;
                     Game.setMode(3);
                     Game.drawStatusBar = true;
                  }
               }
            } else {
               if (!Game.creditsShown) {
                  Game.clearState(0, true);
               }
               Game.creditsShown = false;
               Game.activateSlot(20);
               Game.setMode(frameCount);
            }
         } else if (Game.footerIndex == 1 && Game.isKeyJustPressed(16416) && Game.frameCount == 21) {
            Game.activateSlot(22);
            if (HudRenderer.isExpanded()) {
               Game.setMode(13);
            } else {
               Game.fadeStep = 2;
               Game.fadeTarget = 5;
               Game.setMode(3);
            }
         } else if (Game.isKeyJustPressed(2304) || Game.isKeyDown(2304)) {
            scrollSpeed = 4;
         } else if (Game.isKeyDown(1028) || Game.isKeyJustPressed(1028)) {
            scrollSpeed = 1;
         }

         // move the text up the screen, restarting from the bottom once it has scrolled out
         if (Game.footerIndex == 1) {
            return;
         }
         // The text restarts at the bottom once it has moved past -textHeight - 1.5*screenHeight -
         // 350. Example: with a 240-pixel text this limit is -950, so from 240 at speed 2 it
         // scrolls for about 595 frames before restarting.
         if (Game.frameCounter2 > -textHeight - Game.screenHeight * 3 / 2 - 350) {
            Game.frameCounter2 -= scrollSpeed;
         } else {
            Game.frameCounter2 = Game.screenHeight;
         }
      }
      if (phase == 2) {
         // A full repaint blanks the area below y 25, rewraps the text and draws frame 14 of
         // sprite 27 at y 240 before the per-frame text pass.
         if (Game.needsRepaint || Game.drawPending) {
            Game.setClipMirrored(Game.graphics, 0, 0, 320, 240, true);
            Unit.updateVisible(false);
            Game.graphics = null;
            Game.graphics = Game.bufferGraphics;
            Game.needsRepaint = false;
            Game.glyphWidths = Game.sprites[1].wrapWidths(Game.footerText, 290, false);
            Game.graphics.setColor(0);
            Game.fillRectMirrored(Game.graphics, 0, 25, 320, 240, true);
            Game.sprites[27].drawFrame(Game.graphics, 14, 0, 0, 240, 0, 0, 0);
         }
         Game.graphics.setColor(0);
         // Every frame wipes the band from y 25 to 215 and clips text to y 30 to 210, so scrolled
         // lines vanish at the edges, then restores the full clip.
         Game.fillRectMirrored(Game.graphics, 0, 25, 320, 240 - 25 - 25, true);
         Game.sprites[1].setStyle(0);
         Game.setClipMirrored(Game.graphics, 0, 30, 320, 180, true);
         Game.sprites[1].setStyle(0);
         Game.sprites[1].drawWrapped(Game.graphics, Game.footerText, Game.glyphWidths, Game.screenWidth >> 1, Game.frameCounter2, 0, 999, 17, -1, false);
         Game.setClipMirrored(Game.graphics, 0, 0, 320, 240, true);
         // On the closing page of screen 21, expanded mode blanks the screen and centres string
         // 328; progress is drawn in both modes.
         if (Game.footerIndex == 1 && Game.frameCount == 21) {
            Game.setViewOffset(-1, -1);
            if (HudRenderer.isExpanded()) {
               Game.graphics.setColor(0);
               Game.fillRectMirrored(Game.graphics, 0, 0, 320, 240, true);
               String text = getString2(328);
               Game.sprites[1].setStyle(0);
               Game.glyphWidths = Game.sprites[1].wrapWidths(text, Game.screenWidth - (15 << 1), false);
               Game.sprites[1].drawWrapped(Game.graphics, text, Game.glyphWidths, Game.screenWidth >> 1, 120, 0, 999, 3, -1, false);
            }
            Game.drawProgress(1, 0);
         }
      }
   }

   /**
    * Intro screen: phase 0 builds list 3 on the jumpKeys array and sets inMenu, and phase 1 can
    * restore a saved snapshot or queue one of two actions.
    */
   private static void handleIntroScreen(int phase) {

      if (phase == 0) {
         Game.setItems(-1, Game.jumpKeys, 3);
         Game.inMenu = true;

         int var = 10;

         // Without a snapshot, variant 11 is applied and item 235 is marked; with one, variant 10
         // is applied.
         if (!SettingsState.hasSnapshot()) {
            var = 11;
            markItem(235, true);
         }
         Game.applyVariant(var, 294);

         Game.setViewOffset(-1, -1);

         if (frameCount == 10) {
            Game.switchTo(7, false);
         }
         Game.needsRepaint = true;
         // Except on screen 23, graphics is pointed at logoImage and three tiled fills are drawn
         // into it. logoImage must already be non-null here, because only the draw phases load it
         // lazily.
         if (Game.frameCount != 23) {
            Game.graphics = logoImage.getGraphics();
            Game.cacheImage(-583771049);
            Game.fillTiled(Game.graphics, 0, 0, 320, 240);
            Game.fillTiled(Game.graphics, 0, 0, 320, 240);
            Game.fillTiled(Game.graphics, 0, 0, 320, 240);
         }
         Game.cursor = -1;
         Game.creditsOpen = false;
      }

      if (phase == 3) {
         Unit.clearGroup(1);
         return;
      }
      if (phase == 1) {

         Game.handleKeys();
         Unit.renderGroup(1);

         // Unlike the other menus this uses a just-pressed check, and clearState runs before any
         // command is matched.
         if (Game.isKeyJustPressed(49184)) {
            Game.clearState(0, true);
            Game.activateSlot(22);
            switch (Game.commands[Game.cursor] & 268435455) {
               // highlighted element's "command"
               case 235 :
                  // The mode is switched before restoreSnapshot, so the snapshot is restored after
                  // screen 10 has been requested.
                  Game.setMode(10);
                  SettingsState.restoreSnapshot();
                  break;
               case 105 :
                  Game.queueAction(106);
                  break;
               case 63 :
                  Game.queueAction(107);
                  break;
               default :
                  break;
            }
         }
      }
      if (phase == 2) {
         if (lastScreenId != -1) {
            return;
         }
         if (Game.needsRepaint || Game.drawPending) {
            Game.setClipMirrored(Game.graphics, 0, 0, screenWidth, screenHeight, true);
            if (logoImage == null) {
               logoImage = Sprite.images[0][0];
            }
            Game.graphics.drawImage(Game.logoImage, 0, 0, 0);
            Unit.updateVisible(false);
            Game.graphics = null;
            Game.graphics = Game.bufferGraphics;
            Game.setClipMirrored(Game.graphics, 0, 0, Game.screenWidth, Game.screenHeight, true);
            Game.needsRepaint = false;
         }
         Unit.updateVisible(true);
         Unit unit;
         if ((unit = Unit.attackTarget) != null && unit.type == 1 && Game.cursor > -1) {
            unit.drawLabel(Game.graphics, 0, null);
         }
      }
   }

   // minutes:seconds, capped at 59:59
   private static String formatElapsedTime() {
      // savedCounterB is in milliseconds and is capped at 3599 seconds. Example: 125000 gives 125
      // seconds, 2 minutes and 5 seconds, shown as "2:05"; 4000000 shows "59:59".
      int totalSeconds = Math.min(3599, SettingsState.savedCounterB / 1000);
      int minutes = totalSeconds / 60;
      int seconds = totalSeconds % 60;
      // A single-digit seconds value gets a leading zero, so 2 minutes 5 seconds reads "2:05" and
      // not "2:5".
      return seconds < 10
            ? new StringBuffer().append(minutes).append(":0").append(seconds).toString()
            : new StringBuffer().append(minutes).append(":").append(seconds).toString();
   }
}
