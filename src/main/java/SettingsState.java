/**
 * Keeps a 14-byte record stored under the key "MC4M" and copies options and per-difficulty level
 * progress between it and Game fields. It also captures an in-memory checkpoint of level, player
 * and unit state, which restoreSnapshot replays. readSetting and writeSetting only work after
 * loadSettings or loadLevelProgress has loaded the bytes; until then reads return -1 and writes
 * are dropped. captureSnapshot fills snapshotValues, entityValues and companionValues,
 * restoreSnapshot rebuilds the level and writes them back, and resetSnapshotState discards them.
 * Game.isCurrentCategoryOne picks between a short path that uses only a few snapshot slots and a
 * full path that uses all of them.
 */
public final class SettingsState {
    /**
     * Byte layout: 2 vibration, 3 secondary option, 5..7 furthest level and 8..10 current level
     * for each difficulty, 11 difficulty, 12 sound, 13 music. The field stays null until a load
     * method runs.
     */
    private static byte[] saveBytes;
    static int defeatCount;
    static int pickupCount;
    static int retryCount;
    static int playTimeMs;
    static int difficulty;
    static int savedSoundEnabled;
    static int savedMusicOptionOn;
    /**
     * Action taken from Unit.globals at capture and restarted as its animation on restore. It
     * starts at -1 and becomes 0 when no globals unit exists at capture.
     */
    private static int savedTarget = -1;
    /**
     * Overwritten only when runState is non-zero, so a capture taken while runState is 0 keeps the
     * earlier value.
     */
    private static int savedRunState;
    static boolean snapshotTaken;
    /**
     * Holds 31 ints, each at a fixed slot, with slot 30 holding the global counter. It is
     * allocated on the first capture and set back to null by resetSnapshotState.
     */
    private static int[] snapshotValues;
    /**
     * Holds the heading, state, stats[11] and health of Unit.hoverUnit, in that order, for
     * restoreCompanion.
     */
    private static int[] companionValues;
    /**
     * Holds 8 ints per stored unit: id, x, y, state, action, anim mode, facing and stats[4]. It
     * must already be large enough when captureSnapshot runs, and only the first entityCount
     * records are valid.
     */
    static int[] entityValues;
    private static int entityCount;

    /**
     * Always rereads storage, so any writeSetting edits not yet stored are replaced.
     */
    private static void loadSettingsBytes() {
        saveBytes = Game.loadRecord("MC4M");
        // A missing or wrongly sized record is replaced by 14 zero bytes and stored at once, so
        // both options then read as off, and the loader asks the sound prompt of a first start.
        if (saveBytes == null || saveBytes.length != 14) {
            Game.exitRequested = false;
            saveBytes = new byte[14];
            Game.saveRecord("MC4M", saveBytes);
        }
    }

    private static void storeSettingsBytes() {
        Game.saveRecord("MC4M", saveBytes);
    }

    /**
     * A -1 result never equals 1, so every caller that compares with 1 treats a missing record as
     * off.
     */
    public static int readSetting(int i) {
        return saveBytes == null ? -1 : Game.readByte(saveBytes, i);
    }

    /**
     * Only the low 8 bits are kept, so 300 is stored as 44. Changes stay in memory until
     * storeSettingsBytes or clearSettingsBytes writes the record.
     */
    public static void writeSetting(int i, int value) {
        if (saveBytes != null) {
            Game.writeByte(saveBytes, i, (byte) (value & 0xFF));
        }
    }

    /**
     * savedSoundEnabled and savedMusicOptionOn are written exactly as they are, not taken from
     * Game.soundEnabled or Game.musicOptionOn, so bytes 12 and 13 only change when those two
     * fields do.
     */
    public static void saveSettings() {
        SettingsState.writeSetting(3, Game.secondaryOptionOn ? 1 : 0);
        SettingsState.writeSetting(12, savedSoundEnabled);
        SettingsState.writeSetting(13, savedMusicOptionOn);
        SettingsState.writeSetting(2, Game.vibrationEnabled ? 1 : 0);
        SettingsState.storeSettingsBytes();
    }

    /**
     * Only bytes 2 and 3 are applied here; the difficulty, level, sound and music bytes are
     * applied by loadLevelProgress.
     */
    public static void loadSettings() {
        SettingsState.loadSettingsBytes();
        Game.vibrationEnabled = SettingsState.readSetting(2) == 1;
        Game.secondaryOptionOn = SettingsState.readSetting(3) == 1;
    }

    public static void saveLevelProgress(boolean bl) {
        // Byte 8+difficulty keeps the current level and 5+difficulty the furthest. difficulty must
        // stay 0 to 2 so these stay within 8..10 and 5..7 and never reach byte 11.
        SettingsState.writeSetting(8 + difficulty, Game.levelIndex);
        // With no record loaded readSetting gives -1, so the current level always wins the max.
        SettingsState.writeSetting(5 + difficulty, Math.max(Game.levelIndex, SettingsState.readSetting(5 + difficulty)));
        // Worked example: difficulty 1, level 4 and a stored furthest level of 6 give byte 9 = 4
        // and byte 6 = max(4, 6) = 6. Byte 11 then records 1, so loadLevelProgress reads the
        // matching byte 9.
        SettingsState.writeSetting(11, difficulty);
        SettingsState.storeSettingsBytes();
    }

    /**
     * Reloads from storage, so unsaved writeSetting edits are lost. A freshly zeroed record gives
     * difficulty 0 and level 0; a stored difficulty of 2 selects byte 10.
     */
    public static void loadLevelProgress() {
        SettingsState.loadSettingsBytes();
        difficulty = SettingsState.readSetting(11);
        // Bytes 12 and 13 are read only for extended saves; otherwise savedSoundEnabled and savedMusicOptionOn
        // keep their values, and saveSettings writes those back.
        if (Game.extendedSave) {
            savedSoundEnabled = SettingsState.readSetting(12);
            Game.soundEnabled = savedSoundEnabled == 1;
            savedMusicOptionOn = SettingsState.readSetting(13);
            Game.musicOptionOn = savedMusicOptionOn == 1;
        }
        Game.levelIndex = SettingsState.readSetting(8 + difficulty);
    }

    /**
     * Zeroes the 14 bytes in place and then stores them. A storage exception is swallowed, which
     * leaves memory cleared while the stored record may still hold the old bytes.
     */
    public static void clearSettingsBytes() {
        if (saveBytes == null) {
            return;
        }
        for (int i = 0; i < 14; ++i) {
            SettingsState.saveBytes[i] = 0;
        }
        try {
            Game.saveRecord("MC4M", saveBytes);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Category one stores only the companion values and four player slots. Other levels store
     * counters, player state and each surviving unit.
     */
    public static void captureSnapshot() {
        if (Game.isCurrentCategoryOne()) {
            if (Game.canAct()) {
                // The array is allocated on first use. When hoverUnit is null, the earlier
                // companion values are left in place.
                if (SettingsState.companionValues == null) {
                    companionValues = new int[4];
                }
                if (Unit.hoverUnit != null) {
                    companionValues[0] = Unit.hoverUnit.heading;
                    companionValues[1] = Unit.hoverUnit.state;
                    companionValues[2] = Unit.hoverUnit.stats[11];
                    companionValues[3] = Unit.hoverUnit.health;
                }
            }
        } else {
            if (Game.isCurrentKindTwo() && Game.runState != 0) {
                savedRunState = Game.runState;
            }
            // The count restarts at 0, so each capture replaces the list of units instead of
            // appending to it.
            entityCount = 0;
            int idx = 0;
            // each entity record takes 8 ints
            for (int i = 0; i < Unit.count; ++i) {
                Unit unit = Unit.units[i];
                // Skips units of type 7001, units with flag 131072, and dead units whose health is
                // 0; a dead unit with health left is still stored. Example: if the second of three
                // units is skipped, the kept records sit at indexes 0 and 8 and entityCount ends
                // at 2.
                if (unit.type == 7001 || unit.hasFlag(131072) || unit.isDead() && unit.health == 0) continue;
                entityValues[idx] = unit.unitId;
                entityValues[idx + 1] = unit.posX;
                entityValues[idx + 2] = unit.posY;
                entityValues[idx + 6] = unit.facing;
                // Slots 3 to 5 are written only for types 15 and 104 with a route, and slot 7 only
                // for type 1005. Other units keep whatever older values those slots held, and
                // restoreSnapshot reads the slots only for the same types.
                if (unit.type == 15 || unit.type == 104) {
                    if (unit.route != null) {
                        entityValues[idx + 3] = unit.state;
                        entityValues[idx + 4] = unit.action;
                        entityValues[idx + 5] = unit.animMode;
                    }
                }
                if (unit.type == 1005) {
                    entityValues[idx + 7] = unit.stats[4];
                }
                ++entityCount;
                idx += 8;
            }
            savedTarget = Unit.globals == null ? 0 : Unit.globals.action;
        }
        if (snapshotValues == null) {
            snapshotValues = new int[31];
        }
        // Outside category one, every slot used here is overwritten on each capture.
        if (!Game.isCurrentCategoryOne()) {
            SettingsState.snapshotValues[0] = Game.levelCounter;
            SettingsState.snapshotValues[1] = Game.levelTimer;
            SettingsState.snapshotValues[2] = Game.levelSection;
            SettingsState.snapshotValues[3] = Unit.player.moveState;
            SettingsState.snapshotValues[4] = Unit.player.moveTimer;
            SettingsState.snapshotValues[5] = Unit.player.moveSpeed;
            SettingsState.snapshotValues[6] = Unit.player.posX;
            SettingsState.snapshotValues[7] = Unit.player.posY;
            SettingsState.snapshotValues[8] = Unit.player.heading;
            SettingsState.snapshotValues[15] = Unit.player.health;
            SettingsState.snapshotValues[16] = Unit.player.action;
            SettingsState.snapshotValues[17] = Unit.player.facing;
            SettingsState.snapshotValues[18] = defeatCount;
            SettingsState.snapshotValues[19] = pickupCount;
            SettingsState.snapshotValues[21] = PlayerCharacter.itemsCollected;
            SettingsState.snapshotValues[20] = playTimeMs;
            SettingsState.snapshotValues[23] = PlayerCharacter.ammo;
            SettingsState.snapshotValues[24] = Game.player.counters[54];
            SettingsState.snapshotValues[25] = Game.player.counters[55];
            SettingsState.snapshotValues[28] = PlayerCharacter.bonusPoints;
            SettingsState.snapshotValues[26] = Game.player.counters[52];
            SettingsState.snapshotValues[27] = Game.player.counters[53];
            SettingsState.snapshotValues[22] = Unit.player.counters[0x1B];
            SettingsState.snapshotValues[29] = Game.pendingEvent;
        } else {
            // Each slot is filled only while it is still 0, so the first capture after
            // resetSnapshotState sets the section, y, heading and facing, and later captures leave
            // them alone. A real value of 0 looks the same as an empty slot and gets replaced.
            if (snapshotValues[2] == 0) {
                SettingsState.snapshotValues[2] = Game.levelSection;
            }
            if (snapshotValues[7] == 0) {
                SettingsState.snapshotValues[7] = Unit.player.posY;
            }
            if (snapshotValues[8] == 0) {
                SettingsState.snapshotValues[8] = Unit.player.heading;
            }
            if (snapshotValues[17] == 0) {
                SettingsState.snapshotValues[17] = Unit.player.facing;
            }
        }
        snapshotValues[30] = Game.globalCounter;
        snapshotTaken = true;
    }

    public static void restoreSnapshot() {
        if (!snapshotTaken) {
            return;
        }
        // Tears down sprites, resources, the player and all units, and rebuilds them from
        // levelData. The player is then placed at a fixed x with the saved y, heading and facing.
        if (Game.isCurrentCategoryOne()) {
            Game.flags |= 4;
            Unit.debugEnabled = false;
            Unit.cursorSprite = null;
            Unit.buildRange = 15;
            Game.resetSprites();
            Game.releaseResources();
            if (null != Game.player) {
                Game.player.release();
            }
            Unit.player = null;
            Game.player = null;
            Unit.releaseAll();
            if (null != Game.levelData) {
                Game.spawnEntities();
                Game.parseScript(Game.levelData, 0);
            }
            if (snapshotValues != null) {
                // The heading must be set before the type-96 loop below, because that loop
                // compares it with each unit's heading.
                Game.player.heading = snapshotValues[8];
            }
            // On the alt level 4, type-96 units with stats[6] of 5 or 11 lose flag 64 when the
            // player's heading is below theirs; on other levels this happens when it is above.
            // Example: player heading 500, unit heading 300 and stats[6] 5 clear the flag on a
            // normal level but not on the alt level.
            for (int i = 0; i < Unit.count; ++i) {
                Unit unit = Unit.units[i];
                if (unit == null || unit.type != 96) continue;
                if (Game.isLevelFourAlt()) {
                    if (Game.player.heading < unit.heading && unit.stats[6] == 5) {
                        unit.removeFlag(64);
                    }
                    if (Game.player.heading < unit.heading && unit.stats[6] == 11) {
                        unit.removeFlag(64);
                    }
                    continue;
                }
                if (Game.player.heading > unit.heading && unit.stats[6] == 5) {
                    unit.removeFlag(64);
                }
                if (Game.player.heading <= unit.heading || unit.stats[6] != 11) continue;
                unit.removeFlag(64);
            }
            Game.startLevel(true);
            if (null != snapshotValues) {
                Game.levelSection = snapshotValues[2];
                // 160 << 8 is 40960. Unlike y, the x position is fixed here rather than taken from
                // the snapshot.
                Game.player.posX = 160 << 8;
                Game.player.posY = snapshotValues[7];
                Game.player.heading = snapshotValues[8];
                if (Game.isLevelFourAlt()) {
                    // Health is reset to 1000 on the alt level and 3000 on other levels; no
                    // snapshot slot is used.
                    PlayerCharacter.fullHealth = 1000;
                } else {
                    PlayerCharacter.fullHealth = 1000 * 3;
                }
                Game.player.health = PlayerCharacter.fullHealth;
                Game.player.facing = snapshotValues[17];
                if (Game.isLevelFourAlt()) {
                    Game.player.setPose(10);
                    Game.player.counters[4] = 1;
                } else {
                    Game.player.counters[10] = 33;
                    Game.player.setPose(1);
                }
                // scrollSpeed, startSpeed and the player's moveSpeed all get the same value, which
                // is negative only on the alt level.
                Game.scrollSpeed = Game.startSpeed = Game.isLevelFourAlt() ? -1024 : 1024;
                Game.player.moveSpeed = Game.startSpeed;
            }
            Game.updateCamera();
            // The return skips the shared restart steps below, such as the sprite layer reset and
            // the pending sound.
            ++retryCount;
            return;
        }
        // Rebuilds all units, keeps each one whose unitId matches a captured record and restores
        // its values, then releases every unit that matched no record.
        if (snapshotValues != null) {
            Unit.releaseAll();
            Game.spawnEntities();
            Game.parseScript(Game.levelData, 0);
            for (int i = 0; i < Unit.count; ++i) {
                boolean matched = false;
                Unit unit = Unit.units[i];
                int idx = 0;
                for (int j = 0; j < entityCount; ++j) {
                    // unitId is the key that pairs a rebuilt unit with its captured record;
                    // records are scanned in order, 8 ints apart.
                    if (unit.unitId != entityValues[idx]) {
                        idx += 8;
                        continue;
                    }
                    unit.posX = entityValues[idx + 1];
                    unit.posY = entityValues[idx + 2];
                    unit.facing = entityValues[idx + 6];
                    if (unit.type == 15 || unit.type == 104) {
                        if (unit.route != null) {
                            unit.state = entityValues[idx + 3];
                            unit.startAnimation(entityValues[idx + 4], entityValues[idx + 5]);
                        }
                    }
                    if (unit.type == 1005) {
                        // The cast keeps only the low 16 bits of the stored int.
                        unit.stats[4] = (short)entityValues[idx + 7];
                    }
                    if (unit.isDead()) {
                        unit.removeFlag(64);
                    }
                    matched = true;
                    break;
                }
                // attackTarget is cleared for every unit, matched or not, before the unmatched
                // units are released.
                unit.attackTarget = null;
                if (matched) continue;
                unit.release();
            }
            Game.levelCounter = snapshotValues[0];
            Game.levelTimer = snapshotValues[1];
            Game.levelSection = snapshotValues[2];
            Unit.player.moveState = snapshotValues[3];
            Unit.player.moveTimer = snapshotValues[4];
            Unit.player.moveSpeed = snapshotValues[5];
            Unit.player.posX = snapshotValues[6];
            Unit.player.posY = snapshotValues[7];
            Unit.player.heading = snapshotValues[8];
            if (Game.isCurrentCategoryOne()) {
                Unit unit = Unit.findUnitById(Unit.player.stats[13]);
                if (unit != null) {
                    unit.moveState = snapshotValues[9];
                    unit.moveTimer = snapshotValues[10];
                    unit.moveSpeed = snapshotValues[11];
                    unit.posX = snapshotValues[12];
                    unit.posY = snapshotValues[13];
                    unit.heading = snapshotValues[14];
                }
            }
            // Health goes back to full instead of the captured slot 15.
            Unit.player.health = PlayerCharacter.fullHealth;
            Unit.player.startAnimation(snapshotValues[16], 1);
            PlayerCharacter.hasKey = false;
            defeatCount = snapshotValues[18];
            pickupCount = snapshotValues[19];
            playTimeMs = snapshotValues[20];
            PlayerCharacter.itemsCollected = snapshotValues[21];
            PlayerCharacter.ammo = snapshotValues[23];
            Game.player.counters[54] = snapshotValues[24];
            Game.player.counters[55] = snapshotValues[25];
            PlayerCharacter.bonusPoints = snapshotValues[28];
            Game.player.counters[52] = snapshotValues[26];
            Game.player.counters[53] = snapshotValues[27];
            Game.player.counters[0x1B] = snapshotValues[22];
            Game.pendingEvent = snapshotValues[29];
            Game.globalCounter = snapshotValues[30];
        }
        Game.flags |= 4;
        if (Game.isCurrentCategoryOne()) {
            Game.startLevel(null != snapshotValues);
        } else {
            Game.startLevel(true);
        }
        Unit.player.updateBounds(100);
        if (Unit.globals != null) {
            Unit.globals.startAnimation(savedTarget, -1);
        }
        // When toScreenX at footY returns 0, moveWithGravity runs once.
        if (Unit.player.toScreenX(Unit.player.footY, false) == 0) {
            Unit.player.moveWithGravity();
        }
        Game.updateCamera();
        ++retryCount;
        // Clears sprite layers 0 to 4 so that no sprites drawn before the restore remain.
        for (int i = 0; i < 5; ++i) {
            Sprite.resetLayer(i);
        }
        // runState is restored from savedRunState and runTicks starts again from 0. runActive is
        // only ever set to true here and is never cleared.
        if (Game.isCurrentKindTwo()) {
            Game.runTicks = 0;
            Game.runState = savedRunState;
            if (Game.runState > 0) {
                Game.runActive = true;
            }
        }
        // A pending event of -1 means nothing to play. The event is played once and then reset, so
        // it does not repeat on the next restore.
        if (Game.pendingEvent != -1) {
            Game.playSound(Game.pendingEvent);
            Game.pendingEvent = -1;
        }
    }

    static boolean hasSnapshot() {
        return snapshotTaken;
    }

    /**
     * Bit 4 of Game.flags is set by restoreSnapshot, so the first call after a restore only clears
     * that bit and returns, keeping the snapshot. Otherwise the snapshot and saved counters are
     * discarded, and bit 0x40 also zeroes retryCount.
     */
    static void resetSnapshotState() {
        if ((Game.flags & 4) != 0) {
            Game.flags &= 0xFFFFFFFB;
            return;
        }
        // Example: flags 0x44 make the first call only clear bit 4 and return; the second call
        // clears 0x40 and sets retryCount to 0. Without 0x40, each reset counts as one more retry.
        if ((Game.flags & 0x40) != 0) {
            Game.flags &= 0xFFFFFFBF;
            retryCount = 0;
        } else {
            ++retryCount;
        }
        // Only the counters and the snapshot are cleared; companionValues, entityValues and
        // entityCount keep their contents.
        pickupCount = 0;
        playTimeMs = 0;
        defeatCount = 0;
        snapshotTaken = false;
        snapshotValues = null;
        Game.runState = 0;
    }

    /**
     * Needs companionValues to have been allocated by an earlier capture made while canAct held.
     * stats[11] comes back 10 above the captured value, and flag 0x3C0 sets bits 0x40, 0x80, 0x100
     * and 0x200 together.
     */
    public static void restoreCompanion() {
        if (Game.canAct() && Unit.hoverUnit != null) {
            Unit.hoverUnit.heading = companionValues[0];
            Unit.hoverUnit.state = companionValues[1];
            Unit.hoverUnit.health = companionValues[3];
            Unit.hoverUnit.stats[11] = (short)(companionValues[2] + 10);
            Unit.hoverUnit.startAnimation(10, -1);
            Unit.hoverUnit.addFlag(0x3C0);
            Unit.hoverUnit.counters[14] = 1;
        }
    }
}
