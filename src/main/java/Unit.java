import javax.microedition.lcdui.Graphics;

/*
 * A unit: one object of a level, a menu or a HUD layout, built from a record of shorts. Positions
 * and velocities are 8.8 fixed point (world units for level units, screen pixels for layout
 * units). A unit plays animation `action` of its Layer, may run a ScriptRunner, and carries the
 * record it was built from in `stats`. The static side keeps the list of live units in groups
 * (0 = level, 1 = menu / loading screen layout), the HUD layout table and the game-wide unit
 * pointers and values the screens read through Unit.
 *
 * Record layout (shorts; parseScript passes each "/6" or "/7" record, r[0] picks the kind):
 *   r[0] type: 0 sprite, 1 text label, 43 menu button, 6/28 player, 128 enemy, 93 route point
 *        (Waypoint), 108 the unit scripts select, anything else a plain unit
 *   r[1] id (findUnitById key, kept in unitId)
 *   r[2] x, r[3] y: whole pixels (screen for group 1, world for group 0)
 *   r[4] sprite slot in Game.sprites (-1 none); for labels the font sheet (0 or 1)
 *   r[5] labels: font style handed to drawLabel (0 plain, 1 bold)
 *   r[6] labels: y offset of the text from r[3]; other units: animation started looping (-1 none)
 *   r[7] labels: MIDP anchor of the text (0 = TOP|LEFT, 17 = TOP|HCENTER)
 *   r[8] labels: font palette; other units: flags (64 = drawn every frame instead of into the
 *        static layer, 16 = menu button or unit the hero can focus, 0x50 both)
 *   r[11] labels: string id (Game.getText); r[14] > 0 marks the label of a menu item, which
 *        applyVariant fills with the item's command id
 *   r[12] buttons: index of the item's command (the highlighted button shows animation r[6] + 1)
 *   r[13] plain level units: id of their leader; enemies: timing class 0..2
 *   r[19] enemies: script id (-1 none)
 * A menu item is a type-43 button directly followed by its type-1 label. Missing trailing values
 * count as -1 (0 for flags).
 */
class Unit {
    // Live units in creation order; entries [0, count) are used.
    static Unit[] units = new Unit[64];
    static int count;

    // The hero and the units and values the screens and scripts share through Unit.
    static PlayerCharacter player;
    static Enemy bossEnemy;
    // focusUnit and secondFocusUnit are the interactive units the hero overlaps; markedUnit is the
    // unit script commands 17 and 18 pick (the boss, dragUnit or Game.activeSprite) and mark.
    static Unit activeUnit, focusUnit, markedUnit, secondFocusUnit, hoverUnit, globals, speaker, selected,
            selectedUnit, follower, dragUnit, current;
    static Object saveMarker, squad, reserveRoster;
    static Sprite cursorSprite;
    static Sprite[] hudSprites = new Sprite[4];
    static Waypoint[] buildings = new Waypoint[8];
    // HUD layout records stored in order by parseScript type 3: [2] x, [3] y, [4] w, [5] h,
    // [6] animation in Game.sprites[65].
    static short[][] hudLayout = new short[32][];
    // Level extent {minX, minY, maxX, maxY}, 8.8 fixed point, refreshed by updateLimits.
    static int[] worldBounds = new int[4];
    // Attack point of the last frame checked, relative to the unit position.
    static int[] attackOffset = new int[2];
    // Actions without a selection ring.
    static short[] NO_RING_ACTIONS = {56, 72, 75, 83, 101};
    // Script step length in ms.
    static final int STEP_TIME = 100;
    static int[] frameTable;
    static Graphics canvasGraphics;
    static boolean loading, dying, autoAttack, blocked, debugEnabled, debugMode, invincibleEnabled,
            isControlled = true, isPaused, lockInput;
    static int timer, aliveCount, triggerIndex = -1, aggro, ammoReset, bonusGold, buildRange = 15,
            cameraInput, cameraX, cameraY, cooldownTimer, scrollOffset;
    private static int speed = 100, speedLimit;
    private static int queueStart = -1;
    // Row of the highlighted item of the current menu layout, -1 none (see updateMenu).
    private static int menuRow = -1;

    int group;
    int type;
    // The record the unit was built from; Enemy keeps its runtime counters in it too.
    short[] stats;
    // The raw record (Enemy: [10] alpha, [12] 0 = live boss-class unit, [13] timing class).
    short[] properties;
    int[] counters = new int[64];
    int[] bounds = new int[4];
    int[] nearbyCells = new int[9];
    int posX, posY, velX, velY;
    int state, previousState = -1;
    // Current animation, its frame, and the mode it was started with (1 once, -1 looping).
    int action = -1, animStep, animMode = -1;
    private int animTime;
    private boolean stepped;
    // The action an Enemy had before its last setAction; its state 1 plays it again.
    int previousAction = -1;
    int flags;
    int heading, facing, health, unitId, cooldown3, moveState, moveTimer, moveSpeed;
    int opacity = 255;
    int layerIndex;
    // Map layer (Sprite, 0..4) a unit of spawnEntities paints in the unit order; -1 none.
    int mapLayer = -1;
    int screenX, screenY;
    private int hurtTimer;
    Layer layer;
    ScriptRunner script;
    TextDialog speechBubble;
    Sprite iconSprite;
    Waypoint route, pathNode;
    Unit target, attackTarget, owner, leader;
    boolean engaged, highlighted, selectable;

    Unit() {
    }

    // ---- registry ----

    static void insertUnit(Unit u, int group) {
        u.group = group;
        if (count == units.length) {
            Unit[] grown = new Unit[count * 2];
            System.arraycopy(units, 0, grown, 0, count);
            units = grown;
        }
        units[count++] = u;
    }

    private static int rec(short[] r, int i) {
        return r != null && i < r.length ? r[i] : -1;
    }

    // Plain unit from a parsed record.
    static Unit spawnUnit(int kind, int group, short[] record) {
        Unit u = new Unit();
        u.loadConfig(kind, record);
        // A level unit with flag 16 is one the hero can engage with '0' once it has the focus.
        u.selectable = group == 0 && u.hasFlag(16);
        insertUnit(u, group);
        return u;
    }

    // A level unit from a hand-made record; id is its lookup key. The type-17 unit is the
    // level's save marker, kept in saveMarker until setMode(16) releases it. Ids 8000 + l are the
    // map layers l of the level: their record is {l, id, 0, 0, depth}, with no sheet; their type
    // is the id, so they never pass for a label (type 1) or a sprite.
    static Unit createUnit(int id, short[] record) {
        Unit u = spawnUnit(record[0], 0, record);
        u.unitId = id;
        if (id >= 8000) {
            u.mapLayer = record[0];
            u.type = id;
            u.layer = null;
        }
        if (u.type == 17) {
            saveMarker = u;
        }
        return u;
    }

    /**
     * A loose level unit at (x, y) drawn from Game.sprites[slot] (-1 none) playing animation
     * anim; id is its lookup key and opacity its alpha. It is listed in group 0.
     */
    static Unit createEntity(int x, int y, int slot, int unused, int anim, int id, int opacity) {
        Unit u = new Unit();
        u.stats = new short[20];
        u.posX = x;
        u.posY = y;
        u.unitId = id;
        u.opacity = opacity < 0 ? 255 : opacity * 255 / 100;
        u.layer = slot >= 0 ? Game.sprites[slot] : null;
        u.flags = 64;
        u.startAnimation(anim, -1);
        insertUnit(u, 0);
        return u;
    }

    // The level's main entity: the level-wide unit scripts animate through globals.
    static void createMainEntity() {
        globals = createEntity(0, 0, -1, -1, -1, 6000, 100);
    }

    void loadConfig(int kind, short[] record) {
        type = kind;
        stats = record;
        properties = record;
        unitId = rec(record, 1);
        posX = rec(record, 2) << 8;
        posY = rec(record, 3) << 8;
        int slot = rec(record, 4);
        layer = slot >= 0 && slot < Game.sprites.length ? Game.sprites[slot] : null;
        if (kind != 1) {
            flags = record.length > 8 ? record[8] & 0xFFFF : 0;
            if (rec(record, 6) >= 0) {
                startAnimation(record[6], -1);
            }
        }
        health = 100;
    }

    static void clearGroup(int group) {
        for (int i = 0; i < count; ++i) {
            if (units[i].group == group) {
                units[i].flags |= 0x20000;
            }
        }
        collectFlagged();
        if (group == 1) {
            activeUnit = null;
        }
    }

    // Drops every unit whose release flag (0x20000) is set, keeping the order of the rest.
    static void collectFlagged() {
        int n = 0;
        for (int i = 0; i < count; ++i) {
            if ((units[i].flags & 0x20000) == 0) {
                units[n++] = units[i];
            }
        }
        for (int i = n; i < count; ++i) {
            units[i] = null;
        }
        count = n;
    }

    // Updates every unit of a group once; group 1 also moves the menu cursor.
    static void updateUnits(int group) {
        int n = count;
        for (int i = 0; i < n && i < count; ++i) {
            Unit u = units[i];
            if (u.group == group && (u.flags & 0x20000) == 0) {
                u.update();
            }
        }
        collectFlagged();
        if (group == 1) {
            updateMenu();
        }
    }

    /**
     * The menu cursor of a layout (group 1). Each item label shows the command of its row on the
     * current page (Game.firstVisibleRow) (music, sound and vibration their on or off text) and greys
     * when the command is marked; rows past the list are hidden. The cursor always rests on a
     * free row: the remembered one (menuRow, also where a handler drops Game.cursor to -1 after a
     * toggle), else the first. UP/DOWN move it over short lists (Game.handleKeys pages the long
     * ones and clears the keys), LEFT/RIGHT too in the main menu and inside a page of the level
     * select; marked rows are skipped and the cursor wraps.
     */
    private static void updateMenu() {
        int rows = 0;
        for (int i = 0; i < count; ++i) {
            Unit u = units[i];
            if (u.group == 1 && u.type == 43) {
                int row = rec(u.stats, 12), k = Game.firstVisibleRow + row;
                rows = Math.max(rows, row + 1);
                Unit l = i + 1 < count ? units[i + 1] : null;
                if (l != null && l.type == 1 && rec(l.stats, 14) > 0) {
                    int id = k < Game.getCommandCount() ? Game.commands[k] & 0xFFFFFFF : -1;
                    // An option switched off shows its "off" text, the string after its own.
                    if (id == 32 && !Game.musicOptionOn || id == 297 && !Game.soundEnabled || id == 95 && !Game.vibrationEnabled) {
                        ++id;
                    }
                    Game.needsRepaint |= l.stats[11] != id;
                    l.stats[11] = (short) id;
                    l.selectable = k < Game.getCommandCount() && Game.commands[k] >= 0;
                }
            }
        }
        rows = Math.min(rows, Game.getCommandCount() - Game.firstVisibleRow);
        if (rows <= 0) {
            return;
        }
        boolean sideways = Game.gameState == 5 || Game.gameState == 19;
        int step = Game.isKeyJustPressed(1028) || sideways && Game.isKeyJustPressed(4112) ? -1
                : Game.isKeyJustPressed(2304) || sideways && Game.isKeyJustPressed(8256) ? 1 : 0;
        int old = Game.cursor;
        int row = Game.cursor >= 0 ? Game.cursor - Game.firstVisibleRow : menuRow;
        if (row < 0 || row >= rows || Game.commands[Game.firstVisibleRow + row] < 0) {
            step = step == 0 ? 1 : step;
            row = step < 0 ? rows : -1;
        }
        int tries = 0;
        for (; step != 0 && tries < rows; ++tries) {
            row = (row + step + rows) % rows;
            if (Game.commands[Game.firstVisibleRow + row] >= 0) {
                break;
            }
        }
        activeUnit = null;
        if (tries == rows) {
            // Nothing on this page can be chosen (levels not reached yet): no cursor.
            Game.cursor = -1;
            return;
        }
        menuRow = row;
        Game.cursor = Game.firstVisibleRow + row;
        for (int i = 0; i < count; ++i) {
            Unit u = units[i];
            if (u.group == 1 && u.type == 43 && rec(u.stats, 12) == row) {
                activeUnit = i + 1 < count && units[i + 1].type == 1 ? units[i + 1] : u;
            }
        }
        if (Game.cursor != old) {
            Game.needsRepaint = true;
            if (old >= 0) {
                Game.playSound(21);
            }
        }
    }

    // Post-parse pass: released units are dropped; a fresh menu starts from the cursor its
    // handler set before parsing it (none: -1), and has no highlighted unit yet.
    static void updateGroup(int group) {
        collectFlagged();
        if (group == 1) {
            activeUnit = null;
            menuRow = Game.cursor >= 0 ? Game.cursor - Game.firstVisibleRow : -1;
        }
    }

    /**
     * Links every unit whose stats[13] names another unit's id to that unit as its leader, and
     * makes the first type-108 unit the one scripts select.
     */
    static void linkNodes() {
        for (int i = 0; i < count; ++i) {
            Unit u = units[i];
            if (u.type == 108 && selected == null) {
                selected = u;
            }
            if (u.type != 1 && u.type != 43 && !(u instanceof Enemy) && rec(u.stats, 13) > 0) {
                Unit l = findUnitById(u.stats[13]);
                if (l != u) {
                    u.leader = l;
                }
            }
        }
    }

    /**
     * Draws the menu layout (group 1): false draws the units of the static layer (no flag 64),
     * true the units drawn on every frame.
     */
    static void drawMenuUnits(boolean dynamicPass) {
        for (int i = 0; i < count; ++i) {
            Unit u = units[i];
            if (u.group == 1 && (u.flags & 0x20000) == 0 && ((u.flags & 64) != 0) == dynamicPass) {
                u.draw();
            }
        }
    }

    // Draws every unit of a group: the static ones first, then those drawn every frame on top.
    static void drawGroup(int group) {
        for (int pass = 0; pass < 2; ++pass) {
            for (int i = 0; i < count; ++i) {
                Unit u = units[i];
                if (u.group == group && (u.flags & 0x20000) == 0 && ((u.flags & 64) != 0) == (pass == 1)) {
                    u.draw();
                }
            }
        }
    }

    static Unit findUnitById(int id) {
        for (int i = 0; i < count; ++i) {
            if (units[i].unitId == id) {
                return units[i];
            }
        }
        return null;
    }

    // ---- flags and small queries ----

    void addFlag(int mask) {
        flags |= mask;
    }

    void removeFlag(int mask) {
        flags &= ~mask;
    }

    boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    static boolean isBitSet(int value, int mask) {
        return (value & mask) != 0;
    }

    void release() {
        flags |= 0x20000;
    }

    // ---- animation ----

    // Starts animation anim from its first frame; mode 1 plays it once, -1 loops it.
    void startAnimation(int anim, int mode) {
        action = anim;
        animMode = mode;
        animStep = 0;
        animTime = 0;
        stepped = true;
    }

    int getFrameCount() {
        return layer == null || action < 0 ? 1 : layer.getFrameCount(action);
    }

    int getAnimStep() {
        return animStep;
    }

    // True once an animation played once has shown its last frame.
    boolean isAnimationDone() {
        return animMode > 0 && animStep >= getFrameCount() - 1;
    }

    private void advanceAnimation(int dt) {
        stepped = false;
        animTime += dt;
        while (animTime >= STEP_TIME) {
            animTime -= STEP_TIME;
            if (animStep < getFrameCount() - 1) {
                ++animStep;
                stepped = true;
            } else if (animMode <= 0) {
                animStep = 0;
                stepped = true;
            }
        }
    }

    // The last frame of an animation carries its attack point; s is a frame of the animation.
    boolean checkFrame(int point, int s) {
        if (s != getFrameCount() - 1) {
            return false;
        }
        int[] r = new int[4];
        if (layer != null) {
            layer.getFrameRect(r, layer.frameIndexOf(action, s));
        }
        attackOffset[0] = isDirectionSet() ? r[0] << 8 : r[2] << 8;
        attackOffset[1] = (r[1] + r[3]) << 7;
        return true;
    }

    // True on the tick the current animation reaches its attack frame: only an animation played
    // once (an aim or a blow) has one, a looping pose never attacks.
    boolean atAttackFrame(int point) {
        return stepped && animMode > 0 && checkFrame(point, animStep);
    }

    // ---- per-frame update ----

    void update() {
        if (type == -2) {
            updateShot();
            return;
        }
        // Engaged with '0' (Game, play): the object is picked up and counts on the results.
        if (engaged) {
            ++SettingsState.pickupCount;
            release();
        }
        if (script != null) {
            if (!script.paused) {
                script.execute(Game.frameDelta);
            }
            if (script != null && script.isFinished()) {
                script = null;
            }
        }
        if (velX != 0 || velY != 0) {
            move();
        }
        advanceTimers(Game.frameDelta);
    }

    void move() {
        posX += velX;
        posY += velY;
    }

    // The hurt flash and the animation advance by dt ms.
    void advanceTimers(int dt) {
        if (hurtTimer > 0 && (hurtTimer -= dt) <= 0) {
            removeFlag(256);
        }
        advanceAnimation(dt);
    }

    boolean isSuspended() {
        return (flags & 0x80000) != 0;
    }

    void setDirection(boolean left) {
        if (left) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    boolean isDirectionSet() {
        return (flags & 1) != 0;
    }

    // Refreshes nearbyCells from the collision grid: [8] is the cell under the unit, [0..7] around it.
    void readNearbyCells() {
        int x = posX >> 8, y = posY >> 8, k = 0;
        for (int dy = -20; dy <= 20; dy += 20) {
            for (int dx = -20; dx <= 20; dx += 20) {
                if (dx != 0 || dy != 0) {
                    nearbyCells[k++] = Game.tileValueAt(x + dx, y + dy);
                }
            }
        }
        nearbyCells[8] = Game.tileValueAt(x, y);
    }

    // ---- paths ----

    // A straight path: pathNode's nextWaypoint is the target point.
    void findPath(int x0, int y0, int x1, int y1) {
        pathNode = new Waypoint(x0, y0);
        pathNode.nextWaypoint = new Waypoint(x1, y1);
    }

    // Moves toward the next path point at speed; true on arrival at the end of the path.
    boolean advancePath(int speed) {
        if (pathNode == null || pathNode.nextWaypoint == null) {
            return true;
        }
        Waypoint w = pathNode.nextWaypoint;
        if (moveTowards(w.x, w.y, speed)) {
            pathNode = w.nextWaypoint == null ? null : w;
            return pathNode == null;
        }
        return false;
    }

    void clearPath() {
        pathNode = null;
    }

    // One step toward (x, y); true when the point is reached.
    boolean moveTowards(int x, int y, int speed) {
        int dx = x - posX, dy = y - posY;
        int d = Math.abs(dx) + Math.abs(dy);
        if (d <= speed) {
            posX = x;
            posY = y;
            velX = velY = 0;
            return true;
        }
        velX = (int) ((long) dx * speed / d);
        velY = (int) ((long) dy * speed / d);
        move();
        return false;
    }

    // Faces the point.
    void steerTo(int x, int y) {
        setDirection(x < posX);
    }

    void clearVelocity() {
        velX = 0;
        velY = 0;
    }

    // ---- geometry ----

    static boolean rectsOverlap(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static boolean rectInside(int[] inner, int[] outer) {
        return inner[0] >= outer[0] && inner[1] >= outer[1] && inner[2] <= outer[2] && inner[3] <= outer[3];
    }

    static boolean overlapsRect(int px, int py, int x0, int y0, int x1, int y1) {
        return px >= x0 && px <= x1 && py >= y0 && py <= y1;
    }

    // Distance in whole pixels between two 8.8 points (octagonal estimate).
    static int pointDistance(int x0, int y0, int x1, int y1) {
        int dx = Math.abs(x1 - x0) >> 8, dy = Math.abs(y1 - y0) >> 8;
        return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
    }

    // 8.8 distance between two waypoints.
    static int tileDistance(Waypoint a, Waypoint b) {
        return pointDistance(a.x, a.y, b.x, b.y) << 8;
    }

    static int indexOfShort(int v, short[] table) {
        for (int i = 0; i < table.length; ++i) {
            if (table[i] == v) {
                return i;
            }
        }
        return -1;
    }

    void updateBounds(int mode) {
        int[] r = new int[4];
        if (layer != null && action >= 0) {
            layer.getFrameRect(r, layer.frameIndexOf(action, animStep));
        }
        // A unit facing left is drawn mirrored about its origin.
        bounds[0] = posX + ((isDirectionSet() ? -r[2] : r[0]) << 8);
        bounds[1] = posY + (r[1] << 8);
        bounds[2] = posX + ((isDirectionSet() ? -r[0] : r[2]) << 8);
        bounds[3] = posY + (r[3] << 8);
    }

    // World to screen: fixed = 8.8 input, else whole pixels.
    int toScreenX(int x, boolean fixed) {
        return group != 0 ? (fixed ? x >> 8 : x) : fixed ? (x - Game.cameraLeft) >> 8 : x - (Game.cameraLeft >> 8);
    }

    static int toScreenY(int y, boolean fixed) {
        return fixed ? (y - Game.cameraTop) >> 8 : y - (Game.cameraTop >> 8);
    }

    void updateScreenPosition() {
        screenX = toScreenX(posX, true);
        screenY = group != 0 ? posY >> 8 : toScreenY(posY, true);
    }

    // ---- targets ----

    /**
     * The nearest unit of the other side that is live and on screen: enemies aim at the hero and
     * the other level units, everyone else at enemies.
     */
    static Unit findTarget(Unit shooter) {
        Unit best = null;
        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < count; ++i) {
            Unit u = units[i];
            if (u != shooter && u.group == 0 && u.type != -2 && u.layer != null && (u instanceof Enemy) != (shooter instanceof Enemy)
                    && !isIdleTarget(u) && rectsOverlap(u.bounds, Game.cameraRect)) {
                int d = pointDistance(shooter.posX, shooter.posY, u.posX, u.posY);
                if (d < bestD) {
                    bestD = d;
                    best = u;
                }
            }
        }
        return best;
    }

    // Released or out of health (an enemy keeps its health in stats[2]).
    static boolean isIdleTarget(Unit t) {
        return t.hasFlag(0x20000) || (t instanceof Enemy ? t.stats[2] : t.health) <= 0;
    }

    // ---- level hooks called by the play loop and the level set-up ----

    // Counts the live enemies and refreshes the level extent before the level group updates.
    // Each speech bubble is updated and dropped once it has closed; the speaker is the first unit
    // with a speech bubble.
    static void prepareUpdate() {
        aliveCount = 0;
        speaker = null;
        for (int i = 0; i < count; ++i) {
            Unit u = units[i];
            if (u.speechBubble != null) {
                u.speechBubble.update();
                u.speechBubble = u.speechBubble.active ? u.speechBubble : null;
            }
            if (u.speechBubble != null && speaker == null) {
                speaker = u;
            }
            if (u instanceof Enemy && u.properties[12] == 0 && u.stats[2] > 0) {
                ++aliveCount;
            }
        }
        updateLimits();
    }

    // Drops released units and lets go of pointers to them.
    static void postUpdate() {
        if (focusUnit != null && focusUnit.hasFlag(0x20000)) {
            focusUnit = null;
        }
        if (secondFocusUnit != null && secondFocusUnit.hasFlag(0x20000)) {
            secondFocusUnit = null;
        }
        collectFlagged();
    }

    // Category-one levels: the HUD sprites run on the play clock.
    static void updateEffects() {
        for (int i = 0; i < hudSprites.length; ++i) {
            if (hudSprites[i] != null) {
                hudSprites[i].update(Game.frameDelta);
            }
        }
    }

    // Bounds are settled for the overlap tests of the camera and the next frame.
    static void finishFrame() {
        for (int i = 0; i < count; ++i) {
            if (units[i].group == 0) {
                units[i].updateBounds(1);
            }
        }
    }

    /**
     * The route point at triggerIndex fires when the hero comes within 20 pixels: its script
     * starts as the level's running script (Game.scriptRunner) and the trigger moves on to the
     * point's next index (none: -1).
     */
    static void runTriggers() {
        Waypoint w = Waypoint.byIndex(triggerIndex);
        if (w == null || player == null || pointDistance(player.posX, player.posY, w.x, w.y) > 20) {
            return;
        }
        triggerIndex = w.nextIndex;
        if (w.scriptId > 0) {
            Game.runScript(w.scriptId);
        }
    }

    // The level timer ran out: the hero is out of health.
    static void onTimerExpired() {
        if (player != null) {
            player.health = 0;
        }
    }

    static void startCountdown() {
        timer = 900;
    }

    /**
     * Drops the level: its units (group 0), the unit pointers into it and the route points. The
     * layout units of the screen on show stay; each screen clears its own group.
     */
    static void releaseAll() {
        clearGroup(0);
        player = null;
        bossEnemy = null;
        focusUnit = markedUnit = secondFocusUnit = hoverUnit = globals = speaker = selected = null;
        selectedUnit = follower = dragUnit = current = null;
        timer = 0;
        triggerIndex = -1;
        clearRoutes();
    }

    private static void clearRoutes() {
        for (int i = 0; i < Waypoint.all.length; ++i) {
            Waypoint.all[i] = null;
        }
        Waypoint.waypointCount = 0;
    }

    static void updateLimits() {
        int[] info = Sprite.layerInfo[0];
        worldBounds[0] = 0;
        worldBounds[1] = 0;
        worldBounds[2] = info == null ? 81920 : info[5] << 8;
        worldBounds[3] = info == null ? 61440 : info[6] << 8;
    }

    // Units with a leader close in on it.
    static void updateFollow() {
        for (int i = 0; i < count; ++i) {
            Unit u = units[i];
            if (u.leader != null && u.group == 0 && pointDistance(u.posX, u.posY, u.leader.posX, u.leader.posY) > 40) {
                u.moveTowards(u.leader.posX, u.leader.posY, 1024);
                u.steerTo(u.leader.posX, u.leader.posY);
            }
        }
    }

    // Kind-3 levels: every unit with a route heads for its current point.
    static void updateBuilders() {
        for (int i = 0; i < count; ++i) {
            Unit u = units[i];
            if (u.route != null && u.group == 0 && !(u instanceof Enemy)) {
                u.findPath(u.posX, u.posY, u.route.x, u.route.y);
            }
        }
    }

    // Kind-3 levels: the buildings are the route points of kinds 10 to 12.
    static void initSpawnTable() {
        int n = 0;
        for (int i = 0; i < Waypoint.waypointCount && n < buildings.length; ++i) {
            if (Waypoint.all[i].kind >= 10 && Waypoint.all[i].kind <= 12) {
                buildings[n++] = Waypoint.all[i];
            }
        }
        for (; n < buildings.length; ++n) {
            buildings[n] = null;
        }
    }

    // Selects the first level unit above the given row (whole pixels).
    static void findTargetAbove(int row) {
        selectedUnit = null;
        for (int i = 0; i < count && selectedUnit == null; ++i) {
            if (units[i].group == 0 && units[i] != player && units[i].posY >> 8 < row) {
                selectedUnit = units[i];
            }
        }
    }

    // HUD banner slot 0 or 1 shows animation 0 of the layer at its HUD layout position.
    static void initBanners(Layer layer, int slot) {
        short[] r = hudLayout[slot];
        hudSprites[slot] = new Sprite(layer, r == null ? 0 : r[2], r == null ? 0 : r[3]);
        hudSprites[slot].setAnim(0, -1);
    }

    // Fills the HUD sprites from HUD layout records 0 to 3 on sheet 65.
    void initSprites() {
        for (int i = 0; i < hudSprites.length; ++i) {
            if (hudSprites[i] == null && hudLayout[i] != null) {
                hudSprites[i] = new Sprite(Game.sprites[65], hudLayout[i][2], hudLayout[i][3]);
                hudSprites[i].setAnim(hudLayout[i][6], -1);
            }
        }
    }

    // The boss group gets state order.
    static void sendOrder(int order) {
        for (int i = 0; i < count; ++i) {
            if (units[i] instanceof Enemy && units[i].hasFlag(128)) {
                units[i].transitionTo(order);
            }
        }
    }

    // Script speed in percent.
    static void setSpeed(int percent) {
        speed = percent;
    }

    // The speed, capped by the limit when one is set.
    static int getSpeed() {
        return speedLimit > 0 && speed > speedLimit ? speedLimit : speed;
    }

    static void setSpeedAndLimit(int percent, int limit) {
        speed = percent;
        speedLimit = limit;
    }

    // Whole-pixel positions: a loose unit playing animation 0, 1 or 2 of the player's sheet.
    static void spawnBasic(int x, int y) {
        spawnAt(0, x << 8, y << 8);
    }

    static void spawnAlternate(int x, int y) {
        spawnAt(1, x << 8, y << 8);
    }

    static void spawnSpecial(int x, int y) {
        spawnAt(2, x << 8, y << 8);
    }

    static void spawnAt(int kind, int x, int y) {
        Unit u = createEntity(x, y, -1, -1, kind, 0, 100);
        u.layer = player != null ? player.layer : null;
    }

    // ---- drawing of the level ----

    static void clearQueue() {
        canvasGraphics = Game.graphics;
        queueStart = count;
    }

    // Draws the level units (group 0, the only unit layer) that were live when the queue opened.
    static void runQueue(int layer) {
        for (int i = 0; i < count && i < queueStart; ++i) {
            Unit u = units[i];
            if (u.group == 0 && !u.hasFlag(0x20000)) {
                u.draw();
            }
        }
    }

    // Closes the queue: units made while it was open and plain units' speech bubbles are drawn.
    static void endQueue() {
        for (int i = 0; i < count; ++i) {
            Unit u = units[i];
            if (u.group == 0 && i >= queueStart) {
                u.draw();
            }
            if (u.speechBubble != null && !(u instanceof Enemy)) {
                u.speechBubble.draw();
            }
        }
        queueStart = -1;
    }

    // Units flagged 128 are drawn again on top.
    static void drawEntities(Graphics g) {
        canvasGraphics = g;
        for (int i = 0; i < count; ++i) {
            if (units[i].group == 0 && units[i].hasFlag(128)) {
                units[i].draw();
            }
        }
    }

    // Hero health bar in the top left corner.
    static void drawStatusBar() {
        if (player != null) {
            drawBar(Game.graphics, 4, 4, player.health, PlayerCharacter.fullHealth);
        }
    }

    static void drawHealthBar() {
        if (bossEnemy != null) {
            drawBar(Game.graphics, 4, 12, bossEnemy.stats[2], bossEnemy.stats[10]);
        }
    }

    static void drawSelectionBar() {
        if (focusUnit != null) {
            drawBar(Game.graphics, 4, 20, focusUnit.health, 100);
        }
    }

    private static void drawBar(Graphics g, int x, int y, int value, int max) {
        g.setColor(0xFFFFFF);
        Game.fillRectMirrored(g, x, y, 62, 5, true);
        g.setColor(0xFF0000);
        Game.fillRectMirrored(g, x + 1, y + 1, max <= 0 ? 0 : 60 * Math.max(0, Math.min(value, max)) / max, 3, true);
    }

    // Lines from each unit to its leader.
    static void drawLinks(Graphics g) {
        g.setColor(0x00FF00);
        for (int i = 0; i < count; ++i) {
            Unit u = units[i];
            if (u.leader != null && u.group == 0) {
                int x0 = u.toScreenX(u.posX, true), y0 = toScreenY(u.posY, true);
                int x1 = u.toScreenX(u.leader.posX, true), y1 = toScreenY(u.leader.posY, true);
                g.drawLine(Layer.screenWidth - 1 - y0, x0, Layer.screenWidth - 1 - y1, x1);
            }
        }
    }

    static void updateHud() {
        updateEffects();
    }

    /**
     * The first two interactive units (flag 16) overlapping the hero become focusUnit and
     * secondFocusUnit and are marked with flag 64; the camera lets them go again once they stop
     * overlapping.
     */
    static void updateTargeting() {
        if (player == null) {
            return;
        }
        for (int i = 0; i < count; ++i) {
            Unit u = units[i];
            if (u.group == 0 && u != player && u.hasFlag(16) && u != focusUnit && u != secondFocusUnit && rectsOverlap(player.bounds, u.bounds)) {
                if (focusUnit == null) {
                    focusUnit = u;
                } else if (secondFocusUnit == null) {
                    secondFocusUnit = u;
                } else {
                    break;
                }
                u.addFlag(64);
            }
        }
    }

    // ---- instance behaviour used by scripts and screens ----

    void resetState() {
        state = 0;
        previousState = -1;
        velX = 0;
        velY = 0;
    }

    void setState(int s) {
        previousState = state;
        state = s;
    }

    void transitionTo(int s) {
        setState(s);
    }

    // State 2 playing animation anim once.
    void transitionToStateTwo(int anim) {
        setState(2);
        startAnimation(anim, 1);
    }

    boolean canTransition() {
        return state == 0 && isAnimationDone();
    }

    boolean isDead() {
        return health <= 0;
    }

    // Dead with no script left to run.
    boolean isDeadWithoutScript() {
        return health <= 0 && script == null;
    }

    // Stunned: bits 32 or 256 of stats[22].
    boolean isFrozen() {
        return (rec(stats, 22) & 288) != 0 && rec(stats, 22) != -1;
    }

    boolean isOffScreen(int margin) {
        int x = toScreenX(posX, true), y = toScreenY(posY, true);
        return x < -margin || x > 320 + margin || y < -margin || y > 240 + margin;
    }

    boolean isSpecialAction() {
        return indexOfShort(action, NO_RING_ACTIONS) >= 0;
    }

    boolean isReady() {
        return state != 4 && !hasFlag(0x20000) && (animMode <= 0 || isAnimationDone());
    }

    boolean isVisible() {
        return hasFlag(64);
    }

    boolean isIdle() {
        return state == 0 && velX == 0 && velY == 0;
    }

    boolean isDone() {
        return hasFlag(0x20000) || health <= 0;
    }

    // A one-shot animation has run out.
    boolean isLocked() {
        return isAnimationDone();
    }

    boolean isAttackable(int mask) {
        return !hasFlag(mask) && health > 0;
    }

    void handleIdle() {
        setState(0);
        startAnimation(0, -1);
    }

    // Released together with its script.
    void releaseWithScript() {
        if (script != null) {
            script.finish();
            script = null;
        }
        release();
    }

    void setRoute(Waypoint w) {
        route = w;
        if (w != null) {
            findPath(posX, posY, w.x, w.y);
        }
    }

    void advanceRoute() {
        route = route == null ? null : Waypoint.byIndex(route.nextIndex);
        if (route != null) {
            findPath(posX, posY, route.x, route.y);
        }
    }

    void handleTimeout() {
        script = null;
        resetState();
        startAnimation(0, -1);
    }

    void followTarget(int id) {
        leader = findUnitById(id);
    }

    // The view is centred on this unit.
    void snapToUnit() {
        Game.cameraLeft = posX - 40960;
        Game.cameraTop = posY - 30720;
    }

    // A mount of animation kind at (x, y), drawn from this unit's sheet, becomes owner.
    void trySummon(int kind, int x, int y) {
        if (owner != null) {
            owner.release();
        }
        owner = createEntity(x, y, -1, -1, kind, 0, 100);
        owner.layer = layer;
        owner.startAnimation(kind, 1);
    }

    void requestIdle() {
        startAnimation(0, -1);
    }

    void initBounds() {
        updateBounds(1);
    }

    // A unit kept outside the list: one update and one draw.
    void updateFrame() {
        update();
        draw();
    }

    void updatePosition() {
        move();
        updateBounds(1);
    }

    // Contact attack: a target whose bounds touch this unit loses 10 health.
    void attackIfInRange() {
        if (attackTarget != null && !isIdleTarget(attackTarget) && rectsOverlap(bounds, attackTarget.bounds)) {
            attackTarget.hit(10);
        }
    }

    private void hit(int amount) {
        // Debug option 6 "Invincible": the hero takes no hits.
        if (this == player && Game.debugOptions[6]) {
            return;
        }
        // The hero's shield after a hit lets the next shots pass harmlessly.
        if (this instanceof PlayerCharacter && ((PlayerCharacter) this).hasShield()) {
            return;
        }
        if (this instanceof Enemy) {
            // An enemy that falls to this hit counts as defeated on the results screen.
            boolean alive = stats[2] > 0;
            stats[2] -= amount;
            if (alive && stats[2] <= 0) ++SettingsState.defeatCount;
        } else {
            health -= amount;
        }
        addFlag(256);
        hurtTimer = 200;
    }

    // Muzzle flash: the unit shows hurt/flash palette 1 for 100 ms.
    void showMuzzleFlash() {
        addFlag(256);
        hurtTimer = 100;
    }

    /**
     * Fires a shot from (x, y): an invisible unit that flies 4096 per tick toward the target (or
     * straight ahead without one; the hero's then hits the first live enemy in its way) and
     * on arrival takes 10 health off it, 100 when the hero fired it. dy is the height of the
     * shot above y; the remaining arguments tune the kind of shot and do not change the hit.
     */
    void fireShot(Unit target, int x, int y, int dy, int shotFlags) {
        Unit shot = new Unit();
        shot.type = -2;
        shot.stats = new short[20];
        shot.posX = x;
        shot.posY = y - dy;
        shot.attackTarget = target;
        shot.owner = this;
        shot.velX = isDirectionSet() ? -4096 : 4096;
        shot.health = 1;
        insertUnit(shot, 0);
    }

    void spawnWithDelay(Unit target, int x, int y, int dy, int a, int b, int c, int d, int e, int f) {
        fireShot(target, x, y, dy, a);
    }

    void spawnAtPoint(Unit target, int x, int y, int a, int b, int c, int d, int e, int f) {
        fireShot(target, x, y, 0, a);
    }

    private void updateShot() {
        int amount = owner instanceof PlayerCharacter ? 100 : 10;
        if (attackTarget != null && !isIdleTarget(attackTarget)) {
            if (moveTowards(attackTarget.posX, attackTarget.posY, 4096)) {
                attackTarget.hit(amount);
                release();
            }
        } else {
            move();
            for (int i = 0; i < count; ++i) {
                Unit u = units[i];
                if (owner == player && u instanceof Enemy && u.layer != null
                        && !isIdleTarget(u) && overlapsRect(posX, posY, u.bounds[0], u.bounds[1], u.bounds[2], u.bounds[3])) {
                    u.hit(amount);
                    release();
                    return;
                }
            }
            if (isOffScreen(40)) {
                release();
            }
        }
    }

    // ---- drawing ----

    public void draw() {
        if (mapLayer >= 0) {
            if (Sprite.layerInfo[mapLayer] != null) {
                Sprite.paintLayer(canvasGraphics != null ? canvasGraphics : Game.graphics, 0, 0, mapLayer);
            }
            return;
        }
        if (type == 1) {
            // r[12] 6: a label the results screen reveals later (Game.updateResults sets it to 0);
            // its four stat labels draw their values too.
            if (rec(stats, 12) != 6 && !Game.drawStatOverlay(this)) {
                drawLabel(Game.graphics, stats[5], null);
            }
            return;
        }
        drawBody();
    }

    void drawSelectionRing() {
        if (this == focusUnit || this == secondFocusUnit) {
            Graphics g = canvasGraphics != null ? canvasGraphics : Game.graphics;
            updateBounds(1);
            int x = toScreenX(bounds[0], true), y = toScreenY(bounds[3], true);
            g.setColor(0xFFFF00);
            Game.fillRectMirrored(g, x, y, toScreenX(bounds[2], true) - x, 2, true);
        }
    }

    void drawBody() {
        // Buttons of rows past the end of the list (last page of the level select) are hidden.
        if (layer == null || action < 0 || type == 43 && group == 1 && Game.firstVisibleRow + rec(stats, 12) >= Game.getCommandCount()) {
            return;
        }
        updateScreenPosition();
        Graphics g = group == 0 && canvasGraphics != null ? canvasGraphics : Game.graphics;
        int anim = action;
        if (type == 43 && Game.cursor >= 0 && rec(stats, 12) == Game.cursor - Game.firstVisibleRow) {
            ++anim;
        }
        // Alpha and the hurt palette are set on the shared sheet only for this unit's frame.
        int frame = layer.frameIndexOf(anim, animStep);
        if (opacity < 255) {
            layer.setAlpha(frame, opacity);
        }
        if (hasFlag(256)) {
            layer.setPalette(1);
        }
        layer.drawAnimation(g, anim, animStep, screenX, screenY, isDirectionSet() ? 1 : 0, 0, 0);
        if (hasFlag(256)) {
            layer.resetPalette();
        }
        if (opacity < 255) {
            layer.setAlpha(frame, 255);
        }
    }

    /**
     * Draws a label unit's text (its own string stats[11] when text is null) with font sheet
     * stats[4], palette stats[8] and the given style, at (stats[2], stats[3] + stats[6]) anchored
     * by stats[7].
     */
    void drawLabel(Graphics g, int style, String text) {
        Layer font = Game.sprites[stats[4] >= 0 ? stats[4] : 1];
        if (text == null && stats[11] >= 0) {
            text = Game.getText(stats[11]);
        }
        if (font == null || text == null) {
            return;
        }
        font.setStyle(style);
        // Menu item labels: yellow (palette 1) under the cursor, grey (4) when not selectable.
        boolean item = group == 1 && rec(stats, 14) > 0;
        font.setPalette(item && !selectable ? 4 : item && this == activeUnit ? 1 : rec(stats, 8));
        int anchor = rec(stats, 7);
        font.drawString(g, text, stats[2], stats[3] + Math.max(rec(stats, 6), 0), anchor <= 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        font.setStyle(0);
        font.resetPalette();
    }

    static void drawSpeechBubble(TextDialog d) {
        d.draw();
    }
}
