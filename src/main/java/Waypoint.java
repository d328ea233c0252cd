/*
 * A route point of the level, in 8.8 fixed-point world coordinates. Level records of kind 93
 * add points to the static list in the order they are parsed, and a point's nextIndex names the
 * next point of its route by that order. Units follow routes through Unit.route; a point built
 * from bare coordinates serves as a distance origin or as a node of a unit's path, chained
 * through nextWaypoint.
 */
final class Waypoint {
    // Route points in parse order, read up to the first null entry.
    static Waypoint[] all = new Waypoint[16];
    static int waypointCount;

    int x;
    int y;
    int kind;
    // Script started when a unit arrives here (0 or less: none).
    int scriptId;
    // Index in all of the next point of the route; negative ends the route.
    int nextIndex = -1;
    // Next node of a path.
    Waypoint nextWaypoint;

    Waypoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Adds the point of a kind-93 record: {93, id, x, y, kind, nextIndex, scriptId}, x and y in
     * whole pixels. Missing trailing values leave kind 0, no next point and no script.
     */
    static void applyRoute(short[] record) {
        Waypoint w = new Waypoint(record[2] << 8, record[3] << 8);
        if (record.length > 4) w.kind = record[4];
        if (record.length > 5) w.nextIndex = record[5];
        if (record.length > 6) w.scriptId = record[6];
        // One free slot is always kept, so the list stays null-terminated.
        if (waypointCount + 1 >= all.length) {
            Waypoint[] grown = new Waypoint[all.length * 2];
            System.arraycopy(all, 0, grown, 0, waypointCount);
            all = grown;
        }
        all[waypointCount++] = w;
    }

    // The point at index i of the list, or null when there is none.
    static Waypoint byIndex(int i) {
        return i >= 0 && i < waypointCount ? all[i] : null;
    }
}
