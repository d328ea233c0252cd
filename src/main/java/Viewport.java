/*
 * Fixed measures of the play view. height and viewHeight are the view's height in 8.8 world
 * units (240 px), added to the camera's top to get its bottom edge; viewTop is the pixel line
 * the category-one logo scene clips its units above (240: the whole view); originY is the pixel
 * row the fixed camera of camera mode 3 scrolls from.
 */
final class Viewport {
    static final int height = 240 << 8;
    static final int viewHeight = 240 << 8;
    static final int viewTop = 240;
    static final int originY = 0;
}
