/**
 * Steps one script from Game.mapData. Each script line is a byte array of entries that are read in
 * order. aOffset holds each line's read position. A line is exhausted once that position reaches
 * its last two bytes, which store the starting position. step is -1 after load, 0 after reset and
 * -2 once finished.
 */
public final class ScriptRunner {

    public int[]   aOffset;           // per-line read positions
    public int     scriptId  = -1;    // Game.mapData index
    public int     step;              // current step index
    public boolean paused;            // paused unless skipping
    public boolean bPending;          // skipping: steps run without delay
    // Last randomly chosen stage
    private static int lastRoll = -1;
    private Unit  targetUnit;  // owner context
    private boolean bWaiting;  // set while a camera line runs
    private int   accum;       // timing accumulator
    public boolean bLooping;    // auto-restart on finish
    public boolean bInterrupted = false;  // skippable by key
    public boolean autoAdvance;           // skippable even while a dialog is open
    private int   aPending     = -1;     // pending script to chain
    private int   nMode       = -1;     // input mode set by command 101
    private int   nRepeatStep = -1;     // step when the mode started
    private boolean bEngaged  = false;  // pressed action key
    private boolean bCommitted = false; // pressed commit/attack key

    /**
     * Loads with no owner. step stays -1 until reset() sets it to 0, so callers run start and then
     * reset. A player left in state 6 is put back to state 0 when nothing is busy.
     */
    public final void start(int id) {
        load(id, null);
        if (Unit.player != null && !Game.isCurrentCategoryOne() && Unit.player.state == 6) {
            Unit.player.setState3(0);
        }
    }

    /**
     * Clears all run flags, including bLooping, and rebuilds aOffset from each line's two trailing
     * bytes. step is left at -1, so nothing runs until reset() or restart().
     */
    public final void load(int id, Unit owner) {
        targetUnit = owner;
        step       = -1;
        accum      = 0;
        bWaiting   = false;
        bLooping   = false;
        bPending   = false;
        bInterrupted = false;
        paused    = false;
        // One read position per line
        byte[][] script = Game.mapData[id];
        aOffset = null;
        // Replaced on every load. finish() sets it to null, so it must not be read once step is
        // -2.
        aOffset = new int[script.length];
        for (int i = 0; i < script.length; i++) {
            byte[] line = script[i];
            // Last 2 bytes hold the line's starting position
            aOffset[i] = Game.readShort(line, line.length - 2);
        }
        scriptId = id;
    }

    /**
     * load() clears bLooping, so a script that should keep looping must set the flag again (op 32
     * with value 0) on each pass. step is set after load because load leaves it at -1.
     */
    public final void restart() {
        accum = 0;
            bInterrupted = false;
        load(scriptId, targetUnit);
        step = 0;
    }

    /**
     * Sets step to 0 so isRunning() turns true and the next execute() processes step 0. The player
     * clamp runs only for the runner that is Game.scriptRunner.
     */
    public final void reset() {
        bPending = false;
        step   = 0;
        if (Game.countdownTime <= 0) {
            Game.countdownRunning = false;
        }

        if (Game.timeUp) {
            Unit.aggro = 0;
        }

        if (Game.scriptRunner != null && Game.scriptRunner == this && Game.player.clampPending) {
            Game.player.clampToWorld();
        }
    }

    /**
     * Marks the run done (step -2) and undoes camera state left by camera lines. When bLooping is
     * set it restarts instead, keeping aOffset and the owner.
     */
    public final void finish() {
        bInterrupted = false;
        // Opening script intercept — random stage transition
        if (Game.levelIndex == 0 && bPending
                && Game.attributes[scriptId] == 2848) {
            // Only on stage 0, while skipping the script whose id is 2848. A roll equal to
            // lastRoll is redrawn from a range that leaves it out (3-6 after 2, 2-5 after 6) or
            // moved up by one, so 4 becomes 5.
            int s = Game.randomRange(2, 6);
            if (lastRoll >= 0 && lastRoll == s) {
                if (lastRoll == 2) s = Game.randomRange(3, 6);
                else if (lastRoll == 6) s = Game.randomRange(2, 5);
                else s++;
            }
            lastRoll = s;
            Game.playMusic(s, false);
        }
        bPending = false;
        // From here isFinished() is true, and execute() returns before touching aOffset.
        step    = -2;
        if ((Game.player.state == 9 || Game.player.state == 37) && Game.scriptRunner == this) {
            Game.player.moveWithGravity();
        }
        // cameraUnit is the camera unit chosen by two-argument subcommand 9 and cleared by
        // subcommand 10.
        Unit cam = Unit.player.cameraUnit;
        // bWaiting means a camera line ran. With a camera unit the view snaps to it. Otherwise,
        // units outside the player's bounds2 lose flag 64 and are dropped, and the scene goes to 7
        // or 0.
        if (bWaiting && cam != null) {
            cam.snapToUnit();
            Game.setScene(4);
        } else if (bWaiting) {
            if (Unit.focusUnit != null && !Unit.rectsOverlap(Unit.player.bounds2, Unit.focusUnit.bounds)) {
                Unit.focusUnit.removeFlag(64);
                Unit.focusUnit = null;
            }
            if (Unit.cursor != null && !Unit.rectsOverlap(Unit.player.bounds2, Unit.cursor.bounds)) {
                Unit.cursor.removeFlag(64);
                Unit.cursor = null;
            }
            if (Game.player != null && Game.player.isPlayerActive()) {
                Game.setScene(7);
                Game.markDirty();
            } else {
                Game.setScene(0);
            }
        }
        // Restart comes before the clearing below, so the looping run keeps its owner.
        if (bLooping) {
            restart();
            return;
        }
        aOffset     = null;
        targetUnit  = null;
    }

    public final void pause() {
        paused = true;
    }

    public final void unpause() {
        paused = false;
    }

    // Find script slot by ID
    public static int findSlot(int id) {
        // Returns the index that scriptId holds, not the id. Ids of 0 or below never match, and
        // with duplicate ids the first index wins.
        if (id <= 0) return -1;
        for (int i = 0; i < Game.attributes.length; i++) {
            if (Game.attributes[i] == id) return i;
        }
        return -1;
    }

    public final boolean isRunning() {
        return scriptId >= 0 && step >= 0;
    }

    public final boolean isFinished() {
        if (scriptId < 0) return true;
        return step == -2;
    }

    // Runs one tick; repeats while a chained script is pending
    public final void execute(int dt) {
        boolean ending;
        // The loop runs again only when aPending holds a script index at the end of a pass. That
        // script is then chained in and given one frame's delay as dt.
        while (true) {
            // A paused runner still runs while skipping.
            if (paused && !bPending) return;

        aPending = -1;
        Unit boundUnit = null;

        // Skip requests
        if (Unit.isBitSet(Game.flags, 2) && Game.levelIndex == 0 &&
            (Game.attributes[scriptId] == 1
             || Game.attributes[scriptId] == 2848)) {
            // Skip mode: steps advance every tick without waiting for accum, and text boxes (100)
            // and events 9-31 (106) are suppressed.
            bPending = true;
        }

        // bInterrupted is set by op 32 with value 1. Only then do key 2, the 0x10000 key or a
        // pending event start skipping.
        if (bInterrupted && (Game.keySnapshot[2] > 0
                || Game.isKeyDown(0x10000) || Game.isScreenTapped())) {
            if (Game.isKeyDown(0x10000)) Game.activateSlot(22);
            bPending = true;
            if (Game.levelIndex == 0) Unit.debugEnabled = false;
            Game.markDirty();
        }

        // Death fallback
        if (!Game.isCurrentCategoryOne() && Game.player != null && Game.player.health <= 0) {
            Game.activateSlot(15);
            // finish() sets step to -2, so unless the script loops, the check below ends this
            // tick.
            finish();
        }

        // Input mode prescan
        if (nMode != -1 && (nMode == 10 || nMode == 2)) {
            byte[][] lines = Game.mapData[scriptId];
            int curStep = step;
            for (int li = 0; li < lines.length; li++) {
                byte[] line = lines[li];
                int pos = 0;
                // Byte 0 is the line type and byte 1 is passed over. Types 2 and 3 add a 2-byte
                // unit id, so the sub-step count sits at offset 2 or 4.
                pos++;
                byte type = line[0];
                pos++;
                switch (type) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                }
                // Sub-step count
                short subCount = Game.readShort(line, pos);
                pos += 2;
                for (int i5 = 0; i5 < subCount; i5++) {
                    // Target step
                    short tStep = (short) ((line[pos] & 0xFF) + ((line[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    // Opcode count
                    byte opCount = line[pos++];
                    for (int i6 = 0; i6 < opCount; i6++) {
                        // Scan for mode-relevant opcode
                        int op = line[pos++] & 0xFF;
                        // Consume operands per opcode (for scan only)
                        if (op >= 100) {
                            if (op == 102 && (nMode == 10 || nMode == 2)) {
                                // The returned operand size advances pos. executeCommand's own
                                // reads do not.
                                pos += executeCommand(op, line, pos, curStep, tStep);
                            } else {
                                pos += Game.argOffsets[op - 100];
                            }
                        } else switch (op) {
                            case 11: case 12: case 21: case 31: case 41:
                                pos += 2; // arg1
                                pos += 2; // arg2
                                break;
                            case 22: case 42:
                                pos += 3;
                                break;
                            case 23: case 24: case 43: case 44:
                                pos += 4;
                                break;
                            case 32:
                                pos += 2;
                                break;
                            case 34: case 35: case 36:
                                // 34, 35 and 36 carry a unit id plus 1, 2 or 3 arguments: 4, 6 or
                                // 8 bytes.
                                pos += 2 + (((op - 34) % 3 + 1) << 1);
                                break;
                            case 37: case 38: case 39:
                                // 37, 38 and 39 carry 1, 2 or 3 arguments: 2, 4 or 6 bytes.
                                pos += ((op - 34) % 3 + 1) << 1;
                                break;
                        }
                    }
                }
            }
        } // end mode prescan

        // Reached with step -1 before reset, or -2 after finish.
        if (scriptId < 0 || step < 0) return;

        // Stays true only if every line is exhausted after this pass. The script then finishes.
        ending = true;
        byte[][] lines = Game.mapData[scriptId];
        // curStep keeps the value from before the increment below, so the first step processed
        // after reset() is 0. Commands that repeat do step--, which undoes that increment.
        int curStep = step;
        Unit target = null;

        // getSpeed() is a percentage. At 50, a dt of 40 counts as 20.
        if (Unit.getSpeed() != 100 && Unit.getSpeed() > 0) {
            dt = dt * Unit.getSpeed() / 100;
        }

        // Per-step timing
        if (!bPending && accum < Unit.GRID_SIZE) {
            accum += dt;
            return;
        }
        // At most one step per tick, and leftover time carries over. With GRID_SIZE 100, accum 120
        // and dt 30 leave accum at 50 after the step.
        accum = accum - Unit.GRID_SIZE + dt;
        step++;

        for (int li = 0; li < lines.length; li++) {
            // target is per line. Camera lines (type 1) have none unless op 0x67 sets one, so unit
            // ops on them do nothing.
            target = null;
            byte[] line = lines[li];
            // Entry layout: a 2-byte little-endian target step, a 1-byte op count, then the ops
            // with their operands. Only the entry at the read position is parsed each tick.
            if (aOffset[li] < line.length - 2) {
                byte type = line[0];
                switch (type) {
                    case 1: // Camera
                        Game.setScene(1);
                        // Set on every tick a camera line is still open. finish() reads it.
                        bWaiting = true;
                        break;
                    case 2: { // UnitByID
                        int unitId = Game.readShort(line, 2);
                        Unit bound = Unit.findUnitById(unitId);
                        // With an owner, a line bound to a unit of type 10 acts on the owner
                        // instead.
                        if (targetUnit != null && bound != null && bound.type == 10) {
                            target = targetUnit;
                        } else {
                            target = bound;
                        }
                        // On step 0 the target's two lowest flag bits are cleared (-4 is ~3).
                        if (curStep == 0 && target != null) {
                            target.flags &= -4;
                        }
                        break;
                    }
                    case 3: { // ByIndex
                        // The key packs the line's id, the slot and the line index. Id 5, slot 3
                        // and line 2 give 5*65536 + 3*256 + 2 = 328450. An owner, when set, takes
                        // precedence.
                        int key = (Game.readShort(line, 2) << 16)
                                + (scriptId << 8) + li;
                        if (targetUnit != null) {
                            target = targetUnit;
                        } else {
                            target = Unit.findUnitById(key);
                        }
                        break;
                    }
                }
                // Parse opcodes
                int pos = aOffset[li];
                // Interpolation target
                int cacheX = 0;
                // cacheX and cacheY take the move destination in whole units. The interpolation
                // shifts them by 8.
                int cacheY = 0;
                // Holds the move's target step. It stays -1 when no move op ran this tick, which
                // turns the interpolation off.
                short nextX = -1;
                // Step at which this entry completes
                short targetStep = (short) ((line[pos] & 0xFF) + ((line[pos + 1] & 0xFF) << 8));
                pos += 2;
                // Opcode count
                byte opCount = line[pos++];
                // Ops gated by curStep <= targetStep act on every tick up to the target step.
                // Those gated by targetStep <= curStep act once, when the entry is consumed, even
                // if late. Those gated by == act only on the exact step, so they are skipped when
                // the entry is first reached after its step.
                for (int i7 = 0; i7 < opCount; i7++) {
                    int op = line[pos++] & 0xFF;
                    // Ease stats[11] toward a value until the target step
                    if (op == 0x77) {
                        short thrust = Game.readShort(line, pos);
                        pos += 2;
                        // Each tick covers 1/duration of the remaining gap and lands on the value
                        // at the target step. 100 toward 40 over 3 steps gives 80, 60, 40. A
                        // negative value is first taken as 100.
                        if (curStep <= targetStep) {
                            int duration = targetStep - curStep + 1;
                            if (target != null) {
                                if (target.stats[11] < 0) target.stats[11] = 100;
                                target.stats[11] += (thrust - target.stats[11]) / duration;
                            }
                        }
                    } else if (op == 0x67) {
                        // Same, on a unit given by id
                        target = null;
                        // This replaces target for the remaining ops of this entry and for the
                        // move below. An id of 0 or less leaves it null.
                        short driverId = Game.readShort(line, pos);
                        if (driverId > 0) {
                            target = Unit.findUnitById(driverId);
                        }
                        pos += 2;
                        short thrust = Game.readShort(line, pos);
                        pos += 2;
                        if (curStep <= targetStep) {
                            int duration = targetStep - curStep + 1;
                            if (target != null) {
                                if (target.stats[11] < 0) target.stats[11] = 100;
                                target.stats[11] += (thrust - target.stats[11]) / duration;
                            }
                        }
                    } else if (op != 0x78 && op != 0x79) {
                        int shift;
                        if (op == 0x7A) {
                            // Stored as short: 1 << 15 turns negative, and higher bits are lost.
                            shift = 1 << Game.readShort(line, pos);
                            pos += 2;
                            if (target != null) {
                                target.stats[16] = (short) shift;
                            }
                        } else if (op == 0x7F) { // ClearStun
                            pos += 2; // readShort
                            // A frozen owner wins over the line's target. Bits 32 and 256 of
                            // stats[22] are cleared.
                            if (targetUnit != null && targetUnit.isFrozen()) {
                                targetUnit.stats[22] &= -33;
                                targetUnit.stats[22] &= -257;
                            } else if (target != null && target.isFrozen()) {
                                target.stats[22] &= -33;
                                target.stats[22] &= -257;
                            }
                        } else if (op == 0x7B) {
                            shift = 1 << Game.readShort(line, pos);
                            pos += 2;
                            Game.flagMask = shift;
                        } else if (op >= 100) {
                            // In modes 10 and 2 the prescan has already run 102 this tick, so here
                            // its operands are only skipped.
                            if (op == 102 && (nMode == 10 || nMode == 2)) {
                                pos += Game.argOffsets[op - 100];
                            } else {
                                pos += executeCommand(op, line, pos, curStep, targetStep);
                                // Ends the tick when step equals targetStep after the command. For
                                // 111 and 124 that happens when they stepped back to repeat, so
                                // later lines wait with them.
                                if ((op == 102
                                        || (op == 111 && Unit.player.target != null)
                                        || op == 124)
                                        && step == targetStep) return;
                            }
                        } else switch (op) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41: {
                                short x = (short) ((line[pos] & 0xFF) + ((line[pos + 1] & 0xFF) << 8));
                                pos += 2;
                                short y = (short) ((line[pos] & 0xFF) + ((line[pos + 1] & 0xFF) << 8));
                                pos += 2;
                                if (curStep <= targetStep) {
                                    cacheX = x;
                                    cacheY = y;
                                    if (op == 12) {
                                        // Op 12 gives a centre point. 160 and 120 are half of the
                                        // 320x240 view used in the clamp.
                                        cacheX -= 160;
                                        cacheY -= 120;
                                    }
                                    if (op == 11 || op == 12) {
                                        // Ops 11 and 12 keep the view within [0, width - 320] and
                                        // [0, height - 240] taken from Sprite.layerInfo[0]. Unlimited
                                        // range lifts the x cap.
                                        cacheX = Game.clamp(cacheX, 0, Game.isCurrentCategoryOne() ? 99999999 : Sprite.layerInfo[0][5] - 320);
                                        cacheY = Game.clamp(cacheY, 0, Sprite.layerInfo[0][6] - 240);
                                    }
                                    nextX = targetStep;
                                }
                                break;
                            }
                            case 22:
                            case 42: {
                                if (targetStep <= curStep) {
                                    short bossCount = Game.readShort(line, pos);
                                    // Operands are a 2-byte value and an orientation byte. 0 means
                                    // 1 and anything else means -1.
                                    byte orientation = Game.readByte(line, pos + 2);
                                    if (target != null && target.layer != null) {
                                        target.relocate(bossCount, orientation == 0 ? 1 : -1);
                                        if (Game.isCurrentCategoryOne()
                                                && target.layer == Game.sprites[29]
                                                && bossCount == 18) {
                                            Game.activateSlot(24);
                                        }
                                    }
                                }
                                pos += 3;
                                break;
                            }
                            case 23:
                            case 43: {
                                if (targetStep <= curStep) {
                                    int flagVal = Game.readInt(line, pos);
                                    if (target != null) {
                                        target.flags |= flagVal;
                                        if (target.layer != null) {
                                            target.flags |= flagVal & 3;
                                        }
                                    }
                                }
                                pos += 4;
                                break;
                            }
                            case 24:
                            case 44: {
                                if (targetStep <= curStep) {
                                    int flagVal = Game.readInt(line, pos);
                                    if (target != null) {
                                        target.flags &= ~flagVal;
                                        if (target.layer != null) {
                                            target.flags &= ~(flagVal & 3);
                                        }
                                    }
                                }
                                pos += 4;
                                break;
                            }
                            case 32:
                                if (targetStep == curStep) {
                                    switch (Game.readShort(line, pos)) {
                                        case 0:
                                            // Holds for the current pass only, since load clears
                                            // it on restart.
                                            bLooping = true;
                                            break;
                                        case 1:
                                            bInterrupted = true;
                                            break;
                                        case 2:
                                            Game.targetUnit = null;
                                            break;
                                        case 3:
                                            Game.debugOptions[7] = true;
                                            break;
                            case 8:
                                Unit.player.updateAi();
                                Unit.player.moveWithGravity();
                                break;
                            case 11:
                                Game.skipRequested = true;
                                break;
                            case 12:
                                Game.activateSlot(15);
                                break;
                                        case 13: // FlashScreen
                                            Game.triggerFlash();
                                            break;
                                        case 14: // OpenMenu
                                            Game.menuOpen = true;
                                            break;
                                        case 15: // CloseMenu
                                            Game.menuOpen = false;
                                            break;
                                        case 16: // ResetView
                                            Game.resetScroll();
                                            break;
                                    }
                                }
                                pos += 2; // readShort
                                break;
                            // 34-36 first bind a unit by id
                            case 34:
                            case 35:
                            case 36: {
                                // No break after this block: control falls into 37-39, which read
                                // the remaining 1, 2 or 3 arguments.
                                int unitId = (line[pos] & 0xFF) + ((line[pos + 1] & 0xFF) << 8);
                                pos += 2;
                                if (targetUnit != null) {
                                    boundUnit = targetUnit;
                                } else {
                                    // With an owner, boundUnit is always set. So 34-36 act only
                                    // when there is no owner and no unit has the id.
                                    boundUnit = Unit.findUnitById(unitId);
                                }
                            }
                            // 34-39 read one to three arguments
                            case 37:
                            case 38:
                            case 39: {
                                // 34 and 37 take 1 argument, 35 and 38 take 2, and 36 and 39 take
                                // 3. Each argument is an unsigned 16-bit value (0-65535).
                                int num = (op - 34) % 3 + 1;
                                int a3 = -1, a2 = -1, a1 = -1;
                                if (num >= 1) {
                                    a1 = (line[pos] & 0xFF) + ((line[pos + 1] & 0xFF) << 8);
                                    pos += 2;
                                }
                                if (num >= 2) {
                                    a2 = (line[pos] & 0xFF) + ((line[pos + 1] & 0xFF) << 8);
                                    pos += 2;
                                }
                                if (num >= 3) {
                                    a3 = (line[pos] & 0xFF) + ((line[pos + 1] & 0xFF) << 8);
                                    pos += 2;
                                }
                                // A unit bound by 34-36 cancels the command
                                if (boundUnit != null) {
                                    boundUnit = null;
                            } else if (targetStep == curStep) {
                                int sub = a1;
                                int cnt = num;
                                int arg2 = a2;
                                int arg3 = a3;
                                // The first argument picks the subcommand, and the argument count
                                // picks the table.
                                if (cnt == 1) {
                                    switch (sub) {
                                        case 0:
                                            Game.flagMask = 0;
                                            break;
                                        case 1:
                                            Game.playMusic(0, false);
                                            break;
                                        case 3:
                                            Unit.player.updateAi();
                                            Unit.player.moveWithGravity();
                                            break;
                                        case 5:
                                            Game.debugOptions[7] = true;
                                            Game.dirtyFlag = true;
                                            break;
                                            case 10:
                                                if (Unit.battleState != null) {
                                                    Enemy.alarmed = true;
                                                    Unit.battleState.target2 = null;
                                                    Unit.battleState.patrolling = true;
                                                }
                                                break;
                                            case 11:
                                                if (Unit.battleState != null) Unit.battleState.speed2 = 5120;
                                                break;
                                            case 12:
                                                if (Unit.battleState != null) Unit.battleState.speed2 = 12800;
                                                break;
                                        case 13:
                                            Unit.debugEnabled = false;
                                            break;
                                        case 14:
                                            Game.lockInput = true;
                                            break;
                                        case 15:
                                            PlayerCharacter.hasKey = true;
                                            break;
                                        case 16:
                                            PlayerCharacter.hasKey = false;
                                            break;
                                        case 19:
                                            Unit.debugMode = !Unit.debugMode;
                                            break;
                                        case 20:
                                            PlayerCharacter.hitFlashTimer = 4;
                                            break;
                                        case 21:
                                            Game.dirtyFlag = true;
                                            break;
                                        case 22:
                                            Unit.autoAttack = !Unit.autoAttack;
                                            if (Unit.autoAttack) {
                                                Unit.dragUnit.relocate(0, -1);
                                            }
                                            break;
                                        case 23:
                                            Unit.player.syncWorldPosition();
                                            break;
                                        case 24:
                                            if (Game.player.owner != null) {
                                                Game.player.dismissMount();
                                            }
                                            break;
                                        case 25:
                                            if (Unit.selected != null && Unit.selected.type == 108) Unit.selected.handleTimeout();
                                            break;
                                        case 26:
                                            if (Unit.selected != null && Unit.selected.type == 108) Unit.selected.advanceRoute();
                                            break;
                                        case 29:
                                            if (Game.isLevelFourAlt()) {
                                                Game.player.counters[4] = 1;
                                                Game.player.setPose(10);
                                                // The subtraction binds before the shift: (keyHoldTicks -
                                                // 30) << 8. 40960 and 30720 are 160 << 8 and 120 <<
                                                // 8.
                                                Game.player.counters[0] = -(Game.keysHeld << 8) + 40960;
                                                Game.player.counters[1] = -(Game.keyHoldTicks - 30 << 8) + 30720;
                                            }
                                            break;
                                        case 30:
                                            if (Game.isLevelFourAlt()) {
                                                Game.player.counters[4] = 0;
                                                Game.player.relocate(0, -1);
                                                Game.player.setPose(1);
                                            }
                                            break;
                                        // 0xA0 << 8 is 160 in the 8-bit fixed point used for
                                        // positions.
                                        case 31: if (Game.player != null) Game.player.posX = 0xA0 << 8; break;
                                        case 32: Game.debugFlag = !Game.debugFlag; break;
                                        case 33: Unit.cooldownTimer = -1; break;
                                        case 34: Unit.startCountdown(); break;
                                    }
                                } else if (cnt == 2) {
                                    switch (sub) {
                                case 0:
                                    Unit.setSpeed(arg2);
                                    break;
                                case 1: {
                                    Unit u = Unit.findUnitById(arg2);
                                    if (u != null) {
                                        u.release();
                                        if (u.action == 125 && Unit.player.counters[27] > 0) {
                                            Game.freezeFlag = false;
                                        }
                                        if (u.stats[4] == 42 && u.stats[6] == 53) {
                                            Game.hazardFlag = false;
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    Unit u = Unit.findUnitById(arg2);
                                    if (u != null) {
                                        u.handleIdle();
                                        if (u.action == 125 && Unit.player.counters[27] > 0) {
                                            Game.freezeFlag = true;
                                        }
                                        if (u.stats[4] == 42 && u.stats[6] == 53) {
                                            Game.updateCamera();
                                        }
                                    } else {
                                        // No unit: the id may name a script
                                        int ci = findSlot(arg2);
                                        // Stores the id itself. The slot only confirms that a
                                        // script has that id.
                                        if (ci >= 0) Game.focusIndex = arg2;
                                    }
                                    break;
                                }
                                case 3: {
                                    Unit u = Unit.findUnitById(arg2);
                                    if (u != null) {
                                        u.release2();
                                    }
                                    break;
                                }
                                case 4: // Damage the player, leaving at least 1
                                    // Health 50 with damage 80 gives 1, so this never kills.
                                    Game.player.health = Math.max(Game.player.health - arg2, 1);
                                    Game.activateSlot(12);
                                    if (!Game.hasItem()) {
                                        Game.clearSlot();
                                    }
                                    break;
                                case 5:
                                    Unit boss = Unit.findUnitById(arg2);
                                    if (boss == null) break;
                                    if (boss.type == 45) {
                                        Unit.player.bossUnit = boss;
                                        break;
                                    } else if (boss.type == 95) {
                                        Unit.player.detail = boss;
                                    } else {
                                        Unit.player.linkedUnit = boss;
                                    }
                                    break;
                                case 6:
                                    Unit.globals.relocate(arg2, -1);
                                    break;
                                case 7:
                                    // Stored with 8 fractional bits: 3 becomes 768.
                                    Unit.player.counters[27] = arg2 << 8;
                                    Unit.player.ridingUnit = null;
                                    break;
                                case 8:
                                    if (arg2 == 69) {
                                        Unit.aggro = 0;
                                        // The map view: the hero's arrows move the camera (mode 7).
                                        Game.setScene(7);
                                    }
                                    Unit.player.setState3(arg2);
                                    break;
                                case 9: {
                                    Unit u = Unit.findUnitById(arg2);
                                    if (u != null) {
                                        u.addFlag(0xC0);
                                        // finish() later snaps the view to this unit when a camera
                                        // line ran.
                                        Unit.player.cameraUnit = u;
                                        if (u.type == 48) {
                                            Game.setScene(4);
                                            Unit.player.setState3(17);
                                        } else if (u.type == 15 && u.stats[13] == 30) {
                                            Game.setScene(4);
                                            Unit.player.relocate(282, -1);
                                            Game.player.stopMoving();
                                            Unit.player.setState3(68);
                                            Unit.player.cameraUnit.counters[8] = 30720;
                                            Unit.player.cameraUnit.counters[9] = 40960;
                                            Unit.player.cameraUnit.counters[6] = Unit.player.cameraUnit.counters[8] + Game.keysHeld;
                                            Unit.player.cameraUnit.counters[7] = Unit.player.cameraUnit.counters[9] + Game.keyHoldTicks;
                                        }
                                        Game.markDirty();
                                    }
                                    break;
                                }
                                case 10: {
                                    Unit camUnit = Unit.player.cameraUnit;
                                    // Only type 48 has flag 0xC0 removed. The reference is cleared
                                    // for any type.
                                    if (camUnit != null && camUnit.type == 48) {
                                        camUnit.removeFlag(0xC0);
                                    }
                                    Unit.player.cameraUnit = null;
                                    Game.setScene(0);
                                    Unit.player.setState3(0);
                                    break;
                                }
                                case 11:
                                    Unit stalker = Unit.findUnitById(arg2);
                                    if (stalker != null) {
                                        PlayerCharacter.setTarget(stalker);
                                    }
                                    break;
                                case 12:
                                    Game.skipRequested = true;
                                    break;
                                case 13:
                                    Unit.cameraInput = arg2;
                                    break;
                                case 14:
                                    if (arg2 > 0) {
                                    // Only positive values are sent: 4 sends 12.
                                    Unit.sendOrder(arg2 * 3);
                                }
                                break;
                                case 15:
                                    Unit warp = Unit.findUnitById(arg2);
                                    if (warp != null && warp.type == 104) {
                                        warp.stats[11] = 0;
                                        warp.setState3(1);
                                    }
                                    break;
                                case 17:
                                Unit.scrollOffset = 0;
                                Unit.collectFlagged();
                                if (arg2 == 1) Unit.focusUnit2 = Unit.battleState;
                                else if (arg2 == 2) Unit.focusUnit2 = Unit.dragUnit;
                                else if (arg2 == 3) Unit.focusUnit2 = Game.activeSprite;
                                // With arg2 outside 1-3, focusUnit2 keeps its previous unit.
                                if (Unit.focusUnit2 != null) Unit.focusUnit2.counters[1] = 1;
                                break;
                            case 18:
                                Unit.scrollOffset = 0;
                                Unit.collectFlagged();
                                if (arg2 == 1) Unit.focusUnit2 = Unit.battleState;
                                else if (arg2 == 2) Unit.focusUnit2 = Unit.dragUnit;
                                else if (arg2 == 3) Unit.focusUnit2 = Game.activeSprite;
                                if (Unit.focusUnit2 != null) Unit.focusUnit2.counters[2] = 1;
                                break;
                                case 19: // Start timer
                                    // arg2 times 1000: 30 sets 30000.
                                    Game.countdownTime = arg2 * 1000;
                                    Game.countdownRunning = true;
                                    break;
                                case 20:
                                    Game.countdownTime += arg2 * 1000;
                                    break;
                                case 21:
                                    Game.countdownTime -= arg2 * 1000;
                                    break;
                                case 22:
                                    if (Game.isLevelFourAlt()) {
                                        // Mirrored when flipped: 5 gives -1280 or 1280.
                                        Game.angleOffset = -(arg2 << 8);
                                    } else {
                                        Game.angleOffset = arg2 << 8;
                                    }
                                    Game.targetAngle = Game.angleOffset;
                                    break;
                                case 23:
                                    Unit.player.counters[44] = arg2;
                                    break;
                                case 24:
                                    Game.stepScale = arg2;
                                    break;
                                case 25:
                                    // Shift by 4, so 10 gives 160, which is then copied to
                                    // counters[46].
                                    Unit.player.counters[45] = arg2 << 4;
                                    Unit.player.counters[46] = Unit.player.counters[45];
                                    break;
                                case 26: {
                                    Unit spawnTarget = Unit.findUnitById(arg2);
                                    if (spawnTarget != null) {
                                        spawnTarget.state = 7;
                                        Unit.player.insertSorted(spawnTarget);
                                    }
                                    break;
                                }
                                case 27: {
                                    int cnt2 = 0;
                                    // Fills Unit.buildings from index 0 with waypoints of kind 10
                                    // (arg 1), 11 (arg 2) or 12 (anything else), stopping at the
                                    // first null. Slots past the last match keep their old
                                    // contents.
                                    for (int i = 0; i < Waypoint.waypointCount && Waypoint.all[i] != null; i++) {
                                        if (arg2 == 1) {
                                            if (Waypoint.all[i].kind == 10) { Unit.buildings[cnt2] = Waypoint.all[i]; cnt2++; }
                                        } else if (arg2 == 2) {
                                            if (Waypoint.all[i].kind == 11) { Unit.buildings[cnt2] = Waypoint.all[i]; cnt2++; }
                                        } else {
                                            if (Waypoint.all[i].kind == 12) { Unit.buildings[cnt2] = Waypoint.all[i]; cnt2++; }
                                        }
                                    }
                                    break;
                                }
                                case 28:
                                    PlayerCharacter.currentMode = arg2;
                                    break;
                                case 31:
                                    Game.centreCountdown = arg2 * 1000;
                                    break;
                                case 32: {
                                    Unit mini = Unit.findUnitById(arg2);
                                    if (mini != null && mini.type == 45) {
                                        mini.stats[13] = 4;
                                    }
                                    break;
                                }
                                case 33:
                                    Game.spawnPoint = (short) arg2;
                                    break;
                                case 34: // Start timer if none is running
                                    // Only with a settings snapshot and no running timer. A
                                    // nonzero timer is left alone.
                                    if (SettingsState.snapshotTaken) {
                                        if (Game.countdownTime == 0) {
                                            Game.countdownTime = arg2 * 1000;
                                            Game.countdownRunning = true;
                                        }
                                    }
                                    break;
                                case 35:
                                    Unit followe = Unit.findUnitById(arg2);
                                    if (followe != null && followe.leader != null) {
                                        followe.leader.release();
                                    }
                                    break;
                            }
                        } else if (cnt == 3) {
                                    switch (sub) {
                                case 0: {
                                    Unit anim = Unit.findUnitById(arg2);
                                    if (anim != null) {
                                        anim.cooldown3 = arg3;
                                        anim.stats[9] = (short) arg3;
                                    }
                                    break;
                                }
                                case 1: {
                                    // Attach a script to a unit
                                    Unit dbus = Unit.findUnitById(arg2);
                                    int scriptIdx = findSlot(arg3);
                                    if (dbus != null && scriptIdx >= 0) {
                                        // Any existing runner on the unit is replaced. start()
                                        // loads it without an owner, and reset() sets step 0 so it
                                        // runs from its next execute().
                                        dbus.animation = new ScriptRunner();
                                        dbus.animation.start(scriptIdx);
                                        dbus.animation.reset();
                                    }
                                    break;
                                }
                                case 2:
                                    // Whole-unit coordinates are shifted into 8-bit fixed point.
                                    Unit.spawnBasic(arg2 << 8, arg3 << 8);
                                    break;
                                case 3:
                                    Unit.spawnAlternate(arg2 << 8, arg3 << 8);
                                    break;
                                case 4:
                                    Unit.spawnSpecial(arg2 << 8, arg3 << 8);
                                    break;
                                case 5:
                                    Unit.debugEnabled = true;
                                    Unit.cameraX = arg2;
                                    Unit.cameraY = arg3;
                                    break;
                                case 6: { // Give a unit a waypoint route
                                    Unit mover = Unit.findUnitById(arg2);
                                    if (mover != null) {
                                        Waypoint route = Waypoint.byIndex(arg3);
                                        if (mover.type == 48) {
                                            mover.setRoute(route);
                                        } else {
                                            mover.route = route;
                                            if (mover.type == 47) mover.state = 1;
                                        }
                                    }
                                    break;
                                }
                                case 7: { // Reduce unit HP by the given amount
                                    Unit damaged = Unit.findUnitById(arg2);
                                    if (damaged != null) {
                                        // Not clamped, so health can drop below 0.
                                        damaged.health -= arg3;
                                    }
                                    break;
                                }
                                case 8:
                                    Game.showTimedText(arg2, arg3);
                                    if (arg2 == 1072) {
                                        Unit.isPaused = true;
                                    }
                                    break;
                                case 9:
                                    Unit.setSpeedAndLimit(arg2, arg3);
                                    break;
                                case 11:
                                    Unit.spawnAt(24, arg2, arg3);
                                    break;
                                case 12: {
                                    Unit lupin = Unit.findUnitById(arg2);
                                    // The first matching condition wins: canTransition, then
                                    // isDead2, then type 104.
                                    if (lupin != null && lupin.canTransition()) {
                                        lupin.transitionTo(arg3);
                                    } else if (lupin != null && lupin.isDead2()) {
                                        lupin.transitionToStateTwo(arg3);
                                    } else if (lupin != null && lupin.type == 104) {
                                        lupin.setState3(arg3);
                                    }
                                    break;
                                }
                                case 13: {
                                    // Set the loop flag of a running unit script
                                    int ai = findSlot(arg2);
                                    // scriptId holds slot indices, so the id is mapped first. Only
                                    // the first unit running that script is changed. A nonzero
                                    // arg3 turns looping on.
                                    if (ai >= 0) {
                                        for (int i = 0; i < Unit.count; i++) {
                                            ScriptRunner anim = Unit.units[i].animation;
                                            if (anim != null && anim.scriptId == ai) {
                                                anim.bLooping = arg3 != 0;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 14: { // SetHookUnit
                                    Unit hook = Unit.findUnitById(arg2);
                                    Unit hookTarget = Unit.findUnitById(arg3);
                                    if (hook != null && hookTarget != null) {
                                        hook.target = hookTarget;
                                    }
                                    break;
                                }
                            }
                        }
                            }
                                break;
                            }
                        }
                    } else {
                        // 120 sets, 121 clears a flag bit
                        int bit = 1 << Game.readShort(line, pos);
                        pos += 2;
                        if (target != null) {
                            if (op == 0x78) {
                                target.addFlag(bit);
                            } else {
                                target.removeFlag(bit);
                            }
                        }
                    }
                } // end opcode loop
                    // A command above may have finished this runner. finish() nulls aOffset unless
                    // looping, so stop before it is indexed.
                    if (isFinished()) {
                        return;
                    }
                    // An entry is consumed once its step has come or passed. Until then it is
                    // re-read each tick, which lets the <= ops repeat. One entry per line is
                    // consumed per tick.
                    if (targetStep == curStep) {
                        aOffset[li] = pos;
                    } else if (targetStep < curStep) {
                        aOffset[li] = pos;
                    }
                    if (aOffset[li] < line.length - 2) {
                        ending = false;
                    }
                    // Apply position interpolation
                    if (nextX >= 0) {
                        // Each tick covers 1/(steps left + 1) of the remaining distance, so the
                        // move lands at the target step. Camera at 0 moving to x 100 with 4 steps
                        // left gives 25600 / 5 = 5120 this tick. The divisor is at least 1, since
                        // nextX is set only when curStep <= targetStep.
                        if (type == 1) {
                            int tx = cacheX << 8;
                            int ty = cacheY << 8;
                            Game.cameraLeft += (tx - Game.cameraLeft) / (nextX - curStep + 1);
                            Game.cameraTop += (ty - Game.cameraTop) / (nextX - curStep + 1);
                        } else if (target != null && !paused) {
                            int dx = ((cacheX << 8) - target.posX) / (nextX - curStep + 1);
                            int dy = ((cacheY << 8) - target.posY) / (nextX - curStep + 1);
                            target.posX += dx;
                            target.posY += dy;
                            target.addFlag(0x80000);
                            if (target == Unit.player && !Game.isCurrentCategoryOne()) {
                                Unit.player.renderFrame();
                            }
                        }
                    }
            } // if aOffset
        } // end for li
        // aPending is cleared at the top of each pass, so chaining happens only if a pass leaves
        // it set.
        if (aPending == -1) break;
        // Chain
        finish();
        // aPending is an index into Game.mapData, like scriptId. reset() then sets step 0 so the
        // chained script starts at once.
        start(aPending);
        reset();
        aPending = -1;
        // The chained script runs its first step in this same call, with one frame's worth of
        // time.
        dt = Game.frameDelay;
        } // end while(true)
        // Runs only when every line was exhausted in the final pass.
        if (ending) {
            finish();
        }
    }

    /**
     * Runs command op (100 and up) on operands at pos and returns its operand size from
     * Game.argOffsets. Callers advance by that size, however many bytes the case reads. Commands
     * run only on their exact step, except 102 while an input mode is set, which is polled every
     * tick.
     */
    private int executeCommand(int op, byte[] line, int pos,
                                int curStep, int targetStep) {
        int arg;
        arg = Game.argOffsets[op - 100];
        if (nMode < 0 || op != 102) {
            if (curStep != targetStep) return arg;
        }
        switch (op) {
            case 100:
                // Text boxes are skipped in skip mode. An id above 0 that resolves gives the box
                // to that unit; otherwise it becomes the global dialog. Four shorts follow the id.
                if (!bPending) {
                    // TextBox
                    Unit tu = null;
                    short unitId = Game.readShort(line, pos);
                    if (unitId > 0) tu = Unit.findUnitById(unitId);
                    if (tu == null) {
                        Game.dialog = null;
                        Game.dialog = new TextDialog();
                        Game.dialog.open(null, Game.sprites[1],
                            Game.readShort(line, pos + 2),
                            Game.readShort(line, pos + 4),
                            Game.readShort(line, pos + 6),
                            Game.readShort(line, pos + 8));
                    } else {
                        tu.animator = null;
                        tu.animator = new TextDialog();
                        tu.animator.open(tu, Game.sprites[1],
                            Game.readShort(line, pos + 2),
                            Game.readShort(line, pos + 4),
                            Game.readShort(line, pos + 6),
                            Game.readShort(line, pos + 8));
                    }
                }
                break;
            case 101: { // Start an input mode
                short x = Game.readShort(line, pos);
                pos += 2;
                short y = Game.readShort(line, pos);
                // nRepeatStep records the start so that 102 can count the steps since.
                nMode = x;
                nRepeatStep = curStep;
                int arg4 = Game.player.posX;
                // The spawn point is 0x6400 (100 << 8) above the player, or the fixed point
                // 0xA000, 0x7800 (160 and 120 << 8) when busy.
                int arg5 = Game.player.posY - 0x6400;
                if (Game.isCurrentCategoryOne()) { arg4 = 0xA000; arg5 = 0x7800; }
                // Mode 10 uses mount kind 0xBF, and other modes use kind 11 + mode. A failed
                // summon in mode 10 does nothing more.
                if (nMode == 10 && Game.player.summonMount(0xBF, arg4, arg5, -1, true)) {
                    Game.player.owner.addFlag(0x80000);
                    Game.combo = 0;
                    Game.player.retreatMount();
                } else if (nMode != 10) {
                    int unkType = 11 + nMode;
                    if (Game.player.summonMount(unkType, arg4, arg5, -1, true)) {
                        // A y of 0 or more sets stats[10] to 3 and gives a missing counters array
                        // a default of 100.
                        if (y >= 0) {
                            Game.player.owner.stats[10] = 3;
                            if (Game.player.owner.counters == null) {
                                Game.player.owner.counters = new int[1];
                                Game.player.owner.counters[0] = 0x64;
                            }
                        }
                        Game.player.owner.addFlag(0x80000);
                        Game.targetUnit = Unit.findUnitById(x);
                        Game.player.retreatMount();
                    }
                }
                Game.markDirty();
                // Clears the press state that 102 reads.
                bEngaged = false;
                bCommitted = false;
                break;
            }
            case 102: { // Resolve the input mode
                short x = Game.readShort(line, pos);
                pos += 2;
                short y = Game.readShort(line, pos);
                if (nMode == 10) {
                    // Mode 10 with no press: the 15th step after 101 commits to kind 0xC1. A press
                    // by step 20 summons 0xC0 instead, unless the mount already is 0xC0. A later
                    // press commits to 0xC1.
                    if (curStep < targetStep && !bEngaged && !bCommitted) {
                        int arg4 = Game.player.posX;
                        int arg5 = Game.player.posY - 0x6400;
                        if (Game.isCurrentCategoryOne()) { arg4 = 0xA000; arg5 = 0x7800; }
                        // Attack/crouch phases after 15 steps or on key press
                        if (curStep - nRepeatStep >= 15
                                || Game.isKeyJustPressed(0x4020)) {
                            int held = curStep - nRepeatStep;
                            if (Game.isKeyJustPressed(0x4020)) {
                                if (Game.player.owner.action != 0xC0) {
                                    if (held <= 20) {
                                        Game.player.summonMount(0xC0, arg4, arg5, 1, false);
                                        Game.player.retreatMount();
                                    } else {
                                        bCommitted = true;
                                        Game.resetAttack();
                                        Game.player.summonMount(0xC1, arg4, arg5, 1, false);
                                        Game.player.retreatMount();
                                    }
                                }
                            } else {
                                bCommitted = true;
                                Game.resetAttack();
                                Game.player.summonMount(0xC1, arg4, arg5, 1, false);
                                Game.player.retreatMount();
                            }
                        }
                    }
                    // The rest of mode 10 runs only on the target step.
                    if (curStep != targetStep) break;
                    // On completion
                    if (Game.isKeyJustPressed(0x4020)) {
                        bEngaged = true;
                        Game.resetAttack();
                    }
                    // Wait for the mount's animation to finish
                    if (Game.player.owner != null
                    && Game.player.owner.layer != null
                    && !Game.player.owner.isLocked()
                    && Game.player.owner.animStep != Game.player.owner.getFrameCount() - 1) {
                        // In mode 10 this path is reached only from the prescan, before the main
                        // loop's step++. So the step stays, and this is tried again next tick.
                        step--;
                        return arg;
                    }
                    Game.player.dismissMount();
                    ((Unit) Game.player).velX = 0;
                    Game.player.velY = 0;
                    // Engaged: an x of 0 or less ends without releasing or queuing; otherwise the
                    // mount is released and x is queued. Not engaged: a y below 0 ends quietly, a
                    // y of 0 hurts the player by 200, and a y above 0 releases the mount and
                    // queues x.
                    if (bEngaged) {
                        if (x <= 0) break;
                    if (Game.player.owner != null) {
                        Game.player.owner.release();
                        Game.player.owner = null;
                    }
                    } else {
                    if (y <= 0) {
                        if (y == 0) {
                            // Damage branch
                            if (Game.player.owner != null) {
                                Game.player.owner.release();
                                Game.player.owner = null;
                            }
                            Game.player.setPose(4);
                            Game.player.relocate(6, 1);
                            Game.player.health -= 200;
                            Game.startShake(6, 1, 10);
                            Game.player.addFlag(256);
                        }
                        break;
                    }
                    if (Game.player.owner != null) {
                        Game.player.owner.release();
                        Game.player.owner = null;
                    }
                    }
                    Game.queueAction(x);
                } else if (nMode == 2 && Game.isCurrentCategoryOne()) {
                    if (curStep < targetStep && !bEngaged && !bCommitted) {
                        for (int ki = 0; ki < Game.actionKeys.length; ki++) {
                            if (Game.isKeyDown(Game.actionKeys[nMode])) {
                                bEngaged = true;
                                Game.resetAttack();
                                break;
                            }
                        }
                    }
                    // One step before the target, a player who has not pressed gets kind 1 + mode.
                    if (curStep == targetStep - 1 && !bEngaged) {
                        int arg4 = Game.player.posX;
                        int arg5 = Game.player.posY - 0x6400;
                        if (Game.isCurrentCategoryOne()) { arg4 = 0xA000; arg5 = 0x7800; }
                        Game.player.summonMount(1 + nMode, arg4, arg5, 1, false);
                        Game.player.retreatMount();
                    }
                    if (curStep == targetStep) {
                        Game.player.dismissMount();
                        // Pressed queues x, not pressed queues y.
                        Game.queueAction(bEngaged ? x : y);
                    }
                } else {
                    // The summon below runs only on the tick the press is first seen. After that,
                    // bEngaged closes the outer test.
                    if (curStep < targetStep && !bEngaged && !bCommitted) {
                        for (int ki = 0; ki < Game.actionKeys.length; ki++) {
                            if (Game.isKeyDown(Game.actionKeys[nMode])) {
                                bEngaged = true;
                                Game.setAttacking(true);
                                break;
                            }
                        }
                        if (bEngaged && Game.canFire()) {
                            bCommitted = true;
                            Game.setAttacking(true);
                        }
                        if (bEngaged) {
                            Game.player.summonMount(0xD5 + nMode, Game.player.posX,
                                    Game.player.posY - 0x6400, 1, false);
                            Game.player.retreatMount();
                            Game.setAttacking(true);
                        }
                    }
                    if (curStep == targetStep - 1 && !bEngaged) {
                        int arg4 = Game.player.posX;
                        int arg5 = Game.player.posY - 0x6400;
                        if (Game.isCurrentCategoryOne()) { arg4 = 0xA000; arg5 = 0x7800; }
                        Game.player.summonMount(1 + nMode, arg4, arg5, 1, false);
                        Game.player.retreatMount();
                        Game.setAttacking(false);
                    }
                    if (curStep != targetStep) break;
                    // On completion
                    ((Unit) Game.player).velX = 0;
                    Game.player.velY = 0;
                    Game.queueAction(bEngaged ? x : y);
                }
                break;
            }
            case 104: // SetFlag
            case 105: { // ClearFlag
                short ai = Game.readShort(line, pos);
                Unit au = null;
                if (ai > 0) au = Unit.findUnitById(ai);
                pos += 2;
                short x = Game.readShort(line, pos);
                if (au != null) {
                    if (op == 104) {
                        au.addFlag(1 << x);
                    } else if (op == 105) {
                        au.removeFlag(1 << x);
                    }
                }
                break;
            }
            case 106: {
                int arg2 = Game.readByte(line, pos);
                pos++;
                // A second byte of 0 means instant.
                boolean instant = Game.readByte(line, pos) == 0;
                // Values 0-8 change stage, 9-31 trigger that event unless skipping, and 32 and up
                // do nothing.
                if (arg2 < 32) {
                    if (arg2 < 9) {
                        // Stage transition
                        Game.resetScroll();
                        // A pending event blocks only the transition. The view was reset
                        // regardless.
                        if (!Game.isScreenTapped()) {
                            // 2-6 pick a random stage using the same no-repeat rule as finish(),
                            // sharing lastRoll.
                            if (arg2 >= 2 && arg2 <= 6) {
                                // Random route selection
                                int s = Game.randomRange(2, 6);
                                if (lastRoll >= 0 && lastRoll == s) {
                                    if (lastRoll == 2) s = Game.randomRange(3, 6);
                                    else if (lastRoll == 6) s = Game.randomRange(2, 5);
                                    else s++;
                                }
                                lastRoll = s;
                                arg2 = s;
                            }
                            Game.playMusic(arg2, instant);
                        }
                        break;
                    }
                    if (!bPending) {
                        Game.activateSlot(arg2);
                    }
                }
                break;
            }
            case 107: {
                int ha = Game.readByte(line, pos);
                int hb = Game.readByte(line, pos + 1);
                int hc = Game.readByte(line, pos + 2);
                Game.startShake(ha, hb, hc);
                break;
            }
            case 108:
                Game.player.faceTowardX((Game.readShort(line, pos) << 8));
                break;
            case 111: {
                // Cursor position offset by 160 and 120 in 8-bit fixed point. The mount sits
                // 0x3200 (50 << 8) above it.
                int arg4 = Game.cameraRect[0] + 0xA000;
                int arg5 = Game.cameraRect[1] + 0x7800;
                Unit su = Unit.player;
                if (su.owner != null && su.target != null) {
                    // Reuse
                    su.owner.posX = arg4;
                    su.owner.posY = arg5 - 0x3200;
                    su.target.posX = arg4;
                    su.target.posY = arg5;
                } else {
                    // A new target starts with stats[14] at 50, inside the waiting range below.
                    Game.prepareSpawn();
                    su.trySummon(16, arg4, arg5 - 0x3200);
                    su.requestIdle();
                    su.target = Unit.createEntity(0, 0, 0x2A, -1, 146, 200, 100);
                    su.target.posX = arg4;
                    su.target.posY = arg5;
                    su.target.stats[14] = 0x32;
                }
                short zktHp = su.target.stats[14];
                short x = Game.readShort(line, pos);
                pos += 2;
                short y = Game.readShort(line, pos);
                // While stats[14] is 1-99 the command repeats: step-- makes the caller return and
                // rerun it next tick. 0 or below counts as dead, and 100 or more as not dead.
                if (zktHp > 0 && zktHp < 100) {
                    step--;
                    break;
                }
                boolean bZkDead = zktHp <= 0;
                // Flipped: alive releases the mount and queues x when nonzero, while dead hurts
                // the player by 200. Not flipped: queue y if dead, else x.
                if (Game.isLevelFourAlt()) {
                    if (!bZkDead) {
                        if (su.owner != null) {
                            su.owner.release();
                            su.owner = null;
                        }
                        if (x != 0) Game.queueAction(x);
                        Game.resetAttack();
                    } else {
                            if (su.owner != null) {
                                su.owner.release();
                                su.owner = null;
                            }
                            Game.player.setPose(4);
                            Game.player.relocate(6, 1);
                            Game.player.health -= 200;
                            Game.startShake(6, 1, 10);
                            Game.player.addFlag(256);
                            Game.resetAttack();
                    }
                } else {
                    Game.queueAction(bZkDead ? (int) y : (int) x);
                    Game.resetAttack();
                }
                // The target is released on every outcome that gets here.
                if (su.target != null) su.target.release();
                su.target = null;
                break;
                }

            // 112: set a rectangle on a type-0 unit
            case 112: {
                Unit factory = null;
                short id = Game.readShort(line, pos);
                if (id > 0) factory = Unit.findUnitById(id);
                pos += 2;
                short x1 = Game.readShort(line, pos);
                pos += 2;
                short y1 = Game.readShort(line, pos);
                pos += 2;
                short x2 = Game.readShort(line, pos);
                pos += 2;
                short y2 = Game.readShort(line, pos);

                if (factory != null && factory.type == 0) {
                    // The origin is stored in 8-bit fixed point and the size as raw differences.
                    // 10,20 to 50,60 gives 2560, 5120, 40, 40.
                    if (factory.counters == null) factory.counters = new int[4];
                    factory.counters[0] = x1 << 8;
                    factory.counters[1] = y1 << 8;
                    factory.counters[2] = x2 - x1;
                    factory.counters[3] = y2 - y1;
                }
                break;
            }

            // 113: spawn from the first frame that has an attack point
            case 113: {
                Unit pushable = null;
                short arg2 = Game.readShort(line, pos);
                if (arg2 > 0) pushable = Unit.findUnitById(arg2);
                pos += 2;
                short arg3 = Game.readShort(line, pos);
                Unit pusher = null;
                if (arg3 > 0) pusher = Unit.findUnitById(arg3);
                if (pushable != null && pusher != null) {
                    int stepCount2 = pushable.getFrameCount();
                    // Stops at the first frame for which checkFrame is true. The spawn
                    // below runs even if no frame matched.
                    for (int s = 0; s < stepCount2; s++) {
                        if (pushable.checkFrame(0, s)) break;
                    }
                    pushable.spawnAtPoint(pusher, pushable.posX + Unit.attackOffset[0],
                            pushable.posY + Unit.attackOffset[1], 11, 0, 0, 40, 2, 50);
                }
                break;
            }

            case 114: {
                int hp0 = Game.readInt(line, pos); pos += 4;
                int hp1 = Game.readInt(line, pos); pos += 4;
                // Operands are two 4-byte values, then a direction byte and a count byte.
                int dir  = Game.readByte(line, pos) & 0xFF; pos++;
                int cnt  = Game.readByte(line, pos) & 0xFF;
                Game.startColorFade(hp0, hp1, dir, cnt);
                break;
            }

            // 116: spawn at the first frame that passes the frame check
            case 116: {
                Unit src2 = null;
                short arg2 = Game.readShort(line, pos);
                if (arg2 > 0) src2 = Unit.findUnitById(arg2);
                pos += 2;
                short arg3 = Game.readShort(line, pos);
                Unit pusher2 = null;
                if (arg3 > 0) pusher2 = Unit.findUnitById(arg3);
                pos += 2;
                int flags = Game.readByte(line, pos) & 0xFF;
                if (src2 != null && pusher2 != null) {
                    int stepCount3 = src2.getFrameCount();
                    for (int s = 0; s < stepCount3; s++) {
                        if (src2.checkFrame(0, s)) {
                            int ax = src2.posX + Unit.attackOffset[0];
                            // Flags 4 uses the delayed spawn, and any other value goes to
                            // spawnSimple. Only the first passing frame spawns.
                            if (flags == 4) {
                                src2.spawnWithDelay(pusher2, ax, src2.posY, -Unit.attackOffset[1], 34, 0, 1, 5, -1, 11);
                                break;
                            }
                            src2.spawnSimple(pusher2, ax, src2.posY, -Unit.attackOffset[1], flags);
                            break;
                        }
                    }
                }
                break;
            }

            // 117: LinkEntity — set target2 on existing entity
            case 117: {
                Unit fromEnt = null, toEnt = null;
                short arg2172 = Game.readShort(line, pos); pos += 2;
                if (arg2172 > 0) fromEnt = Unit.findUnitById(arg2172);
                short arg3172 = Game.readShort(line, pos);
                if (arg3172 > 0) toEnt = Unit.findUnitById(arg3172);
                // An unresolved second id sets target2 to null.
                if (fromEnt != null) fromEnt.target2 = toEnt;
                break;
            }

            case 118: {
                Unit ovene = null;
                short lupinId = Game.readShort(line, pos);
                pos += 2;
                if (lupinId > 0) ovene = Unit.findUnitById(lupinId);
                if (ovene != null) {
                    int count172 = Game.readShort(line, pos);
                    ovene.initSprites();
                    Unit.hudSprites[2].setAnim(-1, -1);
                    // Count 0 puts the unit in state 7. Otherwise the count is stored and the unit
                    // enters state 6.
                    if (count172 == 0) {
                        ovene.state = 7;
                        ovene.relocate(0, -1);
                    } else {
                        ovene.counters[9] = count172;
                        ovene.state = 6;
                        ovene.counters[19] = 160;
                        ovene.counters[20] = -30;
                    }
                }
                break;
            }

            // 124: charged input on the player's mount; two result ids follow
            case 124: {
                int sx = Game.cameraRect[0] + 0xA000;
                int sy = Game.cameraRect[1] + 0x7800;
                if (Unit.player.owner != null && Unit.player.owner.isAttackable(32)
                        && Unit.player.target != null) {
                    Unit.player.owner.posX = sx;
                    Unit.player.owner.posY = sy - 0x3200;
                } else {
                    Unit.player.summonMount(0xBF, sx, sy - 0x3200, 1, false);
                    Unit.player.retreatMount();
                }
                int sTarget = Game.readShort(line, pos); pos += 2;
                int fTarget = Game.readShort(line, pos);

                // Kind 0xBF: step-- comes before the lock test, so every path here, including the
                // locked one, repeats next tick.
                if (Unit.player.owner.action == 0xBF) {
                    // Repeat this command on the next tick
                    step--;
                    if (Unit.player.owner.isLocked()) {
                        Game.queueAction(fTarget);
                        Unit.player.owner.relocate(0xC1, 1);
                        break;
                    }
                    if (Unit.player.owner.getStage() >= 3) {
                        if (Game.isKeyJustPressed(0x4020) || Game.isKeyDown(0x4020)) {
                            Unit.player.summonMount(0xC0, sx, sy - 0x3200, 1, false);
                            Unit.player.retreatMount();
                        } else if (Game.canFire()) {
                            Game.queueAction(fTarget);
                            Unit.player.owner.relocate(0xC1, 1);
                        }
                    }
                } else if (Unit.player.owner.action == 0xC0) {
                    // Kind 0xC0: locked queues sTarget and dismisses, which finishes the command.
                    // Otherwise it repeats, queuing fTarget on a tick without a press.
                    if (Unit.player.owner.isLocked()) {
                        Game.queueAction(sTarget);
                        Game.player.dismissMount();
                        break;
                    }
                    step--;
                    if (!Game.isKeyJustPressed(0x4020)) {
                        Game.queueAction(fTarget);
                        Unit.player.owner.relocate(0xC1, 1);
                    }
                } else if (Unit.player.owner.action == 0xC1) {
                    // Kind 0xC1 repeats until locked, then dismisses.
                    if (Unit.player.owner.isLocked()) {
                        Game.player.dismissMount();
                        break;
                    }
                    step--;
                }
                // Any other mount kind finishes the command at once.
                break;
            }

            case 125: {
                short arg2 = Game.readShort(line, pos);
                if (Unit.follower != null) Unit.follower.followTarget(arg2);
                break;
            }

            // 126: OR a value into a unit's stats[6]
            case 126: {
                Unit freezeTarget = null;
                short fid = Game.readShort(line, pos); pos += 2;
                if (fid > 0) freezeTarget = Unit.findUnitById(fid);
                short fval = Game.readShort(line, pos);
                if (freezeTarget != null) freezeTarget.stats[6] |= fval;
                break;
            }

            // Unknown ops only report their operand size.
            default: return arg;
        }
        return arg;
    }
}
