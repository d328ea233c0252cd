import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * An animation player on a Layer sheet: an instance shows either a running animation or a still
 * frame of its Layer at (screenX, screenY), in logical screen pixels, on Game.graphics. The class also holds
 * two static parts: the sound channels, and the tiled map layers 0..4 of a level, which are
 * scrolled by the camera and painted through their tileset Layers. Like every draw of the game,
 * the maps go through Layer's quarter turn (logical 320x240 onto the 240x320 portrait screen).
 *
 * Data read here (numbers little-endian; "payload" = an entry after its container tag byte):
 *   "/3" entry i (sound i; 0..8 music, 9..31 effects): u32 length of one pass in ms, then
 *        optional media bytes, kept but never played.
 *   "/9" per layer group of base b:
 *        #b   frames:  u8 tileW, u8 tileH, u8 n, n x u16 tileset frame drawn for cell value v < n
 *        #b+1 offsets: s16 offX, s16 offY, s16 speedX, s16 speedY; the layer's scroll is
 *                      (camera px * speed >> 8) + off, so layer 0 must be 0, 0, 256, 256
 *        #b+2 cells:   u16 cols, u16 rows, cols*rows x u8 cell values row by row (v >= n: empty)
 *        A tile is drawn with its frame's origin at the cell's top-left corner.
 */
final class Sprite {
    // Animations advance one frame per 62 ms, the game's frame interval.
    private static final int FRAME_MS = 62;

    Layer image;
    int screenX, screenY;
    // Animation shown (-1: none) and, when no animation runs, the still frame shown (-1: none).
    int currentAnim = -1;
    int stillFrame = -1;
    // Time into the animation in ms, and the palette drawn with (-1: the Layer's own choice).
    private int time;
    private int shade = -1;

    Sprite(Layer image, int x, int y) {
        this.image = image;
        screenX = x;
        screenY = y;
    }

    void setImage(Layer image) {
        this.image = image;
    }

    // Starts animation anim from its first frame; -1 shows nothing. Every caller passes -1 as
    // the loop count: the animation repeats until replaced.
    void setAnim(int anim, int loops) {
        currentAnim = anim;
        stillFrame = -1;
        time = 0;
    }

    // Shows frame of the Layer still; -1 shows nothing. The second argument is always -1.
    void setFrame(int frame, int unused) {
        stillFrame = frame;
        currentAnim = -1;
    }

    void update(int dt) {
        time += dt;
    }

    // Puts the animation at time t, so sprites set from one clock run in step.
    void setOffset(int t) {
        time = t;
    }

    void setShade(int palette) {
        shade = palette;
    }

    void draw() {
        if (shade >= 0) {
            image.setPalette(shade);
        }
        if (currentAnim >= 0) {
            image.drawAnimation(Game.graphics, currentAnim, time / FRAME_MS % image.getFrameCount(currentAnim), screenX, screenY, 0, 0, 0);
        } else if (stillFrame >= 0) {
            image.drawFrame(Game.graphics, stillFrame, screenX, screenY, 0, 0, 0);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sound channels. No audio API is used anywhere in the game: this part only keeps the
    // channel state the callers read and plays nothing through a device. A sound played a given
    // number of times ends by itself once its length (from "/3") has passed, seen by
    // advanceFrame; one played with loop count 0 runs until stopped.

    private static byte[][] sounds;
    // Sound id on each channel (-1: idle) and the time it ends (Long.MAX_VALUE: looping).
    private static final int[] channelId = {-1, -1, -1, -1, -1};
    private static final long[] channelEnd = new long[5];
    // The last id started on channel 0, kept after it ends.
    private static int lastSoundId = -1;

    static void allocate(int count) {
        sounds = new byte[count][];
    }

    static boolean isCached(int id) {
        return sounds[id] != null;
    }

    // Reads entry id of the packed resource name into sound slot id (the flag is always false).
    static void loadResource(String name, int id, boolean flag) {
        Game.openResource(name);
        sounds[id] = Game.readData(id);
    }

    static void unload(int id) {
        sounds[id] = null;
    }

    // Starts sound id on channel ch, loops times (0: until stopped); the priority is checked
    // by the caller before it gets here.
    static void play(int ch, int id, int loops, int priority) {
        byte[] d = sounds[id];
        long length = d == null || d.length < 4 ? 0
                : (d[0] & 0xFF | (d[1] & 0xFF) << 8 | (d[2] & 0xFF) << 16 | (long) (d[3] & 0xFF) << 24);
        channelId[ch] = id;
        channelEnd[ch] = loops == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + length * loops;
        if (ch == 0) {
            lastSoundId = id;
        }
    }

    static void stop(int ch) {
        channelId[ch] = -1;
    }

    // play and stop take effect at once, so there is nothing left to send.
    static void flush() {
    }

    static int currentSound() {
        return channelId[0];
    }

    static boolean isPlaying(int ch) {
        return channelId[ch] != -1;
    }

    static int getLastSound() {
        return lastSoundId;
    }

    static void setLastSound(int value) {
        lastSoundId = value;
    }

    // Ends the sounds whose time is over; called once per drawn frame.
    static void advanceFrame() {
        long now = System.currentTimeMillis();
        for (int ch = 0; ch < 5; ch++) {
            if (channelId[ch] != -1 && now >= channelEnd[ch]) {
                channelId[ch] = -1;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Map layers 0..4. layerInfo[l]: [0] cols, [1] rows, [2] tile width, [3] tile height,
    // [5] width px, [6] height px, [7] offX, [8] offY, [9] speedX, [10] speedY, [11] 1 while
    // layer 0's buffer needs a full redraw, [13] scroll x px, [14] scroll y px. Layer 0, the
    // main layer, keeps its current view in layerImages[0][0], a mutable 240x320 image in
    // screen orientation that the menus also show and darken; the other layers are painted
    // straight from their tiles.

    static int[][] layerInfo = new int[5][];
    static Image[][] layerImages = new Image[5][];
    private static byte[][] layerCells = new byte[5][];
    private static int[][] layerTiles = new int[5][];
    private static Layer[] layerSets = new Layer[5];

    static void reset() {
        for (int l = 0; l < 5; l++) {
            releaseLayer(l);
        }
    }

    static void releaseLayer(int l) {
        layerInfo[l] = null;
        layerImages[l] = null;
        layerCells[l] = null;
        layerTiles[l] = null;
        layerSets[l] = null;
    }

    static void loadMainLayer(byte l, byte[] cells, byte[] frames, byte[] offsets, Layer tileset) {
        loadLayer(l, cells, frames, offsets, tileset);
        layerImages[l] = new Image[] {Image.createImage(240, 320)};
    }

    static void loadLayer(byte l, byte[] cells, byte[] frames, byte[] offsets, Layer tileset) {
        int[] info = new int[15];
        info[0] = cells[0] & 0xFF | (cells[1] & 0xFF) << 8;
        info[1] = cells[2] & 0xFF | (cells[3] & 0xFF) << 8;
        info[2] = frames[0] & 0xFF;
        info[3] = frames[1] & 0xFF;
        info[5] = info[0] * info[2];
        info[6] = info[1] * info[3];
        for (int i = 0; i < 4; i++) {
            info[7 + i] = (short) (offsets[2 * i] & 0xFF | offsets[2 * i + 1] << 8);
        }
        info[11] = 1;
        info[13] = info[7];
        info[14] = info[8];
        int[] tiles = new int[frames[2] & 0xFF];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = frames[3 + 2 * i] & 0xFF | (frames[4 + 2 * i] & 0xFF) << 8;
        }
        layerInfo[l] = info;
        layerCells[l] = cells;
        layerTiles[l] = tiles;
        layerSets[l] = tileset;
    }

    // Scrolls layer l for the camera at pixel (px, py); layer 0 redraws its buffer when the
    // view moved or was spoiled.
    static void scrollLayer(byte l, int px, int py) {
        int[] info = layerInfo[l];
        int sx = (px * info[9] >> 8) + info[7];
        int sy = (py * info[10] >> 8) + info[8];
        boolean moved = sx != info[13] || sy != info[14];
        info[13] = sx;
        info[14] = sy;
        if (l == 0 && (moved || info[11] != 0)) {
            paintLayer(null, 0, 0, 0);
        }
    }

    // Asks for a full redraw of layer l's buffer at the next scroll.
    static void resetLayer(int l) {
        if (layerInfo[l] != null) {
            layerInfo[l][11] = 1;
        }
    }

    // Paints layer l at its scroll, moved by (dx, dy), onto g. With g null it paints into
    // layer 0's buffer: layer 0 renews it, another layer is laid over it (the buffer is then
    // redrawn at the next scroll). On a real g, layer 0 is copied from its buffer.
    static void paintLayer(Graphics g, int dx, int dy, int l) {
        int[] info = layerInfo[l];
        // A level without map layers (kind 1) has nothing to paint.
        if (info == null || layerImages[0] == null) {
            return;
        }
        if (g == null) {
            g = layerImages[0][0].getGraphics();
            if (l == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            layerInfo[0][11] = l == 0 ? 0 : 1;
        } else if (l == 0) {
            g.drawImage(layerImages[0][0], Layer.screenWidth - dy - 240, dx, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int cols = info[0], tw = info[2], th = info[3];
        int sx = info[13] - dx, sy = info[14] - dy;
        int[] tiles = layerTiles[l];
        byte[] cells = layerCells[l];
        Layer set = layerSets[l];
        int c0 = Math.max(0, sx / tw), c1 = Math.min(cols - 1, (sx + 319) / tw);
        int r1 = Math.min(info[1] - 1, (sy + 239) / th);
        for (int r = Math.max(0, sy / th); r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int v = cells[4 + r * cols + c] & 0xFF;
                if (v < tiles.length) {
                    set.drawFrame(g, tiles[v], c * tw - sx, r * th - sy, 0, 0, 0);
                }
            }
        }
    }

    // Layer 0's vertical scroll (toScreenY's partner of layerInfo[0][13]).
    static int getScrollY() {
        return layerInfo[0][14];
    }
}
