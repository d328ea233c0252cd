/**
 * Runs one enemy unit on each update. Health regenerates or drains. An attached ScriptRunner can
 * move the unit while it aims at targets. Without a script, a state machine walks paths to
 * waypoints, chases the player or jumps beside them, fires in timed bursts, and enters state 4
 * when health runs out. Positions and velocities are 8.8 fixed point, and slots of the stats array
 * serve as counters for firing ticks, pause ticks, idle ticks, hold-off ticks and a wait time.
 * changeState keeps previousState so state 1 can return to the state it interrupted, and the
 * static alarmed flag is shared by every enemy.
 */
final class Enemy extends Unit {
    /**
     * Starts at -1 and is measured only in sensing mode (stats[9] not 0); the closing join check
     * compares it with 120.
     */
    private int distToPlayer = -1;

    /**
     * Set in state 0: by overlap with the camera in passive mode, and by full containment in
     * sensing mode. It gates both firing and joining the player's fight.
     */
    private boolean onScreen;
    /**
     * Set by arriveAtWaypoint; while it is set, state 1 does not call updateAi on its return to
     * state 0.
     */
    private boolean idle;
    /**
     * While set and onScreen is true, state 0 stands still and calls aimAndFire on attackTarget
     * instead of moving.
     */
    boolean patrolling;
    /**
     * Read in state 0 together with alerted: with no current path, it sends the unit to the
     * nearest kind-5 waypoint and is then cleared.
     */
    boolean aggressive;
    boolean alerted;
    /**
     * Static, so one value serves all enemies: resetAi(false) sets patrolling on a live unit only
     * while it is true, and live units clear it when they start a waypoint script or drop a
     * script.
     */
    public static boolean alarmed;
    /**
     * Set to 1000 when the unit enters state 4, and lowered by frameDelta on each update a live
     * unit spends in state 4.
     */
    private int fleeTimer;
    /**
     * Counts updates between health changes, so regeneration or drain happens once in every 10
     * updates.
     */
    private int healthTickTimer;
    /**
     * Holds 5120 while the current action is one accepted by canAttackAt, otherwise 12800.
     * Elsewhere it is only compared with 5120 to choose between paired actions (88 or 0, 101 or
     * 56, 5 or 2, crouched or standing aim tables).
     */
    int speed2;
    // Per type: max health, firing ticks before a pause, length of the pause.
    private static int[][] timings = new int[][]{{400, 100, 30}, {400, 100, 30}, {400, 100, 30}};

    /**
     * Builds the enemy, loads its record, resets it to state 0 with a full firing counter and no
     * pause, and registers it through Unit.insertUnit.
     */
    public static Unit spawnUnit(int type, int index, short[] data) {
        Enemy enemy = new Enemy();
        // Config must be loaded first, because resetAi indexes timings by properties[13].
        enemy.loadConfig(type, data);
        enemy.resetAi(false);
        Unit.insertUnit(enemy, 0);
        return enemy;
    }

    /**
     * The record stays in properties ([10] alpha, [12] 0 for a live unit, [13] timing class).
     * stats is a working copy that keeps [9] (sensing mode), [12] and [19] (script id) of the
     * record; [2] becomes the health, full at spawn, and [10] the max health, filled from the
     * timing table on the first update. The counters [0], [3], [4], [5] and [8] start at 0.
     */
    void loadConfig(int type, short[] data) {
        this.type = type;
        this.properties = data;
        // stats gets at least 20 slots, so fixed indexes up to 19 stay valid even for a shorter
        // record.
        this.stats = new short[data.length < 20 ? 20 : data.length];
        System.arraycopy(data, 0, this.stats, 0, data.length);
        this.unitId = data[1];
        // Shifting by 8 turns record pixels into 8.8 fixed point; a record x of 100 becomes 25600.
        this.posX = data[2] << 8;
        this.posY = data[3] << 8;
        // A negative sprite index leaves layer null, and update then skips advanceTimers and the
        // icon timer.
        this.layer = data[4] >= 0 ? Game.sprites[data[4]] : null;
        this.stats[0] = 0;
        // Health starts full from column 0 of the timing row: 400 with the table values.
        this.stats[2] = (short) timings[this.properties[13]][0];
        this.stats[3] = 0;
        this.stats[4] = 0;
        this.stats[5] = 0;
        this.stats[8] = 0;
        this.stats[10] = 0;
        // health copies the starting value once; later damage and regeneration change only
        // stats[2].
        this.health = this.stats[2];
        this.startAnimation(0, -1);
    }

    final void update() {
        // Timers only advance when the unit has a layer and the global script runner is absent or
        // stopped.
        if (this.layer != null && (Game.scriptRunner == null || !Game.scriptRunner.isRunning())) {
            this.advanceTimers(Game.frameDelta);
            if (this.iconSprite != null) {
                this.iconSprite.update(Game.frameDelta);
            }
        }
        // Max health is filled lazily, so draw's health bar and the regeneration cap use column 0
        // (400) after the first update.
        if (this.stats[10] <= 0) {
            this.stats[10] = (short) timings[this.properties[13]][0];
        }
        // Regeneration adds one point every 10 updates while alive and below max. A unit at 390 of
        // 400 is full after about 100 updates, and a unit at 0 never regenerates.
        if (!Game.isDrainMode()) {
            if (this.healthTickTimer > 0) {
                this.healthTickTimer--;
            }
            if (this.healthTickTimer <= 0 && this.isAlive() && this.stats[2] > 0 && this.stats[2] < this.stats[10]) {
                this.healthTickTimer = 10;
                this.stats[2] = (short) (this.stats[2] + 1);
            }
        } else {
            if (this.healthTickTimer > 0) {
                this.healthTickTimer--;
            }
            if (this.healthTickTimer <= 0) {
                this.healthTickTimer = 10;
                this.stats[2] = (short) (this.stats[2] - 5);
            }
        }
        // The scripted path runs unless the script is paused with no pause ticks left, and a live
        // unit in state 4 never runs its script.
        if (this.script != null && (!this.script.paused || this.stats[4] > 0) && (!this.isAlive() || this.state != 4)) {
            this.script.execute(Game.frameDelta);
            // resetAi(false) is applied on every scripted update: it clears the path and velocity,
            // refills the firing counter, sets stats[4] to 0 and puts the state back to 0.
            this.resetAi(false);
            int aiming;
            // Actions 6 to 23 count as aiming actions. For those, a target is searched and
            // aimAndFire aims and may fire.
            switch (this.action) {
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23: {
                    aiming = 1;
                    break;
                }
                default: {
                    aiming = 0;
                }
            }
            if (aiming != 0) {
                this.attackTarget = Unit.findTarget(this);
                this.aimAndFire();
            }
            // Once the pause in stats[4] is over, a script paused by aimAndFire is resumed facing
            // the default way.
            if (!this.handleStun() && this.script.paused) {
                this.setDirection(false);
                this.startAnimation(0, 1);
                this.script.unpause();
            }
            // Restarts the current action's animation each time it finishes, so scripted actions
            // loop.
            if (this.isAnimationDone()) {
                this.startAnimation(this.action, 1);
            }
            // Dropping the finished script lets the next update fall through to the state machine.
            if (this.script.isFinished()) {
                this.script = null;
            }
        } else {
            // States: 0 moves or fires, 1 returns from an interruption, 2 fires until the
            // animation ends, 3 follows a path, 4 is out of health, 6 waits and 7 ends the update
            // at once.
            switch (this.state) {
                case 0: {
                    // Dead units do nothing here, and a pending pause tick is spent by handleStun
                    // instead of moving.
                    if (!this.isAlive() || this.handleStun()) break;
                    if (this.aggressive) {
                        // An alerted unit without a path goes for the nearest kind-5 waypoint in
                        // any direction. Closer than 10 it arrives at once; otherwise it plans a
                        // path and switches to state 3.
                        if (this.alerted && this.pathNode == null) {
                            this.aggressive = false;
                            this.route = this.findWaypoint(5, true);
                            if (this.route != null) {
                                if (Unit.pointDistance(this.posX, this.posY, this.route.x, this.route.y) < 10) {
                                    this.arriveAtWaypoint();
                                    break;
                                } else {
                                    this.findPath(this.posX, this.posY, this.route.x, this.route.y);
                                    this.steerTo(this.route.x, this.route.y);
                                    this.changeState(3);
                                }
                            }
                        }
                    } else {
                        this.idle = false;
                    }
                    // A planned path is walked at 2048 per step with action 2, and completing it
                    // triggers arriveAtWaypoint.
                    if (this.pathNode != null) {
                        if (this.action != 2) {
                            this.setAction(2);
                        }
                        if (this.advancePath(2048)) {
                            this.arriveAtWaypoint();
                        }
                        break;
                    } else if (this.stats[9] == 0) {
                        this.onScreen = Unit.rectsOverlap(this.bounds, Game.cameraRect);
                        if (this.stats[9] == 0 && !this.patrolling && this.onScreen) {
                            this.updateAi();
                        }
                    } else {
                        // Sensing mode: the distance to the player picks one of three behaviours
                        // below.
                        this.distToPlayer = Unit.pointDistance(Game.player.posX, Game.player.posY, this.posX, this.posY);
                        this.onScreen = Unit.rectInside(this.bounds, Game.cameraRect);
                        if (this.onScreen) {
                            if (this.isAnimationDone()) {
                                if (this.speed2 == 5120) {
                                    this.setAction(88);
                                } else {
                                    this.setAction(0);
                                }
                            }
                            // Fully on screen, the unit stops when it is firing, already still, or
                            // within 1024 (4 pixels) of the player horizontally; a firing unit
                            // keeps its velocity and action untouched.
                            if (this.patrolling || this.velX == 0 && this.velY == 0 || Math.abs(this.posX - Game.player.posX) < 1024) {
                                if (!this.patrolling) {
                                    if (this.speed2 == 5120) {
                                        this.setAction(88);
                                    } else {
                                        this.setAction(0);
                                    }
                                    this.velX = 0;
                                    this.velY = 0;
                                }
                            } else if (Unit.rectsOverlap(this.bounds, Game.player.bounds)) {
                                this.velX = 0;
                                this.velY = 0;
                                if (this.speed2 == 5120) {
                                    this.setAction(88);
                                } else {
                                    this.setAction(0);
                                }
                            } else {
                                // Otherwise it walks 1024 per step toward the player, calling
                                // setDirection(false) when the player is to its right.
                                if (this.posX < Game.player.posX) {
                                    this.velX = 1024;
                                    this.setDirection(false);
                                } else {
                                    this.velX = -1024;
                                    this.setDirection(true);
                                }
                                this.setAction(2);
                            }
                        } else if (this.distToPlayer <= 260) {
                            this.idle = false;
                            this.steerTo(Game.player.posX, Game.player.posY);
                            if (this.action != 2 && this.action != 5 || this.isAnimationDone()) {
                                if (this.speed2 == 5120) {
                                    this.setAction(5);
                                } else {
                                    this.setAction(2);
                                }
                            }
                            if (Game.player.velX != 0) {
                                this.velX = Game.player.velX;
                            } else if (this.posX < Game.player.posX) {
                                this.velX = 2048;
                            } else {
                                this.velX = -2048;
                            }
                            // Vertical movement only starts when the gap is at least 10240 (40
                            // pixels), and then at 1024 per step.
                            if (Math.abs(this.posY - Game.player.posY) < 10240) {
                                this.velY = 0;
                            } else if (this.posY < Game.player.posY) {
                                this.velY = 1024;
                            } else {
                                this.velY = -1024;
                            }
                        } else {
                            // Too far away: jump beside the player (320 + 20 is 1.3 pixels in
                            // 8.8 fixed point); 340 pixels off, it would stay past the 260 range
                            // above and be placed there again on every tick.
                            this.idle = false;
                            this.steerTo(Game.player.posX, Game.player.posY);
                            if (this.posX < Game.player.posX) {
                                this.posX = Game.player.posX - 320 - 20;
                            } else {
                                this.posX = Game.player.posX + 320 + 20;
                            }
                            if (Math.abs(this.posY - Game.player.posY) >= 10240) {
                                if (this.posY < Game.player.posY) {
                                    this.posY = Game.player.posY - 10240;
                                } else {
                                    this.posY = Game.player.posY + 10240;
                                }
                            }
                            this.velX = 0;
                            this.velY = 0;
                        }
                        if (this.velX != 0 || this.velY != 0) {
                            // Probe the step, then restore the position and move for real.
                            int savedX = this.posX;
                            int savedY = this.posY;
                            int savedVelX = this.velX;
                            int savedVelY = this.velY;
                            this.move();
                            this.readNearbyCells();
                            // Cell value 1 turns a posture action back into standing action 0.
                            // Values such as 6, 15 and 24 turn a non-posture action into action 5.
                            if (this.nearbyCells[8] == 1) {
                                if (Enemy.canAttackAt(this.action)) {
                                    this.setAction(0);
                                }
                            } else if ((this.nearbyCells[8] - 6) % 9 == 0 && !Enemy.canAttackAt(this.action)) {
                                this.setAction(5);
                            }
                            // All six tests reduce to one rule: the probed step is accepted only
                            // when nearbyCells[8] is one more than a multiple of 9 (1, 10, 19, 28,
                            // ...). Any other cell value cancels the step and asks for a path from
                            // the position saved before the probe.
                            if ((this.nearbyCells[8] - 1) % 9 != 0 && (this.nearbyCells[8] - 10) % 9 != 0 && (this.nearbyCells[8] - 19) % 9 != 0 && (this.nearbyCells[8] - 28) % 9 != 0 && (this.nearbyCells[8] - 37) % 9 != 0 && (this.nearbyCells[8] - 46) % 9 != 0) {
                                // With the saved velocity zeroed, the real move after the restore
                                // leaves the unit in place, and the path is planned from the
                                // position before the probe.
                                savedVelX = 0;
                                savedVelY = 0;
                                this.findPath(savedX, savedY, Game.player.posX, Game.player.posY);
                                // Only a path with a next waypoint switches to state 3; otherwise
                                // the unit just turns toward the player.
                                if (this.pathNode != null && this.pathNode.nextWaypoint != null) {
                                    this.steerTo(this.pathNode.nextWaypoint.x, this.pathNode.nextWaypoint.y);
                                    this.changeState(3);
                                } else {
                                    this.steerTo(Game.player.posX, Game.player.posY);
                                }
                            }
                            this.posX = savedX;
                            this.posY = savedY;
                            this.velX = savedVelX;
                            this.velY = savedVelY;
                            this.move();
                        }
                    }
                    // A path was started this tick, so firing logic waits for state 3 to finish.
                    if (this.state == 3) break;
                    // A target that has gone idle or left the camera is replaced. When no
                    // replacement exists, firing stops and any paused script resumes facing the
                    // default way.
                    if (this.patrolling && this.attackTarget != null && (Unit.isIdleTarget(this.attackTarget) || !Unit.rectInside(this.attackTarget.bounds, Game.cameraRect))) {
                        this.attackTarget = Unit.findTarget(this);
                        if (this.attackTarget == null) {
                            this.patrolling = false;
                            if (this.script != null && this.script.paused) {
                                this.setDirection(false);
                                this.startAnimation(0, 1);
                                this.script.unpause();
                            }
                        }
                    }
                    // Firing happens only while patrolling and on screen.
                    if (!this.patrolling || !this.onScreen) break;
                    if (this.attackTarget == null) {
                        this.attackTarget = Unit.findTarget(this);
                    }
                    if (this.attackTarget != null) {
                        // A target with no health is swapped for a fresh search, and firing
                        // resumes on the next update.
                        if (this.attackTarget.health <= 0) {
                            this.attackTarget = Unit.findTarget(this);
                            break;
                        }
                        // The unit stands still while aiming and firing.
                        this.clearVelocity();
                        this.aimAndFire();
                        break;
                    }
                    // No target was found: firing ends, the idle animation matches the posture,
                    // and a paused script resumes.
                    this.patrolling = false;
                    if (this.speed2 == 5120) {
                        this.startAnimation(88, -1);
                    } else {
                        this.startAnimation(0, -1);
                    }
                    if (this.script == null || !this.script.paused) break;
                    this.setDirection(false);
                    this.startAnimation(0, 1);
                    this.script.unpause();
                    break;
                }
                case 1: {
                    // Nothing happens while the interrupted state was itself state 1.
                    if (this.previousState == 1) break;
                    // Three hold-off updates: the tail of update returns early while stats[8]
                    // counts down.
                    this.stats[8] = 3;
                    if (!this.isAnimationDone()) break;
                    if (this.previousAction >= 0) {
                        // setAction overwrites previousAction. The argument on the next line is read after
                        // any change made here.
                        if (this.previousAction == 86) {
                            this.setAction(0);
                        }
                        this.setAction(this.previousAction);
                    }
                    // Health running out while interrupted leads straight to state 4 with action
                    // 26.
                    if (!this.isAlive()) {
                        this.changeState(0);
                        break;
                    }
                    if (this.stats == null || this.stats[2] <= 0) {
                        this.changeState(4);
                        this.setAction(26);
                        this.fleeTimer = 1000;
                        break;
                    }
                    // A unit that was roaming without a path and is not idle picks a new waypoint
                    // before resuming.
                    if (this.pathNode == null && this.previousState == 0 && !this.idle) {
                        this.updateAi();
                    }
                    // With previousState -1 the unit stays in state 1.
                    if (this.previousState == -1) break;
                    this.changeState(this.previousState);
                    break;
                }
                case 2: {
                    // State 2 keeps aiming and firing until the current animation finishes, then
                    // returns to state 0.
                    if (!this.isAlive() || this.handleStun()) break;
                    this.aimAndFire();
                    if (!this.isAnimationDone()) break;
                    this.changeState(0);
                    break;
                }
                case 3: {
                    if (!this.isAlive()) {
                        this.changeState(0);
                        break;
                    }
                    // Path walking: action 2 is (re)started when it is not current or its
                    // animation has ended.
                    if (this.action != 2 || this.isAnimationDone()) {
                        this.setAction(2);
                    }
                    // At the path's end resetAi(true) finishes any running script without changing
                    // the state. A waypoint script is then started, and the route advances to the
                    // waypoint at nextIndex, or ends when it is negative.
                    if (this.advancePath(2048)) {
                        this.resetAi(true);
                        if (this.route != null && this.route.scriptId > 0) {
                            if (this.isAlive()) {
                                Enemy.alarmed = false;
                            }
                            this.script = new ScriptRunner();
                            int slot = ScriptRunner.findSlot(this.route.scriptId);
                            this.script.start(slot);
                            this.script.reset();
                            if (this.route.nextIndex < 0) {
                                this.route = null;
                            } else {
                                this.route = Waypoint.byIndex(this.route.nextIndex);
                            }
                        }
                        // The unit then waits in state 6 until 5000 units of frameDelta have
                        // passed; with a frameDelta of 50 that is 100 updates.
                        this.stats[0] = 5000;
                        this.changeState(6);
                        break;
                    }
                    // While the path has a next waypoint the unit keeps steering to it; otherwise
                    // it stops.
                    if (this.pathNode != null && this.pathNode.nextWaypoint != null) {
                        this.steerTo(this.pathNode.nextWaypoint.x, this.pathNode.nextWaypoint.y);
                        break;
                    }
                    this.clearVelocity();
                    break;
                }
                case 4: {
                    // Sound 15 plays on each update spent in state 4 in drain mode.
                    if (Game.isDrainMode()) {
                        Game.playSound(15);
                    }
                    if (!this.isAlive()) break;
                    this.fleeTimer -= Game.frameDelta;
                    break;
                }
                case 6: {
                    this.clearVelocity();
                    this.setAction(0);
                    // stats[0] is a short, so the wait of 5000 fits; it is clamped to 0 before
                    // returning to state 0.
                    this.stats[0] = (short) (this.stats[0] - Game.frameDelta);
                    if (this.stats[0] > 0) break;
                    this.stats[0] = 0;
                    this.changeState(0);
                    break;
                }
                case 7: {
                    // Ends the update here, skipping every check that follows the state machine.
                    return;
                }
            }
        }
        if (this.state == 4) {
            return;
        }
        // stats[5] counts updates spent standing in action 0 with no script or dialog. After 150
        // it restarts action 0 and the count starts over.
        if (this.script == null && Game.dialog == null && this.isAlive()) {
            if (this.action == 0) {
                this.stats[5] = (short) (this.stats[5] + 1);
                if (this.stats[5] >= 150) {
                    this.setAction(0);
                    this.stats[5] = 0;
                }
            } else {
                this.stats[5] = 0;
            }
        }
        // Dead units without a script stop here.
        if (!(this.isAlive() || this.script != null)) {
            return;
        }
        // The posture value is refreshed from the current action before the checks that follow.
        this.updateSpeed2();
        // A live unit at zero health enters state 4 with action 26 and a flee time of 1000.
        if (this.stats[2] <= 0 && this.isAlive()) {
            this.fleeTimer = 1000;
            this.setAction(26);
            this.changeState(4);
            return;
        }
        // Actions 72, 75 and 83 end the update here.
        boolean busy = false;
        switch (this.action) {
            case 72:
            case 75:
            case 83: {
                busy = true;
            }
        }
        if (busy) {
            return;
        }
        // Hold-off set by state 1: one update is skipped per count.
        if (this.stats[8] > 0) {
            this.stats[8] = (short) (this.stats[8] - 1);
            return;
        }
        // Units returning from an interruption, or walking a path in state 0, do not join fights.
        if (this.state == 1 || this.state == 0 && this.pathNode != null) {
            return;
        }
        // Join the player's fight when close enough.
        if (this.state != 0 || this.script != null || !this.isAlive() || Game.combat <= 0 || !this.onScreen || this.distToPlayer > 120) return;
        // updateAi clears attackTarget whenever it switches to firing, so the copied target only
        // lasts while the unit is still heading for a waypoint.
        this.attackTarget = Game.player.attackTarget;
        this.updateAi();
        this.changeState(0);
    }

    /**
     * Arrival ends the path and the alert. A waypoint with a script starts that script and moves
     * the route on; otherwise the unit begins firing with no target chosen yet.
     */
    private void arriveAtWaypoint() {
        this.idle = true;
        this.alerted = false;
        if (this.isAlive()) {
            Enemy.alarmed = false;
        }
        this.pathNode = null;
        if (this.route != null && this.route.scriptId > 0) {
            if (this.isAlive()) {
                Enemy.alarmed = false;
            }
            this.script = new ScriptRunner();
            int slot = ScriptRunner.findSlot(this.route.scriptId);
            this.script.start(slot);
            this.script.reset();
            // A negative nextIndex ends the route; otherwise the route continues from that
            // waypoint.
            if (this.route.nextIndex < 0) {
                this.route = null;
            } else {
                this.route = Waypoint.byIndex(this.route.nextIndex);
            }
        } else {
            this.patrolling = true;
            this.attackTarget = null;
        }
    }

    /**
     * Keeps heading for the nearest kind-6 waypoint ahead while it is more than 4 away and
     * moveTowards returns false. No waypoint, arrival or a true result all clear the route and
     * path and start firing.
     */
    private void updateAi() {
        this.route = this.findWaypoint(6, false);
        if (this.route != null && Unit.pointDistance(this.posX, this.posY, this.route.x, this.route.y) > 4 && !this.moveTowards(this.route.x, this.route.y, 1024)) {
            this.steerTo(this.route.x, this.route.y);
            return;
        }
        this.route = null;
        this.clearPath();
        this.patrolling = true;
        this.attackTarget = null;
    }

    /**
     * Read from the record, not the working copy, so only properties[12] being 0 makes the unit
     * count as alive.
     */
    private boolean isAlive() {
        if (this.properties[12] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Both modes clear the path, flags, idle counter and velocity. True finishes and drops any
     * script but leaves the state alone; false refills the firing counter, cancels any pause,
     * takes patrolling from alarmed and returns to state 0.
     */
    private void resetAi(boolean clearScript) {
        this.pathNode = null;
        this.idle = false;
        this.aggressive = false;
        this.alerted = false;
        this.stats[5] = 0;
        this.velX = 0;
        this.velY = 0;
        if (clearScript && this.script != null) {
            this.script.finish();
            this.script = null;
            if (this.isAlive()) {
                Enemy.alarmed = false;
            }
        } else if (!clearScript) {
            this.stats[3] = (short) timings[this.properties[13]][1];
            this.stats[4] = 0;
            if (this.isAlive() && Enemy.alarmed) {
                this.patrolling = true;
            } else {
                this.attackTarget = null;
                this.patrolling = false;
            }
            this.changeState(0);
        }
    }

    public final void draw() {
        // Plain rendering leaves everything to Unit.draw.
        if (Game.isPlainRender()) {
            super.draw();
            return;
        }
        this.layer.setMode(7);
        // In screen state 10 the advanceTimers and icon timers advance here as well, then the unit
        // attacks if a target is in range.
        if (Game.gameState == 10 && !this.isSuspended() && this.layer != null) {
            this.advanceTimers(Game.frameDelta);
            if (this.iconSprite != null) {
                this.iconSprite.update(Game.frameDelta);
            }
            this.attackIfInRange();
        }
        if (this.iconSprite != null && !Game.hideIcons) {
            // The icon sits at the unit's x, 2560 (10 pixels) above the top of its bounds.
            int x = this.toScreenX(this.posX, true);
            int y = Unit.toScreenY(this.bounds[1] - 2560, true);
            this.iconSprite.screenX = x;
            this.iconSprite.screenY = y;
            this.iconSprite.draw();
        }
        if (this.speechBubble != null) {
            Unit.drawSpeechBubble(this.speechBubble);
        }
        if (Game.isHighlighted()) {
            this.layer.setMode(1);
        }
        this.updateScreenPosition();
        // Palette slot 3 holds the body. An alpha of 1 to 254 swaps it with the last palette entry
        // for the draw, and the swap is reversed after drawBody; 0 and 255 draw without alpha.
        this.layerIndex = 3;
        this.layer.setLocked(true);
        boolean translucent = this.properties[10] > 0 && this.properties[10] < 255;
        if (translucent) {
            this.layer.swap(this.layerIndex, this.layer.paletteCount - 1);
            this.layer.setAlpha(this.layerIndex, this.properties[10]);
        }
        // No selection ring for actions in NO_RING_ACTIONS or for action 26, which is set when health
        // runs out.
        if (Unit.indexOfShort(this.action, Unit.NO_RING_ACTIONS) == -1 && this.action != 26) {
            this.drawSelectionRing();
        }
        this.drawBody();
        if (translucent) {
            this.layer.swap(this.layer.paletteCount - 1, this.layerIndex);
        }
        this.layer.setLocked(false);
        this.layer.setMode(-1);
        if (Game.isDrainMode()) {
            // Health bar above the unit.
            Unit.canvasGraphics.setColor(0xFFFFFF);
            Game.fillRectMirrored(Unit.canvasGraphics, Game.cameraRelativeX(this.posX) - 12, Game.cameraRelativeY(this.posY) - 60, 24, 4, true);
            Unit.canvasGraphics.setColor(0xFF0000);
            // The fill is 22 * health / max wide inside a 24-wide frame; 200 of 400 health gives
            // 11 pixels.
            Game.fillRectMirrored(Unit.canvasGraphics, Game.cameraRelativeX(this.posX) - 12 + 1, Game.cameraRelativeY(this.posY) - 60 + 1, 22 * this.stats[2] / this.stats[10], 2, true);
        }
    }

    // Nearest waypoint of the given kind; unless anyDirection is set, only those ahead and within range count.
    private Waypoint findWaypoint(int kind, boolean anyDirection) {
        int nearest = -1;
        int nearestDist = -1;
        // A waypoint at the unit's own position, used only as the second point for tileDistance.
        Waypoint origin = new Waypoint(this.posX, this.posY);
        // The scan stops at the first null entry, so waypoints after a gap are never considered.
        for (int i = 0; i < Waypoint.all.length && Waypoint.all[i] != null; ++i) {
            if (Waypoint.all[i].kind == kind && (anyDirection || this.checkHit(Waypoint.all[i].x, Waypoint.all[i].y))) {
                int dist = Unit.tileDistance(Waypoint.all[i], origin);
                if (nearestDist == -1) {
                    nearestDist = dist;
                    nearest = i;
                }
                // Only a strictly smaller distance replaces the current best, so on a tie the
                // earlier waypoint wins.
                if (nearestDist > dist) {
                    nearestDist = dist;
                    nearest = i;
                }
            }
        }
        if (nearest != -1 && (anyDirection || nearestDist <= 15360)) {
            return Waypoint.all[nearest];
        }
        return null;
    }

    /**
     * Tests the unit's position against a rectangle 15360 on one side of the point and 15360 above
     * and below it: to the point's left while a direction is set, to its right otherwise.
     */
    public final boolean checkHit(int x, int y) {
        if (this.isDirectionSet()) {
            if (Unit.overlapsRect(this.posX, this.posY, x - 15360, y - 15360, x, y + 15360)) {
                return true;
            }
        } else if (!this.isDirectionSet()) {
            if (Unit.overlapsRect(this.posX, this.posY, x, y - 15360, x + 15360, y + 15360)) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Actions that count as the 5120 posture. They also steer the cell probe in update between
     * standing action 0 and action 5.
     */
    private static boolean canAttackAt(int action) {
        switch (action) {
            case 3:
            case 5:
            case 15:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 101:
            case 148:
            case 156: {
                return true;
            }
        }
        return false;
    }

    /**
     * speed2 is only compared with 5120, which picks the posture variants of actions.
     */
    private void updateSpeed2() {
        if (Enemy.canAttackAt(this.action)) {
            this.speed2 = 5120;
        } else {
            this.speed2 = 12800;
        }
    }

    /**
     * Only one earlier state is kept, so two calls in a row lose the first one.
     */
    private void changeState(int newState) {
        this.previousState = this.state;
        this.state = newState;
    }

    /**
     * Spends one pause tick per call and shows pause action 101 or 56 by posture. It returns true
     * for each tick spent, including the last one, which also sets state 0; a pause of 30 returns
     * true 30 times.
     */
    private boolean handleStun() {
        if (this.stats[4] > 0) {
            this.stats[4] = (short) (this.stats[4] - 1);
            if (this.action != 56 && this.action != 101) {
                if (this.speed2 == 5120) {
                    this.setAction(101);
                } else {
                    this.setAction(56);
                }
            }
            if (this.stats[4] == 0) {
                this.changeState(0);
            } else if (this.isAnimationDone()) {
                this.startAnimation(this.action, 1);
            }
            return true;
        }
        return false;
    }

    private void aimAndFire() {
        // Aims at attackTarget by choosing an action from the angle to it. Adding half a sector
        // before dividing rounds to the nearest sector: with a sector size of 45 and an angle of
        // 100, (100 + 22) / 45 picks entry 2, taken modulo the aimActions length.
        this.updateBounds(1);
        if (this.attackTarget != null) {
            this.steerTo(this.attackTarget.posX, this.attackTarget.posY);
            int angle = Game.computeAngle(this.attackTarget.posX - this.posX, this.attackTarget.posY - this.posY);
            this.updateSpeed2();
            if (this.speed2 == 5120) {
                this.setAction(PlayerCharacter.crouchedAimActions[(angle + (PlayerCharacter.directionSectors >> 1)) / PlayerCharacter.directionSectors % PlayerCharacter.aimActions.length]);
            } else {
                this.setAction(PlayerCharacter.aimActions[(angle + (PlayerCharacter.directionSectors >> 1)) / PlayerCharacter.directionSectors % PlayerCharacter.aimActions.length]);
            }
        } else {
            switch (this.action) {
                case 7:
                case 16: {
                    if (!this.isDirectionSet()) {
                    }
                    break;
                }
                case 14:
                case 23: {
                    if (!this.isDirectionSet()) {
                    }
                    break;
                }
                default: {
                    if (!this.isDirectionSet()) {
                    }
                    break;
                }
            }
        }
        // On the attack frame, a shot leaves at attackOffset from the unit. A target flagged 16384
        // is not passed to fireShot, which then gets null.
        if (this.atAttackFrame(0)) {
            int shotX = this.posX + Unit.attackOffset[0];
            Unit unit = null;
            if (this.attackTarget != null && !this.attackTarget.hasFlag(16384)) {
                unit = this.attackTarget;
            }
            fireShot(unit, shotX, this.posY, -Unit.attackOffset[1], 1);
            this.showMuzzleFlash();
        }
        if (this.stats[4] <= 0) {
            // stats[3] counts firing ticks. When it runs out, the current action is kept in previousAction,
            // the script is paused, and a pause of timings[type][2] ticks starts in stats[4]; with
            // the table values that is 100 ticks firing, then 30 paused. handleStun counts the
            // pause down.
            this.stats[3] = (short) (this.stats[3] - 1);
            if (this.stats[3] <= 0) {
                this.previousAction = this.action;
                if (this.script != null) {
                    this.script.pause();
                }
                this.stats[3] = (short) timings[this.properties[13]][1];
                this.stats[4] = (short) timings[this.properties[13]][2];
            }
        }
    }

    /**
     * previousAction records the action being left, and the new one always restarts from the
     * beginning, even when it equals the current one.
     */
    final void setAction(int newAction) {
        // Leaving action 86 does not overwrite previousAction.
        switch (this.action) {
            case 86: {
                break;
            }
            default: {
                this.previousAction = this.action;
            }
        }
        this.startAnimation(newAction, 1);
    }
}
