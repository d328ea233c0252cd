import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sprite sheet: the palettes, frames and animations of one packed "/4" or "/11" entry, drawn
 * in logical 320x240 coordinates turned a quarter onto the 240x320 portrait screen (logical pixel
 * (x, y) lands on device pixel (screenWidth - 1 - y, x), as in Game's *Mirrored helpers). The
 * same class is the text renderer: sheets 0 and 1 draw strings with the phone's system font in
 * the last colour of the selected palette. Images are built lazily from the ARGB arrays in
 * pixels, so edits made to pixels[0] after load show when drawn.
 *
 * Blob layout, all numbers little-endian:
 *   u8 P, u8 C; P*C u32 ARGB colours (palette by palette);
 *   u16 F; F frames of { u16 w, u16 h, s16 ox, s16 oy (top-left relative to the origin),
 *     u8 kind: 0 = one u8 palette index filling the frame, 1 = w*h u8 indices row by row };
 *   u16 A; A animations of { u8 n, n u16 frame indices }.
 * Text may hold "\d" codes: digit d selects palette d for the rest of the text.
 */
final class Layer {
    // The device width; the quarter turn maps logical y to screenWidth - y.
    static int screenWidth = 240;
    static int viewHeight = 240;
    // Shared load buffer; Game allocates it before the first load.
    static byte[] scratch;
    // Drawing transforms for images already in device orientation, by logical flip flags
    // (bit 0 = flip x, bit 1 = flip y): TRANS_NONE, TRANS_MIRROR_ROT180, TRANS_MIRROR, TRANS_ROT180.
    static int[] flipTransforms = {0, 1, 2, 3};
    // The same flips for images in logical orientation, turned onto the device: TRANS_ROT90,
    // TRANS_MIRROR_ROT90, TRANS_MIRROR_ROT270, TRANS_ROT270.
    private static final int[] TURNED = {5, 7, 4, 6};
    // Shared pixel buffers (getBuffer, getWorkBuffer), one screen each; null until first asked for.
    static int[] rgbBuffer;
    private static int[] workBuffer;
    // Size of the last measured text (setText, wrap); lastTextWidth is the width again.
    static int measuredWidth, measuredHeight, lastTextWidth;
    static int bank;
    // Rendered strings as device-oriented Images, keyed by colour, style and text.
    private static Hashtable textCache = new Hashtable();

    int frames;
    int[][][] pixels;
    Image[][] images;
    int imageIndex;
    // Number of palettes.
    int paletteCount;

    private int[][] colours;
    private byte[][] indices;
    private short[] frameW, frameH, frameX, frameY;
    private short[][] anims;
    private int[] alpha;
    private short[] charMap;
    private int palette, style, mode = -1;
    private boolean locked;
    private int boundX, boundY, boundW = -1, boundH = -1, offsetX, offsetY, offsetZ;
    private int rangeFirst, rangeLast, animFirst, animLast, animPos;

    private static int u16(byte[] d, int o) {
        return d[o] & 0xFF | (d[o + 1] & 0xFF) << 8;
    }

    private static int u32(byte[] d, int o) {
        return u16(d, o) | u16(d, o + 2) << 16;
    }

    void load(byte[] data, int offset) {
        int p = data[offset++] & 0xFF, c = data[offset++] & 0xFF;
        colours = new int[p][c];
        for (int i = 0; i < p; ++i) {
            for (int j = 0; j < c; ++j, offset += 4) {
                colours[i][j] = u32(data, offset);
            }
        }
        frames = u16(data, offset);
        offset += 2;
        frameW = new short[frames];
        frameH = new short[frames];
        frameX = new short[frames];
        frameY = new short[frames];
        indices = new byte[frames][];
        for (int f = 0; f < frames; ++f) {
            frameW[f] = (short) u16(data, offset);
            frameH[f] = (short) u16(data, offset + 2);
            frameX[f] = (short) u16(data, offset + 4);
            frameY[f] = (short) u16(data, offset + 6);
            int n = data[offset + 8] == 0 ? 1 : frameW[f] * frameH[f];
            offset += 9;
            indices[f] = new byte[n];
            System.arraycopy(data, offset, indices[f], 0, n);
            offset += n;
        }
        anims = new short[u16(data, offset)][];
        offset += 2;
        for (int a = 0; a < anims.length; ++a) {
            anims[a] = new short[data[offset++] & 0xFF];
            for (int i = 0; i < anims[a].length; ++i, offset += 2) {
                anims[a][i] = (short) u16(data, offset);
            }
        }
        paletteCount = p;
        pixels = new int[p][][];
        pixels[0] = buildPixels(0);
        images = new Image[p][];
        alpha = new int[frames > 0 ? frames : 1];
        for (int i = 0; i < alpha.length; ++i) {
            alpha[i] = 255;
        }
    }

    private int[][] buildPixels(int p) {
        int[][] out = new int[frames][];
        int[] pal = colours[p];
        for (int f = 0; f < frames; ++f) {
            byte[] ix = indices[f];
            int[] px = out[f] = new int[frameW[f] * frameH[f]];
            for (int i = 0; i < px.length; ++i) {
                px[i] = pal[ix[ix.length == 1 ? 0 : i] & 0xFF];
            }
        }
        return out;
    }

    // Palette p when the sheet has it, else palette 0.
    private int pal(int p) {
        return p >= 0 && p < colours.length ? p : 0;
    }

    private int[][] pixelsOf(int p) {
        if (pixels[p] == null) {
            pixels[p] = buildPixels(p);
        }
        return pixels[p];
    }

    private Image image(int p, int f) {
        if (images[p] == null) {
            images[p] = new Image[frames];
        }
        if (images[p][f] == null) {
            images[p][f] = Image.createRGBImage(pixelsOf(p)[f], frameW[f], frameH[f], true);
        }
        return images[p][f];
    }

    /** Palette from takes the colours of palette to. */
    void remapPalette(int from, int to) {
        colours[from] = colours[to];
        pixels[from] = buildPixels(from);
        images[from] = null;
    }

    void buildAllImages(int first) {
        for (int p = 0; p < colours.length; ++p) {
            buildPaletteImages(p, first, -1, -1);
        }
    }

    /** Builds the images of frames first..last (-1 = the last frame) in palette p. */
    void buildPaletteImages(int p, int first, int last, int copy) {
        if (last < 0) {
            last = frames - 1;
        }
        for (int f = first; f <= last; ++f) {
            if (frameW[f] > 0 && frameH[f] > 0) {
                image(p, f);
            }
        }
    }

    Image getImage(int p, int frame, int flags) {
        return image(pal(p), frame);
    }

    void release() {
        images = null;
        pixels = null;
        indices = null;
    }

    /** Character map from "/2": character c of a text is drawn as map[c]. */
    void setCharMap(short[] map) {
        charMap = map;
    }

    /** Palette index from a "/12" entry: u8 n, then n u32 ARGB colours (little-endian). */
    void addPalette(byte index, byte[] data) {
        if (index >= colours.length) {
            int[][] c = new int[index + 1][];
            System.arraycopy(colours, 0, c, 0, colours.length);
            int[][][] px = new int[index + 1][][];
            System.arraycopy(pixels, 0, px, 0, pixels.length);
            Image[][] im = new Image[index + 1][];
            System.arraycopy(images, 0, im, 0, images.length);
            colours = c;
            pixels = px;
            images = im;
            paletteCount = index + 1;
        }
        int[] pal = new int[colours[0].length];
        for (int i = 0; i < pal.length && i < (data[0] & 0xFF); ++i) {
            pal[i] = u32(data, 1 + 4 * i);
        }
        colours[index] = pal;
        pixels[index] = index == 0 ? buildPixels(0) : null;
        images[index] = null;
    }

    /** Exchanges palettes a and b. */
    void swap(int a, int b) {
        int[] c = colours[a];
        colours[a] = colours[b];
        colours[b] = c;
        int[][] px = pixels[a];
        pixels[a] = pixels[b];
        pixels[b] = px;
        Image[] im = images[a];
        images[a] = images[b];
        images[b] = im;
    }

    /** Drawing mode of the unit using the sheet (-1 = none) and whether it holds the sheet. */
    void setMode(int m) {
        mode = m;
    }

    void setLocked(boolean l) {
        locked = l;
    }

    void setBounds(int x, int y, int w, int h) {
        boundX = x;
        boundY = y;
        boundW = w;
        boundH = h;
    }

    void setOffset(int x, int y, int z) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
    }

    void setRange(int first, int last) {
        rangeFirst = first;
        rangeLast = last;
    }

    void setAnimRange(int first, int last) {
        animFirst = first;
        animLast = last;
    }

    /** Rewinds the sheet's own animation to the start of its range. */
    void reset() {
        animPos = animFirst;
    }

    /** Draws frame index (text: entry 0) with alpha 0..255 from now on. */
    void setAlpha(int index, int a) {
        if (index >= 0 && index < alpha.length) {
            alpha[index] = a;
        }
    }

    void setPalette(int p) {
        palette = p;
    }

    void resetPalette() {
        palette = 0;
    }

    int getFrameCount(int anim) {
        return anim >= 0 && anim < anims.length ? anims[anim].length : 1;
    }

    /** Frame used by frame i of animation anim, -1 when there is none. */
    int frameIndexOf(int anim, int i) {
        return anim >= 0 && anim < anims.length && i >= 0 && i < anims[anim].length ? anims[anim][i] : -1;
    }

    private boolean has(int f) {
        return f >= 0 && f < frames;
    }

    int frameWidth(int f) {
        return has(f) ? frameW[f] : 0;
    }

    int frameHeight(int f) {
        return has(f) ? frameH[f] : 0;
    }

    /** X of the frame's left edge relative to its origin. */
    int offsetOf(int f) {
        return has(f) ? frameX[f] : 0;
    }

    /** out = {left, top, right, bottom} relative to the origin. */
    void getFrameRect(int[] out, int f) {
        getFrameBounds(f, 0, 0, out, 0, false);
        out[2] += out[0];
        out[3] += out[1];
    }

    /** out[off..off+3] = {left, top, width, height}, left and top relative to the origin. */
    void getFrameBounds(int f, int a, int b, int[] out, int off, boolean c) {
        out[off] = offsetOf(f);
        out[off + 1] = has(f) ? frameY[f] : 0;
        out[off + 2] = frameWidth(f);
        out[off + 3] = frameHeight(f);
    }

    /** Draws frame f with its origin at (x + dx, y + dy); flags bit 0 flips x, bit 1 flips y. */
    void drawFrame(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
        if (!has(f) || frameW[f] == 0 || frameH[f] == 0) {
            return;
        }
        int w = frameW[f], h = frameH[f];
        int left = (flags & 1) != 0 ? x - frameX[f] - w : x + frameX[f];
        int top = (flags & 2) != 0 ? y - frameY[f] - h : y + frameY[f];
        int p = pal(palette);
        Image img;
        if (alpha[f] >= 255) {
            img = image(p, f);
        } else {
            int[] src = pixelsOf(p)[f], px = new int[src.length];
            for (int i = 0; i < px.length; ++i) {
                px[i] = ((src[i] >>> 24) * alpha[f] / 255) << 24 | src[i] & 0xFFFFFF;
            }
            img = Image.createRGBImage(px, w, h, true);
        }
        g.drawRegion(img, 0, 0, w, h, TURNED[flags & 3], screenWidth - (top + dy) - h, left + dx, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws frame i of animation anim like drawFrame. */
    void drawAnimation(Graphics g, int anim, int i, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, frameIndexOf(anim, i), x, y, flags, dx, dy);
    }

    /** Draws frame f placed by a MIDP anchor against its rectangle; anchor 0 uses the origin. */
    void drawFrameAligned(Graphics g, int f, int x, int y, int anchor, int dx, int dy) {
        if (anchor != 0) {
            x -= offsetOf(f);
            y -= has(f) ? frameY[f] : 0;
            x -= (anchor & Graphics.HCENTER) != 0 ? frameWidth(f) / 2 : (anchor & Graphics.RIGHT) != 0 ? frameWidth(f) : 0;
            y -= (anchor & Graphics.VCENTER) != 0 ? frameHeight(f) / 2 : (anchor & Graphics.BOTTOM) != 0 ? frameHeight(f) : 0;
        }
        drawFrame(g, f, x, y, 0, dx, dy);
    }

    // ---- text ----

    void setStyle(int s) {
        style = s;
    }

    private Font font() {
        return Font.getFont(Font.FACE_PROPORTIONAL, style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    int getLineHeight() {
        return font().getHeight();
    }

    int getSpacing() {
        return 1;
    }

    private char map(char c) {
        return charMap != null && c < charMap.length ? (char) charMap[c] : c;
    }

    private static boolean isCode(String s, int i) {
        return s.charAt(i) == '\\' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1));
    }

    private int textWidth(String s, int from, int to) {
        Font font = font();
        int w = 0;
        for (int i = from; i < to; ++i) {
            if (isCode(s, i)) {
                ++i;
            } else {
                w += font.charWidth(map(s.charAt(i)));
            }
        }
        return w;
    }

    /**
     * Draws s[from..to) from the logical top-left (x, y) starting in palette p, following "\d"
     * codes; with g null it only follows the codes. Returns the palette in use at the end.
     */
    private int drawRuns(Graphics g, String s, int from, int to, int x, int y, int p) {
        StringBuffer run = new StringBuffer();
        for (int i = from; i <= to; ++i) {
            boolean code = i < to && isCode(s, i);
            if (i < to && !code) {
                run.append(map(s.charAt(i)));
                continue;
            }
            if (g != null && run.length() > 0) {
                x += drawRun(g, run.toString(), x, y, p);
            }
            run.setLength(0);
            if (code) {
                int d = s.charAt(++i) - '0';
                p = d < colours.length ? d : p;
            }
        }
        return p;
    }

    private int drawRun(Graphics g, String s, int x, int y, int p) {
        Font font = font();
        int w = font.stringWidth(s), h = font.getHeight();
        if (w == 0) {
            return 0;
        }
        int rgb = colours[p][colours[p].length - 1] & 0xFFFFFF;
        String key = rgb + "/" + style + "/" + s;
        Image turned = (Image) textCache.get(key);
        if (turned == null || alpha[0] < 255) {
            Image img = Image.createImage(w, h);
            Graphics ig = img.getGraphics();
            ig.setColor(0);
            ig.fillRect(0, 0, w, h);
            ig.setColor(0xFFFFFF);
            ig.setFont(font);
            ig.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] src = new int[w * h];
            img.getRGB(src, 0, w, 0, 0, w, h);
            // Turned like the screen: logical (i, j) goes to device column h - 1 - j, row i; the
            // white of the drawn text becomes the alpha of the colour. A black shadow one pixel
            // right of and below the strokes keeps light text readable on the white text boxes.
            int[] px = new int[w * h];
            for (int j = 0; j < h; ++j) {
                for (int i = 0; i < w; ++i) {
                    int a = src[j * w + i] >> 8 & 0xFF;
                    int shade = Math.max(i > 0 ? src[j * w + i - 1] >> 8 & 0xFF : 0, j > 0 ? src[(j - 1) * w + i] >> 8 & 0xFF : 0);
                    px[i * h + h - 1 - j] = a >= shade ? a * alpha[0] / 255 << 24 | rgb : shade * alpha[0] / 255 << 24;
                }
            }
            turned = Image.createRGBImage(px, h, w, true);
            if (alpha[0] >= 255) {
                if (textCache.size() > 64) {
                    textCache.clear();
                }
                textCache.put(key, turned);
            }
        }
        g.drawImage(turned, screenWidth - y - h, x, Graphics.TOP | Graphics.LEFT);
        return w;
    }

    /** Single-line text at (x, y) placed by MIDP anchor bits. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        int w = textWidth(s, 0, s.length()), h = getLineHeight();
        x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
        y -= (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? h : 0;
        drawRuns(g, s, 0, s.length(), x, y, pal(palette));
    }

    /**
     * Word-wraps s to width pixels. Result [0] = line count, then start and end offset of each
     * line. measuredWidth becomes the widest line, measuredHeight the line height.
     */
    short[] wrap(String s, int width, boolean unused) {
        Font font = font();
        short[] out = new short[2 * s.length() + 3];
        int n = 0, start = 0, w = 0, space = -1, len = s.length();
        for (int i = 0; i <= len; ++i) {
            if (i < len && isCode(s, i)) {
                ++i;
                continue;
            }
            char c = i < len ? s.charAt(i) : '\n';
            int end = -1, next = 0;
            if (c == '\n') {
                end = i;
                next = i + 1;
            } else if (c != ' ' && w + font.charWidth(map(c)) > width && i > start) {
                // Break after the last space of the line, or inside a word with no space.
                end = space > start ? space : i;
                next = space > start ? space + 1 : i;
            }
            if (end >= 0) {
                out[1 + 2 * n] = (short) start;
                out[2 + 2 * n] = (short) end;
                ++n;
                start = next;
                w = start < i ? textWidth(s, start, i) : 0;
                space = -1;
            }
            if (c != '\n') {
                space = c == ' ' ? i : space;
                w += font.charWidth(map(c));
            }
        }
        out[0] = (short) n;
        setText(s, out);
        return out;
    }

    /** Measures s (lines from wrap, or null for one line) into measuredWidth and measuredHeight. */
    void setText(String s, short[] lines) {
        int widest = lines == null ? textWidth(s, 0, s.length()) : 0;
        for (int i = 0; lines != null && i < lines[0]; ++i) {
            widest = Math.max(widest, textWidth(s, lines[1 + 2 * i], lines[2 + 2 * i]));
        }
        measuredWidth = lastTextWidth = widest;
        measuredHeight = getLineHeight();
    }

    /**
     * Draws lines first..first+count-1 of s as split by wrap, the block placed at (x, y) by the
     * MIDP anchor; limit (-1) and flag (false) are the same in every caller and unused.
     */
    void drawText(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int limit, boolean flag) {
        int last = Math.min(lines[0], first + count), step = getLineHeight() + getSpacing();
        if (first >= last) {
            return;
        }
        int block = (last - first) * step - getSpacing();
        y -= (anchor & Graphics.VCENTER) != 0 ? block / 2 : (anchor & Graphics.BOTTOM) != 0 ? block : 0;
        int p = drawRuns(null, s, 0, lines[1 + 2 * first], 0, 0, pal(palette));
        for (int i = first; i < last; y += step, ++i) {
            int a = lines[1 + 2 * i], b = lines[2 + 2 * i], w = textWidth(s, a, b);
            int left = x - ((anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0);
            p = drawRuns(g, s, a, b, left, y, p);
        }
    }

    // ---- shared state ----

    /** Empties the rendered-text cache. */
    static void clearCache() {
        textCache.clear();
    }

    static void resetAll() {
        clearCache();
        bank = 0;
    }

    static void selectBank(int b) {
        bank = b;
    }

    /** The shared pixel buffer, large enough for a whole screen. */
    static int[] getBuffer(int[] unused) {
        if (rgbBuffer == null) {
            rgbBuffer = new int[Config.bufferSize];
        }
        return rgbBuffer;
    }

    /** A second screen-sized buffer, never the same array as getBuffer's. */
    static int[] getWorkBuffer(int[] px, int w, int h) {
        if (workBuffer == null) {
            workBuffer = new int[Config.bufferSize];
        }
        return workBuffer;
    }

    /**
     * Returns px flipped (bit 1 mirrors x, bit 2 mirrors y) and then, with bit 4, turned a
     * quarter clockwise like the screen. w and h are the size of the result, so with bit 4 the
     * source is h wide and w high. out null allocates the result.
     */
    static int[] transform(int[] px, int w, int h, int t, int[] out) {
        boolean turn = (t & 4) != 0;
        int sw = turn ? h : w, sh = turn ? w : h;
        if (out == null) {
            out = new int[w * h];
        }
        for (int y = 0; y < sh; ++y) {
            for (int x = 0; x < sw; ++x) {
                int fx = (t & 1) != 0 ? sw - 1 - x : x, fy = (t & 2) != 0 ? sh - 1 - y : y;
                out[turn ? fx * w + sh - 1 - fy : fy * w + fx] = px[y * sw + x];
            }
        }
        return out;
    }
}
