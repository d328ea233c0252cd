/*
 * Draws one complete frame for a 320 by 240 canvas from static game state. drawScene layers its
 * output in a fixed order, each layer over the last: the logo scene with two lazily built groups
 * of six units, the unit queue, status and health bars, a letterbox, a map view with scroll
 * arrows, a block-wipe fade, the dialog, story art, a timed message, four clocks and two centred
 * banners. Most of that state lives in static fields that other code sets. Drawing also changes
 * that state: counters are stepped, timers below zero are clamped to zero, and a fade grows its
 * arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances share one copy of the game state, and drawScene reads
 * and writes it directly.
 */
public final class Game extends Canvas implements Runnable {

    public static int frameCount;
    static boolean drawPending;
    static boolean paused;
    public static Sprite cameraSprite;
    public static Sprite cursorSprite;
    private static String statusText;
    private static boolean dirtyFlag;
    /**
     * Used as a set of message slots: [1] reveal length, [2] letters revealed, [3] countdown, [4]
     * opacity percent, [5] box mode, [6] and [7] position, [8] anchor, [9] skip enabled, [10] and
     * [11] box corner written back.
     */
    private static int[] levelData2;
    static TextDialog dialog;
    private static int[][][] spriteOffsets;
    private static int[] levelData3;
    public static boolean gameOver;
    public static boolean soundEnabled;
    public static boolean exitRequested2;
    public static boolean firstRun;
    private static boolean drawTopBar;
    public static int kills;
    static PlayerCharacter player;
    static int levelIndex;
    private static byte[][] bonusTable;
    private static Sprite leftArrow;
    private static Sprite bgSprites;
    private static Unit[] enemies;
    private static Unit[] npcs;
    private static long endTime;
    /**
     * Frames counted toward bonusCount; the progress bar fills from comboCount2 / bonusCount, and
     * both reset to zero once it overflows.
     */
    private static int comboCount2;
    static int bonusCount;
    public static ScriptRunner player2;
    static final byte[] animationTable;
    private static boolean fadeIn;
    public static boolean fadeOut;
    public static boolean fadeDone;
    /**
     * Sizes of the fade squares, indexed (row << 4) + col over a 16 by 16 grid of 20-pixel cells;
     * each counts from 0 to 20 in steps of 2.
     */
    private static short[] blockHeights;
    public static int cameraX5;
    public static int cameraY4;
    public static int bonusTimer2;
    public static int bonusX;
    public static int bonus;
    public static boolean autoSave;
    public static int extraTimer;
    private static boolean bossAlive;
    /**
     * Height in pixels of the black bars at top and bottom, moved 4 per frame toward 22 while
     * bossAlive is set and toward 0 otherwise.
     */
    private static int letterboxHeight;
    public static boolean cheatsEnabled;
    public static boolean canContinue;
    static int cameraX;
    static int cameraY;
    public static int cameraX2;
    public static int cameraY2;
    public static int baseHeading;
    public static int cameraMode;
    public static int heroLevel;
    public static int ammo;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int bottomBound;
    public static int cursorX;
    public static int cursorY;
    static boolean isSaving;
    public static int flags;
    private static boolean inMenu;
    private static boolean isFading;
    public static Layer[] sprites;
    private static short[] glyphWidths;
    private static Image logoImage;
    /**
     * While below 32, the scroll-hint text is drawn; reaching 32 resets it to zero.
     */
    private static int idleTicks;
    private static int[] glyphWidths2;
    static String playerLabel;
    public static int pageIndex;
    public static int pageSize;
    private static boolean initialized;
    private static int bonusTimer;
    /**
     * Current frame of story animation 68, advanced every third animTick and wrapped at that
     * animation's frame count.
     */
    private static int iconY;
    static boolean iconVisible;
    static int bannerTicks;
    public static Graphics graphics = null;
    public static Graphics backBuffer = null;
    static boolean needsRepaint;
    static int screenWidth = 320;
    static int tickCount;
    static int animTick;
    static int delayedActions;

    /**
     * Draws the whole frame onto graphics, with some layers on backBuffer. Later steps overwrite
     * earlier ones, so moving a block changes what ends up on top. Several steps also advance
     * state (idleTicks, iconY, the fade sizes, message counters, bannerTicks, bonusTimer), so
     * calling this more than once per frame speeds those animations up.
     */
    private void drawScene() {
        setClipMirrored(graphics, 0, 0, 320, 240, true);
        // Unit work is queued between clearQueue and runQueue(0)/endQueue below, so the unit
        // updates in the logo scene fall inside that window.
        Unit.clearQueue();

        if (isCategoryOne(levelIndex)) {
            drawImageMirrored(graphics, logoImage, cursorX, cursorY, 20, false);
            // Built only while npcs is null. After that, the same six units are reused every
            // frame, and later changes to heroLevel or the camera don't move them until npcs is
            // nulled again.
            if (npcs == null) {
                npcs = new Unit[6];
                for (int slot = 0; slot < npcs.length; slot += 2) {
                    npcs[slot] = Unit.createEntity((heroLevel << 8) - 0x2100, 0, 24, -1, randomRange(0, 2), 20, -1);
                    npcs[slot + 1] = Unit.createEntity((heroLevel << 8) + 0x2100, 0, 24, -1, randomRange(0, 2), 20, -1);
                    npcs[slot + 1].type = 6900;
                    npcs[slot].type = 6900;
                    // Both units of a pair share one heading, and each pair turns 4388 further
                    // than the one before it.
                    npcs[slot].heading = npcs[slot + 1].heading = baseHeading + slot / 2 * 4388;
                    npcs[slot].release();
                    npcs[slot + 1].release();
                    Unit.compactFirst();
                    npcs[slot].removeFlag(131072);
                    npcs[slot + 1].removeFlag(131072);
                    // Pairs sit to the left and right of cameraX2 + 40960 by 20480. Rows step down
                    // by 17152 per pair, and the left unit is set a further 8576 lower.
                    npcs[slot].posX = cameraX2 + 40960 - 20480;
                    npcs[slot].posY = cameraY2 + (slot >> 1) * 17152 + 8576;
                    npcs[slot + 1].posX = cameraX2 + 40960 + 20480;
                    npcs[slot + 1].posY = cameraY2 + (slot >> 1) * 17152;
                }
            }

            for (int slot = 0; slot < npcs.length; slot += 2) {
                // Each unit is clipped to the band above Viewport.viewTop + cursorY, so anything
                // below that line is cut off.
                setClipMirrored(graphics, 0, 0, 320, Viewport.viewTop + cursorY, true);
                npcs[slot].updateFrame();
                setClipMirrored(graphics, 0, 0, 320, Viewport.viewTop + cursorY, true);
                npcs[slot + 1].updateFrame();
            }

            setClipMirrored(graphics, 0, 0, 320, 240, true);

            if (enemies == null) {
                enemies = new Unit[6];
                for (int slot = 0; slot < enemies.length; slot += 2) {
                    enemies[slot] = Unit.createEntity((heroLevel << 8) - 0x2100, 0, 17, -1, randomRange(1, 3), 20, -1);
                    enemies[slot + 1] = Unit.createEntity((heroLevel << 8) + 0x2100, 0, 17, -1, randomRange(1, 3), 20, -1);
                    enemies[slot + 1].type = 6991;
                    enemies[slot].type = 6991;
                    enemies[slot].heading = enemies[slot + 1].heading = baseHeading + slot / 2 * 4388;
                    enemies[slot].release();
                    enemies[slot + 1].release();
                    Unit.compactFirst();
                    enemies[slot].removeFlag(131072);
                    enemies[slot + 1].removeFlag(131072);
                    // Unlike the npcs, x does not follow cameraX2. For slot 0 the left unit is at
                    // 40960 - 23552 = 17408 and the right at 40960 + 11776 = 52736; for slot 2
                    // they are at -6144 and 76288, fanning outward.
                    enemies[slot].posX = 40960 - ((slot >> 1) + 1) * 23552;
                    enemies[slot].posY = cameraY2 + Viewport.viewHeight;
                    enemies[slot + 1].posX = 40960 + (slot >> 1) * 23552 + 11776;
                    enemies[slot + 1].posY = cameraY2 + Viewport.viewHeight;
                }
            }

            for (int slot = 0; slot < enemies.length; slot += 2) {
                setClipMirrored(graphics, 0, 0, 320, Viewport.viewTop + cursorY, true);
                enemies[slot].updateFrame();
                setClipMirrored(graphics, 0, 0, 320, Viewport.viewTop + cursorY, true);
                enemies[slot + 1].updateFrame();
            }

            setClipMirrored(graphics, 0, 0, 320, 240, true);
        }

        Unit.runQueue(0);

        if (isKindThree(levelIndex) || isCurrentKindFour()) {
            Unit.drawEntities(graphics);
        }

        Unit.endQueue();

        // With no player this draws the blink and the flash, and firstRun picks which of the two
        // flash values is used.
        if (player == null) {
            updateBlink();
            if (firstRun) {
                drawFlash(16711680);
            } else {
                drawFlash(10017639);
            }
        }

        if (isCategoryOne(levelIndex)) {
            if (firstRun) {
                drawFlash(16711680);
            } else {
                drawFlash(10017639);
            }
            updateBlink();

            // Progress bar that fills up over bonusCount frames
            if (bonusCount != 0) {
                ++comboCount2;
                int barHeight = sprites[42].frameHeight(sprites[42].frameIndex(188, 0));
                int barWidth = sprites[42].frameWidth(sprites[42].frameIndex(188, 0));
                int filled;
                // Example: barHeight 40, bonusCount 80 and comboCount2 20 give filled = 10. Once
                // filled goes past barHeight, both counters drop to zero and the bar disappears.
                if ((filled = barHeight * comboCount2 / bonusCount) > barHeight) {
                    comboCount2 = 0;
                    bonusCount = 0;
                } else {
                    sprites[42].drawFrame(graphics, 188, 0, 10, 170, 0, 0, 0);
                    sprites[42].drawFrame(graphics, 189, 0, 10, 170, 0, 0, 0);
                    int clipX = 9 - barWidth / 2;
                    // Frame 188 is drawn again inside a clip that is only filled rows tall, so
                    // just that part covers frame 189. The full-screen clip is restored afterward.
                    setClipMirrored(graphics, clipX, 170 - barHeight - 1, barWidth + 1, filled, true);
                    sprites[42].drawFrame(graphics, 188, 0, 10, 170, 0, 0, 0);
                    setClipMirrored(graphics, 0, 0, 320, 240, true);
                }
            }
        }

        if (cheatsEnabled) {
            player.renderActor();
        }

        if (bossAlive) {
            // Short-circuit order matters: the add runs only while below 22, and overshoot is
            // clamped. For example 20 + 4 = 24 becomes 22. The shrink branch below clamps at 0 the
            // same way.
            if (letterboxHeight < 22 && (letterboxHeight += 4) > 22) {
                letterboxHeight = 22;
            }
        } else if (letterboxHeight > 0 && (letterboxHeight -= 4) < 0) {
            letterboxHeight = 0;
        }

        if (letterboxHeight > 0) {
            graphics.setColor(0);
            fillRectMirrored(graphics, 0, 0, 320, letterboxHeight, true);
            fillRectMirrored(graphics, 0, 240 - letterboxHeight, 320, letterboxHeight, true);
        }

        // These states can draw the status bar twice in one frame, once here and once in the
        // !isStateEight branch below.
        if (isCurrentKindFour() || isStateSeven() || isGameEnd()) {
            Unit.drawStatusBar();
            Unit.drawLinks(graphics);
        }

        if (!isStateEight()) {
            Unit.drawStatusBar();
        } else if (!inMenu) {
            Unit.drawHealthBar();
            Unit.drawSelectionBar();
        }

        // State 69 is a map view. The tiled fill dims the scene, then two looping animations on
        // sprites[46] are drawn at the screen centre.
        if (player.state == 69) {
            Graphics target = graphics;
            cacheImage(1694509640);
            fillRectTiled(target, 0, 0, 320, 240);
            if (leftArrow == null) {
                leftArrow = new Sprite(sprites[46], 0, 0);
            } else if (leftArrow.image != sprites[46]) {
                leftArrow.setImage(sprites[46]);
            }

            leftArrow.setAnim(69, -1);
            leftArrow.setOffset(tickCount);
            leftArrow.screenX = 160;
            leftArrow.screenY = 120;
            leftArrow.refresh();
            if (bgSprites == null) {
                bgSprites = new Sprite(sprites[46], 0, 0);
            }

            bgSprites.setAnim(76, -1);
            bgSprites.setOffset(tickCount);
            bgSprites.screenX = 160;
            bgSprites.screenY = 120;
            bgSprites.refresh();
            // The arrows and hint are hidden while a script is running, while an unlimited dialog
            // is open, or while cameraMode is 5.
            if ((player2 == null || !player2.isRunning())
                    && (dialog == null || dialog != null && !dialog.isUnlimited())
                    && cameraMode != 5) {
                // Scroll arrows where the camera can still move
                if (cameraX2 > boundsLeft) {
                    leftArrow.image.drawFrame(target, 72, 0, 160, 120, 0, 0, 0);
                }

                // The right and bottom arrows compare the far edge, camera position plus a fixed
                // span, against the bounds. The left and top arrows compare the camera position
                // itself.
                if (cameraX2 + 81920 < boundsRight) {
                    leftArrow.image.drawFrame(target, 73, 0, 160, 120, 0, 0, 0);
                }

                if (cameraY2 > boundsTop) {
                    leftArrow.image.drawFrame(target, 70, 0, 160, 120, 0, 0, 0);
                }

                if (cameraY2 + 61440 < bottomBound) {
                    leftArrow.image.drawFrame(target, 71, 0, 160, 120, 0, 0, 0);
                }

                if (idleTicks < 32) {
                    sprites[1].setPalette(0);
                    sprites[1].drawString(target, getString2(390), 160, 10, 17);
                } else {
                    idleTicks = 0;
                }
            }
        } else if (!canContinue) {
            Unit.updateHud();
            Unit.updateTargeting();
        }

        Graphics fadeTarget = graphics;
        graphics.setColor(0);
        // Labelled block so each case can skip the rest of the fade with break. With neither fade
        // set and no square started yet, the whole screen is painted black.
        fade:
        {
            if (fadeIn) {
                if (fadeDone) {
                    break fade;
                }
            } else if (!fadeOut && blockHeights[0] == 0) {
                graphics.setColor(0);
                fillRectMirrored(graphics, 0, 0, 320, 240, true);
                break fade;
            }

            if (fadeOut) {
                // Once the final square is full, the fade-out holds as a solid black screen
                // instead of drawing 256 squares.
                if (blockHeights[blockHeights.length - 1] >= 20) {
                    graphics.setColor(0);
                    fillRectMirrored(graphics, 0, 0, 320, 240, true);
                    break fade;
                }
                if (fadeDone) {
                    break fade;
                }
            }

            fadeTarget.setColor(0);
            // Fade out: squares grow until they cover the screen
            if (fadeOut) {
                if (blockHeights[0] == 0) {
                    blockHeights[0] = 1;
                }

                // extent is one more than the number of non-zero leading entries, which are row
                // 0's squares. Each frame therefore brings one more row and column into play, and
                // the wipe spreads diagonally from the top-left corner.
                int extent = 1;
                for (int row = 0; row < 16 && blockHeights[row] != 0; row++) {
                    extent++;
                }

                for (int row = 0; row < extent && row < 16; ++row) {
                    for (int col = 0; col < extent && col < 16; ++col) {
                        if (blockHeights[(row << 4) + col] < 20) {
                            // Precedence makes the offset (20 - h) >> 1, which centres a growing h
                            // by h square in its cell. For example h = 6 gives an inset of 7.
                            fadeTarget.fillRect(col * 20 + (20 - blockHeights[(row << 4) + col] >> 1),
                                    row * 20 + (20 - blockHeights[(row << 4) + col] >> 1), blockHeights[(row << 4) + col],
                                    blockHeights[(row << 4) + col]);
                            // While isSaving is set, the squares are still drawn but stop growing,
                            // which freezes the wipe.
                            if (!isSaving) {
                                blockHeights[(row << 4) + col] += 2;
                            }
                        } else {
                            fadeTarget.fillRect(col * 20, row * 20, 20, 20);
                        }
                    }
                }

                // fadeDone is raised only when the final entry reaches 20, and the diagonal wave
                // fills that cell last.
                if (blockHeights[blockHeights.length - 1] >= 20) {
                    fadeDone = true;
                }
            }

            // Fade in: squares shrink until the screen is uncovered
            if (fadeIn) {
                if (blockHeights[0] == 0) {
                    blockHeights[0] = 1;
                }

                int extent = 1;
                for (int row = 0; row < 16 && blockHeights[row] != 0; row++) {
                    extent++;
                }

                // Growth is limited to the extent square, but drawing covers all 256 cells. Cells
                // the wave has not reached stay at 0 and draw as full black 20 by 20 blocks.
                if (!isSaving) {
                    for (int row = 0; row < extent && row < 16; ++row) {
                        for (int col = 0; col < extent && col < 16; ++col) {
                            if (blockHeights[(row << 4) + col] < 20) {
                                blockHeights[(row << 4) + col] += 2;
                            }
                        }
                    }
                }

                for (int row = 0; row < 16; ++row) {
                    for (int col = 0; col < 16; ++col) {
                        if (blockHeights[(row << 4) + col] < 20) {
                            // The black square is 20 - h on a side and inset by h >> 1, so it
                            // shrinks toward the cell centre. At h = 20 it is skipped entirely.
                            fadeTarget.fillRect(col * 20 + (blockHeights[(row << 4) + col] >> 1), row * 20 + (blockHeights[(row << 4) + col] >> 1),
                                    20 - blockHeights[(row << 4) + col], 20 - blockHeights[(row << 4) + col]);
                        }
                    }
                }

                if (blockHeights[blockHeights.length - 1] >= 20) {
                    fadeDone = true;
                }
            }
        }

        if (dialog != null) {
            dialog.draw();
        }

        if (player != null && player.isCutscene && !inMenu) {
            if (sprites[46] != null) {
                // Advances the story animation every third animTick, so it runs at one third of
                // the frame rate.
                if (animTick % 3 == 0) {
                    ++iconY;
                }

                int storyFrames = sprites[46].frameCountOf(68);
                if (iconY >= storyFrames) {
                    iconY = 0;
                }

                sprites[46].drawFrame(backBuffer, 68, iconY, 160, 120, 0, 0, 0);
                // The four black fills on backBuffer mask the area around the story art, using the
                // offsets getLayerBounds returns for layer 61.
                int[] storyArtOffset = getLayerBounds(61, 0, 0, false);
                backBuffer.setColor(0);
                fillRectMirrored(backBuffer, 0, 0, 160 + storyArtOffset[0], 240, true);
                fillRectMirrored(backBuffer, 160 - storyArtOffset[0], 0, 160, 240, true);
                fillRectMirrored(backBuffer, 0, 0, 320, 120 + storyArtOffset[1], true);
                fillRectMirrored(backBuffer, 0, 120 - storyArtOffset[1], 320, 120, true);
                sprites[61].drawFrame(backBuffer, 0, 0, 160, 120, 0, 0, 0);
            }

            // The hint and prompt are drawn only under the reverse of the conditions that hide the
            // map arrows, and only while idleTicks is below 32. Otherwise idleTicks is reset.
            if (player2 != null && player2.isRunning() || dialog != null && (dialog == null || dialog.isUnlimited())
                    || cameraMode == 5 || idleTicks >= 32) {
                idleTicks = 0;
            } else {
                String hint = getString2(391);
                short[] hintLines = sprites[1].wrapText(getString2(391), 240, false);
                sprites[1].drawWrapped(backBuffer, hint, hintLines, 160, 40, 0, 4, 17, -1, false);
                sprites[1].setPalette(0);
                String prompt = getString2(392);
                short[] promptLines = sprites[1].wrapText(getString2(392), 200, false);
                sprites[1].drawWrapped(backBuffer, prompt, promptLines, 40, 165, 0, 4, 17, -1, false);
            }
        }

        Graphics messageTarget = graphics;
        // The message is shown only while the cameraX5 clock is not running. break message skips
        // the rest of this block, including the setAlpha reset at its end.
        message:
        {
            if (playerLabel != null && cameraX5 <= 0) {
                ++glyphWidths2[2];
                sprites[1].setText(playerLabel, null);
                String shown;
                // While letters are still being revealed, and only when isCurrentKindThree holds,
                // one more letter is shown each frame, followed by a random character counting up
                // from 'A'.
                if (glyphWidths2[2] < glyphWidths2[1] && isCurrentKindThree()) {
                    // Typing effect: revealed part followed by a random letter
                    shown = playerLabel.substring(0, glyphWidths2[2]) + (char) (65 + randomRange(0, 25));
                } else {
                    shown = playerLabel;
                    --glyphWidths2[3];
                    boolean fading = false;
                    // The countdown in slot 3 ends the message. When slot 9 is 1, pressing or
                    // holding the 16416 key mask also starts the fade early.
                    if (glyphWidths2[3] <= 0 || glyphWidths2[9] == 1 && (isKeyJustPressed(16416) || isKeyDown(16416))) {
                        fading = true;
                        glyphWidths2[3] = 0;
                    }

                    if (fading) {
                        if (glyphWidths2[5] == 1) {
                            // Opacity falls 12 points per frame in box mode and 3 otherwise.
                            // Reaching 3 or less calls onTimeout. At 60, the alpha is 60 * 255 /
                            // 100 = 153.
                            glyphWidths2[4] -= 12;
                        } else {
                            glyphWidths2[4] -= 3;
                        }

                        if (glyphWidths2[4] - 3 <= 0) {
                            onTimeout();
                            break message;
                        }

                        sprites[1].setAlpha(0, glyphWidths2[4] * 255 / 100);
                    }
                }

                if (glyphWidths2[5] == 1) {
                    glyphWidths = sprites[0].wrapText(playerLabel, 300, false);
                    int boxX = glyphWidths2[6] - 3;
                    int boxY = glyphWidths2[7] - 3;
                    int anchor;
                    // Mask 0x2b holds the MIDP RIGHT (8), HCENTER (1), BOTTOM (32) and VCENTER (2)
                    // anchor bits. They shift the box corner left by the text width and up by the
                    // height of glyphWidths[0] lines, either fully or by half.
                    if (((anchor = glyphWidths2[8]) & 0x2b) != 0) {
                        if ((anchor & 8) != 0) {
                            boxX -= Layer.glyphWidth;
                        } else if ((anchor & 1) != 0) {
                            boxX -= Layer.glyphWidth >> 1;
                        }

                        if ((anchor & 0x20) != 0) {
                            boxY -= Layer.glyphHeight * glyphWidths[0];
                        } else if ((anchor & 2) != 0) {
                            boxY -= Layer.glyphHeight * glyphWidths[0] >> 1;
                        }
                    }

                    // The value for the tiled box scales with the opacity percent before being
                    // shifted into the top byte, so the box fades along with the text.
                    cacheImage(160 * glyphWidths2[4] / 100 << 24);
                    fillRectTiled(messageTarget, boxX, boxY, Layer.glyphWidth + 6, Layer.glyphHeight * glyphWidths[0] + 6 + glyphWidths[0]);
                    glyphWidths2[10] = boxX;
                    glyphWidths2[11] = boxY;
                }

                // Near the start of the countdown, the text switches to palette 2 on odd counter
                // values, so it blinks every other frame.
                if (shown == playerLabel && glyphWidths2[3] > 40 - glyphWidths2[1] - 12 && (glyphWidths2[3] & 1) == 1) {
                    sprites[1].setPalette(2);
                } else {
                    sprites[1].setPalette(0);
                }

                // Text 300 or more pixels wide is wrapped to 300 and drawn whole. The typing
                // effect only applies on the single-line path.
                if (Layer.glyphWidth >= 300) {
                    glyphWidths = sprites[1].wrapText(playerLabel, 300, false);
                    sprites[1].drawWrapped(messageTarget, playerLabel, glyphWidths, glyphWidths2[6], glyphWidths2[7], 0, 999, glyphWidths2[8], -1, false);
                } else {
                    sprites[1].drawString(messageTarget, shown, glyphWidths2[6], glyphWidths2[7], glyphWidths2[8]);
                }

                sprites[1].setAlpha(0, 255);
            }
        }

        // Negative clock values are clamped to zero. The clock is drawn unless isCurrentKindFour
        // holds, and in that case only while autoSave and PlayerCharacter.cameraLocked are both
        // set.
        if (cameraY4 <= 0) {
            cameraY4 = 0;
        } else if (!isCurrentKindFour() || autoSave && PlayerCharacter.cameraLocked) {
            sprites[1].setPalette(0);
            int totalSeconds;
            int minutes;
            String minutesText;
            // The value counts thousandths. Example: 75230 gives 75 whole seconds, so minutes 1
            // becomes "01:", seconds 15 becomes "01:15." and 75230 / 10 % 100 = 23 gives
            // "01:15.23".
            if ((minutes = (totalSeconds = cameraY4 / 1000) / 60) <= 0) {
                minutesText = "00:";
            } else if (minutes < 10) {
                minutesText = "0" + Integer.toString(minutes) + ":";
            } else {
                minutesText = Integer.toString(minutes) + ":";
            }
            int seconds;
            String secondsText;
            if ((seconds = totalSeconds % 60) <= 0) {
                secondsText = minutesText + "00.";
            } else if (seconds < 10) {
                secondsText = minutesText + "0" + Integer.toString(seconds) + ".";
            } else {
                secondsText = minutesText + Integer.toString(seconds) + ".";
            }
            int hundredths;
            String timeText;
            if ((hundredths = cameraY4 / 10 % 100) <= 0) {
                timeText = secondsText + "00";
            } else if (hundredths < 10) {
                timeText = secondsText + "0" + Integer.toString(hundredths);
            } else {
                timeText = secondsText + Integer.toString(hundredths);
            }
            graphics.setColor(0);
            // Clears the area behind the time in black first, because the string is drawn without
            // a background.
            fillRectMirrored(graphics, 240, 55, 90, 30, true);
            sprites[1].drawString(graphics, timeText, 240, 55, 20);
        }

        // Same mm:ss.hh format, drawn in palette 2 at bonusX and bonus. The palette goes back to 0
        // afterward so later text is unaffected.
        if (bonusTimer2 <= 0) {
            bonusTimer2 = 0;
        } else {
            sprites[1].setPalette(2);
            int totalSeconds;
            int minutes;
            String minutesText;
            if ((minutes = (totalSeconds = bonusTimer2 / 1000) / 60) <= 0) {
                minutesText = "00:";
            } else if (minutes < 10) {
                minutesText = "0" + Integer.toString(minutes) + ":";
            } else {
                minutesText = Integer.toString(minutes) + ":";
            }
            int seconds;
            String secondsText;
            if ((seconds = totalSeconds % 60) <= 0) {
                secondsText = minutesText + "00.";
            } else if (seconds < 10) {
                secondsText = minutesText + "0" + Integer.toString(seconds) + ".";
            } else {
                secondsText = minutesText + Integer.toString(seconds) + ".";
            }
            int hundredths;
            String timeText;
            if ((hundredths = bonusTimer2 / 10 % 100) <= 0) {
                timeText = secondsText + "00";
            } else if (hundredths < 10) {
                timeText = secondsText + "0" + Integer.toString(hundredths);
            } else {
                timeText = secondsText + Integer.toString(hundredths);
            }
            sprites[1].drawString(graphics, timeText, bonusX, bonus, 20);
            sprites[1].setPalette(0);
        }

        if (cameraX5 <= 0) {
            cameraX5 = 0;
        } else {
            sprites[1].setPalette(0);
            int totalSeconds;
            int minutes;
            String minutesText;
            // Unlike the other clocks, this one drops the minutes under a minute and doesn't pad
            // seconds. 9000 shows "9", 65000 shows "01:5", and a whole minute such as 60000 shows
            // "01:0".
            if ((minutes = (totalSeconds = cameraX5 / 1000) / 60) <= 0) {
                minutesText = "";
            } else if (minutes < 10) {
                minutesText = "0" + Integer.toString(minutes) + ":";
            } else {
                minutesText = Integer.toString(minutes) + ":";
            }
            int seconds;
            String timeText;
            if ((seconds = totalSeconds % 60) <= 0) {
                timeText = minutesText + "0";
            } else if (seconds < 10) {
                timeText = minutesText + "" + Integer.toString(seconds) + "";
            } else {
                timeText = minutesText + Integer.toString(seconds) + "";
            }
            cacheImage(-1442840576);
            fillRectTiled(graphics, 0, 105, screenWidth, 30);
            sprites[1].drawString(graphics, timeText, 200, 115, 20);
        }

        // This clock goes to backBuffer, not graphics, at the same spot as the cameraY4 clock.
        Graphics hudTarget = backBuffer;
        if (extraTimer <= 0) {
            extraTimer = 0;
        } else {
            sprites[1].setPalette(2);
            int totalSeconds;
            int minutes;
            String minutesText;
            if ((minutes = (totalSeconds = extraTimer / 1000) / 60) <= 0) {
                minutesText = "00:";
            } else if (minutes < 10) {
                minutesText = "0" + Integer.toString(minutes) + ":";
            } else {
                minutesText = Integer.toString(minutes) + ":";
            }
            int seconds;
            String secondsText;
            if ((seconds = totalSeconds % 60) <= 0) {
                secondsText = minutesText + "00.";
            } else if (seconds < 10) {
                secondsText = minutesText + "0" + Integer.toString(seconds) + ".";
            } else {
                secondsText = minutesText + Integer.toString(seconds) + ".";
            }
            int hundredths;
            String timeText;
            if ((hundredths = extraTimer / 10 % 100) <= 0) {
                timeText = secondsText + "00";
            } else if (hundredths < 10) {
                timeText = secondsText + "0" + Integer.toString(hundredths);
            } else {
                timeText = secondsText + Integer.toString(hundredths);
            }
            sprites[1].drawString(hudTarget, timeText, 240, 55, 20);
            sprites[1].setPalette(0);
        }

        if (bonusTimer > 0) {
            if (firstRun) {
                if (player.isPlayerActive()) {
                    // Reassigning the static graphics to backBuffer lasts after this method
                    // returns, so later frames also draw there.
                    graphics = backBuffer;
                    drawOverlay(1493106688);
                } else {
                    drawOverlay(1493106688);
                }
            } else {
                if (player.isPlayerActive()) {
                    graphics = backBuffer;
                }
                drawOverlay(1486971924);
            }
            // bonusTimer counts frames and drops by one per drawn frame until it reaches zero.
            --bonusTimer;
        }

        if (iconVisible) {
            sprites[1].setPalette(0);
            String label = getString2(383);
            sprites[1].setText(label, null);
            int iconWidth = sprites[39].frameWidth(5);
            int boxWidth = Layer.glyphWidth + iconWidth;
            int boxHeight = Layer.glyphHeight << 1;
            cacheImage(-1610612736);
            // The box is centred at (160, 120). Its width is the text plus icon plus 12 pixels,
            // and its height is two glyph lines plus 5.
            fillRectTiled(graphics, 160 - boxWidth / 2 - 6, 120 - boxHeight / 2 - 2, boxWidth + 12, boxHeight + 5);
            int iconX = 160 - boxWidth / 2 + sprites[39].frameWidth(5) / 2;
            sprites[39].drawFrameAligned(graphics, 5, iconX, 120, 6, 0, 0);
            sprites[1].drawString(graphics, label, 160 - boxWidth / 2 + iconWidth, 120, 6);
        }

        if (bannerTicks > 0) {
            --bannerTicks;
            sprites[1].setPalette(0);
            int frame = 5;
            // Current set indices 0 to 4 choose frames 5 to 9. Any other index falls back to frame
            // 5.
            if (PlayerCharacter.currentSetIndex >= 0 && PlayerCharacter.currentSetIndex <= 4) {
                frame = 5 + PlayerCharacter.currentSetIndex;
            }

            String label = getString2(389);
            sprites[1].setText(label, null);
            int iconWidth = sprites[14].frameWidth(frame);
            int boxWidth = Layer.glyphWidth + iconWidth + 10;
            int boxHeight = Layer.glyphHeight + 3;
            int left = 160 - boxWidth / 2;
            cacheImage(-1610612736);
            // The shaded band spans the full width and is two boxHeight tall around the centre
            // line, while the icon and label are centred within it.
            fillRectTiled(graphics, 0, 120 - boxHeight, 320, boxHeight << 1);
            int iconX = left - sprites[14].offsetOf(frame);
            sprites[14].drawFrameAligned(graphics, frame, iconX, 87, 0, 0, 0);
            sprites[1].drawString(graphics, label, left + iconWidth + 10, 119, 6);
        } else {
            // Runs only once the count is zero or less, clamping a negative bannerTicks back to
            // zero.
            bannerTicks = 0;
        }
    }

}
