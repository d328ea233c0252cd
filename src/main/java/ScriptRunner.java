/**
 * Steps one script from Game.mapData. Each script line is a byte array of entries that are read in
 * order. aOffset holds each line's read position. A line is exhausted once that position reaches
 * its last two bytes, which store the starting position. step is -1 after load, 0 after reset and
 * -2 once finished.
 */
public final class ScriptRunner {

    /**
     * One read position per line of Game.mapData[scriptId]. load seeds each from the line's
     * trailing two bytes, and execute moves it past an entry only once that entry's target step is
     * reached or passed. finish sets it to null unless the script loops.
     */
    public int[]   aOffset;           // per-line read positions
    /**
     * Index into Game.mapData, also used to index Game.attributes; findSlot turns an attribute id
     * into this index. While it is -1, isRunning is false and isFinished is true.
     */
    public int     scriptId  = -1;    // Game.mapData index
    /**
     * execute increments this before it handles a step. Commands 102, 111 and 124 decrement it
     * again so that the same step repeats on the next tick.
     */
    public int     step;              // current step index
    /**
     * While paused and not skipping, execute returns at once: no skip checks run and no time is
     * accumulated. Pausing also stops unit moves from being interpolated.
     */
    public boolean paused;            // paused unless skipping
    /**
     * While true, execute ignores the per-step delay and advances one step on every call. Text
     * boxes (command 100) and sounds (command 106, values 9 to 31) are also suppressed.
     */
    public boolean skipping;          // skipping: steps run without delay
    // Last randomly chosen stage
    private static int lastRoll = -1;
    /**
     * When non-null, this unit replaces the line's target on type-3 lines, and on type-2 lines
     * whose unit has type 10. It also replaces the unit bound by ops 34-36, and ClearStun checks
     * it first. Set by load and cleared by finish unless the script loops.
     */
    private Unit  ownerUnit;  // owner context
    /**
     * Set on every tick in which a type-1 line is still live. finish reads it to choose how the
     * camera is restored. Only load, and so restart, clears it.
     */
    private boolean cameraLineRan;  // set while a camera line runs
    /**
     * Gathers scaled dt until it reaches Unit.STEP_TIME; execute then spends STEP_TIME of it on
     * one step.
     */
    private int   accum;       // timing accumulator
    /**
     * finish restarts the script instead of clearing it while this is set. Because load clears it,
     * a looping script has to set it again on every run, through op 32 value 0 or another script's
     * subcommand 13.
     */
    public boolean bLooping;    // auto-restart on finish
    /**
     * Cleared by load, restart and finish, so it lasts only until the current run ends.
     */
    public boolean skippable = false;  // skippable by key
    public boolean autoAdvance;           // skippable even while a dialog is open
    /**
     * execute clears it at the start of each pass and chains to the script index it holds when a
     * pass ends.
     */
    private int   pendingScript     = -1;     // pending script to chain
    /**
     * Set by command 101 from its first argument. Values 10 and 2 turn on the prescan in execute
     * and pick the matching branch of command 102.
     */
    private int   inputMode       = -1;     // input mode set by command 101
    /**
     * In mode 10, command 102 measures elapsed steps as curStep minus this value.
     */
    private int   inputModeStep = -1;     // step when the mode started
    /**
     * Set when the mode's key is seen. Command 101 clears it. Once it or bCommitted is set,
     * command 102 stops polling keys before the target step.
     */
    private boolean bEngaged  = false;  // pressed action key
    private boolean bCommitted = false; // pressed commit/attack key

    /**
     * The owner is always null here, and step stays -1, so nothing runs until reset or restart.
     * Outside category one, a player in state 6 is put back to state 0.
     */
    public final void start(int id) {
        load(id, null);
        if (Unit.player != null && !Game.isCurrentCategoryOne() && Unit.player.state == 6) {
            Unit.player.setState(0);
        }
    }

    /**
     * Puts every per-run field back to its default and rebuilds the read positions. Step -1 keeps
     * isRunning false until reset or restart sets step 0.
     */
    public final void load(int id, Unit owner) {
        ownerUnit = owner;
        step       = -1;
        accum      = 0;
        cameraLineRan   = false;
        bLooping   = false;
        skipping   = false;
        skippable = false;
        paused    = false;
        // One read position per line
        byte[][] script = Game.mapData[id];
        aOffset = null;
        // The array is sized to the script's line count on each load, so a different script gets
        // its own position table.
        aOffset = new int[script.length];
        for (int i = 0; i < script.length; i++) {
            byte[] line = script[i];
            // Last 2 bytes hold the line's starting position
            aOffset[i] = Game.readShort(line, line.length - 2);
        }
        // scriptId is set only after the positions are ready, so isRunning cannot become true with
        // a table that belongs to another script.
        scriptId = id;
    }

    /**
     * Reloads the same script with the same owner and resumes from step 0 at once. finish calls it
     * when bLooping is set, which means bLooping is false again after the reload.
     */
    public final void restart() {
        accum = 0;
            skippable = false;
        load(scriptId, ownerUnit);
        // load left step at -1; 0 makes the next execute handle step 0 without a reset.
        step = 0;
    }

    /**
     * Sets step to 0 so isRunning() turns true and the next execute() processes step 0. The player
     * clamp runs only for the runner that is Game.scriptRunner.
     */
    public final void reset() {
        skipping = false;
        step   = 0;
        // A countdown with no time left is stopped here, so a run that starts after the time has
        // expired does not keep it running.
        if (Game.countdownTime <= 0) {
            Game.countdownRunning = false;
        }

        if (Game.timeUp) {
            Unit.aggro = 0;
        }

        // The identity check keeps runners attached to units from clamping the player.
        if (Game.scriptRunner != null && Game.scriptRunner == this && Game.player.clampPending) {
            Game.player.clampToWorld();
        }
    }

    /**
     * Besides ending the run, this restores the camera after a camera line and either restarts a
     * looping script or frees the read positions and the owner.
     */
    public final void finish() {
        skippable = false;
        // Opening script intercept — random stage transition
        if (Game.levelIndex == 0 && skipping
                && Game.attributes[scriptId] == 2848) {
            int s = Game.randomRange(2, 6);
            if (lastRoll >= 0 && lastRoll == s) {
                if (lastRoll == 2) s = Game.randomRange(3, 6);
                else if (lastRoll == 6) s = Game.randomRange(2, 5);
                else s++;
            }
            lastRoll = s;
            Game.playMusic(s, false);
        }
        skipping = false;
        // Step -2 makes isFinished true and isRunning false. execute checks isFinished after each
        // line, so a finish in the middle of a pass ends that pass.
        step    = -2;
        // Only for the global runner, a player in state 9 or 37 gets one gravity move as the
        // script ends.
        if ((Game.player.state == 9 || Game.player.state == 37) && Game.scriptRunner == this) {
            Game.player.moveWithGravity();
        }
        // cameraUnit is the camera unit chosen by two-argument subcommand 9 and cleared by
        // subcommand 10.
        Unit cam = Unit.player.cameraUnit;
        // cameraLineRan means a camera line ran. With a camera unit the view snaps to it. Otherwise,
        // units outside the player's wideBounds lose flag 64 and are dropped, and the scene goes to 7
        // or 0.
        if (cameraLineRan && cam != null) {
            cam.snapToUnit();
            Game.setCameraMode(4);
        } else if (cameraLineRan) {
            if (Unit.focusUnit != null && !Unit.rectsOverlap(Unit.player.wideBounds, Unit.focusUnit.bounds)) {
                Unit.focusUnit.removeFlag(64);
                Unit.focusUnit = null;
            }
            if (Unit.secondFocusUnit != null && !Unit.rectsOverlap(Unit.player.wideBounds, Unit.secondFocusUnit.bounds)) {
                Unit.secondFocusUnit.removeFlag(64);
                Unit.secondFocusUnit = null;
            }
            if (Game.player != null && Game.player.isPlayerActive()) {
                Game.setCameraMode(7);
                Game.markDirty();
            } else {
                Game.setCameraMode(0);
            }
        }
        // Restarting here, before aOffset and ownerUnit are cleared, keeps the loop going with the
        // same owner.
        if (bLooping) {
            restart();
            return;
        }
        // With aOffset null and step -2, execute returns at its step check, so this runner is
        // inert until loaded again.
        aOffset     = null;
        ownerUnit  = null;
    }

    public final void pause() {
        paused = true;
    }

    public final void unpause() {
        paused = false;
    }

    // Find script slot by ID
    public static int findSlot(int id) {
        if (id <= 0) return -1;
        for (int i = 0; i < Game.attributes.length; i++) {
            if (Game.attributes[i] == id) return i;
        }
        return -1;
    }

    /**
     * True only between reset (or restart) and finish. After load alone, step -1 keeps it false.
     */
    public final boolean isRunning() {
        return scriptId >= 0 && step >= 0;
    }

    public final boolean isFinished() {
        // A runner that was never loaded counts as finished.
        if (scriptId < 0) return true;
        return step == -2;
    }

    // Runs one tick; repeats while a chained script is pending
    public final void execute(int dt) {
        // ending starts true on each pass. Any line that still has entries left after the pass
        // clears it, and if it stays true the script finishes after the loop.
        boolean ending;
        // The loop runs again only when pendingScript holds a script index at the end of a pass. That
        // script is then chained in and given one frame's delay as dt.
        while (true) {
            // Inside the loop, so a chained script also stops here if the runner is paused.
            if (paused && !skipping) return;

        pendingScript = -1;
        // Set by ops 34-36 and read by the argument code they fall into. Being per pass, a binding
        // never carries into the next tick.
        Unit boundUnit = null;

        // Skip requests
        if (Unit.isBitSet(Game.flags, 2) && Game.levelIndex == 0 &&
            (Game.attributes[scriptId] == 1
             || Game.attributes[scriptId] == 2848)) {
            skipping = true;
        }

        // skippable is set by op 32 with value 1. Only then do key 2, the 0x10000 key or a
        // pending event start skipping.
        if (skippable && (Game.keySnapshot[2] > 0
                || Game.isKeyDown(0x10000) || Game.isScreenTapped())) {
            // The sound plays only for the 0x10000 key, not for key 2 or a tap.
            if (Game.isKeyDown(0x10000)) Game.playSound(22);
            skipping = true;
            // Skipping on level 0 also turns debugEnabled off.
            if (Game.levelIndex == 0) Unit.debugEnabled = false;
            Game.markDirty();
        }

        // Death fallback
        if (!Game.isCurrentCategoryOne() && Game.player != null && Game.player.health <= 0) {
            Game.playSound(15);
            finish();
        }

        // Input mode prescan
        if (inputMode != -1 && (inputMode == 10 || inputMode == 2)) {
            byte[][] lines = Game.mapData[scriptId];
            // curStep here is the step before this tick's increment, the same value the main loop
            // compares against.
            int curStep = step;
            for (int li = 0; li < lines.length; li++) {
                byte[] line = lines[li];
                int pos = 0;
                pos++;
                // Byte 0 is the line type. Bytes 0 and 1 are passed over, and types 2 and 3 then
                // carry a two-byte unit id, which the main loop reads at offset 2.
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
                for (int entry = 0; entry < subCount; entry++) {
                    // Target step
                    short tStep = (short) ((line[pos] & 0xFF) + ((line[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    // Opcode count
                    byte opCount = line[pos++];
                    for (int k = 0; k < opCount; k++) {
                        // Scan for mode-relevant opcode
                        int op = line[pos++] & 0xFF;
                        // Consume operands per opcode (for scan only)
                        if (op >= 100) {
                            if (op == 102 && (inputMode == 10 || inputMode == 2)) {
                                // executeCommand returns the same Game.argOffsets size as the else
                                // branch, so pos advances identically either way.
                                pos += executeCommand(op, line, pos, curStep, tStep);
                            } else {
                                pos += Game.argOffsets[op - 100];
                            }
                        } else switch (op) {
                            // These moves carry an x and a y short.
                            case 11: case 12: case 21: case 31: case 41:
                                pos += 2; // arg1
                                pos += 2; // arg2
                                break;
                            // An animation short followed by an orientation byte.
                            case 22: case 42:
                                pos += 3;
                                break;
                            // A four-byte flag value.
                            case 23: case 24: case 43: case 44:
                                pos += 4;
                                break;
                            case 32:
                                pos += 2;
                                break;
                            case 34: case 35: case 36:
                                // The unit id plus one to three arguments: op 34 skips 4 bytes, 35
                                // skips 6, 36 skips 8.
                                pos += 2 + (((op - 34) % 3 + 1) << 1);
                                break;
                            case 37: case 38: case 39:
                                // One to three arguments with no id: op 37 skips 2 bytes, 38 skips
                                // 4, 39 skips 6.
                                pos += ((op - 34) % 3 + 1) << 1;
                                break;
                        }
                    }
                }
            }
        } // end mode prescan

        // Returns before ending is set, so an idle or finished runner never calls finish from
        // here.
        if (scriptId < 0 || step < 0) return;

        ending = true;
        byte[][] lines = Game.mapData[scriptId];
        int curStep = step;
        Unit target = null;

        // Scales dt by a percentage. Speed 50 with dt 40 gives 20. A speed of 0 or below leaves dt
        // as it is.
        if (Unit.getSpeed() != 100 && Unit.getSpeed() > 0) {
            dt = dt * Unit.getSpeed() / 100;
        }

        // Per-step timing
        if (!skipping && accum < Unit.STEP_TIME) {
            accum += dt;
            return;
        }
        // At most one step per tick, and leftover time carries over. With STEP_TIME 100, accum 120
        // and dt 30 leave accum at 50 after the step.
        accum = accum - Unit.STEP_TIME + dt;
        // step moves ahead while curStep keeps the old value. Entries compare against curStep, so
        // the first pass after reset handles step 0.
        step++;

        // Lines are handled in order, and each one reads only the entry at its saved position.
        for (int li = 0; li < lines.length; li++) {
            target = null;
            byte[] line = lines[li];
            // A line whose position has reached its trailing two bytes has no entries left and is
            // skipped.
            if (aOffset[li] < line.length - 2) {
                byte type = line[0];
                switch (type) {
                    case 1: // Camera
                        // The camera mode is set again on every tick while a camera line still has
                        // entries, and the line's moves drive cameraLeft and cameraTop.
                        Game.setCameraMode(1);
                        cameraLineRan = true;
                        break;
                    case 2: { // UnitByID
                        // The unit id sits at bytes 2-3, as the prescan's layout also assumes.
                        int unitId = Game.readShort(line, 2);
                        Unit bound = Unit.findUnitById(unitId);
                        if (ownerUnit != null && bound != null && bound.type == 10) {
                            target = ownerUnit;
                        } else {
                            target = bound;
                        }
                        if (curStep == 0 && target != null) {
                            // On step 0 the target's two low flag bits are cleared; -4 is ~3.
                            target.flags &= -4;
                        }
                        break;
                    }
                    case 3: { // ByIndex
                        int key = (Game.readShort(line, 2) << 16)
                                + (scriptId << 8) + li;
                        if (ownerUnit != null) {
                            target = ownerUnit;
                        } else {
                            target = Unit.findUnitById(key);
                        }
                        break;
                    }
                }
                // Parse opcodes
                int pos = aOffset[li];
                // Interpolation target
                int destX = 0;
                // destX and destY take the move destination in whole units. The interpolation
                // shifts them by 8.
                int destY = 0;
                // Stays -1 unless a move op in this entry is still before its target step, and
                // only then does interpolation run after the ops.
                short moveEndStep = -1;
                // Step at which this entry completes
                short targetStep = (short) ((line[pos] & 0xFF) + ((line[pos + 1] & 0xFF) << 8));
                pos += 2;
                // Opcode count
                byte opCount = line[pos++];
                for (int k = 0; k < opCount; k++) {
                    int op = line[pos++] & 0xFF;
                    // Ease stats[11] toward a value until the target step
                    if (op == 0x77) {
                        short thrust = Game.readShort(line, pos);
                        pos += 2;
                        // Closes 1/duration of the gap. With stats[11] at 100, thrust 40,
                        // targetStep 7 and curStep 4, the duration is 4 and the value becomes 100
                        // + (40 - 100) / 4 = 85. On the final step the duration is 1 and the value
                        // lands exactly.
                        if (curStep <= targetStep) {
                            int duration = targetStep - curStep + 1;
                            if (target != null) {
                                // A negative value is treated as unset and starts from 100.
                                if (target.stats[11] < 0) target.stats[11] = 100;
                                target.stats[11] += (thrust - target.stats[11]) / duration;
                            }
                        }
                    } else if (op == 0x67) {
                        // Same, on a unit given by id
                        target = null;
                        short unitId = Game.readShort(line, pos);
                        if (unitId > 0) {
                            target = Unit.findUnitById(unitId);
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
                        int bit;
                        if (op == 0x7A) {
                            // Stores a single-bit mask. An argument of 3 gives 8.
                            bit = 1 << Game.readShort(line, pos);
                            pos += 2;
                            if (target != null) {
                                target.stats[16] = (short) bit;
                            }
                        } else if (op == 0x7F) { // ClearStun
                            // The argument is skipped unread. -33 and -257 clear bits 32 and 256,
                            // on the owner if it is frozen, otherwise on the target if that is
                            // frozen.
                            pos += 2; // readShort
                            if (ownerUnit != null && ownerUnit.isFrozen()) {
                                ownerUnit.stats[22] &= -33;
                                ownerUnit.stats[22] &= -257;
                            } else if (target != null && target.isFrozen()) {
                                target.stats[22] &= -33;
                                target.stats[22] &= -257;
                            }
                        } else if (op == 0x7B) {
                            bit = 1 << Game.readShort(line, pos);
                            pos += 2;
                            // Replaces Game.flagMask with one bit. Subcommand 0 of ops 37-39
                            // clears it to 0.
                            Game.flagMask = bit;
                        } else if (op >= 100) {
                            if (op == 102 && (inputMode == 10 || inputMode == 2)) {
                                // In modes 10 and 2 the prescan has already run this 102 this
                                // tick, so only its arguments are skipped.
                                pos += Game.argOffsets[op - 100];
                            } else {
                                pos += executeCommand(op, line, pos, curStep, targetStep);
                                // step was already incremented, so it equals targetStep when the
                                // command decremented it to wait at its target step. It also
                                // equals targetStep on the tick just before that step. Returning
                                // then leaves this line's position, the remaining lines and the
                                // finish check untouched. Example: targetStep 5, curStep 5, step
                                // 6; op 111 waits, step becomes 5, and the pass returns.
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
                                // Once the target step has passed, the arguments are read but no
                                // move is set.
                                if (curStep <= targetStep) {
                                    destX = x;
                                    destY = y;
                                    // Op 12 names the view's centre. Taking off half of a 320x240
                                    // view turns x 400, y 300 into a top-left corner of 240, 180.
                                    if (op == 12) {
                                        destX -= 160;
                                        destY -= 120;
                                    }
                                    if (op == 11 || op == 12) {
                                        // Ops 11 and 12 keep the view within [0, width - 320] and
                                        // [0, height - 240] taken from Sprite.layerInfo[0]. Unlimited
                                        // range lifts the x cap.
                                        destX = Game.clamp(destX, 0, Game.isCurrentCategoryOne() ? 99999999 : Sprite.layerInfo[0][5] - 320);
                                        destY = Game.clamp(destY, 0, Sprite.layerInfo[0][6] - 240);
                                    }
                                    // A later move op in the same entry overwrites destX, destY
                                    // and this value, so only the last move takes effect.
                                    moveEndStep = targetStep;
                                }
                                break;
                            }
                            case 22:
                            case 42: {
                                // Fires once: the entry is consumed on the same tick its target
                                // step is reached.
                                if (targetStep <= curStep) {
                                    short anim = Game.readShort(line, pos);
                                    byte orientation = Game.readByte(line, pos + 2);
                                    if (target != null && target.layer != null) {
                                        // Orientation byte 0 maps to direction 1, and any other
                                        // value to -1. Units without a layer are skipped.
                                        target.startAnimation(anim, orientation == 0 ? 1 : -1);
                                        if (Game.isCurrentCategoryOne()
                                                && target.layer == Game.sprites[29]
                                                && anim == 18) {
                                            Game.playSound(24);
                                        }
                                    }
                                }
                                // The three argument bytes are skipped even when the op does not
                                // fire, so later ops in the entry stay aligned.
                                pos += 3;
                                break;
                            }
                            case 23:
                            case 43: {
                                if (targetStep <= curStep) {
                                    // A four-byte mask ORed into the target's flags once the
                                    // target step is reached.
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
                                    // A four-byte mask whose bits are cleared from the target's
                                    // flags once the target step is reached.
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
                                // Subcommands fire only on the exact target step. Values without a
                                // case do nothing.
                                if (targetStep == curStep) {
                                    switch (Game.readShort(line, pos)) {
                                        case 0:
                                            bLooping = true;
                                            break;
                                        case 1:
                                            skippable = true;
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
                                Game.playSound(15);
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
                                            Game.stopShake();
                                            break;
                                    }
                                }
                                // The argument is always consumed, whether or not it fired.
                                pos += 2; // readShort
                                break;
                            // 34-36 first bind a unit by id
                            case 34:
                            case 35:
                            case 36: {
                                int unitId = (line[pos] & 0xFF) + ((line[pos + 1] & 0xFF) << 8);
                                pos += 2;
                                // An owner takes the place of the id lookup, so a runner with an
                                // owner always binds a unit here.
                                if (ownerUnit != null) {
                                    boundUnit = ownerUnit;
                                } else {
                                    boundUnit = Unit.findUnitById(unitId);
                                }
                            }
                            // 34-39 read one to three arguments
                            case 37:
                            case 38:
                            case 39: {
                                // (op - 34) % 3 + 1 gives 1 for 34 and 37, 2 for 35 and 38, and 3
                                // for 36 and 39.
                                int num = (op - 34) % 3 + 1;
                                int a3 = -1, a2 = -1, a1 = -1;
                                if (num >= 1) {
                                    // Read without a short cast, so each argument lies in 0..65535
                                    // and can never be negative, unlike readShort values
                                    // elsewhere.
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
                                    // Clearing the binding here keeps it from cancelling a later
                                    // 37-39 in the same pass.
                                    boundUnit = null;
                            } else if (targetStep == curStep) {
                                int sub = a1;
                                int cnt = num;
                                int arg2 = a2;
                                int arg3 = a3;
                                // One argument: a1 picks a global action.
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
                                                // Alarms enemies and sends the boss back to
                                                // patrolling with no attack target. Nothing happens
                                                // without a boss.
                                                if (Unit.bossEnemy != null) {
                                                    Enemy.alarmed = true;
                                                    Unit.bossEnemy.attackTarget = null;
                                                    Unit.bossEnemy.patrolling = true;
                                                }
                                                break;
                                            case 11:
                                                if (Unit.bossEnemy != null) Unit.bossEnemy.speed2 = 5120;
                                                break;
                                            case 12:
                                                if (Unit.bossEnemy != null) Unit.bossEnemy.speed2 = 12800;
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
                                            // When auto-attack turns on, the drag unit restarts
                                            // animation 0. Turning it off changes nothing else.
                                            if (Unit.autoAttack) {
                                                Unit.dragUnit.startAnimation(0, -1);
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
                                            // Subcommands 29 and 30 do nothing unless
                                            // isLevelFourAlt holds.
                                            if (Game.isLevelFourAlt()) {
                                                Game.player.counters[4] = 1;
                                                Game.player.setPose(10);
                                                // The subtraction binds before the shift: (keyHoldTicks -
                                                // 30) << 8. 40960 and 30720 are 160 << 8 and 120 <<
                                                // 8.
                                                Game.player.counters[0] = -(Game.keysHeld << 8) + 40960;
                                                // Example: keysHeld 10 gives 40960 - 2560 = 38400;
                                                // keyHoldTicks 50 gives 30720 - (20 << 8) = 25600.
                                                Game.player.counters[1] = -(Game.keyHoldTicks - 30 << 8) + 30720;
                                            }
                                            break;
                                        case 30:
                                            if (Game.isLevelFourAlt()) {
                                                Game.player.counters[4] = 0;
                                                Game.player.startAnimation(0, -1);
                                                Game.player.setPose(1);
                                            }
                                            break;
                                        // 0xA0 << 8 is 40960, which is 160 << 8.
                                        case 31: if (Game.player != null) Game.player.posX = 0xA0 << 8; break;
                                        case 32: Game.debugFlag = !Game.debugFlag; break;
                                        case 33: Unit.cooldownTimer = -1; break;
                                        case 34: Unit.startCountdown(); break;
                                    }
                                } else if (cnt == 2) {
                                    // Two arguments: sub picks the action and arg2 is its operand,
                                    // mostly a unit id.
                                    switch (sub) {
                                case 0:
                                    // This is the percentage that execute applies to dt.
                                    Unit.setSpeed(arg2);
                                    break;
                                case 1: {
                                    Unit u = Unit.findUnitById(arg2);
                                    if (u != null) {
                                        u.release();
                                        // Subcommand 1 clears freezeFlag and subcommand 2 sets it,
                                        // in both cases only when the unit's action is 125 and
                                        // player counter 27 is positive.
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
                                        int slot = findSlot(arg2);
                                        // Stores the id itself, not the slot that findSlot found.
                                        if (slot >= 0) Game.focusIndex = arg2;
                                    }
                                    break;
                                }
                                case 3: {
                                    Unit u = Unit.findUnitById(arg2);
                                    if (u != null) {
                                        u.releaseWithScript();
                                    }
                                    break;
                                }
                                case 4: // Damage the player, leaving at least 1
                                    // Example: health 50 with arg2 80 leaves 1.
                                    Game.player.health = Math.max(Game.player.health - arg2, 1);
                                    Game.playSound(12);
                                    if (!Game.hasItem()) {
                                        Game.clearSlot();
                                    }
                                    break;
                                case 5:
                                    Unit boss = Unit.findUnitById(arg2);
                                    if (boss == null) break;
                                    // Type 45 fills bossUnit, type 95 secondBossUnit, and any
                                    // other type linkedUnit.
                                    if (boss.type == 45) {
                                        Unit.player.bossUnit = boss;
                                        break;
                                    } else if (boss.type == 95) {
                                        Unit.player.secondBossUnit = boss;
                                    } else {
                                        Unit.player.linkedUnit = boss;
                                    }
                                    break;
                                case 6:
                                    Unit.globals.startAnimation(arg2, -1);
                                    break;
                                case 7:
                                    // Shifted by 8, so 3 becomes 768. Subcommands 1 and 2 test
                                    // this same counter.
                                    Unit.player.counters[27] = arg2 << 8;
                                    Unit.player.ridingUnit = null;
                                    break;
                                case 8:
                                    if (arg2 == 69) {
                                        Unit.aggro = 0;
                                        // The map view: the hero's arrows move the camera (mode 7).
                                        Game.setCameraMode(7);
                                    }
                                    Unit.player.setState(arg2);
                                    break;
                                case 9: {
                                    Unit u = Unit.findUnitById(arg2);
                                    if (u != null) {
                                        // 0xC0 sets flags 64 and 128. finish snaps to this camera
                                        // unit when a camera line ran.
                                        u.addFlag(0xC0);
                                        Unit.player.cameraUnit = u;
                                        if (u.type == 48) {
                                            Game.setCameraMode(4);
                                            Unit.player.setState(17);
                                        } else if (u.type == 15 && u.stats[13] == 30) {
                                            Game.setCameraMode(4);
                                            Unit.player.startAnimation(282, -1);
                                            Game.player.stopMoving();
                                            Unit.player.setState(68);
                                            // 30720 is 120 << 8 and 40960 is 160 << 8. The next
                                            // two counters add the live key values to them.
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
                                    // Only a type-48 camera unit loses its 0xC0 flags. The unit
                                    // pointer, camera mode and player state are reset for any
                                    // type.
                                    if (camUnit != null && camUnit.type == 48) {
                                        camUnit.removeFlag(0xC0);
                                    }
                                    Unit.player.cameraUnit = null;
                                    Game.setCameraMode(0);
                                    Unit.player.setState(0);
                                    break;
                                }
                                case 11:
                                    Unit stalker = Unit.findUnitById(arg2);
                                    if (stalker != null) {
                                        PlayerCharacter.setCameraPartner(stalker);
                                    }
                                    break;
                                case 12:
                                    Game.skipRequested = true;
                                    break;
                                case 13:
                                    Unit.cameraInput = arg2;
                                    break;
                                case 14:
                                    // Arguments are unsigned, so only 0 is skipped. An argument of
                                    // 2 sends order 6.
                                    if (arg2 > 0) {
                                    Unit.sendOrder(arg2 * 3);
                                }
                                break;
                                case 15:
                                    Unit warp = Unit.findUnitById(arg2);
                                    if (warp != null && warp.type == 104) {
                                        warp.stats[11] = 0;
                                        warp.setState(1);
                                    }
                                    break;
                                case 17:
                                Unit.scrollOffset = 0;
                                Unit.collectFlagged();
                                // Subcommands 17 and 18 share this selection and differ only in
                                // the counter they set, 1 or 2.
                                if (arg2 == 1) Unit.markedUnit = Unit.bossEnemy;
                                else if (arg2 == 2) Unit.markedUnit = Unit.dragUnit;
                                else if (arg2 == 3) Unit.markedUnit = Game.activeSprite;
                                // With arg2 outside 1-3, markedUnit keeps its previous unit.
                                if (Unit.markedUnit != null) Unit.markedUnit.counters[1] = 1;
                                break;
                            case 18:
                                Unit.scrollOffset = 0;
                                Unit.collectFlagged();
                                if (arg2 == 1) Unit.markedUnit = Unit.bossEnemy;
                                else if (arg2 == 2) Unit.markedUnit = Unit.dragUnit;
                                else if (arg2 == 3) Unit.markedUnit = Game.activeSprite;
                                if (Unit.markedUnit != null) Unit.markedUnit.counters[2] = 1;
                                break;
                                case 19: // Start timer
                                    // The argument is multiplied by 1000, so 30 gives 30000. reset
                                    // stops the countdown once this reaches 0 or below.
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
                                        // Example: 10 gives 2560, negated to -2560 when
                                        // isLevelFourAlt holds.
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
                                    // Shifted by 4, so 3 gives 48. Counter 46 starts equal to it.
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
                                    int count = 0;
                                    // Fills Unit.buildings from index 0 with waypoints of kind 10
                                    // (arg2 1), 11 (arg2 2) or 12 (any other value). The scan
                                    // stops at waypointCount or at the first null. Slots past the
                                    // new count keep their old contents.
                                    for (int i = 0; i < Waypoint.waypointCount && Waypoint.all[i] != null; i++) {
                                        if (arg2 == 1) {
                                            if (Waypoint.all[i].kind == 10) { Unit.buildings[count] = Waypoint.all[i]; count++; }
                                        } else if (arg2 == 2) {
                                            if (Waypoint.all[i].kind == 11) { Unit.buildings[count] = Waypoint.all[i]; count++; }
                                        } else {
                                            if (Waypoint.all[i].kind == 12) { Unit.buildings[count] = Waypoint.all[i]; count++; }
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
                                    // The cast wraps values above 32767: 40000 becomes -25536.
                                    Game.spawnPoint = (short) arg2;
                                    break;
                                case 34: // Start timer if none is running
                                    // Starts only when snapshotTaken is set and the countdown is
                                    // exactly 0, so a running or negative countdown is left alone.
                                    if (SettingsState.snapshotTaken) {
                                        if (Game.countdownTime == 0) {
                                            Game.countdownTime = arg2 * 1000;
                                            Game.countdownRunning = true;
                                        }
                                    }
                                    break;
                                case 35:
                                    Unit follower = Unit.findUnitById(arg2);
                                    // Releases the unit's leader, not the unit itself.
                                    if (follower != null && follower.leader != null) {
                                        follower.leader.release();
                                    }
                                    break;
                            }
                        } else if (cnt == 3) {
                                    // Three arguments: sub picks the action, with arg2 and arg3 as
                                    // operands.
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
                                    Unit unit = Unit.findUnitById(arg2);
                                    int scriptIdx = findSlot(arg3);
                                    if (unit != null && scriptIdx >= 0) {
                                        unit.script = new ScriptRunner();
                                        // start loads with no owner, so the new runner's owner is
                                        // null even though it belongs to the unit. reset then sets
                                        // step 0, so the runner begins at step 0 whenever its own
                                        // execute is called.
                                        unit.script.start(scriptIdx);
                                        unit.script.reset();
                                    }
                                    break;
                                }
                                case 2:
                                    // Positions are shifted by 8, so 100 becomes 25600.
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
                                    // Unlike the spawn positions, these coordinates are stored
                                    // unshifted.
                                    Unit.cameraX = arg2;
                                    Unit.cameraY = arg3;
                                    break;
                                case 6: { // Give a unit a waypoint route
                                    Unit mover = Unit.findUnitById(arg2);
                                    if (mover != null) {
                                        Waypoint route = Waypoint.byIndex(arg3);
                                        // Type 48 goes through setRoute. Other types get the route
                                        // assigned directly, and type 47 is also put in state 1.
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
                                        // No clamping, so health can drop below zero here.
                                        damaged.health -= arg3;
                                    }
                                    break;
                                }
                                case 8:
                                    Game.showTimedText(arg2, arg3);
                                    // Text id 1072 also sets Unit.isPaused.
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
                                    Unit unit = Unit.findUnitById(arg2);
                                    // The first matching condition wins: canTransition, then
                                    // isDeadWithoutScript, then type 104.
                                    if (unit != null && unit.canTransition()) {
                                        unit.transitionTo(arg3);
                                    } else if (unit != null && unit.isDeadWithoutScript()) {
                                        unit.transitionToStateTwo(arg3);
                                    } else if (unit != null && unit.type == 104) {
                                        unit.setState(arg3);
                                    }
                                    break;
                                }
                                case 13: {
                                    // Set the loop flag of a running unit script
                                    int slot = findSlot(arg2);
                                    if (slot >= 0) {
                                        // Only the first unit whose runner has this slot is
                                        // changed, because of the break. The loop runs up to
                                        // Unit.count.
                                        for (int i = 0; i < Unit.count; i++) {
                                            ScriptRunner anim = Unit.units[i].script;
                                            if (anim != null && anim.scriptId == slot) {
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
                                        // Both ids must resolve, otherwise the hook's target is
                                        // left unchanged.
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
                                // The argument is a bit index: 5 adds or removes flag 32.
                                target.addFlag(bit);
                            } else {
                                target.removeFlag(bit);
                            }
                        }
                    }
                } // end opcode loop
                    // A finish that happens while this line's ops run ends the pass here. Without
                    // looping, finish has set aOffset to null, so the writes below could not be
                    // made.
                    if (isFinished()) {
                        return;
                    }
                    // Both branches advance, so an entry is consumed as soon as curStep reaches or
                    // passes its target step. Before that, pos is discarded and the same entry is
                    // read again on the next tick.
                    if (targetStep == curStep) {
                        aOffset[li] = pos;
                    } else if (targetStep < curStep) {
                        aOffset[li] = pos;
                    }
                    // Checked after advancing, so a line whose last entry completes on this tick
                    // does not hold off the finish.
                    if (aOffset[li] < line.length - 2) {
                        ending = false;
                    }
                    // Apply position interpolation
                    if (moveEndStep >= 0) {
                        // Each tick covers 1/(steps left + 1) of the remaining distance, so the
                        // move lands at the target step. Camera at 0 moving to x 100 with 4 steps
                        // left gives 25600 / 5 = 5120 this tick. The divisor is at least 1, since
                        // moveEndStep is set only when curStep <= targetStep.
                        if (type == 1) {
                            // Destinations are in whole units and are shifted into the same 8-bit
                            // fixed point as the camera.
                            int tx = destX << 8;
                            int ty = destY << 8;
                            Game.cameraLeft += (tx - Game.cameraLeft) / (moveEndStep - curStep + 1);
                            Game.cameraTop += (ty - Game.cameraTop) / (moveEndStep - curStep + 1);
                        } else if (target != null && !paused) {
                            int dx = ((destX << 8) - target.posX) / (moveEndStep - curStep + 1);
                            int dy = ((destY << 8) - target.posY) / (moveEndStep - curStep + 1);
                            target.posX += dx;
                            target.posY += dy;
                            target.addFlag(0x80000);
                            // Outside category one, a moved player also picks a walking animation.
                            if (target == Unit.player && !Game.isCurrentCategoryOne()) {
                                Unit.player.pickMoveAnimation();
                            }
                        }
                    }
            } // if aOffset
        } // end for li
        // pendingScript is cleared at the top of each pass, so chaining happens only if a pass leaves
        // it set.
        if (pendingScript == -1) break;
        // Chain
        finish();
        // pendingScript is an index into Game.mapData, like scriptId. reset() then sets step 0 so the
        // chained script starts at once.
        start(pendingScript);
        reset();
        pendingScript = -1;
        // Passing one frame's delay means the chained script's first pass goes through the same
        // timing check before it handles step 0.
        dt = Game.frameDelay;
        } // end while(true)
        if (ending) {
            // Reached only after a pass that handled a step and left every line with no entries.
            finish();
        }
    }

    /**
     * Runs one command numbered 100 or above and returns its argument size from Game.argOffsets,
     * whatever the case reads, so callers advance pos the same way for every command. Apart from
     * op 102 while an input mode is active, a command acts only on its exact target step. Some
     * cases decrement step so the command repeats on the next tick.
     */
    private int executeCommand(int op, byte[] line, int pos,
                                int curStep, int targetStep) {
        int argSize = Game.argOffsets[op - 100];
        if (inputMode < 0 || op != 102) {
            if (curStep != targetStep) return argSize;
        }
        switch (op) {
            case 100:
                // Reads a unit id and four shorts. An id of zero or below, or one that finds no
                // unit, opens the global dialog; otherwise the unit gets a speech bubble. Nothing
                // opens while skipping.
                if (!skipping) {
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
                        tu.speechBubble = null;
                        tu.speechBubble = new TextDialog();
                        tu.speechBubble.open(tu, Game.sprites[1],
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
                // inputModeStep records the start so that 102 can count the steps since.
                inputMode = x;
                inputModeStep = curStep;
                // 0x6400 is 100 << 8, which spawns above the player. In category one a fixed point
                // of 0xA000, 0x7800 (160 << 8, 120 << 8) is used instead.
                int spawnX = Game.player.posX;
                int spawnY = Game.player.posY - 0x6400;
                if (Game.isCurrentCategoryOne()) { spawnX = 0xA000; spawnY = 0x7800; }
                if (inputMode == 10 && Game.player.summonMount(0xBF, spawnX, spawnY, -1, true)) {
                    Game.player.owner.addFlag(0x80000);
                    Game.combo = 0;
                    Game.player.retreatMount();
                } else if (inputMode != 10) {
                    // Example: mode 3 summons kind 14.
                    int mountKind = 11 + inputMode;
                    if (Game.player.summonMount(mountKind, spawnX, spawnY, -1, true)) {
                        if (y >= 0) {
                            Game.player.owner.stats[10] = 3;
                            if (Game.player.owner.counters == null) {
                                Game.player.owner.counters = new int[1];
                                Game.player.owner.counters[0] = 0x64;
                            }
                        }
                        Game.player.owner.addFlag(0x80000);
                        // x is also the mode value, so the unit found is the one whose id equals
                        // the mode.
                        Game.targetUnit = Unit.findUnitById(x);
                        Game.player.retreatMount();
                    }
                }
                Game.markDirty();
                // Clearing both flags lets command 102 poll keys again for the new mode.
                bEngaged = false;
                bCommitted = false;
                break;
            }
            case 102: { // Resolve the input mode
                short x = Game.readShort(line, pos);
                pos += 2;
                short y = Game.readShort(line, pos);
                if (inputMode == 10) {
                    if (curStep < targetStep && !bEngaged && !bCommitted) {
                        int spawnX = Game.player.posX;
                        int spawnY = Game.player.posY - 0x6400;
                        if (Game.isCurrentCategoryOne()) { spawnX = 0xA000; spawnY = 0x7800; }
                        // Attack/crouch phases after 15 steps or on key press
                        if (curStep - inputModeStep >= 15
                                || Game.isKeyJustPressed(0x4020)) {
                            int held = curStep - inputModeStep;
                            if (Game.isKeyJustPressed(0x4020)) {
                                // A press does nothing while the mount's action is already 0xC0.
                                if (Game.player.owner.action != 0xC0) {
                                    if (held <= 20) {
                                        Game.player.summonMount(0xC0, spawnX, spawnY, 1, false);
                                        Game.player.retreatMount();
                                    } else {
                                        bCommitted = true;
                                        Game.resetAttack();
                                        Game.player.summonMount(0xC1, spawnX, spawnY, 1, false);
                                        Game.player.retreatMount();
                                    }
                                }
                            } else {
                                bCommitted = true;
                                Game.resetAttack();
                                Game.player.summonMount(0xC1, spawnX, spawnY, 1, false);
                                Game.player.retreatMount();
                            }
                        }
                    }
                    // Everything below runs only on the target step itself.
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
                        // Repeats this step until the mount's animation reaches its last frame.
                        // execute sees step == targetStep and returns without consuming the entry.
                        step--;
                        return argSize;
                    }
                    Game.player.dismissMount();
                    Game.player.velX = 0;
                    Game.player.velY = 0;
                    // Engaged with x of zero or below queues nothing. Otherwise the mount is
                    // released and x is queued.
                    if (bEngaged) {
                        if (x <= 0) break;
                    if (Game.player.owner != null) {
                        Game.player.owner.release();
                        Game.player.owner = null;
                    }
                    } else {
                    // Not engaged: a negative y ends with no effect, and y of 0 takes the damage
                    // path with no queued action. A positive y releases the mount and, like the
                    // engaged path, queues x.
                    if (y <= 0) {
                        if (y == 0) {
                            // Damage branch
                            if (Game.player.owner != null) {
                                Game.player.owner.release();
                                Game.player.owner = null;
                            }
                            Game.player.setPose(4);
                            Game.player.startAnimation(6, 1);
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
                } else if (inputMode == 2 && Game.isCurrentCategoryOne()) {
                    if (curStep < targetStep && !bEngaged && !bCommitted) {
                        // The loop tests Game.actionKeys[inputMode] each time round, so it sets
                        // bEngaged whenever that one key is down.
                        for (int ki = 0; ki < Game.actionKeys.length; ki++) {
                            if (Game.isKeyDown(Game.actionKeys[inputMode])) {
                                bEngaged = true;
                                Game.resetAttack();
                                break;
                            }
                        }
                    }
                    // One step before the target, an unengaged player gets a mount of kind 1 +
                    // inputMode.
                    if (curStep == targetStep - 1 && !bEngaged) {
                        int spawnX = Game.player.posX;
                        int spawnY = Game.player.posY - 0x6400;
                        if (Game.isCurrentCategoryOne()) { spawnX = 0xA000; spawnY = 0x7800; }
                        Game.player.summonMount(1 + inputMode, spawnX, spawnY, 1, false);
                        Game.player.retreatMount();
                    }
                    if (curStep == targetStep) {
                        Game.player.dismissMount();
                        // Engaged queues x, otherwise y.
                        Game.queueAction(bEngaged ? x : y);
                    }
                } else {
                    // Mode 2 outside category one also takes this branch.
                    if (curStep < targetStep && !bEngaged && !bCommitted) {
                        for (int ki = 0; ki < Game.actionKeys.length; ki++) {
                            if (Game.isKeyDown(Game.actionKeys[inputMode])) {
                                bEngaged = true;
                                Game.setAttacking(true);
                                break;
                            }
                        }
                        if (bEngaged && Game.canFire()) {
                            bCommitted = true;
                            Game.setAttacking(true);
                        }
                        // Because bEngaged stops the polling on later ticks, this summon of 0xD5 +
                        // inputMode happens once, on the tick the key is first seen.
                        if (bEngaged) {
                            Game.player.summonMount(0xD5 + inputMode, Game.player.posX,
                                    Game.player.posY - 0x6400, 1, false);
                            Game.player.retreatMount();
                            Game.setAttacking(true);
                        }
                    }
                    if (curStep == targetStep - 1 && !bEngaged) {
                        int spawnX = Game.player.posX;
                        int spawnY = Game.player.posY - 0x6400;
                        if (Game.isCurrentCategoryOne()) { spawnX = 0xA000; spawnY = 0x7800; }
                        Game.player.summonMount(1 + inputMode, spawnX, spawnY, 1, false);
                        Game.player.retreatMount();
                        Game.setAttacking(false);
                    }
                    if (curStep != targetStep) break;
                    // On completion
                    Game.player.velX = 0;
                    Game.player.velY = 0;
                    Game.queueAction(bEngaged ? x : y);
                }
                break;
            }
            case 104: // SetFlag
            case 105: { // ClearFlag
                short unitId = Game.readShort(line, pos);
                Unit unit = null;
                if (unitId > 0) unit = Unit.findUnitById(unitId);
                pos += 2;
                short x = Game.readShort(line, pos);
                if (unit != null) {
                    if (op == 104) {
                        // x is a bit index: 3 sets or clears flag 8.
                        unit.addFlag(1 << x);
                    } else if (op == 105) {
                        unit.removeFlag(1 << x);
                    }
                }
                break;
            }
            case 106: {
                int arg2 = Game.readByte(line, pos);
                pos++;
                // instant is true when the second byte is 0.
                boolean instant = Game.readByte(line, pos) == 0;
                // Values below 9 change the music, values 9 to 31 play a sound, and larger values
                // do nothing.
                if (arg2 < 32) {
                    if (arg2 < 9) {
                        // Stage transition
                        Game.stopShake();
                        if (!Game.isScreenTapped()) {
                            // Values 2 to 6 are replaced by a random roll that does not repeat
                            // lastRoll, the same rule finish applies. A screen tap skips the music
                            // change.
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
                    if (!skipping) {
                        Game.playSound(arg2);
                    }
                }
                break;
            }
            case 107: {
                int offsetX = Game.readByte(line, pos);
                int offsetY = Game.readByte(line, pos + 1);
                int duration = Game.readByte(line, pos + 2);
                // Three single-byte arguments: x offset, y offset and duration.
                Game.startShake(offsetX, offsetY, duration);
                break;
            }
            case 108:
                // The x argument is shifted into 8-bit fixed point first.
                Game.player.faceTowardX((Game.readShort(line, pos) << 8));
                break;
            case 111: {
                // 0xA000 and 0x7800 are 160 << 8 and 120 << 8 added to the camera rectangle's
                // corner.
                int spawnX = Game.cameraRect[0] + 0xA000;
                int spawnY = Game.cameraRect[1] + 0x7800;
                Unit su = Unit.player;
                // An existing mount and target are moved into place. Otherwise both are created,
                // and the new target's stats[14] starts at 0x32.
                if (su.owner != null && su.target != null) {
                    // Reuse
                    su.owner.posX = spawnX;
                    su.owner.posY = spawnY - 0x3200;
                    su.target.posX = spawnX;
                    su.target.posY = spawnY;
                } else {
                    Game.prepareSpawn();
                    su.trySummon(16, spawnX, spawnY - 0x3200);
                    su.requestIdle();
                    su.target = Unit.createEntity(0, 0, 0x2A, -1, 146, 200, 100);
                    su.target.posX = spawnX;
                    su.target.posY = spawnY;
                    su.target.stats[14] = 0x32;
                }
                short targetHp = su.target.stats[14];
                short x = Game.readShort(line, pos);
                pos += 2;
                short y = Game.readShort(line, pos);
                // While the target's stats[14] is between 1 and 99, the step repeats, and execute
                // returns because the player still has a target. A freshly created target at 50
                // always waits at least one tick.
                if (targetHp > 0 && targetHp < 100) {
                    step--;
                    break;
                }
                boolean targetDead = targetHp <= 0;
                // With isLevelFourAlt, a live target queues x unless it is 0. A dead target costs
                // the player 200 health and shakes the screen. Otherwise a dead target queues y
                // and a live one queues x.
                if (Game.isLevelFourAlt()) {
                    if (!targetDead) {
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
                            Game.player.startAnimation(6, 1);
                            Game.player.health -= 200;
                            Game.startShake(6, 1, 10);
                            Game.player.addFlag(256);
                            Game.resetAttack();
                    }
                } else {
                    Game.queueAction(targetDead ? y : x);
                    Game.resetAttack();
                }
                // Clearing the player's target also stops execute's early return for op 111 on
                // later ticks.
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

                // Example: x1 10, y1 20, x2 50, y2 60 give 2560, 5120, 40 and 40. Counters are
                // created only if missing.
                if (factory != null && factory.type == 0) {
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
                // Both ids must resolve. The spawn uses the unit's position plus
                // Unit.attackOffset.
                if (pushable != null && pusher != null) {
                    int frameCount = pushable.getFrameCount();
                    // Stops at the first frame for which checkFrame is true. The spawn
                    // below runs even if no frame matched.
                    for (int s = 0; s < frameCount; s++) {
                        if (pushable.checkFrame(0, s)) break;
                    }
                    pushable.spawnAtPoint(pusher, pushable.posX + Unit.attackOffset[0],
                            pushable.posY + Unit.attackOffset[1], 11, 0, 0, 40, 2, 50);
                }
                break;
            }

            case 114: {
                int fromColor = Game.readInt(line, pos); pos += 4;
                int toColor = Game.readInt(line, pos); pos += 4;
                // Direction and count are single bytes masked to 0..255. The colours are four-byte
                // values.
                int dir  = Game.readByte(line, pos) & 0xFF; pos++;
                int cnt  = Game.readByte(line, pos) & 0xFF;
                Game.startColorFade(fromColor, toColor, dir, cnt);
                break;
            }

            // 116: spawn at the first frame that passes the frame check
            case 116: {
                Unit src = null;
                short arg2 = Game.readShort(line, pos);
                if (arg2 > 0) src = Unit.findUnitById(arg2);
                pos += 2;
                short arg3 = Game.readShort(line, pos);
                Unit pusher = null;
                if (arg3 > 0) pusher = Unit.findUnitById(arg3);
                pos += 2;
                // The flag byte is masked to 0..255.
                int flags = Game.readByte(line, pos) & 0xFF;
                if (src != null && pusher != null) {
                    int frameCount = src.getFrameCount();
                    for (int s = 0; s < frameCount; s++) {
                        // If no frame passes, nothing spawns.
                        if (src.checkFrame(0, s)) {
                            int ax = src.posX + Unit.attackOffset[0];
                            // Flags 4 uses the delayed spawn, and any other value goes to
                            // fireShot. Only the first passing frame spawns.
                            if (flags == 4) {
                                src.spawnWithDelay(pusher, ax, src.posY, -Unit.attackOffset[1], 34, 0, 1, 5, -1, 11);
                                break;
                            }
                            src.fireShot(pusher, ax, src.posY, -Unit.attackOffset[1], flags);
                            break;
                        }
                    }
                }
                break;
            }

            // 117: LinkEntity — set attackTarget on existing entity
            case 117: {
                Unit fromEnt = null, toEnt = null;
                short fromId = Game.readShort(line, pos); pos += 2;
                if (fromId > 0) fromEnt = Unit.findUnitById(fromId);
                short toId = Game.readShort(line, pos);
                if (toId > 0) toEnt = Unit.findUnitById(toId);
                // An unresolved second id sets attackTarget to null.
                if (fromEnt != null) fromEnt.attackTarget = toEnt;
                break;
            }

            case 118: {
                Unit unit = null;
                short unitId = Game.readShort(line, pos);
                pos += 2;
                if (unitId > 0) unit = Unit.findUnitById(unitId);
                if (unit != null) {
                    // Count 0 puts the unit in state 7 on animation 0. Any other count is stored
                    // in counters[9] with state 6 and fixed values in counters[19] and
                    // counters[20].
                    int count = Game.readShort(line, pos);
                    unit.initSprites();
                    Unit.hudSprites[2].setAnim(-1, -1);
                    if (count == 0) {
                        unit.state = 7;
                        unit.startAnimation(0, -1);
                    } else {
                        unit.counters[9] = count;
                        unit.state = 6;
                        unit.counters[19] = 160;
                        unit.counters[20] = -30;
                    }
                }
                break;
            }

            // 124: charged input on the player's mount; two result ids follow
            case 124: {
                int sx = Game.cameraRect[0] + 0xA000;
                int sy = Game.cameraRect[1] + 0x7800;
                // An attackable mount with a target is moved into place. Otherwise a 0xBF mount is
                // summoned.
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

                // A small state machine on the mount's action. On 0xBF the step repeats, and a
                // locked mount or a fire after animation step 3 queues fTarget, while a held key
                // moves on to 0xC0. On 0xC0 a locked mount queues sTarget and dismisses; otherwise
                // the step repeats, and without a fresh press fTarget is queued. On 0xC1 the step
                // repeats until the mount is locked, then dismisses.
                if (Unit.player.owner.action == 0xBF) {
                    // Repeat this command on the next tick
                    step--;
                    if (Unit.player.owner.isLocked()) {
                        Game.queueAction(fTarget);
                        Unit.player.owner.startAnimation(0xC1, 1);
                        break;
                    }
                    if (Unit.player.owner.getAnimStep() >= 3) {
                        if (Game.isKeyJustPressed(0x4020) || Game.isKeyDown(0x4020)) {
                            Unit.player.summonMount(0xC0, sx, sy - 0x3200, 1, false);
                            Unit.player.retreatMount();
                        } else if (Game.canFire()) {
                            Game.queueAction(fTarget);
                            Unit.player.owner.startAnimation(0xC1, 1);
                        }
                    }
                } else if (Unit.player.owner.action == 0xC0) {
                    // This path skips the step-- below, so the entry completes on this tick.
                    if (Unit.player.owner.isLocked()) {
                        Game.queueAction(sTarget);
                        Game.player.dismissMount();
                        break;
                    }
                    step--;
                    if (!Game.isKeyJustPressed(0x4020)) {
                        Game.queueAction(fTarget);
                        Unit.player.owner.startAnimation(0xC1, 1);
                    }
                } else if (Unit.player.owner.action == 0xC1) {
                    if (Unit.player.owner.isLocked()) {
                        Game.player.dismissMount();
                        break;
                    }
                    step--;
                }
                break;
            }

            case 125: {
                short arg2 = Game.readShort(line, pos);
                // Does nothing without a follower.
                if (Unit.follower != null) Unit.follower.followTarget(arg2);
                break;
            }

            // 126: OR a value into a unit's stats[6]
            case 126: {
                Unit freezeTarget = null;
                short fid = Game.readShort(line, pos); pos += 2;
                if (fid > 0) freezeTarget = Unit.findUnitById(fid);
                short fval = Game.readShort(line, pos);
                // ORs the bits in, leaving the other bits of stats[6] as they were.
                if (freezeTarget != null) freezeTarget.stats[6] |= fval;
                break;
            }

            // Any other command only has its arguments skipped.
            default: return argSize;
        }
        return argSize;
    }
}
