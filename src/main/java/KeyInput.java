/*
 * The on-screen key pad (Game.keyInput, KeyInput.current). A touch on a drawn button stands
 * for the phone key of that button: update() hands it to the owner's keyPressed/keyReleased on the
 * game thread, so taps and hardware keys reach the game the same way. Button ids follow the
 * keypad: 0..9 the digits (2/4/6/8 the arrows, 5 fire), 10 '*', 11 '#', 12/13 the left/right
 * soft key, 14 clear, 15/16 the extra codes 1009/1010. Hardware keys pass the pad untouched;
 * isKeyDown and friends report the pad's own buttons, which the HUD draws pressed.
 */
final class KeyInput {
    static KeyInput current;
    // -1 after an interruption (the next update drops the touch), 1 = pad in sole control (the
    // loop then drops hardware bits 0..16), 0 otherwise.
    int mode;

    // Key code of each button id.
    private static final int[] CODES = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -6, -7, -8, 1009, 1010};
    // Play HUD: pairs of layout row (Unit.hudLayout, [2..5] = x, y, w, h) and the button drawn there.
    private static final int[] ROWS = {1, 5, 16, 5, 2, 0, 17, 0, 5, 15, 6, 16, 7, 13, 8, 12, 15, 2, 14, 8, 12, 4, 13, 6};

    private final Game owner;
    private boolean enabled = true;
    private boolean exclusive;
    // Button under the finger, button of a press not yet passed on, button passed on (-1: none).
    private int touched = -1;
    private int tapped = -1;
    private int sent = -1;
    private int sentAge;
    private int last = -9999;
    private long since;

    private KeyInput(Game owner) {
        this.owner = owner;
    }

    static KeyInput create(Game owner) {
        current = new KeyInput(owner);
        return current;
    }

    /**
     * Passes touch changes on as key events. A passed key stays down for at least two calls, so
     * the loop's key latch (between its two calls) always sees a short tap.
     */
    void update() {
        if (mode == -1) {
            touched = -1;
            tapped = -1;
            mode = exclusive ? 1 : 0;
        }
        sentAge++;
        int want = touched >= 0 ? touched : tapped;
        if (want == sent) {
            return;
        }
        if (sent >= 0) {
            if (sentAge < 2) {
                return;
            }
            owner.keyReleased(CODES[sent]);
        }
        sent = want;
        sentAge = 0;
        tapped = -1;
        if (want >= 0) {
            owner.keyPressed(CODES[want]);
            since = System.currentTimeMillis();
            last = want;
        }
    }

    void press(int x, int y) {
        if (enabled) {
            touched = tapped = hit(x, y);
        }
    }

    void drag(int x, int y) {
        if (enabled) {
            touched = hit(x, y);
        }
    }

    // Also called with (-1000, -1000) after a resume: any release ends the touch.
    void release(int x, int y) {
        touched = -1;
    }

    boolean isKeyDown(int id) {
        return sent == id;
    }

    // The page arrows blink for 200 ms of every second, and stay lit while touched.
    boolean isBlinking(int id) {
        return sent == id || System.currentTimeMillis() % 1000 < 200;
    }

    // True once a button has been held for ms milliseconds.
    boolean isHeld(int ms) {
        return sent >= 0 && System.currentTimeMillis() - since >= ms;
    }

    // Last button pressed since reset, -9999 if none.
    int lastKey() {
        return last;
    }

    // Button held now, -1 if none.
    static int currentKey() {
        return current == null ? -1 : current.sent;
    }

    void reset() {
        touched = -1;
        tapped = -1;
        last = -9999;
        if (sent >= 0) {
            owner.keyReleased(CODES[sent]);
            sent = -1;
        }
    }

    void configure(boolean enabled, boolean exclusive) {
        this.enabled = enabled;
        this.exclusive = exclusive;
    }

    void start() {
        mode = exclusive ? 1 : 0;
    }

    // Called when the level select turns its page. The drawn pad keeps no per-page key table, so
    // there is nothing to re-bind.
    void rebindKeys(byte[] keys, int count) {
    }

    /**
     * Button at a forwarded point, -1 if none. Game.rotatePointer turns device (x, y) into
     * (240 - y, x), while the picture puts logical (lx, ly) at device (239 - ly, lx), so the
     * logical point is (240 - x, 239 - y). State 13 forwards raw points: there any tap selects.
     */
    private static int hit(int x, int y) {
        if (Game.gameState == 13) {
            return 5;
        }
        int lx = 240 - x;
        int ly = 239 - y;
        if (Game.gameState == 10 && Unit.hudLayout != null) {
            for (int i = 0; i < ROWS.length; i += 2) {
                int r = ROWS[i];
                if (r < Unit.hudLayout.length && Unit.hudLayout[r] != null) {
                    int bx = Game.getHudX(r);
                    int by = Game.getHudY(r);
                    if (lx >= bx && ly >= by && lx < bx + Game.getHudWidth(r) && ly < by + Game.getHudHeight(r)) {
                        return ROWS[i + 1];
                    }
                }
            }
        }
        // Soft keys in the bottom corners; in the menus the top and bottom bands move up and down.
        if (ly >= 200 && lx < 60) {
            return 12;
        }
        if (ly >= 200 && lx >= 260) {
            return 13;
        }
        if (Game.gameState == 10) {
            return -1;
        }
        return ly < 60 ? 2 : ly >= 180 ? 8 : -1;
    }
}
