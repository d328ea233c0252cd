/*
 * Per-level references that Game.clearLevelData drops with the rest of a level's data. Nothing
 * reads them in the present code.
 */
final class LevelAssets {
    static Object primary;
    static Object secondary;
    static Object tertiary;
}
