import javax.microedition.lcdui.Graphics;

final class TextDialog
{
    private TextDialog subDialog;

    private Layer renderer;

    private int mode, tickCount, timeout;
    private short[] lines;

    private String prefix = "\\5", portraitLabel;

    private boolean opening, closing;

    private int textOffset, slideOffset, currentLine, lastLine, closeTarget, cursor;

    private int scrollLine;

    private short[] wrapMetrics; // word-wrapped lines of the speech bubble

    private boolean focused = true;

    private Unit host; // unit the speech bubble points at

    boolean active;

    // speech bubble (mode 0) dimensions
    static final int boxWidth = 120, boxHeight = 32;

    // speech bubble fill and outline colours
    static final int BOX_COLOR = 0xffffffff,
            BOX_BORDER_COLOR = 0;

    static final int MODE_ACTOR = 0, MODE_FULLSCREEN = 1;

    static Sprite panelSprite, portraitSprite, markerSprite; // panel, portrait and continue-marker sprites

    // typewriter text reveal effect
    private static boolean typeFinished = true;

    /**
     * These reveal fields are static, so every TextDialog, sub-dialogs included, shares one
     * typewriter state, and resetting it in one resets it for all.
     */
    private static int barWidth, lineHeight;

    private static int revealedLines = 0, trailWidth = 80;

    // draws the current page; while typing, the current line is revealed through a growing clip
    private void drawPage(int textX, int baseY, boolean instant, int maxLines, boolean slowStyle) {
        renderer.setStyle(0);
        // A stillFrame of -1 is treated as no portrait, which gives the text 40 px more width
        // (267 instead of 227).
        int wrapWidth = portraitSprite.stillFrame == -1 ? 267 : 227;
        String txt = prefix + currentText();
        lines = renderer.wrap(txt, wrapWidth, false);
        int clipX = Game.getClipX(Game.graphics, true), clipY = Game.getClipY(Game.graphics, true);
        int clipW = Game.getClipWidth(Game.graphics, true), clipH = Game.getClipHeight(Game.graphics, true);
        int y = baseY + revealedLines * (renderer.getLineHeight() + renderer.getSpacing());
        if (instant || typeFinished) {
            renderer.drawText(Game.graphics, txt, lines, textX, baseY, textOffset, maxLines,
                    Graphics.TOP | Graphics.LEFT, -1, false);
        } else {
            // lines that are already fully revealed
            if (revealedLines > 0) {
                renderer.drawText(Game.graphics, txt, lines, textX, baseY, textOffset, revealedLines,
                        Graphics.TOP | Graphics.LEFT, -1, false);
            }
            // partially revealed current line
            Game.setClipMirrored(Game.graphics, textX - 2, y, barWidth, lineHeight, true);
            renderer.drawText(Game.graphics, txt, lines, textX, y,
                    textOffset + revealedLines, 1, Graphics.TOP | Graphics.LEFT, -1, false);
            if (barWidth > trailWidth) {
                Game.setClipMirrored(Game.graphics, textX + barWidth - trailWidth, y,
                        trailWidth, lineHeight, true);
            }
            // restore clip rect
            Game.setClipMirrored(Game.graphics, clipX, clipY, clipW, clipH, true);
        }
    }

    // advances type progression and advances to next line when done
    private void advanceReveal(int maxLines) {
        if (typeFinished) {
            return;
        }
        // The reveal bar grows 20 px per update and a line counts as revealed once it passes 240,
        // so each line takes 13 updates (20 * 13 = 260).
        barWidth += 20;
        if (barWidth > 240) {
            revealedLines++;
            barWidth = 0;
            // When maxLines lines are done the page is marked finished; resetReveal then zeroes
            // revealedLines, but drawPage draws the whole page because typeFinished is set.
            if (revealedLines > maxLines - 1) {
                typeFinished = true;
                resetReveal();
            }
        }
    }

    // resets type reveal values for a new page of text
    private void resetReveal() {
        revealedLines = 0;
        // This reads the renderer, so renderer must already be assigned; open() sets it before
        // calling this.
        lineHeight = renderer.getLineHeight() + renderer.getSpacing();
        barWidth = 0;
    }

    final void open(Unit host, Layer renderer, int firstLine, int lastLine,
              int timeoutTicks, int dialogType) {
        // reset() nulls renderer and host, so both are assigned after this call, never before.
        reset();
        subDialog = null;
        this.host = host;
        this.mode = dialogType;
        this.renderer = renderer;
        cursor = firstLine;
        currentLine = firstLine;
        this.lastLine = lastLine;
        // A timeoutTicks below 1 becomes 0, meaning no timeout: the text waits for a key (see
        // isUnlimited).
        if (timeoutTicks < 1)
            timeout = 0;
        else
            timeout = timeoutTicks;
        tickCount = 0;
        textOffset = 0;
        scrollLine = 0;
        opening = true;
        // The panel starts fully above the screen and slides down 12 px per update to 37, which
        // takes 9 updates from -67.
        slideOffset = -67;
        focused = true;
        if (this.host != null) {
            wrapMetrics = this.renderer.wrap(currentText(), boxWidth - 20, false);
            // A speech bubble always times out; with no timeout given it advances after 30 ticks.
            if (timeout == 0)
                timeout = 30;
            // The bubble grows from width 0 to boxWidth in draw(), 20 px per frame, so 6 frames.
            slideOffset = 0;
        } else {
            typeFinished = false;
            resetReveal();
            closing = false;
            panelSprite = null;
            // The panel sprites are static, so opening any panel dialog, including a chained
            // sub-dialog, replaces the sprites every other dialog draws.
            panelSprite = new Sprite(Game.sprites[5], 0, 0);
            panelSprite.setFrame(0, -1);
            markerSprite = null;
            markerSprite = new Sprite(Game.sprites[5], 0, 0);
            markerSprite.setFrame(1, -1);
            // portrait sprite
            portraitSprite = null;
            portraitSprite = new Sprite(Game.sprites[5], 0, 0);
            portraitSprite.setFrame(2, -1);
            // wrap the text to fit within the preset pixel width
            lines = this.renderer.wrap(currentText(), 240,
                    false);
            focused = true;
            // A key-driven panel holds the script until it closes; the matching unpause is in
            // update().
            if (timeout == 0 && Game.scriptRunner != null)
                Game.scriptRunner.pause();
        }
        active = true;
    }

    final void reset() {
        host = null;
        renderer = null;
        wrapMetrics = lines = null;
        active = false;
    }

    // returns the current line's text; a leading "#<digit>" code selects the portrait frame
    // and the label shown under the portrait, and is stripped from the text
    private String currentText() {
        String cur = Game.getText(currentLine);
        if (portraitSprite == null)
            portraitSprite = new Sprite(Game.sprites[5], 0, 0);
        // check if an icon number has been specified
        if (cur.startsWith("#")) {
            // A leading '#' must be followed by at least one more character, or charAt(1) throws.
            char c = cur.charAt(1);
            // check if it's valid
            if (c >= '0' && c <= '7') {
                // set animation
                portraitSprite.setFrame(1 + (c - '0') + 1, -1);
                // strip the code and look up the label shown under the portrait
                cur = cur.substring(2);
                portraitLabel = Game
                        .getText(349 + (c - '0'));
            } else {
                portraitSprite.setFrame(-1, -1);
                portraitLabel = null;
            }
        } else {
            portraitSprite.setFrame(-1, -1);
            portraitLabel = null;
        }
        return cur.trim();
    }

    final boolean isUnlimited() {
        return timeout <= 0;
    }

    private boolean isTopLevel() {
        // A dialog is top-level when it is the direct sub-dialog of Game.dialog.
        return this == Game.dialog.subDialog;
    }

    // slides the panel out and reopens it at the given line
    private void startClose(int target) {
        opening = false;
        closing = true;
        closeTarget = target;
    }

    private void clearState() {
        opening = closing = false;
    }

    final void draw() {
        if (!active)
            return;

        // draw chained dialogs first so that the parent's dialog appears on top
        if (subDialog != null)
            subDialog.draw();
        switch (mode) {
            // speech bubble above a unit
            case MODE_ACTOR:
                if (host != null) {

                    // Subtracting 60 centres the 120-px box on the unit; the tip of the pennant
                    // stays at headx.
                    int dialogx = -60 + host.screenX, headx = host.screenX;
                    if (host == Game.player
                            && Game.player != null
                            && Game.player.action == 311) {
                        dialogx += 30;
                        headx += 30;
                        // Stage 6 and above moves the bubble a further 30 px, 60 in total.
                        if (Game.player.animStep >= 6) {
                            dialogx += 30;
                            headx += 30;
                        }
                    }

                    // Clamped so the box stays on the 320-px-wide screen: x stays between 0 and
                    // 200.
                    if (dialogx < 0) {
                        // align with left edge of screen
                        dialogx = 0;
                    } else if (dialogx + boxWidth > 320) {
                        // align with right edge of screen
                        dialogx = 320 - boxWidth;
                    }
                    // use the unit rendering bounding box to determine vertical position
                    host.updateBounds(2);
                    int headBottomY = Unit.toScreenY(host.bounds[1], true);
                    // 32 for the box plus 12 for the pennant puts the pennant tip on the unit's
                    // head; dialogy stays between 0 and 208 after clamping.
                    int dialogy = headBottomY - boxHeight - 12;
                    if (dialogy + boxHeight > 240) {
                        // align with bottom edge of screen
                        dialogy = 240 - boxHeight;
                    } else if (dialogy < 0) {
                        // defaults to screen top if there isn't enough vertical room
                        dialogy = 0;
                    }

                    // The grow and shrink animation runs in draw(), not update(); update() waits
                    // for it to finish before counting ticks.
                    if (opening && slideOffset < boxWidth) {
                        slideOffset += 20;
                        if (slideOffset >= boxWidth)
                            slideOffset = boxWidth;
                        Game.graphics.setColor(BOX_COLOR);
                        // Height scales with width and the box grows up from its bottom centre,
                        // e.g. slideOffset 60 gives h = 60 * 32 / 120 = 16.
                        int h = slideOffset * boxHeight / boxWidth;
                        Game.fillRoundedRect(Game.graphics, dialogx + ((boxWidth - slideOffset) >> 1),
                                dialogy + boxHeight - h, slideOffset, h, Graphics.TOP | Graphics.LEFT);
                        Game.graphics.setColor(BOX_BORDER_COLOR);
                        Game.drawRoundedRect(Game.graphics, dialogx + ((boxWidth - slideOffset) >> 1),
                                dialogy + boxHeight - h, slideOffset, h, Graphics.TOP | Graphics.LEFT);
                    } else if (!opening) {
                        if (slideOffset > 0) {
                            slideOffset -= 20;
                            // Shrinking past 0 ends the bubble; reset() clears active, so nothing
                            // more is drawn or updated.
                            if (slideOffset < 0) {
                                slideOffset = 0;
                                reset();
                                return;
                            }
                            Game.graphics.setColor(BOX_COLOR);
                            int h = slideOffset * boxHeight / boxWidth;
                            Game.fillRoundedRect(Game.graphics, dialogx + ((boxWidth - slideOffset) >> 1),
                                    dialogy + boxHeight - h, slideOffset, h, Graphics.TOP | Graphics.LEFT);
                            Game.graphics.setColor(BOX_BORDER_COLOR);
                            Game.drawRoundedRect(Game.graphics, dialogx + ((boxWidth - slideOffset) >> 1),
                                    dialogy + boxHeight - h, slideOffset, h, Graphics.TOP | Graphics.LEFT);
                        } else {
                            reset();
                            return;
                        }
                    } else {
                        // dialog box
                        Game.graphics.setColor(BOX_COLOR);
                        Game.fillRoundedRect(Game.graphics, dialogx, dialogy, boxWidth, boxHeight,
                                Graphics.TOP | Graphics.LEFT);
                        Game.graphics.setColor(BOX_BORDER_COLOR);
                        Game.drawRoundedRect(Game.graphics, dialogx, dialogy, boxWidth, boxHeight,
                                Graphics.TOP | Graphics.LEFT);
                        // pennant line
                        dialogx += 60;
                        dialogy += boxHeight - 1;
                        Game.graphics.setColor(BOX_COLOR);
                        Game.fillTriangleMirrored(Game.graphics, dialogx, dialogy, dialogx + 12, dialogy, headx,
                                dialogy + 12, true);
                        Game.graphics.setColor(BOX_BORDER_COLOR);
                        Game.drawLineMirrored(Game.graphics, dialogx, dialogy, headx, dialogy + 12, true);
                        Game.drawLineMirrored(Game.graphics, dialogx + 12, dialogy, headx, dialogy + 12, true);

                        // text centred in the box; (dialogx, dialogy - 15) is the box centre
                        renderer.setStyle(1);
                        wrapMetrics = renderer.wrap(prefix + currentText(), boxWidth - 20, false);
                        renderer.drawText(Game.graphics, prefix + currentText(), wrapMetrics,
                                dialogx, dialogy - 15, scrollLine, 2,
                                Graphics.VCENTER | Graphics.HCENTER, -1, false);
                    }

                }
                // full-width panel with portrait
                else {
                    // The wrap width is 290 when no portrait is shown.
                    int wrapWidth = 250;
                    if (portraitSprite.stillFrame == -1)
                        wrapWidth = 290;
                    lines = renderer.wrap(prefix + currentText(), wrapWidth, false);
                    panelSprite.screenX = 160;
                    panelSprite.screenY = slideOffset;
                    portraitSprite.screenX = 36;
                    portraitSprite.screenY = slideOffset + 7;
                    markerSprite.screenX = 300;
                    markerSprite.screenY = 67;
                    panelSprite.draw();
                    if (!focused) {
                        portraitSprite.setShade(0);
                    }
                    portraitSprite.draw();
                    if (portraitLabel != null) {
                        renderer.setText(portraitLabel, null);
                        // Centre x of the label is at least 11, e.g. lastTextWidth 30 gives (30 + 4)
                        // / 2 = 17.
                        int labelX = Layer.lastTextWidth + 4 < 22
                                ? 11
                                : (Layer.lastTextWidth + 4) / 2;
                        int labelY = portraitSprite.screenY + 17;

                        renderer.setStyle(0);
                        renderer.drawString(Game.graphics, portraitLabel, labelX, labelY, Graphics.TOP
                                | Graphics.HCENTER);
                    }

                    // text appears once the panel has slid in
                    if (slideOffset >= 37) {
                        int textX = 60;
                        if (portraitSprite.stillFrame == -1)
                            textX = 10;
                        drawPage(
                                textX,
                                43 - slideOffset,
                                !focused,
                                4,
                                false);
                        // continue marker while waiting for a key
                        if (timeout <= 0 && focused) {
                            markerSprite.draw();
                        }
                        // dim the panel while another dialog has focus
                        if (!focused) {
                            Game.cacheImage(0xa0000000);
                            Game.fillTiled(Game.graphics, 0, 0, 320,
                                    76);
                        }
                    }
                }
                break;
            // full-screen text
            case MODE_FULLSCREEN:
                lines = renderer.wrap(prefix + currentText(),
                        280, false);
                drawPage(20, 20, !focused, 20,
                        true);
                // blinking prompt
                if ((System.currentTimeMillis() & 512) != 0) {
                    renderer.setStyle(0);
                    renderer.drawString(Game.graphics, Game.getText(40), 160,
                            210, Graphics.VCENTER | Graphics.HCENTER);
                }

                break;

        }
    }

    final void update() {
        if (!active)
            return;
        // update chained dialogs
        if (subDialog != null)
            subDialog.update();
        // an inactive dialog takes focus back once its sub-dialog gives it up
        if (!focused && !closing) {
            if (subDialog != null && !subDialog.focused)
                focused = true;
            else if (opening)
                return;
        }

        switch (mode) {
            case MODE_ACTOR:
                if (host != null) {
                    // wait for the open/close animation
                    if (opening && slideOffset < boxWidth || !opening && slideOffset > 0)
                        return;
                    // The tick count stops at timeout; with timeout 0 it stays at 0, so the
                    // equality check below is met on every update.
                    if (++tickCount > timeout)
                        tickCount = timeout;
                    if (tickCount == timeout) {
                        // scroll two lines at a time, then go to the next text line if there is one
                        wrapMetrics = renderer.wrap(currentText(), boxWidth - 20, false);
                        // Two lines are visible at a time, e.g. 5 wrapped lines show from line 0,
                        // then 2, then 4, and then the next text line.
                        if (scrollLine + 2 < wrapMetrics[0]) {
                            scrollLine += 2;
                            tickCount = 0;
                            return;
                        }
                        if (currentLine < lastLine) {
                            currentLine++;
                            scrollLine = 0;
                            tickCount = 0;
                            wrapMetrics = renderer.wrap(currentText(), boxWidth - 20, false);
                            return;
                        }
                        // Clearing opening makes draw() shrink the bubble and reset it.
                        opening = false;
                    }
                } else {
                    // update Sprites
                    panelSprite.update(Game.frameDelta);
                    portraitSprite.update(Game.frameDelta);
                    markerSprite.update(Game.frameDelta);
                    // slide the panel in from the top of the screen
                    if (opening && slideOffset < 37)
                    {
                        slideOffset += 12;
                        if (slideOffset >= 37)
                            slideOffset = 37;
                        return;
                    }
                    // slide the panel out
                    else if (!opening) {
                        // From 37 the panel needs 9 steps to pass -67 (37 - 9 * 12 = -71).
                        if (slideOffset > -67) {
                            slideOffset -= 12;
                            return;
                        }
                        // reopen at the pending line
                        if (closing) {
                            // The panel reopens from 0, not -67, so it slides back to 37 in 4
                            // updates.
                            slideOffset = 0;
                            opening = true;
                            currentLine = closeTarget;
                            textOffset = 0;
                            tickCount = 0;
                            return;
                        }
                        // close this dialog and its sub-dialog unless it is the main dialog's sub-dialog
                        if (!isTopLevel()) {
                            reset();
                            if (subDialog != null)
                                subDialog.reset();
                            subDialog = null;
                            if (timeout == 0 && Game.scriptRunner != null)
                                Game.scriptRunner.unpause();
                        }
                        return;
                    }

                    if (++tickCount > timeout)
                        tickCount = timeout;
                    advanceReveal(4);
                    // A timed dialog advances when its ticks run out, an untimed one only on a
                    // key.
                    if (timeout > 0 && tickCount == timeout || timeout <= 0
                            && Game.isKeyJustPressed(16416)) {
                        if (timeout <= 0)
                            Game.playSound(21);
                        int wrapWidth = 250;
                        if (portraitSprite.stillFrame == -1)
                            wrapWidth = 290;
                        lines = renderer.wrap(prefix + currentText(), wrapWidth, false);

                        // Every advance restarts the typewriter for the new page.
                        typeFinished = false;
                        resetReveal();
                        // if the text has not reached the end of this section then
                        // keep scrolling
                        if (textOffset + 4 < lines[0]) {
                            textOffset += 4;
                            tickCount = 0;
                            return;
                        }
                        // go to the next text line
                        if (currentLine < lastLine && cursor < lastLine)
                        {
                            // cursor never falls behind currentLine; it marks the furthest line
                            // handed out across the chain of dialogs.
                            if (cursor < currentLine)
                                cursor = currentLine;
                            cursor++;
                            if (isTopLevel()) {
                                if (Game.getText(cursor).startsWith("#")
                                        && Game.getText(cursor).charAt(0) != '#') {
                                    currentLine++;
                                    textOffset = 0;
                                    tickCount = 0;
                                    lines = renderer.wrap(currentText(), 240, false);
                                } else {
                                    focused = false;
                                    Game.dialog.focused = true;
                                    // a different portrait code restarts the main dialog at this line
                                    if (Game.getText(cursor).charAt(1) != Game.getText(Game.dialog.currentLine).charAt(1))
                                        Game.dialog.startClose(cursor);
                                    // otherwise the main dialog continues there directly
                                    else
                                        Game.dialog.currentLine = cursor;
                                }
                                return;
                            }
                            if (Game.getText(cursor).startsWith("#")) {
                                if (Game.getText(cursor).charAt(0) != '#') {
                                    // hand the line over to a chained sub-dialog
                                    if (subDialog == null) {
                                        subDialog = new TextDialog();
                                        // The sub-dialog reuses this renderer, lastLine and
                                        // timeout, and is always a panel.
                                        subDialog.open(null, renderer, cursor, lastLine, timeout, MODE_ACTOR);
                                    } else {
                                        subDialog.focused = true;
                                        // Compares the portrait digit of this line with the
                                        // previous one; a change restarts the sub-dialog at this
                                        // line.
                                        if (Game.getText(cursor).charAt(1) != Game.getText(cursor - 1).charAt(1)) {
                                            subDialog.startClose(cursor);
                                            focused = false;
                                            return;
                                        }
                                        subDialog.currentLine = cursor;
                                    }
                                    focused = false;
                                    return;
                                }
                                if (subDialog != null) {
                                    focused = true;
                                    subDialog.focused = false;
                                }
                                // a different portrait code restarts this dialog at the new line
                                if (Game.getText(cursor).charAt(1) != Game.getText(cursor - 1).charAt(1)) {
                                    focused = true;
                                    startClose(cursor);
                                    return;
                                }
                            }
                            currentLine++;
                            textOffset = 0;
                            tickCount = 0;
                            lines = renderer.wrap(currentText(), 240, false);
                            return;
                        } else {
                            // end of the text: dismiss the dialog
                            if (isTopLevel()) {
                                // With opening and closing both cleared, the next update slides
                                // the panel out.
                                clearState();
                                Game.dialog.clearState();
                                return;
                            } else {
                                clearState();
                                if (subDialog != null)
                                    subDialog.clearState();
                                return;
                            }
                        }
                    }
                }
                break;

            case MODE_FULLSCREEN:
                if (++tickCount > timeout)
                    tickCount = timeout;
                advanceReveal(20);
                lines = renderer.wrap(prefix + currentText(),
                        280, false);
                // on a key press, reveal the rest of the page or close the dialog
                if (Game.isKeyJustPressed(16416)) {
                    Game.playSound(22);
                    // A press before all wrapped lines are shown reveals them all; a press after
                    // that closes the dialog.
                    if (revealedLines < lines[0]) {
                        typeFinished = false;
                        resetReveal();
                        revealedLines = lines[0];
                        return;
                    }
                    typeFinished = false;
                    resetReveal();
                    // Dropping Game.dialog discards this dialog; it is not reset first.
                    Game.dialog = null;
                    Game.scriptRunner.unpause();
                }
                break;


        }
    }
}
