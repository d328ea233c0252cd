/*
 * Runs the game's screens on a Canvas: a level-end results screen, difficulty and level selection,
 * a pause list, a message screen, a yes/no confirmation, a sound prompt and a key-prompt dialog.
 * Each update method takes a step code. In the shown handlers, 0 sets the screen up, 1 reads keys
 * once per tick and may call setMode, 2 draws, 3 tears down, and 4/5 hide or show it. All screens
 * share static state: cursor and commands for the highlighted item, needsRepaint and drawPending
 * to force a full redraw, and the fadeStep/fadeTarget pair that is always set before switching to
 * mode 3. The constructor stores the MIDlet and Display, builds the key-code tables and starts in
 * state 0.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {
   /**
    * Passed to setMode when a menu is backed out of, so it holds the mode to return to; the
    * constructor starts it at -1.
    */
   public static int frameCount;
   public static int gameState;
   public static int lastScreenId;
   private static boolean loadingDone;
   private static boolean needsFlush;
   private static int stateTimer;
   private static int stateCounter;
   static boolean stateActive;
   public static Sprite cameraSprite;
   public static Sprite bossSprite;
   private static String statusText;
   /**
    * The back key on the results screen only acts when this is not -1.
    */
   private static int nextPhase;
   /**
    * Always set together with fadeTarget just before setMode(3): (1, 10) when a level is started,
    * (2, 5) together with drawBottomBar when leaving to the menus.
    */
   private static int fadeStep;
   private static int fadeTarget;
   private static boolean resetPending;
   private static byte[] saveBuffer;
   private static int[] slotIds;
   public static byte[] actionKeys;
   private static int[] fontWidths;
   private static int[] helpIds;
   private static int[] mainIds;
   private static int[] debugKeys;
   /**
    * Menu entries; the low 28 bits (mask 268435455) hold the item id that the handlers compare
    * against, and the upper bits are ignored there.
    */
   public static int[] commands;
   /**
    * Index into commands; -1 means nothing is highlighted, and the draw steps then skip the label
    * of the active unit.
    */
   public static int cursor;
   public static int scrollOffset;
   static Overlay overlay;
   private static byte[][] mapData2;
   public static boolean soundEnabled;
   public static boolean dirtyFlag;
   public static boolean effectsOn;
   public static int latchedKeys;
   public static int repeatCounter;
   static PlayerCharacter player;
   /**
    * Current level, 0 to 10; it is clamped to 10 once the last level is cleared and picks a triple
    * of entries in boundingBox when a level is scored.
    */
   static int levelIndex;
   static byte[] levelData;
   public static final byte[][] stringTable;
   private static byte[][] bonusTable;
   private static boolean resumeFlag;
   private static boolean[] timerFlags;
   private static Sprite bgSprites;
   private static byte[] packBuffer;
   private static long startTime;
   private static long endTime;
   private static long lastFrameTime;
   private static int comboCount2;
   static int bonusCount;
   private static short[][] animFrames;
   public static byte[][][] mapData;
   public static int bonusTimer2;
   public static boolean musicEnabled;
   public static int viewMode;
   public static boolean keysCleared;
   public static int layerDepth;
   static int cameraX;
   static int cameraY;
   public static int cameraX2;
   public static int cameraY2;
   public static int scrollX;
   public static int scrollY;
   public static int viewWidth;
   public static int viewHeight;
   public static int viewTop;
   public static Unit activeSprite;
   private static boolean drawBottomBar;
   private static KeyInput chanceRoller;
   static boolean inputLocked;
   static boolean gameActive;
   static boolean levelStarted;
   private static boolean transitionActive;
   public static boolean[] featureFlags;
   private static int animFlag;
   private static int transitionEndTick;
   /**
    * Read in triples per level when scoring: par time in seconds, then the defeat target, then the
    * pickup target.
    */
   private static short[] boundingBox;
   private static int hintIndex;
   /**
    * Packed flags, 32 per int, read through isBitSet.
    */
   private static int[] bitFlags;
   /**
    * Bit 16 marks that the last level was cleared and bit 32 that a new difficulty was unlocked;
    * the options screen sets bit 8 and the pause screen clears it.
    */
   public static int progressFlags;
   private static boolean inMenu;
   public static Layer[] sprites;
   private static String footerText;
   public static int footerIndex;
   private static short[] glyphWidths;
   /**
    * Set whenever screen content changes; the draw steps repaint the whole scene while it or
    * drawPending is true.
    */
   public static boolean needsRepaint;
   private static Image logoImage;
   private static boolean graphicsReady;
   public static Graphics graphics = null;
   /**
    * The draw steps point graphics at this before drawing, so every screen renders into the same
    * target.
    */
   private static Graphics bufferGraphics = null;
   static int lastMenuIndex;
   static boolean drawPending;
   /**
    * Defaults of 320x240 are used for full-screen clips, fills and text wrapping.
    */
   static int screenWidth = 320;
   static int screenHeight = 240;
   private static Display display;
   private static boolean initialized;
   private static MIDlet midlet;
   private long buttonStateTime;
   private static long nextStateTime;
   /**
    * Tick counter compared against transitionEndTick to time the results screen's reveal.
    */
   static int animTick;
   private static Game instance;
   private static byte[] scratchBuffer;
   /**
    * Maps digit, '#' and '*' character codes and the negative soft-key codes -6, -7 and -8 to
    * internal key numbers.
    */
   private static Hashtable keyCodeMap;
   /**
    * Maps key codes -1 to -5 onto 1 to 5.
    */
   private static Hashtable nameCache;
   static final int angle180;
   private static String titleText;
   static int tickCount;

   /**
    * Results screen after a level: step 0 scores the level, stores progress and prepares the
    * layout; step 1 handles confirm/back and a staged reveal; step 2 redraws.
    */
   private static void updateStage(int step) {
      if (step == 0) {
         // Free every layer slot from 0 to 65 that isValidKey does not keep, except slots 0, 1, 7
         // and 63, which stay loaded.
         for (int index = 0; index < 66; index++) {
            if (!isValidKey(index)
                  && sprites[index] != null
                  && index != 7
                  && index != 0
                  && index != 1
                  && index != 63) {
               sprites[index].release();
               sprites[index] = null;
            }
         }

         // Reopen "/4" and reload slot 3 with timer flag 3 set; the back-key path repeats the same
         // sequence.
         ensureOpen("/4");
         timerFlags[3] = true;
         sprites[3] = loadActorWithFlags(6, 0, false, false);
         releaseResources();
         resetSprites();
         switchTo(8, false);
         resetLevel();
         Unit.clearGroup(1);
         // Fill unit group 1 from the results layout script, replacing what clearGroup removed.
         parseScript(mapData2[13], 1);

         // Type-0 units with stats[4] 62 and base frame 0 or 5 are switched to a rank frame;
         // type-1 units with label 244 are offset by levelIndex so each level shows its own text.
         for (int index = 0; index < Unit.lives; index++) {
            Unit unit;
            if ((unit = Unit.groupA[index]).type == 0) {
               if (unit.stats[4] == 62) {
                  switch (unit.stats[6]) {
                     case 0:
                     case 5:
                        // rate the finished level from deaths, time, pickups and defeats
                        short[] stats = unit.stats;
                        short baseFrame = stats[6];
                        int parIndex = levelIndex * 3;
                        // Death score: 0 deaths give 5000, 1 gives 3750, 2 give 2500, and 3 or
                        // more hit the 1250 floor.
                        int deathScore = clamp(
                              5000 - 1250 * SettingsState.deathCount,
                              1250,
                              5000
                        );
                        // Seconds over par in 30-second steps, e.g. par 120 and 200000 ms played
                        // gives (200-120)/30 = 2; integer division means up to 29 seconds over par
                        // still counts 0, and finishing under par gives a negative value that the
                        // clamps below cap.
                        int timeSteps = (SettingsState.playTime / 1000
                              - boundingBox[parIndex]) / 30;
                        int score;
                        // Levels 3, 4, 8 and 9 are scored on deaths and time only, with time
                        // weighted up to 5000.
                        if (levelIndex != 3
                              && levelIndex != 4
                              && levelIndex != 8
                              && levelIndex != 9) {
                           int partial = deathScore
                                 + clamp(1500 - timeSteps * 375, 375, 1500);
                           if (levelIndex != 2 && levelIndex != 7) {
                              // Pickup part is 125 per full quarter of the level's pickup target
                              // plus 125, capped at 500; with a target of 20 and 12 pickups, 12/5
                              // = 2 gives 375.
                              partial += clamp(
                                    125
                                          + SettingsState.pickupCount
                                                / (boundingBox[parIndex + 2] / 4)
                                                * 125,
                                    0,
                                    500
                              );
                           } else {
                              // Levels 2 and 7 get the full pickup part.
                              partial += 500;
                           }
                           // Defeat part grows 750 per quarter of the defeat target, capped at
                           // 3000, so every level totals at most 10000 and score/100 reads as a
                           // percentage.
                           score = partial + clamp(
                                 750
                                       + SettingsState.defeatCount
                                             / (boundingBox[parIndex + 1] / 4)
                                             * 750,
                                 0,
                                 3000
                           );
                        } else {
                           score = deathScore
                                 + clamp(5000 - timeSteps * 1250, 1250, 5000);
                        }

                        int percent, rank;
                        // Rank 0 needs 90 percent or more, 1 needs 70, 2 needs 40, and anything
                        // lower is 3; e.g. 7500 gives 75, which is rank 1.
                        if ((percent = score / 100) >= 90) {
                           rank = 0;
                        } else if (percent >= 70) {
                           rank = 1;
                        } else if (percent >= 40) {
                           rank = 2;
                        } else {
                           rank = 3;
                        }

                        // The four ranks map to the four frames that follow the base frame.
                        stats[6] = (short)(baseFrame + rank);
                        short frame;
                        unit.relocate(frame = unit.stats[6], -1);
                        break;
                     default:
                  }
               }
            } else if (unit.type == 1 && unit.stats[11] == 244) {
               unit.stats[11] += levelIndex;
            }
         }

         // Restart the reveal sequence: stage 0 waits 16 ticks before stage 1 begins.
         animFlag = 0;
         transitionEndTick = animTick + 16;
         needsRepaint = true;
         setViewOffset(-2, -2);
         // After the last level, levelIndex stays at 10 and bit 16 is set. If the next difficulty
         // is not yet unlocked, its bit is set in setting 1; e.g. difficulty 0 sets bit 1, which
         // hasFlag later reads.
         if (++levelIndex >= 11) {
            levelIndex = 10;
            progressFlags |= 16;
            setViewOffset(-1, -2);
            if (SettingsState.difficulty < 2
                  && !hasFlag(SettingsState.difficulty + 1)) {
               int unlocked = SettingsState.difficulty + 1;
               SettingsState.writeSetting(
                     1, SettingsState.readSetting(1) | 1 << unlocked
               );
               progressFlags |= 32;
            }
         }

         // Progress is stored and written out before the player can leave the screen, so the
         // unlock survives whichever key is pressed.
         SettingsState.storeProgress(true);
         SettingsState.save();
      }

      if (step == 3) {
         inMenu = false;
      }

      update:
      if (step == 1) {
         // Confirm goes to mode 21 after the final level, otherwise straight into the next level
         // through the mode-3 fade.
         if (isKeyJustPressed(32768)) {
            activateSlot(22);
            if ((progressFlags & 16) != 0) {
               setMode(21);
            } else {
               fadeTarget = 10;
               fadeStep = 1;
               setMode(3);
            }
         } else if (isKeyJustPressed(65536)
               && nextPhase != -1) {
            activateSlot(20);
            ensureOpen("/4");
            timerFlags[3] = true;
            sprites[3] = loadActorWithFlags(6, 0, false, false);
            releaseResources();
            fadeStep = 2;
            fadeTarget = 5;
            drawBottomBar = true;
            setMode(3);
         } else {
            Unit.renderGroup(1);
         }

         // Stage 0 waits until animTick reaches transitionEndTick. Stage 1 resets stats[12] of one
         // matching type-1 unit per tick and moves to stage 2 once a full pass finds none.
         // Breaking out of update skips the repaint request.
         switch (animFlag) {
            case 0:
               if (transitionEndTick > animTick) {
                  break update;
               }

               transitionEndTick = animTick + 4;
               animFlag = 1;
               break;
            case 1:
               for (int index = 0; index < Unit.lives; index++) {
                  Unit unit;
                  if ((unit = Unit.groupA[index]).type == 1
                        && unit.stats[12] == 6) {
                     unit.stats[12] = 0;
                     break;
                  }

                  if (index == Unit.lives - 1) {
                     transitionEndTick = animTick + 4;
                     animFlag = 2;
                  }
               }
               break;
            default:
               break update;
         }

         needsRepaint = true;
      }

      if (step == 2) {
         if (needsRepaint || drawPending) {
            // Direction is turned off for the full redraw and always turned back on afterwards,
            // even when nothing was redrawn.
            Unit.setDirection(false);
            setClipMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
         }

         Unit.setDirection(true);
      }
   }

   /**
    * Draws a live statistic under one of four label ids, only while gameState is 16. The label is
    * drawn raised by 20 (or 40 for the time) and its y is restored, then the value is drawn in
    * colour 7 with the saved colour restored. Returns false for any other id or state so nothing
    * is drawn.
    */
   static boolean drawStatOverlay(Unit unit) {
      if (gameState == 16) {
         short savedY = unit.stats[6];
         String value;
         switch (unit.stats[11]) {
            case 268:
               unit.stats[6] -= 20;
               value = Integer.toString(SettingsState.deathCount);
               break;
            case 270:
               unit.stats[6] -= 40;
               value = formatTime();
               break;
            case 357:
               unit.stats[6] -= 20;
               value = Integer.toString(SettingsState.defeatCount);
               break;
            case 358:
               unit.stats[6] -= 20;
               value = Integer.toString(SettingsState.pickupCount);
               break;
            default:
               return false;
         }

         unit.drawLabel(graphics, unit.stats[5], null);
         unit.stats[6] = savedY;
         if (value != null) {
            short savedColor = unit.stats[8];
            unit.stats[8] = 7;
            unit.drawLabel(graphics, unit.stats[5], value);
            unit.stats[8] = savedColor;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Difficulty selection: the cursor starts on the saved difficulty, and items 50 and 51 are
    * disabled until difficulties 1 and 2 are unlocked.
    */
   private static void updateMenu(int step) {
      if (step == 0) {
         setItems(8, debugKeys, 3);
         setViewOffset(-2, -1);
         applyVariant(10, 48);
         cursor = SettingsState.difficulty;
         if (!hasFlag(1)) {
            markItem(50, false);
         }

         if (!hasFlag(2)) {
            markItem(51, false);
         }

         footerIndex = 1;
         needsRepaint = true;
      }

      if (step == 1) {
         handleKeys();
         Unit.renderGroup(1);
         if (isKeyJustPressed(49184)) {
            activateSlot(22);
            SettingsState.difficulty = cursor;
            // Each difficulty keeps its own saved level in setting 8 plus the difficulty.
            levelIndex = SettingsState.readSetting(
                  8 + SettingsState.difficulty
            );
            setMode(6);
         } else if (isKeyJustPressed(65536)) {
            activateSlot(20);
            setMode(frameCount);
         }
      }

      if (step == 2) {
         if (needsRepaint || drawPending) {
            Unit.setDirection(false);
            graphics = null;
            graphics = bufferGraphics;
            setClipMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
            needsRepaint = false;
         }

         Unit.setDirection(true);
         Unit unit;
         if ((unit = Unit.activeUnit) != null && unit.type == 1) {
            unit.drawLabel(graphics, 0, null);
         }
      }

   }

   private static boolean hasFlag(int flag) {
      // Flag 0 is always reported set; any other flag is that bit of setting 1, the bitfield the
      // results screen writes on unlock.
      if (flag != 0 && (SettingsState.readSetting(1) >> flag & 1) != 1) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Level selection: items past the level reached on this difficulty are disabled unless
    * featureFlags[12] is set, and the chosen item is mapped back to a level index.
    */
   private static void updateOptions(int step) {
      if (step == 0) {
         setItems(4, fontWidths, 6);
         setViewOffset(-2, -1);
         applyVariant(4, 274);
         needsRepaint = true;
         progressFlags |= 8;
         // Clears the top bit of the last action key, both on entry and on exit.
         actionKeys[actionKeys.length - 1] &= 0x7f;
         // With featureFlags[12] every level stays selectable and the cursor keeps its value.
         if (featureFlags[12]) {
            return;
         }

         // Disable the items after the saved highest level, e.g. a saved 3 disables levels 4 to
         // 10.
         for (int index = SettingsState.readSetting(5 + SettingsState.difficulty) + 1; index < 11; index++) {
            markItem(fontWidths[index], false);
         }

         cursor = -1;
      }

      if (step == 1) {
         if (isKeyJustPressed(49184)) {
            activateSlot(22);
            int selected = commands[cursor] & 268435455;
            resumeFlag = false;

            // Find the level whose item id matches; if none matches, levelIndex keeps its previous
            // value.
            for (int index = 0; index < fontWidths.length; index++) {
               if (selected == fontWidths[index]) {
                  levelIndex = index;
                  break;
               }
            }

            fadeTarget = 10;
            fadeStep = 1;
            setMode(3);
         } else if (isKeyJustPressed(65536)) {
            activateSlot(20);
            setMode(22);
         } else {
            handleKeys();
         }

         Unit.renderGroup(1);
      }

      if (step == 2) {
         if (needsRepaint || drawPending) {
            Unit.setDirection(false);
            graphics = null;
            graphics = bufferGraphics;
            needsRepaint = false;
         }

         Unit.setDirection(true);
         Unit unit;
         if ((unit = Unit.activeUnit) != null && unit.type == 1 && cursor > -1) {
            unit.drawLabel(graphics, 0, null);
         }

         // When scrollOffset is 6 or 0, a frame of sprites[27] is drawn at slot 4 or 5, moved 2
         // pixels while chanceRoller blinks, and slot 21 is activated on each blinking frame.
         if (scrollOffset == 6) {
            if (chanceRoller.isBlinking(2)) {
               sprites[27].draw(graphics, 15, 0,
                     getSlotX(4), getSlotY(4) - 2,
                     0, 0, 0);
               activateSlot(21);
            } else {
               sprites[27].draw(graphics, 15, 0,
                     getSlotX(4), getSlotY(4),
                     0, 0, 0);
            }
         }

         if (scrollOffset == 0) {
            if (chanceRoller.isBlinking(8)) {
               sprites[27].draw(graphics, 16, 0,
                     getSlotX(5), getSlotY(5) + 2,
                     0, 0, 0);
               activateSlot(21);
            } else {
               sprites[27].draw(graphics, 16, 0,
                     getSlotX(5), getSlotY(5),
                     0, 0, 0);
            }
         }
      }

      if (step == 3) {
         Unit.clearGroup(1);
         actionKeys[actionKeys.length - 1] &= 0x7f;
      }

   }

   /**
    * Pause list: item 65 restarts directly when isOptionEnabled is true, otherwise it asks for
    * confirmation 44 first; item 274 opens mode 19.
    */
   private static void updatePause(int step) {
      if (step == 0) {
         setItems(5, helpIds, 2);
         setViewOffset(-2, -1);
         Unit.clearGroup(1);
         parseScript(mapData2[7], 1);
         cursor = 0;
         progressFlags &= ~8;
         needsRepaint = true;
         cursor = -1;
      }

      if (step == 1) {
         if (isKeyJustPressed(49184)) {
            activateSlot(22);
            switch (commands[cursor] & 268435455) {
               case 65:
                  if (isOptionEnabled()) {
                     resumeGame();
                     break;
                  }
                  queueAction(44);
                  break;
               case 274:
                  setMode(19);
                  break;
               default:
                  break;
            }
         } else if (isKeyJustPressed(65536)) {
            activateSlot(20);
            setMode(5);
         } else {
            handleKeys();
         }

         Unit.renderGroup(1);
      }

      if (step == 2) {
         if (needsRepaint || drawPending) {
            Unit.setDirection(false);
            graphics = null;
            graphics = bufferGraphics;
            needsRepaint = false;
         }

         Unit.setDirection(true);
         Unit unit;
         if ((unit = Unit.activeUnit) != null && unit.type == 1 && cursor > -1) {
            unit.drawLabel(graphics, 0, null);
         }
      }

      if (step == 3) {
         Unit.clearGroup(1);
      }

   }

   /**
    * Message screen: the text depends on whether a difficulty was just unlocked, is wrapped to 20
    * pixels less than the screen width and is drawn centred on black; any key in mask 16416 moves
    * on to mode 12.
    */
   private static void updateHelp(int step) {
      if (step == 0) {
         setViewOffset(-1, -1);
         if ((progressFlags & 32) != 0) {
            footerText = getString2(
                  SettingsState.difficulty == 0 ? 111 : 110
            );
         } else {
            footerText = getString2(336 + SettingsState.difficulty);
         }

         glyphWidths = sprites[1]
               .wrapText(footerText, screenWidth - 20, false);
         footerIndex = 0;
         clearState(0, true);
      }

      if (step == 1 && isKeyJustPressed(16416)) {
         activateSlot(22);
         setMode(12);
      }

      if (step == 2) {
         graphics.setColor(0);
         fillArea(graphics, 0, 0, screenWidth, screenHeight, true);
         sprites[1].setPalette(0);
         sprites[1].drawText(
               graphics, footerText, glyphWidths,
               screenWidth >> 1, screenHeight >> 1,
               0, 999, 17, -1, false
         );
         sprites[1].resetPalette();
         drawSoftKeys(1, 0);
      }

   }

   /**
    * Confirmation screen: hintIndex, set by queueAction, decides what a yes (command 6) does,
    * while no (command 7) returns to frameCount. footerIndex 0 means choosing and 1 means an
    * after-message waiting for confirm.
    */
   private static void updateMainMenu(int step) {
      if (step == 0) {
         setItems(7, mainIds, 2);
         // Hint 30 defaults to the first item and every other hint to the second.
         switch (hintIndex) {
            case 30:
               cursor = 0;
               break;
            default:
               cursor = 1;
         }

         setViewOffset(-1, -1);
         applyVariant(5, hintIndex);
         needsRepaint = true;
         footerIndex = 0;
         cursor = -1;
      }

      if (step == 3) {
         Unit.clearGroup(1);
      }

      if (step == 1) {
         if (drawPending) {
            commands[cursor] = -1;
         }

         if (footerIndex == 0) {
            handleKeys();
            Unit.renderGroup(1);
            if (isKeyLatched(49184)) {
               switch (commands[cursor] & 268435455) {
                  case 6:
                     activateSlot(22);
                     switch (hintIndex) {
                        case 41:
                           SettingsState.storeProgress(true);
                           SettingsState.save();
                           // Saves, then ticks sprite animation in 10 ms steps for at least 16 and
                           // at most 51 ticks, stopping early after 16 only once isAudioReady is
                           // false.
                           int ticks = -1;

                           do {
                              ticks++;

                              Sprite.advanceFrame();

                              try {
                                 Thread.sleep(10);
                              } catch (Exception ignored) {
                              }
                           } while (ticks <= 50
                                 && (ticks <= 15
                                       || isAudioReady()
                                       || isAudioReady()));

                           lastMenuIndex = -1;
                           break;
                        case 43:
                        case 106:
                           // Restarts the current level: per-run statics and the player are
                           // cleared, then the level is rebuilt from levelData if present before
                           // startLevel runs.
                           try {
                              Thread.sleep(400L);
                           } catch (Exception ignored) {
                           }

                           inMenu = false;
                           resetSprites();
                           bonusTimer2 = 0;
                           Unit.ammoReset = 59;
                           Unit.debugEnabled = false;
                           PlayerCharacter.hasKey = false;
                           Unit.cursorSprite = null;
                           Unit.buildRange = 15;
                           bonusCount = 0;
                           comboCount2 = 0;
                           clearKeys();
                           if (player != null) {
                              player.beginFade();
                           }

                           PlayerCharacter.pauseRequested = false;
                           PlayerCharacter.cameraLocked = false;
                           Unit.player = null;
                           player = null;
                           PlayerCharacter.currentMode = 0;
                           Unit.resetGame();
                           if (levelData != null) {
                              spawnEntities();
                              parseScript(levelData, 0);
                           }

                           startLevel(false);
                           setMode(10);
                           gameActive = false;
                           levelStarted = false;
                           return;
                        case 44:
                           resumeGame();
                           return;
                        case 97:
                           // Erases saved data and reloads defaults, then switches this screen to
                           // footerIndex 1 to show message 98 until confirm.
                           dirtyFlag = false;
                           SettingsState.clearData();
                           SettingsState.save();
                           SettingsState.load();
                           footerIndex = 1;
                           setViewOffset(-1, -2);
                           chanceRoller.reset();
                           chanceRoller.configure(true, false);
                           chanceRoller.start();
                           applyVariant(6, 98);
                           needsRepaint = true;
                           return;
                        case 107:
                           // Saves and leaves to the menus, releasing every layer that isValidKey
                           // does not keep and emptying the layer cache before the mode-3 fade.
                           SettingsState.save();
                           fadeStep = 2;
                           fadeTarget = 5;
                           drawBottomBar = true;
                           resetLevel2();

                           for (int index = 0; index < 66; index++) {
                              if (!isValidKey(index)
                                    && sprites[index] != null) {
                                 sprites[index].release();
                                 sprites[index] = null;
                              }
                           }

                           ensureOpen("/4");
                           timerFlags[3] = true;
                           sprites[3] = loadActorWithFlags(6, 0, false, false);
                           releaseResources();
                           Layer.clearCache();
                           Layer.selectBank(0);
                           inMenu = false;
                           setMode(3);
                           gameActive = false;
                           levelStarted = false;
                           return;
                        case 393:
                           inMenu = false;
                           setMode(10);
                           SettingsState.finishSession();
                           gameActive = false;
                           levelStarted = false;
                           return;
                        default:
                           break;
                     }
                     return;
                  case 7:
                     activateSlot(20);
                     setMode(frameCount);
                     break;
                  default:
                     break;
               }
               needsRepaint = true;
            }
         } else if (footerIndex == 1 && isKeyJustPressed(49184)) {
            // Returning to mode 6 also clears held keys so the confirm press does not carry over.
            if (frameCount == 6) {
               clearKeys();
               activateSlot(22);
            }

            setMode(frameCount);
         }
      }

      if (step == 2) {
         if ((needsRepaint || drawPending) && drawPending) {
            cursor = -1;
         }

         if (inMenu) {
            // The logo is taken from the first sprite frame on first use and then reused.
            if (logoImage == null) {
               logoImage = Sprite.frames[0][0];
            }

            graphics.drawImage(logoImage, 0, 0, 0);
         }

         Unit.setDirection(false);
         graphics = null;
         graphics = bufferGraphics;
         setClipMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
         needsRepaint = false;

         Unit.setDirection(true);
         Unit unit;
         if (footerIndex == 0
               && (unit = Unit.activeUnit) != null
               && unit.type == 1
               && cursor > -1) {
            unit.drawLabel(graphics, 0, null);
         }
      }

      if (step == 5) {
         Unit.renderGroup(1);
      }

   }

   /**
    * Stores which action the confirmation screen should perform and switches to mode 23.
    */
   private static void queueAction(int hint) {
      hintIndex = hint;
      setMode(23);
   }

   /**
    * Starts the current difficulty from its first level: the saved level for the difficulty is
    * reset to 0 and written out before the fade into mode 3.
    */
   private static void resumeGame() {
      SettingsState.writeSetting(5 + SettingsState.difficulty, 0);
      levelIndex = 0;
      SettingsState.save();
      fadeTarget = 10;
      fadeStep = 1;
      setMode(3);
   }

   // 32 flags are packed into each int
   private static boolean isBitSet(int bit) {
      // E.g. bit 37 reads word 1, bit 5.
      int word = bit >> 5;
      int shift = bit % 32;
      if ((bitFlags[word] & 1 << shift) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sound prompt: choosing the first item turns sound and effects on and saves them; any confirm
    * then moves to mode 4.
    */
   private static void updateLoad(int step) {
      if (step == 0) {
         setItems(3, mainIds, 2);
         setViewOffset(-1, -1);
         Unit.clearGroup(1);
         parseScript(mapData2[1], 1);
         footerIndex = 1;
         needsRepaint = true;
      }

      if (step == 1) {
         handleKeys();
         Unit.renderGroup(1);
         if (isKeyJustPressed(49184)) {
            if (cursor == 0) {
               soundEnabled = true;
               effectsOn = true;
               SettingsState.soundSetting = soundEnabled ? 1 : 0;
               SettingsState.effectsSetting = effectsOn ? 1 : 0;
               SettingsState.save();
               activateSlot(22);

               // A 400 ms pause follows the confirm sound before the screen changes.
               try {
                  Thread.sleep(400L);
               } catch (Exception ignored) {
               }
            }

            setMode(4);
         }
      }

      if (step == 2) {
         if (needsRepaint || drawPending) {
            Unit.setDirection(false);
            setClipMirrored(graphics, 0, 0, screenWidth, screenHeight, true);
            needsRepaint = false;
         }

         Unit.setDirection(true);
         Unit unit;
         if ((unit = Unit.activeUnit) != null && unit.type == 1) {
            unit.drawLabel(graphics, 0, null);
         }
      }

      // Step 5 puts the cursor back on the first item.
      if (step == 5) {
         cursor = 0;
      }

   }

   /**
    * Key-prompt dialog: each key mask is turned into an item id, and once HudRenderer reports that
    * item ready the dialog closes into mode 5.
    */
   private static void updateDialog(int step) {
      if (step == 0) {
         setViewOffset(-1, -1);
         clearState(0, true);
         HudRenderer.showText(getString2(38), 0);
      }

      if (step == 1) {
         // Stays 0 when no listed key was pressed this tick.
         int key = 0;
         if (isKeyJustPressed(1028)) {
            key = 21;
         } else if (isKeyJustPressed(2304)) {
            key = 32;
         } else if (isKeyJustPressed(4112)) {
            key = 23;
         } else if (isKeyJustPressed(8256)) {
            key = 24;
         } else if (isKeyJustPressed(49184)) {
            key = 25;
         } else if (isKeyJustPressed(65536)) {
            key = 26;
         }

         if (HudRenderer.isItemReady(key)) {
            drawBottomBar = true;
            setMode(5);
         }
      }

      if (step == 2) {
         HudRenderer.draw(graphics);
      }

      if (step == 4) {
         HudRenderer.setVisible(false);
      }

      if (step == 5) {
         HudRenderer.setVisible(true);
      }
   }

   /**
    * Both arguments arrive as Object and are cast, so they must be a MIDlet and a Display. The
    * instance is stored statically before initGraphics runs.
    */
   Game(Object midlet, Object display) {
      instance = this;
      lastMenuIndex = -1;
      initialized = true;
      this.midlet = (MIDlet)midlet;
      this.display = (Display)display;
      initGraphics();

      nameCache = new Hashtable();
      keyCodeMap = new Hashtable();
      keyCodeMap.put(new Integer('0'), new Integer(6));
      keyCodeMap.put(new Integer('1'), new Integer(7));
      keyCodeMap.put(new Integer('2'), new Integer(1));
      keyCodeMap.put(new Integer('3'), new Integer(9));
      keyCodeMap.put(new Integer('4'), new Integer(3));
      keyCodeMap.put(new Integer('5'), new Integer(5));
      keyCodeMap.put(new Integer('6'), new Integer(4));
      keyCodeMap.put(new Integer('7'), new Integer(13));
      keyCodeMap.put(new Integer('8'), new Integer(2));
      keyCodeMap.put(new Integer('9'), new Integer(15));
      keyCodeMap.put(new Integer('#'), new Integer(17));
      keyCodeMap.put(new Integer('*'), new Integer(16));
      keyCodeMap.put(new Integer(-7), new Integer(18));
      keyCodeMap.put(new Integer(-6), new Integer(19));
      keyCodeMap.put(new Integer(-8), new Integer(24));
      nameCache.put(new Integer(-5), new Integer(5));
      nameCache.put(new Integer(-1), new Integer(1));
      nameCache.put(new Integer(-2), new Integer(2));
      nameCache.put(new Integer(-3), new Integer(3));
      nameCache.put(new Integer(-4), new Integer(4));
      // Both timestamps start at the same moment.
      nextStateTime = System.currentTimeMillis();
      buttonStateTime = nextStateTime;

      gameState = 0;

      frameCount = -1;
      lastScreenId = -1;
      loadingDone = false;
      needsFlush = true;
      stateTimer = 0;
      stateCounter = 0;
      // Created last, after all other state is set, with this canvas as its owner.
      chanceRoller = KeyInput.create(this);
   }
}
