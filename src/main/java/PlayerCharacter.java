import javax.microedition.lcdui.Graphics;

/*
 * The hero the player controls. A level record of kind 6 or 28 spawns it into Unit.player and
 * Game.player. Each update reads the keys (arrows or 2/4/6/8 walk, jump and crouch, FIRE/'5'
 * shoots, '#' raises the scope, the two vendor keys of the on-screen pad turn round), moves the
 * hero under gravity and keeps the values the camera, the HUD and the scripts read: health,
 * ammo (counters[55] in the clip, ammo in reserve), grenades (counters[54]), the key and the
 * item and bonus counts that the scripts and the snapshot share.
 *
 * States: 0 on foot, 1 running pose, 4 hurt, 6 waiting on a script prompt, 9 in the air,
 * 10 aiming through the crosshair, 17 riding the camera unit, 81 dead; other states are set
 * by scripts and only hold the hero. counters[0..1] hold the crosshair in 8.8 screen
 * coordinates, counters[4] is 1 in the reversed pose, counters[27] is the forced scroll speed
 * and counters[42] is non-zero when the hero carries a scope.
 */
class PlayerCharacter extends Unit {
    // Aim action per sector of Game.computeAngle (256 steps a turn, 0 = right, 64 = down): 6 aims
    // straight up, 10 level and 14 straight down; the crouched set is 9 actions further on.
    static short[] aimActions = {10, 11, 12, 13, 14, 13, 12, 11, 10, 9, 8, 7, 6, 7, 8, 9};
    static short[] crouchedAimActions = {19, 20, 21, 22, 23, 22, 21, 20, 19, 18, 17, 16, 15, 16, 17, 18};
    static int directionSectors = 16;

    // Control mode set by scripts; 6 allows only close attacks on a target at hand.
    static int currentMode;
    static boolean scoped;
    // Standing free on foot; the auto-save countdown then gives the hero action 3.
    static boolean ready;
    // Time in ms the shield (hasShield) lasts after a hit; set per level and difficulty.
    static int shieldDuration = 1000;
    static int ammo;
    static int bonusPoints;
    static int itemsCollected;
    static int fullHealth = 3000;
    static boolean hasKey;
    static int hitFlashTimer;
    static boolean cameraLocked;
    // Icon of the item set the pick-up banner shows (0..4).
    static int currentSetIndex = -1;
    static int transitionSetIndexAlt;
    static boolean pauseRequested;
    // Run clock: ticks counts the frames between the first move and the hero's death.
    static boolean started;
    static boolean stopped;
    static int ticks;
    // A unit the camera keeps in view with the hero.
    static Unit cameraPartner;

    static final int CLIP = 12, WALK = 768, RUN = 1536, JUMP = -2048, GRAVITY = 160, FALL = 3072;
    static final int A_IDLE = 0, A_WALK = 1, A_JUMP = 2, A_CROUCH = 4, A_DIE = 5, A_HURT = 6,
            A_RELOAD = 24, A_THROW = 25, A_STRIKE = 26;
    static final int SFX_SHOT = 9, SFX_EMPTY = 10, SFX_RELOAD = 11, SFX_HURT = 13, SFX_DIE = 15;

    int[] wideBounds = new int[4];
    // Units a script links to the hero: the one it targets first, the type-45 and type-95
    // bosses, and the camera unit (a type-48 camera unit carries the hero in state 17).
    Unit linkedUnit;
    Unit bossUnit;
    Unit secondBossUnit;
    Unit cameraUnit;
    Unit ridingUnit;
    int angle;
    int burstCount;
    int cameraVelX;
    int cameraVelY;
    boolean interrupted;
    boolean isCutscene;
    boolean waitingForInput;
    int footY;
    boolean clampPending;

    // Targets handed over by scripts, nearest first.
    private Unit[] queue = new Unit[8];
    private int queued;
    private int lastHealth;
    private int shieldTime;
    private int busyTime;
    private int holdTicks;
    private int lastX;
    private boolean grounded = true;
    private boolean hurtSeen;
    private int deadTicks;

    public static Unit spawnUnit(int kind, int group, short[] record) {
        PlayerCharacter p = new PlayerCharacter();
        p.loadConfig(kind, record);
        if (p.counters == null || p.counters.length < 56) {
            p.counters = new int[56];
        }
        p.health = p.lastHealth = fullHealth;
        p.counters[55] = CLIP;
        // Field 9 of the hero's level record, where present, gives him the scope ('#').
        if (record.length > 9) p.counters[42] = record[9];
        p.footY = p.posY;
        p.lastX = p.posX;
        p.startAnimation(A_IDLE, -1);
        Unit.insertUnit(p, 0);
        // The hero is the unit a checkpoint restore settles (Game.startLevel(true)).
        Unit.current = p;
        return p;
    }

    // True while the hero's current action is 20.
    static boolean isKindTwenty() {
        return Unit.player != null && Unit.player.action == 20;
    }

    static void setCameraPartner(Unit u) {
        cameraPartner = u;
    }

    boolean isAlive() {
        return health > 0;
    }

    // Free to act: alive and in none of the states a script or a hit holds.
    boolean isPlayerActive() {
        return isAlive() && (state == 0 || state == 1 || state == 9 || state == 10);
    }

    boolean isState(int s) {
        return state == s;
    }

    boolean isBusy() {
        return busyTime > 0 || state == 4;
    }

    public boolean isReady() {
        return busyTime <= 0 && isAlive();
    }

    // An attack (shot, throw or strike) is under way.
    boolean isAttacking() {
        return busyTime > 0 && action != A_RELOAD;
    }

    boolean hasShield() {
        return shieldTime > 0;
    }

    boolean isHurt() {
        return state == 4;
    }

    boolean isMoving() {
        return velX != 0 || velY != 0;
    }

    void update() {
        int dt = Game.frameDelta;
        // The flash ends the hit, so a hit in this same update starts a new one (flash and shield).
        if (hitFlashTimer > 0 && --hitFlashTimer == 0) {
            removeFlag(256);
            hurtSeen = false;
        }
        if (shieldTime > 0) shieldTime -= dt;
        if (started && !stopped) ++ticks;
        if (busyTime > 0 && (busyTime -= dt) <= 0 && action == A_RELOAD) {
            int n = Math.min(CLIP - counters[55], ammo);
            counters[55] += n;
            ammo -= n;
        }
        // A drop of health since the last update is a hit: hurt pose, flash and a short shield.
        if (health < lastHealth && isAlive() && isPlayerActive() && state != 9) {
            setPose(4);
            addFlag(256);
        }
        lastHealth = health;
        // Flag 256 marks a hit: it starts the flash, the sound and the shield once.
        if (hasFlag(256) && !hurtSeen) {
            hitFlashTimer = 4;
            shieldTime = shieldDuration;
            Game.playSound(SFX_HURT);
        }
        hurtSeen = hasFlag(256);
        if (!isAlive()) {
            if (state != 81) {
                setState(81);
                stopMoving();
                startAnimation(A_DIE, 1);
                stopped = true;
                scoped = false;
                Game.playSound(SFX_DIE);
            } else if (isAnimationDone() && ++deadTicks == 32) {
                // Two seconds after the fall has played, the mission is lost: play turns to
                // mission failed.
                Game.debugOptions[8] = true;
            }
            moveWithGravity();
            advance();
            return;
        }
        // A hero given back its health (a checkpoint) gets up again.
        if (state == 81) {
            deadTicks = 0;
            setPose(0);
        }
        switch (state) {
            case 0:
            case 1:
            case 9:
            case 10:
                updateAi();
                moveWithGravity();
                break;
            case 4:
                stopMoving();
                moveWithGravity();
                if (isAnimationDone()) {
                    setPose(counters[4] == 1 ? 10 : moveSpeed != 0 ? 1 : 0);
                }
                break;
            case 17:
                // Riding: the hero stands on the camera unit.
                ridingUnit = cameraUnit != null && cameraUnit.type == 48 ? cameraUnit : null;
                if (ridingUnit != null) {
                    posX = ridingUnit.posX;
                    posY = ridingUnit.posY;
                }
                break;
            case 69:
                // The map view: the arrows move the view (camera mode 7 moves it by cameraVelX/Y,
                // taken from velX/velY), and '5' goes back to play, as its prompt says.
                velX = Game.isKeyDown(4112) ? -RUN : Game.isKeyDown(8256) ? RUN : 0;
                velY = Game.isKeyDown(1028) ? -RUN : Game.isKeyDown(2304) ? RUN : 0;
                if (Game.isKeyJustPressed(0x4020)) {
                    setPose(0);
                    Game.setCameraMode(0);
                }
                break;
            default:
                break;
        }
        if (state != 17) ridingUnit = null;
        // Targets the script queued are dropped once they are dead.
        while (queued > 0 && Unit.isIdleTarget(queue[0])) {
            System.arraycopy(queue, 1, queue, 0, --queued);
            queue[queued] = null;
        }
        Unit t = queued > 0 ? queue[0] : attackTarget;
        if (secondBossUnit != null && !Unit.isIdleTarget(secondBossUnit)) t = secondBossUnit;
        if (bossUnit != null && !Unit.isIdleTarget(bossUnit)) t = bossUnit;
        if (linkedUnit != null && !Unit.isIdleTarget(linkedUnit)) t = linkedUnit;
        attackTarget = t != null && Unit.isIdleTarget(t) ? null : t;
        ready = state == 0 && !isBusy();
        scoped = state == 10;
        waitingForInput = state == 6;
        isCutscene = state == 68;
        interrupted = !isPlayerActive();
        cameraLocked = cameraUnit != null;
        cameraVelX = counters[27] != 0 ? counters[27] : velX;
        cameraVelY = velY;
        angle = scoped ? counters[0] >> 8 : 0;
        if (Unit.worldBounds[2] > 0 && (posX < Unit.worldBounds[0] || posX > Unit.worldBounds[2])) {
            clampPending = true;
        }
        updateBounds(1);
        wideBounds[0] = bounds[0] - 10240;
        wideBounds[1] = bounds[1] - 10240;
        wideBounds[2] = bounds[2] + 10240;
        wideBounds[3] = bounds[3] + 10240;
        advance();
    }

    // Runs the unit's script and animation; the hero has already moved itself.
    private void advance() {
        int vx = velX, vy = velY;
        velX = velY = 0;
        super.update();
        velX = vx;
        velY = vy;
    }

    // Reads the keys for one update: walking, jumping, crouching, the scope and the weapon.
    void updateAi() {
        boolean left = Game.isKeyDown(4112), right = Game.isKeyDown(8256);
        if (left || right || Game.isKeyDown(1028)) started = true;
        if (Game.isKeyJustPressed((1 << 20) | (1 << 21)) && state != 10) {
            setDirection(!isDirectionSet());
        }
        if (state == 10) {
            // Crosshair: the arrows move it 4 px a frame inside the 320x240 view while the hero
            // keeps the pose's speed.
            velX = moveSpeed;
            if (left) counters[0] -= 1024;
            if (right) counters[0] += 1024;
            if (Game.isKeyDown(1028)) counters[1] -= 1024;
            if (Game.isKeyDown(2304)) counters[1] += 1024;
            counters[0] = Math.max(0, Math.min(counters[0], 81920));
            counters[1] = Math.max(0, Math.min(counters[1], 61440));
            if (Game.isKeyJustPressed(524288) && counters[4] == 0) setPose(0);
        } else if (state == 1) {
            // Running pose: the hero runs on at moveSpeed; the arrows speed it up or hold it back.
            velX = moveSpeed + (right ? WALK / 2 : 0) - (left ? WALK / 2 : 0);
            if (moveSpeed != 0) setDirection(moveSpeed < 0);
            if (Game.isKeyJustPressed(1028) && grounded) jump();
        } else {
            boolean crouch = Game.isKeyDown(2304) && state == 0;
            if ((left || right) && !crouch && !isBusy()) {
                setDirection(left);
                holdTicks++;
                int speed = holdTicks > 15 ? RUN : WALK;
                velX = left ? -speed : speed;
                burstCount = holdTicks > 15 ? (left ? 2 : 4) : 0;
            } else {
                holdTicks = burstCount = 0;
                velX = 0;
            }
            if (counters[27] != 0 && velX < counters[27]) velX = counters[27];
            if (state == 0 && !isBusy()) {
                if (Game.isKeyJustPressed(1028) && grounded) {
                    jump();
                } else if (Game.isKeyJustPressed(524288) && counters[42] != 0 && currentMode != 6) {
                    counters[0] = 40960;
                    counters[1] = 30720;
                    setPose(10);
                } else {
                    play(crouch ? A_CROUCH : velX != 0 ? A_WALK : A_IDLE);
                }
            }
        }
        if (Game.isKeyJustPressed(16416) && state != 1 && counters[27] == 0) fire(Game.isKeyDown(2304));
    }

    // Shoots when the clip holds rounds, throws a grenade when it is empty, and strikes with the
    // knife otherwise. In mode 6 only a strike at a target at hand is possible.
    private void fire(boolean crouched) {
        if (!isReady()) return;
        Unit t = attackTarget;
        if (currentMode == 6) {
            if (t != null && Math.abs(t.posX - posX) < 12800 && Math.abs(t.posY - posY) < 12800) strike(t);
            return;
        }
        // The hero's origin is the middle of its frame: the shot leaves 8 px above it, 8 px below crouched.
        int dx = isDirectionSet() ? -6144 : 6144, dy = crouched ? -2048 : 2048;
        if (counters[55] > 0) {
            int a = isDirectionSet() ? 128 : 0;
            if (state == 10) {
                int wx = Game.cameraLeft + counters[0], wy = Game.cameraTop + counters[1];
                a = Game.computeAngle(wx - posX, wy - (posY - dy));
                t = null;
                for (int i = 0; i < Unit.count; i++) {
                    Unit u = Unit.units[i];
                    if (u instanceof Enemy
                            && Unit.overlapsRect(wx, wy, u.bounds[0], u.bounds[1], u.bounds[2], u.bounds[3])) {
                        t = u;
                    }
                }
            } else if (t != null) {
                a = Game.computeAngle(t.posX - posX, t.posY - posY);
            }
            int s = (a + (directionSectors >> 1)) / directionSectors % aimActions.length;
            startAnimation(crouched ? crouchedAimActions[s] : aimActions[s], 1);
            fireShot(t, posX + dx, posY, dy, 1);
            counters[55]--;
            busyTime = 150;
            Game.playSound(SFX_SHOT);
            if (counters[55] == 0 && ammo > 0) {
                startAnimation(A_RELOAD, 1);
                busyTime = 1200;
                Game.playSound(SFX_RELOAD);
            }
        } else if (counters[54] > 0) {
            counters[54]--;
            startAnimation(A_THROW, 1);
            fireShot(t, posX + dx, posY, dy, 4);
            busyTime = 600;
        } else if (ammo > 0) {
            startAnimation(A_RELOAD, 1);
            busyTime = 1200;
            Game.playSound(SFX_RELOAD);
        } else {
            Game.playSound(SFX_EMPTY);
            if (t != null && Math.abs(t.posX - posX) < 12800) strike(t);
        }
    }

    // A close blow: the hit is spawned right at the target.
    private void strike(Unit t) {
        startAnimation(A_STRIKE, 1);
        fireShot(t, t.posX, posY, 8192, 1);
        busyTime = 400;
    }

    private void jump() {
        velY = JUMP;
        grounded = false;
        startAnimation(A_JUMP, 1);
        if (state != 1) setState(9);
    }

    // Starts a looping action unless it already runs.
    private void play(int a) {
        if (action != a) startAnimation(a, -1);
    }

    // Applies gravity and velocity. The hero stands where the map stops its fall, and never
    // sinks below its ground line footY.
    void moveWithGravity() {
        velY = Math.min(velY + GRAVITY, FALL);
        int oldY = posY;
        move();
        grounded = posY >= footY || posY == oldY;
        if (grounded) {
            if (posY > footY) posY = footY;
            velY = 0;
            if (state == 9 || state == 37) setState(0);
        }
    }

    // Picks the animation for the current motion after a script has moved the hero.
    void pickMoveAnimation() {
        if (posX != lastX) setDirection(posX < lastX);
        play(posX != lastX ? A_WALK : A_IDLE);
        lastX = posX;
        updateBounds(1);
    }

    void changeAction(int a) {
        stopMoving();
        startAnimation(a, 1);
    }

    void setPose(int p) {
        stopMoving();
        setState(p);
        startAnimation(p == 4 ? A_HURT : A_IDLE, p == 4 ? 1 : -1);
    }

    // Shows the prompt unit of a script input mode at (x, y) as the hero's mount. A checked summon
    // fails while a mount is out or the hero is down.
    boolean summonMount(int kind, int x, int y, int dir, boolean checked) {
        if (checked && (owner != null || !isAlive())) return false;
        if (owner == null) {
            owner = Unit.createEntity(x, y, 0x2A, -1, kind, 200, 100);
        }
        owner.posX = x;
        owner.posY = y;
        owner.startAnimation(kind, dir);
        return true;
    }

    // The hero holds still while a prompt is out.
    void retreatMount() {
        stopMoving();
        if (isPlayerActive()) setState(6);
    }

    // Ends an input mode; the mount itself is released by the caller.
    void dismissMount() {
        stopMoving();
        if (state == 6) setState(0);
    }

    void faceTowardX(int x) {
        setDirection(x < posX);
    }

    // Queues a target, nearest to the hero first.
    void insertSorted(Unit u) {
        if (queued == queue.length) {
            Unit[] grown = new Unit[queued * 2];
            System.arraycopy(queue, 0, grown, 0, queued);
            queue = grown;
        }
        int i = queued++;
        int d = Math.abs(u.posX - posX);
        for (; i > 0 && Math.abs(queue[i - 1].posX - posX) > d; i--) {
            queue[i] = queue[i - 1];
        }
        queue[i] = u;
    }

    void stopMoving() {
        velX = velY = 0;
        holdTicks = burstCount = 0;
    }

    // The place a script has put the hero becomes its ground line.
    void syncWorldPosition() {
        footY = posY;
        lastX = posX;
        velY = 0;
        updateBounds(1);
    }

    void clampToWorld() {
        Unit.updateLimits();
        posX = Math.max(Unit.worldBounds[0], Math.min(posX, Unit.worldBounds[2]));
        posY = Math.max(Unit.worldBounds[1], Math.min(posY, Unit.worldBounds[3]));
        clampPending = false;
    }

    // The hero blinks while the hit flash runs; the crosshair is drawn while aiming.
    public void draw() {
        if ((hitFlashTimer & 1) == 0) {
            super.draw();
        }
        if (state == 10) {
            Graphics g = Unit.canvasGraphics != null ? Unit.canvasGraphics : Game.graphics;
            int x = counters[0] >> 8, y = counters[1] >> 8;
            g.setColor(0xFF0000);
            Game.drawLineMirrored(g, x - 8, y, x + 8, y, true);
            Game.drawLineMirrored(g, x, y - 8, x, y + 8, true);
        }
    }

    // Debug view: the hero's bounds in yellow and wideBounds in green.
    void drawDebugBounds() {
        Graphics g = Game.graphics;
        int x = toScreenX(bounds[0], true), y = Unit.toScreenY(bounds[1], true);
        g.setColor(0xFFFF00);
        Game.drawRectMirrored(g, x, y, toScreenX(bounds[2], true) - x, Unit.toScreenY(bounds[3], true) - y, true);
        x = toScreenX(wideBounds[0], true);
        y = Unit.toScreenY(wideBounds[1], true);
        g.setColor(0x00FF00);
        Game.drawRectMirrored(g, x, y, toScreenX(wideBounds[2], true) - x, Unit.toScreenY(wideBounds[3], true) - y, true);
    }
}
