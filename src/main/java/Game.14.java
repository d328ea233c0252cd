/*
 * Runs as a MIDP Canvas that also implements Runnable, with all of its state held in static
 * fields. Packed resource data is parsed by readValue and readBlock, and their little-endian
 * readers count every consumed byte in actionIndex. loadBlock turns a block of offset-indexed
 * strings into a String array, which getString2 then serves by id. Persistence helpers keep one
 * byte record per RecordStore. Drawing helpers fill tiles and gradients and produce scaled or
 * re-alpha'd pixel strips, and transformPixels publishes its output geometry in static fields,
 * with flags2 bits choosing which transform and scale steps run.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements Runnable {
    public static int gameState;
    private static boolean enabled;
    private static boolean visible;
    private static boolean ready;
    private static byte[] dataBytes;
    static boolean loaded;
    private static long startTime;
    public static boolean active;
    public static boolean exitRequested;
    private static Image backgroundImage;
    public static int frameCount;
    private static byte[] saveBytes;
    private static Entity entity;
    public static Layer[] sprites;
    static String label;
    public static Graphics graphics = null;
    private static long lastTime;
    static int screenHeight = 240;
    static int baseSize;
    static int counter;
    /**
     * Running count of bytes consumed by the stream readers below; readFully adds its requested
     * length whatever was actually read.
     */
    private static int actionIndex;
    private static String encoding;
    /**
     * Maps a caller-chosen slot (0..31) to the block index read from the data, or -1 when the slot
     * holds nothing.
     */
    private static int[] blockIndex;
    private static byte[][] blockData;
    private static int[] blockCount;
    /**
     * Per block, blockCount + 1 string start offsets into blockData; entry 0 stays 0 and the last
     * entry is the total byte length.
     */
    private static int[][] blockOffsets;
    /**
     * Decoded strings per block; once set, they replace blockData and blockOffsets for that block.
     */
    private static String[][] blockStrings;
    private static RecordStore recordStore;
    private static int imageSlot;
    /**
     * One-entry colour cache: imageKeys[0] is the colour whose 32x32 tile is held in
     * imageCache[0].
     */
    private static int[] imageKeys;
    private static int[][] frameIndex2;
    private static Image[] imageCache;
    /**
     * Bit 13 (0x2000) enables scaling in transformPixels, bits 9, 10, 12 and 14 (0x5600) enable
     * the pre-transform, and unsetFlag also clears bits 0..4 in dirtyBits.
     */
    static int flags2;
    static boolean flipped;
    /**
     * frameCounter and loadedCount hold the source width and height after any quarter-turn swap;
     * dstWidth and dstHeight hold the scaled output size.
     */
    static int frameCounter;
    static int loadedCount;
    static int offsetX;
    static int offsetY;
    static int dstWidth;
    static int dstHeight;
    private static int dirtyBits;
    private static int currentMode;
    private static int pointerY;
    private static int pointerX;
    private static boolean modeOneRequested;
    private static boolean modeTwoRequested;
    private static boolean modeThreeRequested;

    /**
     * Reads one self-describing value. The header byte packs kind in the high nibble, the value
     * type in the low 3 bits, and bit 3 selects a 16-bit length instead of an 8-bit one. For
     * example, header 0x12 means kind 1, type 2 and an 8-bit length, so an int[] whose elements
     * are stored as 16-bit values. Any exception at this level makes it return null, because
     * result is only assigned after an array is complete.
     */
    private static Object readValue(InputStream in) {
        Object result = null;
        try {
            int flags = readUnsignedByte(in);
            int kind = flags >> 4;
            int valueType = flags & 7;
            int length = (flags & 0x08) != 0 ? readShort(in) : readUnsignedByte(in);
            switch (valueType) {
            case 0: {
                byte[] result2 = new byte[length];
                for (int i = 0; i < length; i++) {
                    result2[i] = (byte) readUnsignedByte(in);
                }
                result = result2;
                break;
            }
            case 1: {
                short[] result2 = new short[length];
                if (kind == 0) {
                    for (int i = 0; i < length; i++) {
                        // The (byte) cast sign-extends, so a stored 0xFF becomes -1, not 255.
                        result2[i] = (byte) readUnsignedByte(in);
                    }
                } else {
                    for (int i = 0; i < length; i++) {
                        result2[i] = (short) readShort(in);
                    }
                }
                result = result2;
                break;
            }
            case 2: {
                int[] result2 = new int[length];
                if (kind == 0) {
                    for (int i = 0; i < length; i++) {
                        result2[i] = (byte) readUnsignedByte(in);
                    }
                } else if (kind == 1) {
                    for (int i = 0; i < length; i++) {
                        result2[i] = (short) readShort(in);
                    }
                } else {
                    for (int i = 0; i < length; i++) {
                        result2[i] = readInt(in);
                    }
                }
                result = result2;
                break;
            }
            // Types 3..7 are nested arrays whose element type comes from the low two bits (0 byte,
            // 1 short, 2 or 3 int); kind 2 gives a two-level array, any other kind a three-level
            // one.
            default: {
                Object[] arr;
                switch (valueType & 3) {
                case 0:
                    arr = kind == 2 ? (Object[]) new byte[length][] : new byte[length][][];
                    break;
                case 1:
                    arr = kind == 2 ? (Object[]) new short[length][] : new short[length][][];
                    break;
                default:
                    arr = kind == 2 ? (Object[]) new int[length][] : new int[length][][];
                    break;
                }
                for (int i = 0; i < length; i++) {
                    // Each element is another complete value with its own header; a failing
                    // element comes back as null and does not abort the outer array.
                    arr[i] = readValue(in);
                }
                result = arr;
            }
            }
        }

        catch (Exception e) {}
        return result;
    }

    /**
     * Returns -1 at end of stream and counts only bytes actually read.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int read;
        if ((read = in.read()) >= 0) {
            actionIndex += 1;
        }
        return read;
    }

    /**
     * Little-endian and not sign-extended: bytes 0x34, 0x12 give 0x1234. Callers cast to short
     * when they need a signed value, and at end of stream each missing byte contributes 0xFF
     * through the mask.
     */
    private static int readShort(InputStream in) throws IOException {
        return (readUnsignedByte(in) & 0xff) | ((readUnsignedByte(in) & 0xff) << 8);
    }

    private static int readInt(InputStream in) throws IOException {
        return (readUnsignedByte(in) & 0xff) | ((readUnsignedByte(in) & 0xff) << 8) | ((readUnsignedByte(in) & 0xff) << 16) | ((readUnsignedByte(in) & 0xff) << 24);
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; it stops early at end of
     * stream.
     */
    private static int readFully(InputStream stream, byte[] buffer, int offset, int n) {
        int n2 = n;
        int bytesRead = 0;
        try {
            while (n2 > 0) {
                int read = stream.read(buffer, bytesRead, n2);
                if (read < 0) {
                    break;
                }
                n2 -= read;
                bytesRead += read;
            }
        }
        catch (Exception e) {}
        actionIndex += n;
        return n;
    }

    /**
     * Block layout: one byte for the block index, a 32-bit string count capped at 1024, then count
     * 32-bit end offsets and the string bytes. Offsets are read into entries 1..count, so entry 0
     * stays 0 and string i spans offsets i to i+1.
     */
    private static int readBlock(InputStream in) {
        int index = 0;
        try {
            index = readUnsignedByte(in);
            blockCount[index] = readInt(in);
            if (blockCount[index] > 1024) {
                blockCount[index] = 1024;
            }
            blockOffsets[index] = new int[blockCount[index] + 1];
            for (int i = 1; i < blockCount[index] + 1; i++) {
                blockOffsets[index][i] = readInt(in);
            }
            // The last offset is the end of the final string, so it gives the size of the data
            // array.
            blockData[index] = new byte[blockOffsets[index][blockCount[index]]];
            readFully(in, blockData[index], 0, blockData[index].length);
        }
        catch (Exception e) {}
        return index;
    }

    /**
     * Frees whatever the slot held, creates the 32-entry tables on first use, then reads the
     * slot's bytes, parses them and decodes them at once into strings. The block index stored for
     * the slot comes from the data itself, not from the slot number.
     */
    private static void loadBlock(String resourceName, int slot) {
        releaseBlock(slot);
        if (blockIndex == null) {
            blockIndex = new int[32];
            for (int i = 0; i < 32; i++) {
                blockIndex[i] = -1;
            }
            blockData = new byte[32][];
            blockOffsets = new int[32][];
            blockCount = new int[32];
            blockStrings = new String[32][];
        }
        ensureOpen(resourceName);
        blockIndex[slot] = readBlock(new ByteArrayInputStream(readData(slot)));
        unpackBlock(blockIndex[slot]);
        releaseResources();
    }

    // The upper bits of the id select the block, the lower 10 bits the string in it.
    static String getString2(int id) {
        if (blockStrings != null && blockStrings[id >> 10] != null) {
            return blockStrings[id >> 10][id & 0x3FF];
        }
        try {
            // For example, id 2053 is 2 * 1024 + 5, so it selects string 5 of block 2. An empty
            // string (equal adjacent offsets) returns null, and any lookup or decoding exception
            // also returns null.
            int index = id & 0x3FF;
            int offset = blockOffsets[id >> 10][index];
            int length = blockOffsets[id >> 10][index + 1] - offset;
            if (length == 0) {
                return null;
            }
            return new String(blockData[id >> 10], offset, length, encoding);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes every string while blockStrings[block] is still null, so getString2 reads from the
     * raw bytes; the array is published only after the loop, and the raw data is then dropped to
     * free memory.
     */
    private static void unpackBlock(int block) {
        if (blockCount[block] == 0) {
            return;
        }
        String[] array = new String[blockCount[block]];
        for (int i = 0; i < blockCount[block]; i++) {
            array[i] = getString2(i + (block << 10));
        }
        blockStrings[block] = array;
        blockOffsets[block] = null;
        blockData[block] = null;
        System.gc();
    }

    /**
     * Empties the block that a slot points to and marks the slot unused; it does nothing before
     * the first loadBlock or for an empty slot.
     */
    private static void releaseBlock(int slot) {
        if (blockIndex == null) {
            return;
        }
        if (blockIndex[slot] == -1) {
            return;
        }
        if (blockStrings[blockIndex[slot]] != null) {
            int n = 0;
            while (n < blockCount[blockIndex[slot]]) {
                blockStrings[blockIndex[slot]][n] = null;
                n++;
            }
            blockStrings[blockIndex[slot]] = null;
        }
        blockOffsets[blockIndex[slot]] = null;
        blockData[blockIndex[slot]] = null;
        blockCount[blockIndex[slot]] = 0;
        blockIndex[slot] = -1;
    }

    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e) {}
        recordStore = null;
    }

    /**
     * The true argument creates the store when it does not yet exist, so reading an unknown name
     * yields an empty store and not an error.
     */
    private static void openStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    static byte[] loadData(String name) {
        String key = "";
        String storeName = name;
        byte[] keyBytes = null;
        if (!"".equals(key)) {
            keyBytes = key.getBytes();
        }
        return readRecord(storeName, keyBytes);
    }

    /**
     * Only record 1 is ever used. An empty store or any RecordStoreException gives null, and the
     * store is closed in every case.
     */
    private static byte[] readRecord(String name, byte[] key) {
        byte[] array = null;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                array = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException e) {
            array = null;
        }
        closeStore();
        return array;
    }

    /**
     * Overwrites record 1 when it exists and adds it otherwise, so the store never holds more than
     * the one record written here. Errors are ignored, and the store is always closed afterwards.
     */
    static void saveData(String name, byte[] array) {
        int length = array.length;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, array, 0, length);
            } else {
                recordStore.addRecord(array, 0, length);
            }
        }
        catch (RecordStoreException e) {
        }
        closeStore();
    }

    // Builds a 32x32 tile filled with the given color.
    static void cacheImage(int color) {
        int slot = -1;
        if (imageKeys == null) {
            imageKeys = new int[1];
            frameIndex2 = new int[1][];
            imageCache = new Image[1];
        }
        for (int i = 0; i < imageKeys.length; i++) {
            if (imageKeys[i] == color) {
                slot = i;
                break;
            }
        }
        if (slot == -1 || imageCache == null) {
            imageSlot += 1;
            slot = 0;
            imageKeys[0] = color;
            frameIndex2[0] = Layer.rgbBuffer;
            if (frameIndex2[0] == null) {
                frameIndex2[0] = new int[32 * 32];
            }
            for (int i = 0; i < 32 * 32; i++) {
                frameIndex2[0][i] = color;
            }
            imageCache[0] = Image.createRGBImage(frameIndex2[0], 32, 32, true);
        }
        // Ends pointing at the slot that matched or at 0 after a rebuild, whatever the increment
        // above did.
        imageSlot = slot;
    }

    /**
     * Draws the cached tile from cacheImage repeatedly over the part of the rectangle inside the
     * current clip. For example, clip (0, 0, 240, 320) and a rectangle at (-10, 20) sized 100 by
     * 50 leave left 0, top 20 and a visible area of 90 by 50, covered by 32-pixel steps. The clip
     * is narrowed to that area while drawing, then put back.
     */
    static void fillTiled(Graphics graphics, int x, int y, int width, int height) {
        int clipX = getClipStart(graphics, true);
        int clipY = getClipEnd(graphics, true);
        int clipWidth = getClipSize(graphics, true);
        int clipHeight = getClipOther(graphics, true);
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        if (visibleWidth > 0 && visibleHeight > 0) {
            setClipMirrored(graphics, left, top, visibleWidth, visibleHeight, true);
            // tiles are laid out in the mirrored coordinate system
            int startRow = Layer.viewHeight - top - visibleHeight;
            int startCol = left;
            int endRow = visibleHeight + startRow;
            int endCol = visibleWidth + startCol;
            for (int i = startRow; i < endRow; i += 32) {
                for (int j = startCol; j < endCol; j += 32) {
                    // The row value goes in the position before the column, and anchor 20 is
                    // Graphics.TOP | Graphics.LEFT.
                    drawImageMirrored(graphics, imageCache[imageSlot], i, j, 20, false);
                }
            }
            setClipMirrored(graphics, clipX, clipY, clipWidth, clipHeight, true);
            return;
        }
    }

    private static void clearBit(int bit) {
        dirtyBits &= ~(1 << bit);
    }

    static final void setTransformFlag() {
        flags2 |= 8192;
    }

    /**
     * The mask 1 << bit & 31 is non-zero only for bits 0..4, so only those also clear the matching
     * bit in dirtyBits.
     */
    static final void unsetFlag(int bit) {
        flags2 &= ~(1 << bit);
        if ((1 << bit & 31) != 0) {
            clearBit(bit);
        }
    }

    static final boolean isFlagSet(int bit) {
        if ((flags2 & (1 << bit)) != 0) {
            return true;
        }
        return false;
    }

    static final int getPrimaryValue() {
        int value;
        if ((value = ((int[]) null)[1]) != 100) {
            return value;
        }
        return ((int[]) null)[3];
    }

    static final int getSecondaryValue() {
        int value;
        if ((value = ((int[]) null)[1]) != 100) {
            return value;
        }
        return ((int[]) null)[4];
    }

    static final void setValues(int value) {
        ((int[]) null)[1] = value;
        ((int[]) null)[3] = value;
        ((int[]) null)[4] = value;
    }

    /**
     * Copies the image's pixels into a Layer buffer, then passes them on with draw always true,
     * whatever the caller's draw argument.
     */
    static final int[] drawTransformed(Graphics graphics, Image image, int x, int y, int width, int height, int transform, boolean flip, boolean mirror, boolean draw) {
        int[] pixels = Layer.getBuffer((int[]) null);
        getImageRgb(image, pixels, width, 0, 0, width, height);
        return transformPixels(graphics, pixels, x, y, width, height, transform, flip, mirror, true);
    }

    /**
     * Records the source geometry in the static fields first, so callers can read it even when
     * nothing is drawn. A pre-transform runs when any 0x5600 flag is set, and the scaling path
     * runs only when bit 0x2000 is set. It returns the filled work buffer only when scaling ran,
     * some of the image was visible and draw is false; otherwise it returns null.
     */
    static final int[] transformPixels(Graphics graphics, int[] pixels, int x, int y, int width, int height, int transform, boolean flip, boolean mirror, boolean draw) {
        flipped = flip;
        frameCounter = width;
        loadedCount = height;
        dstWidth = width;
        dstHeight = height;
        offsetX = x;
        offsetY = y;
        if ((flags2 & 0x5600) != 0) {
            // Bit 4 of transform is a quarter turn, so the width and height used from here on
            // trade places.
            if ((transform & 4) != 0) {
                frameCounter = height;
                loadedCount = width;
                width = frameCounter;
                height = loadedCount;
            }
            pixels = Layer.transform(pixels, width, height, transform, null);
        }
        int[] buffer = Layer.getWorkBuffer(pixels, width, height);
        if ((flags2 & 0x2000) != 0) {
            int mirrorMode = ((int[]) null)[0];
            // A mode of 1 forces the non-mirrored path, 2 forces the mirrored one, and any other
            // value keeps the caller's mirror flag.
            boolean mirrored = mirrorMode == 1 ? false : mirrorMode == 2 ? true : mirror;
            int scaleX = getPrimaryValue();
            int scaleY = getSecondaryValue();
            int alpha = ((int[]) null)[2];
            int index = 0;
            // Bit 0 (a horizontal flip) is normally done by the sampling direction below, and only
            // the other bits go to Layer.transform. When a quarter turn is present, the whole
            // transform goes to Layer.transform and transform is zeroed, so the loop does not flip
            // a second time.
            int remaining = transform & ~1;
            if ((transform & 4) != 0) {
                remaining = transform;
                transform = 0;
            }
            if (remaining != 0) {
                if ((remaining & 4) != 0) {
                    frameCounter = height;
                    loadedCount = width;
                    width = frameCounter;
                    height = loadedCount;
                }
                buffer = Layer.getWorkBuffer(pixels = Layer.transform(pixels, width, height, remaining, null), width, height);
            }
            // scale factors are percentages, rounded up
            int scaledWidth = width * scaleX / 100 + (width * scaleX % 100 != 0 ? 1 : 0);
            int scaledHeight = height * scaleY / 100 + (height * scaleY % 100 != 0 ? 1 : 0);
            dstWidth = scaledWidth;
            dstHeight = scaledHeight;
            if (scaledWidth > 0 && scaledHeight > 0) {
                // source steps in 24.8 fixed point
                int stepX = (width << 8) / scaledWidth;
                int stepY = (height << 8) / scaledHeight;
                int clipX = getClipStart(graphics, false);
                int clipY = getClipEnd(graphics, false);
                int clipWidth = getClipSize(graphics, false);
                int clipHeight = getClipOther(graphics, false);
                int fullWidth = scaledWidth;
                int startX = 0;
                int endX = scaledWidth;
                int startY = 0;
                // Trimming on the left moves startX into the image, so sampling still begins at
                // the right source column; trimming on the right only lowers endX.
                if (x < clipX) {
                    if ((scaledWidth -= clipX - x) <= 0) {
                        return null;
                    }
                    startX = clipX - x;
                    x = clipX;
                }
                if (y < clipY) {
                    if ((scaledHeight -= clipY - y) <= 0) {
                        return null;
                    }
                    startY = clipY - y;
                    y = clipY;
                }
                if (x + scaledWidth > clipX + clipWidth) {
                    if ((scaledWidth = clipX + clipWidth - x) <= 0) {
                        return null;
                    }
                    endX = startX + scaledWidth;
                }
                if (y + scaledHeight > clipY + clipHeight && (scaledHeight = clipY + clipHeight - y) <= 0) {
                    return null;
                }
                // the buffer is drawn in strips of as many rows as it can hold
                int rowsPerStrip;
                // For example, a 4096-entry buffer and 45 output columns allow 91 rows per strip;
                // a row wider than the buffer gives 0 and nothing is drawn.
                if ((rowsPerStrip = buffer.length / scaledWidth) <= 0) {
                    return null;
                }
                int rowsLeft = rowsPerStrip;
                int drawY = y;
                if (alpha < 0) {
                    int bufferEnd = rowsPerStrip * scaledWidth;
                    int srcX;
                    int srcStep;
                    if ((transform & 1) != 0) {
                        // Columns are written right to left (pos counts down). Without the flip,
                        // sampling therefore starts at the last visible source column and steps
                        // back; with it, sampling starts at the mirrored column and steps forward.
                        srcX = (fullWidth - endX) * stepX;
                        srcStep = stepX;
                    } else {
                        srcX = (endX - 1) * stepX;
                        srcStep = -stepX;
                    }
                    int rows;
                    // The strip at the bottom holds the leftover rows. For example, 200 rows at 91
                    // per strip give 200 - 182 = 18 rows drawn at y + 182, followed by two full
                    // strips moving upward, so every row is drawn.
                    if ((rows = scaledHeight - scaledHeight / rowsPerStrip * rowsPerStrip) == 0) {
                        rows = rowsPerStrip;
                    }
                    int stripRows = rows;
                    int pos = rows * scaledWidth;
                    int stripY = y + scaledHeight - rows;
                    int row = scaledHeight;
                    int srcY = (scaledHeight + startY) * stepY;
                    // filled bottom-up, from the end of the buffer
                    while (--row >= 0) {
                        // Row offset and column position are both kept in 24.8 form, so one shift
                        // by 8 yields the pixel index.
                        int src = (((srcY -= stepY) >> 8) * width << 8) + srcX;
                        int col = endX;
                        while (--col >= startX) {
                            pos--;
                            buffer[pos] = pixels[src >> 8];
                            src += srcStep;
                        }
                        if (--rows == 0) {
                            if (draw) {
                                drawImageStrip(graphics, buffer, scaledWidth, x, stripY, scaledWidth, stripRows, flip);
                            }
                            stripRows = rowsPerStrip;
                            stripY -= rowsPerStrip;
                            rows = rowsPerStrip;
                            pos = bufferEnd;
                        }
                    }
                } else {
                    int srcStart;
                    int srcStep;
                    if ((transform & 1) != 0) {
                        srcStart = (fullWidth - startX - 1) * stepX;
                        srcStep = -stepX;
                    } else {
                        srcStart = startX * stepX;
                        srcStep = stepX;
                    }
                    if (!mirrored && !flip) {
                        // This path replaces each pixel's alpha with the low byte of alpha and
                        // keeps its colour.
                        int alphaBits = (alpha & 0xff) << 24;
                        int row = 0;
                        int srcY = startY * stepY;
                        while (row < scaledHeight) {
                            int rowStart = (srcY >> 8) * width;
                            int col = 0;
                            int src = srcStart;
                            while (col < scaledWidth) {
                                buffer[index++] = alphaBits | pixels[rowStart + (src >> 8)] & 0xffffff;
                                col++;
                                src += srcStep;
                            }
                            if (--rowsLeft == 0) {
                                if (draw) {
                                    drawImageStrip(graphics, buffer, scaledWidth, x, drawY, scaledWidth, rowsPerStrip, true);
                                }
                                drawY += rowsPerStrip;
                                rowsLeft = rowsPerStrip;
                                index = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    } else if (!mirrored && flip) {
                        int alphaBits = (alpha & 0xff) << 24;
                        int row = 0;
                        int srcY = startY * stepY;
                        while (row < scaledHeight) {
                            int rowStart = (srcY >> 8) * width;
                            int col = 0;
                            int src = srcStart;
                            while (col < scaledWidth) {
                                int color;
                                // magenta and black are transparent
                                if ((color = pixels[rowStart + (src >> 8)] & 0xffffff) != 0xFF00FF && color != 0) {
                                    buffer[index++] = alphaBits | color;
                                } else {
                                    buffer[index++] = 0;
                                }
                                col++;
                                src += srcStep;
                            }
                            if (--rowsLeft == 0) {
                                if (draw) {
                                    drawImageStrip(graphics, buffer, scaledWidth, x, drawY, scaledWidth, rowsPerStrip, true);
                                }
                                drawY += rowsPerStrip;
                                rowsLeft = rowsPerStrip;
                                index = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    } else {
                        int row = 0;
                        int srcY = startY * stepY;
                        while (row < scaledHeight) {
                            int rowStart = (srcY >> 8) * width;
                            int col = 0;
                            int src = srcStart;
                            while (col < scaledWidth) {
                                int srcIndex = rowStart + (src >> 8);
                                // Scales the pixel's own alpha by alpha / 256: source alpha 255
                                // with alpha 128 gives 255 * 128 >> 8 = 127.
                                int pixelAlpha = ((pixels[srcIndex] >>> 24) * alpha >> 8 & 0xff & 0xff) << 24;
                                buffer[index++] = pixelAlpha | pixels[srcIndex] & 0xffffff;
                                col++;
                                src += srcStep;
                            }
                            if (--rowsLeft == 0) {
                                if (draw) {
                                    drawImageStrip(graphics, buffer, scaledWidth, x, drawY, scaledWidth, rowsPerStrip, true);
                                }
                                drawY += rowsPerStrip;
                                rowsLeft = rowsPerStrip;
                                index = 0;
                            }
                            row++;
                            srcY += stepY;
                        }
                    }
                    // Draws the rows gathered since the last full strip; for example, 200 rows at
                    // 91 per strip leave 18 here.
                    if (draw && rowsLeft != rowsPerStrip) {
                        drawImageStrip(graphics, buffer, scaledWidth, x, drawY, scaledWidth, rowsPerStrip - rowsLeft, true);
                    }
                }
                if (draw) {
                    return null;
                }
                return buffer;
            }
            return null;
        }
        return null;
    }

    // direction: 4 right to left, 8 left to right, 16 bottom to top, 32 top to bottom
    static void fillGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int direction) {
        int startRed = (startColor >> 16) & 0xff;
        int startGreen = (startColor >> 8) & 0xff;
        int startBlue = startColor & 0xff;
        int endRed = (endColor >> 16) & 0xff;
        int endGreen = (endColor >> 8) & 0xff;
        int endBlue = endColor & 0xff;
        int deltaRed = endRed - startRed;
        int deltaGreen = endGreen - startGreen;
        int deltaBlue = endBlue - startBlue;
        int right = x + width - 1;
        int bottom = y + height - 1;
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;
        if (direction == 4) {
            int span = right - x;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (int i = right; i >= x; i--) {
                setRgb(graphics, red >> 16, green >> 16, blue >> 16);
                drawLineMirrored(graphics, i, y, i, bottom, true);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            return;
        }
        if (direction == 8) {
            int span = right - x;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (int i = x; i <= right; i++) {
                setRgb(graphics, red >> 16, green >> 16, blue >> 16);
                drawLineMirrored(graphics, i, y, i, bottom, true);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            return;
        }
        if (direction == 16) {
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (int i = bottom; i >= y; i--) {
                setRgb(graphics, red >> 16, green >> 16, blue >> 16);
                drawLineMirrored(graphics, x, i, right, i, true);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
            return;
        }
        if (direction == 32) {
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;
            for (int i = y; i <= bottom; i++) {
                setRgb(graphics, red >> 16, green >> 16, blue >> 16);
                drawLineMirrored(graphics, x, i, right, i, true);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    /**
     * Handles at most one pending request per call, with mode 1 winning over 2 and 2 over 3.
     * Taking mode 2 also drops a pending mode-3 request, while taking mode 1 leaves requests for 2
     * or 3 to a later call.
     */
    private static void applyModeRequest() {
        if (modeOneRequested) {
            currentMode = 1;
            modeOneRequested = false;
            return;
        }
        if (modeTwoRequested) {
            currentMode = 2;
            modeTwoRequested = false;
            modeThreeRequested = false;
            return;
        }
        if (modeThreeRequested) {
            currentMode = 3;
            modeThreeRequested = false;
        }
    }

    /**
     * Turns the pointer position a quarter turn against screenHeight: with screenHeight 240, (10,
     * 50) becomes (190, 10). The old x is saved first because pointerX is overwritten before
     * pointerY is set.
     */
    private static final void swapBounds() {
        int temp = Game.pointerX;
        Game.pointerX = Game.screenHeight - Game.pointerY;
        Game.pointerY = temp;
    }
}
