/*
 * Gathers fixed-point geometry helpers, a reader for packed resource files that may be split
 * across several numbered files, and drawing wrappers that turn logical screen coordinates a
 * quarter turn onto the device. Several helpers return extra results through static fields
 * (cameraX3, cameraY3, cameraZ, edgePoints) rather than return values, so callers must read those
 * right after the call. Resource reading shares one open stream plus position state: openResource
 * must run before readData, which seeks by the offset table read from the file header.
 * computeAngle needs maxPercent and the angle constants set before its first call, because it
 * builds its table once.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
   private static InputStream currentStream;
   private static InputStream resourceStream;
   /**
    * Selects where openResourceStream loads from; ensureOpen sets it to 1, which loads through the
    * class's resource lookup.
    */
   private static int resourceSource;
   /**
    * Byte size of the first resource file, taken before its header is read; seekChunk uses it as
    * the size of every chunk file.
    */
   private static int resourceChunk;
   private static int resourceIndex;
   /**
    * Start offset of each entry; entry n ends one byte before entry n+1 starts, so the last slot
    * acts only as an end marker.
    */
   private static int[] offsetTable;
   private static byte[] cachedBytes;
   private static String lastMessage;
   private static int pendingCount;
   /**
    * Current byte position within the open chunk file, kept in step by every read so seekChunk can
    * skip forward without rereading.
    */
   private static int saveVersion;
   private static byte[][] entries;
   private long byteCounter;
   private static Graphics bufferGraphics = null;
   public static Graphics graphics = null;
   private static boolean initialized;
   static int screenHeight = 240;
   public static int frameCount;
   private static long lastTickTime2;
   public static byte[][][] mapData;
   public static short[] attributes;
   private static Image backgroundImage;
   public static Unit activeSprite;
   public static Waypoint activeObject;
   private static KeyInput chanceRoller;
   static int frameIndex;
   static boolean flagB;
   static boolean bannerDone;
   static boolean clipFlag;
   static int cameraX3;
   static int cameraY3;
   static int cameraZ;
   private static int[] colBuf;
   public static boolean[] enabledItems;
   private static String[] optionNames;
   private static int[] angleTable;
   private static int angle270;
   static int maxPercent;
   static int MAX_ACTORS;
   static int angle180;
   static int angle360;
   /**
    * Holds the two end points written by clipSegment, so it must be at least 2 by 2 before that
    * call.
    */
   static int[][] edgePoints;
   private static byte[] bgmTable;
   private static Unit[] npcs;
   private static int[] actorFlagsB;

   // Lazily builds the arctangent lookup table, then maps the vector (dx, dy) to an angle
   static int computeAngle(int dx, int dy) {
      // Built only on the first call; later changes to maxPercent or the angle constants do not
      // rebuild it.
      if(angleTable == null) {
         angleTable = new int[maxPercent + 1];

         for(int i = 0; i < maxPercent + 1; ++i) {
            angleTable[i] = maxPercent > 0?(i > 0?scaleAngle(0, MAX_ACTORS, i * maxPercent / maxPercent):(i == 0?0:scaleAngle(angle270, angle360, i * maxPercent / maxPercent))):(maxPercent == 0?(i > 0?MAX_ACTORS:(i == 0?0:angle270)):(i > 0?scaleAngle(MAX_ACTORS, angle180, i * maxPercent / maxPercent):(i == 0?angle180:scaleAngle(angle180, angle270, i * maxPercent / maxPercent))));
         }
      }

      // Angles are measured from +x (0) through +y (MAX_ACTORS), -x (angle180) and -y (angle270);
      // the zero vector returns 0.
      if(dx == 0) {
         if(dy > 0) {
            return MAX_ACTORS;
         } else {
            return dy == 0?0:angle270;
         }
      } else if(dx > 0) {
         if(dy >= 0) {
            // The table index is the smaller component over the larger, scaled to 0..maxPercent,
            // so one octant table covers all eight by reflection; for dx == dy the index is
            // maxPercent, the table's last slot.
            return dx >= dy?angleTable[dy * maxPercent / dx]:MAX_ACTORS - angleTable[dx * maxPercent / dy];
         } else if(dx >= -dy) {
            return angle360 - angleTable[-dy * maxPercent / dx];
         } else {
            dy = 0 - dy;
            return angle270 + angleTable[dx * maxPercent / dy];
         }
      } else if(dy >= 0) {
         if(0 - dx >= dy) {
            return angle180 - angleTable[dy * maxPercent / (0 - dx)];
         } else {
            return MAX_ACTORS + angleTable[(0 - dx) * maxPercent / dy];
         }
      } else if(0 - dx >= 0 - dy) {
         return angle180 + angleTable[(0 - dy) * maxPercent / (0 - dx)];
      } else {
         dy = 0 - dy;
         return angle270 - angleTable[(0 - dx) * maxPercent / dy];
      }
   }

   /**
    * Each branch shifts value right by an even count 2k so the table index lands in 64..255
    * (0..255 for the smallest range), then shifts the entry left by k relative to the >> 4 base
    * case. Example: 1000 takes colBuf[250] >> 3. Negative input returns 0.
    */
   static int lookupScaled(int value) {
      if(value >= 65536) {
         if(value >= 16777216) {
            if(value >= 268435456) {
               return value >= 1073741824?colBuf[value >> 24] << 8:colBuf[value >> 22] << 7;
            } else {
               return value >= 67108864?colBuf[value >> 20] << 6:colBuf[value >> 18] << 5;
            }
         } else if(value >= 1048576) {
            return value >= 4194304?colBuf[value >> 16] << 4:colBuf[value >> 14] << 3;
         } else {
            return value >= 262144?colBuf[value >> 12] << 2:colBuf[value >> 10] << 1;
         }
      } else if(value >= 256) {
         return value >= 4096?(value >= 16384?colBuf[value >> 8]:colBuf[value >> 6] >> 1):(value >= 1024?colBuf[value >> 4] >> 2:colBuf[value >> 2] >> 3);
      } else {
         return value >= 0?colBuf[value] >> 4:0;
      }
   }

   /**
    * bounds is ordered min x, min y, max x, max y; rectangles that only touch at an edge still
    * count as overlapping.
    */
   static final boolean rectsOverlap(int[] bounds, int minX, int minY, int maxX, int maxY) {
      if(bounds[2] < minX) {
         return false;
      } else if(bounds[0] > maxX) {
         return false;
      } else if(bounds[3] < minY) {
         return false;
      } else if(bounds[1] > maxY) {
         return false;
      } else {
         return true;
      }
   }

   // Intersects segment (x1,y1)-(x2,y2) with (x3,y3)-(x4,y4); stores the crossing x in cameraX3
   static int lineIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      // dx2 is x3 - x4, reversed from dx1, which keeps the sign pattern of the determinant below
      // consistent.
      long dx1 = x2 - x1;
      long dx2 = x3 - x4;
      int maxX;
      // After this step maxX holds the larger x of the first segment and x2 the smaller, for a
      // cheap bounding-box rejection.
      if(dx1 < 0L) {
         maxX = x1;
      } else {
         maxX = x2;
         x2 = x1;
      }

      if(dx2 > 0L) {
         if(maxX < x4 || x3 < x2) {
            return 0;
         }
      } else if(maxX < x3 || x4 < x2) {
         return 0;
      }

      long dy1 = y2 - y1;
      long dy2 = y3 - y4;
      int minY;
      // Here minY and y2 take the smaller and larger y of the first segment, the same trick as for
      // x.
      if(dy1 < 0L) {
         minY = y2;
         y2 = y1;
      } else {
         minY = y1;
      }

      if(dy2 > 0L) {
         if(y2 < y4 || y3 < minY) {
            return 0;
         }
      } else if(y2 < y3 || y4 < minY) {
         return 0;
      }

      long offsetX = x1 - x3;
      long offsetY = y1 - y3;
      // numeratorA / denominator is the crossing's fraction along the first segment, and
      // numeratorB / denominator along the second; each must lie in 0..1 whatever the
      // denominator's sign.
      long numeratorA = dy2 * offsetX - dx2 * offsetY;
      long denominator = dy1 * dx2 - dx1 * dy2;
      if(denominator > 0L) {
         if(numeratorA < 0L || numeratorA > denominator) {
            return 0;
         }
      } else if(numeratorA > 0L || numeratorA < denominator) {
         return 0;
      }

      long numeratorB = dx1 * offsetY - dy1 * offsetX;
      if(denominator > 0L) {
         if(numeratorB < 0L || numeratorB > denominator) {
            return 0;
         }
      } else if(numeratorB > 0L || numeratorB < denominator) {
         return 0;
      }

      // A zero denominator only gets here when both numerators are also zero, so -1 means the
      // segments are collinear and overlapping.
      if(denominator == 0L) {
         return -1;
      } else {
         long scaled = numeratorA * dx1;
         // rounds the division to the nearest value
         long half = (scaled ^ denominator) >= 0L?denominator >> 1:-denominator >> 1;
         cameraX3 = (int)(x1 + (scaled + half) / denominator);
         return 1;
      }
   }

   /**
    * The weights passed in sum to maxPercent squared while the divisor is fixed at 65536, so the
    * result is a plain blend only when maxPercent is 256.
    */
   private static final int weightedSum(int start, int control, int end, int weightMid, int weightStart, int weightEnd) {
      return (start * weightStart + 2 * control * weightMid + end * weightEnd) / 65536;
   }

   /**
    * Evaluates a quadratic curve at parameter t in 0..maxPercent. The x result goes to cameraY3
    * and the y result to cameraZ. t is reused to hold t times (maxPercent - t), the middle weight
    * that weightedSum doubles.
    */
   static void setBezierPoints(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
      int inverse = maxPercent - t;
      int weightEnd = t * t;
      t *= inverse;
      inverse *= inverse;
      cameraY3 = weightedSum(x0, x1, x2, t, inverse, weightEnd);
      cameraZ = weightedSum(y0, y1, y2, t, inverse, weightEnd);
   }

   /**
    * Multiplies by a value with 8 fractional bits and rounds to nearest: 384 (1.5) times 512 gives
    * (196608 + 128) >> 8 = 768.
    */
   private static int mulShift(int value, int factor) {
      long product = (long)value * (long)factor;
      return (int)(product + 128L >> 8);
   }

   /**
    * Divides and returns 8 fractional bits, rounded by working at one extra bit and halving: 3
    * over 2 gives (1536 / 2 + 1) >> 1 = 384, which is 1.5.
    */
   private static int divShift(int value, int divisor) {
      long scaled = (long)value << 8;
      scaled <<= 1;
      return (int)(scaled / (long)divisor + 1L) >> 1;
   }

   // Clips the line through (x1,y1)-(x2,y2) to the given rectangle and stores the end points in edgePoints
   static int clipSegment(int x1, int y1, int x2, int y2, int left, int top, int width, int height) {
      // The whole line through the two points is clipped, not just the segment between them; the
      // input points only set its direction. Returns 0 if the line misses, 2 if both clipped ends
      // coincide, otherwise 4.
      int right = left + width;
      int bottom = top + height;
      int startX;
      int startY;
      int endX;
      int endY;
      if(x1 - x2 == 0) {
         if(x2 < left || x2 > right) {
            return 0;
         }

         startX = x2;
         startY = top;
         endX = startX;
         endY = bottom;
      } else {
         int slope;
         // A slope that rounds to zero in 8.8 fixed point is treated as a horizontal line spanning
         // the full width.
         if((slope = divShift(y1 - y2, x1 - x2)) == 0) {
            if(y2 < top || y2 > bottom) {
               return 0;
            }

            startX = left;
            startY = y2;
            endX = right;
            endY = startY;
         } else {
            // intercept is the line's y at x = 0, so y = slope * x / 256 + intercept.
            int intercept = -mulShift(slope, x2) + y2;
            startX = left;
            // If the line leaves the rectangle through the top or bottom before reaching the left
            // edge, the start is moved to that edge and its x solved from the line equation.
            if((startY = mulShift(slope, startX) + intercept) < top || startY > bottom) {
               startY = startY < top?top:bottom;
               if((startX = divShift(intercept - startY, -slope)) < left || startX > right) {
                  return 0;
               }
            }

            endX = right;
            if((endY = mulShift(slope, endX) + intercept) < top || endY > bottom) {
               endY = endY < top?top:bottom;
               if((endX = divShift(intercept - endY, -slope)) < left || endX > right) {
                  return 0;
               }
            }
         }
      }

      edgePoints[0][0] = startX;
      edgePoints[0][1] = startY;
      edgePoints[1][0] = endX;
      edgePoints[1][1] = endY;
      int result = 2;
      if(startX != endX || startY != endY) {
         result = 4;
      }

      return result;
   }

   private static void ensureOpen(String name) {
      // Reopens the first file of a resource only when nothing is open or the name differs, so
      // repeated reads of one resource keep their position.
      if(resourceStream == null || name == null || name.compareTo(lastMessage) != 0) {
         resourceSource = 1;
         openStream(name, 0, (byte[])null, 0);
      }

   }

   private static InputStream openStream(String name, int index, byte[] buffer, int length) {
      cachedBytes = null;
      pendingCount = 0;
      if(resourceStream != null) {
         // A different name discards the offset table; the same name at another chunk index only
         // closes the stream and keeps the table.
         if(name == null || name.compareTo(lastMessage) != 0) {
            resetStream();
         } else {
            // Same name and chunk index returns the already open stream without moving its
            // position.
            if(resourceIndex == index) {
               return resourceStream;
            }

            closeStream();
         }
      }

      if(resourceStream == null) {
         try {
            if(index > 0) {
               // Chunk files after the first take the index as a suffix, so chunk 2 of "data"
               // opens "data.2".
               name = name + "." + index;
            }

            InputStream stream = openResourceStream(name);
            resourceIndex = index;
            stream.markSupported();
            if(index == 0) {
               lastMessage = name;
               resourceChunk = stream.available();
               // header: little-endian entry count followed by one 32-bit offset per entry
               int count = (stream.read() & 255) + ((stream.read() & 255) << 8);
               stream.available();
               offsetTable = new int[count];

               for(int i = 0; i < count; ++i) {
                  int offset = (stream.read() & 255) + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
                  offsetTable[i] = offset;
               }

               // Only the first file has a header; its position starts at the first entry's
               // offset, while later chunks start at 0. A failed open leaves resourceStream null
               // and returns null.
               saveVersion = offsetTable[0];
            } else {
               saveVersion = 0;
            }

            resourceStream = stream;
         } catch (Throwable e) {
            ;
         }
      }

      return resourceStream;
   }

   private static void closeStream() {
      try {
         if(resourceStream != null) {
            try {
               resourceStream.close();
            } catch (Throwable e) {
               ;
            }

            resourceStream = null;
            currentStream = null;
         }
      } catch (Throwable e) {
         ;
      }

   }

   private static void resetStream() {
      closeStream();
      lastMessage = null;
      offsetTable = null;
   }

   private static int seekChunk(int entry) {
      int position = offsetTable[entry];
      int length = offsetTable[entry + 1] - position - 1;
      int chunk = 0;

      try {
         // Strips whole chunk sizes off the offset: with chunk size 100, offset 250 becomes chunk
         // 2 at position 50. An offset exactly equal to the chunk size stays in the earlier chunk.
         while(position > resourceChunk) {
            position -= resourceChunk;
            ++chunk;
         }

         InputStream stream;
         (stream = openStream(lastMessage, chunk, (byte[])null, 0)).available();
         // Streams can only skip forward, so seeking behind the current position reopens the chunk
         // from its start.
         if(saveVersion > position) {
            closeStream();
            stream = openStream(lastMessage, chunk, (byte[])null, 0);
         }

         stream.skip((long)(position - saveVersion));
         // The entry's first byte is consumed here into frameIndex, which is why the returned
         // length is one less than the gap between offsets.
         frameIndex = stream.read() & 255;
         saveVersion = position + 1;
      } catch (Throwable e) {
         ;
      }

      return length;
   }

   private static byte[] readBytes(String name, int entry, boolean flag) {
      byte[] data = null;
      ensureOpen(name);

      try {
         int remaining = seekChunk(entry);
         InputStream stream;
         // Each read is capped by what the current chunk file still holds; when that runs out the
         // loop opens the next numbered chunk and continues.
         int available = (stream = resourceStream).available();
         int offset = 0;
         data = new byte[remaining];

         while(remaining > 0) {
            int read = readInto(stream, data, offset, Math.min(remaining, available));
            offset += read;
            saveVersion += read;
            if((remaining -= read) == 0 || read == -1) {
               return data;
            }

            // continue in the next chunk file
            available = (stream = openStream(name, resourceIndex + 1, (byte[])null, 0)).available();
         }
      } catch (Throwable e) {
         ;
      }

      return data;
   }

   private static int readInto(InputStream stream, byte[] buffer, int offset, int length) {
      try {
         return stream.read(buffer, offset, length);
      } catch (Exception e) {
         return -1;
      }
   }

   private static int readByte() {
      // The position counter advances even when the read fails, in which case 0 is returned
      // instead of -1.
      ++saveVersion;

      int value;
      try {
         value = currentStream.read();
      } catch (Exception e) {
         value = 0;
         return value;
      }

      return value;
   }

   private static int readFully(byte[] buffer, int offset, int length) {
      int position = 0;
      int remaining = length;

      try {
         while(remaining > 0) {
            int read = currentStream.read(buffer, position, remaining);
            remaining -= read;
            position += read;
         }
      } catch (Exception e) {
         ;
      }

      // The full requested length is added to the position even if an exception cut the copy
      // short.
      saveVersion += length;
      return length;
   }

   static final void openResource(String name) {
      ensureOpen(name);
   }

   private static InputStream openResourceStream(String name) {
      Object stream;
      if(resourceSource == 3) {
         stream = new ByteArrayInputStream((byte[])null, 0, ((Object[])null).length);
      } else if(resourceSource != 2 && resourceSource == 1) {
         // Looks up the name through the class's resource lookup, so names resolve against the
         // application's packaged files.
         stream = "".getClass().getResourceAsStream(name);
      } else {
         stream = null;
      }

      return (InputStream)stream;
   }

   private static void releaseResources() {
      resetStream();
      if(resourceSource == 3) {
         cachedBytes = null;
      }

      // Dropping the offset table and stream first lets the collection requested here reclaim
      // them.
      System.gc();
   }

   /**
    * Reads from the resource opened last, so openResource must have been called with the wanted
    * name.
    */
   static final byte[] readData(int entry) {
      return readBytes(lastMessage, entry, false);
   }

   private static Object readObject(int entry) {
      ByteArrayInputStream input = new ByteArrayInputStream(readData(entry));
      return readValue(input);
   }

   /**
    * Entries are decoded as UTF-8; an index past the end or a failed decode yields an empty
    * string.
    */
   static String getString(int index) {
      if(index >= entries.length) {
         return "";
      } else {
         try {
            return new String(entries[index], "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   private static void syncGraphics() {
      graphics = bufferGraphics;
   }

   private static void setRgb(Graphics g, int red, int green, int blue) {
      g.setColor(red << 16 | green << 8 | blue);
   }

   static final int getClipStart(Graphics g, boolean rotated) {
      // With rotation, the logical x start is the device clip's y, matching the quarter-turn
      // mapping used by the drawing helpers below.
      return rotated?g.getClipY():g.getClipX();
   }

   static final int getClipEnd(Graphics g, boolean rotated) {
      int result;
      if(rotated) {
         // Inverts the mapping device x = screenWidth - y - height to recover the logical y of the
         // clip's top.
         result = Layer.screenWidth;
         result -= g.getClipX();
         result -= g.getClipWidth();
      } else {
         result = g.getClipY();
      }

      return result;
   }

   static final int getClipSize(Graphics g, boolean rotated) {
      return rotated?g.getClipHeight():g.getClipWidth();
   }

   static final int getClipOther(Graphics g, boolean rotated) {
      return rotated?g.getClipWidth():g.getClipHeight();
   }

   /**
    * Ignores the flag and always maps logical (x, y, w, h) to device (screenWidth - y - h, x, h,
    * w); with screenWidth 240, (10, 20, 30, 40) becomes (180, 10, 40, 30).
    */
   static final void clipRectMirrored(Graphics g, int x, int y, int width, int height, boolean rotated) {
      g.clipRect(Layer.screenWidth - y - height, x, height, width);
   }

   static final void setClipMirrored(Graphics g, int x, int y, int width, int height, boolean rotated) {
      g.setClip(Layer.screenWidth - y - height, x, height, width);
   }

   static final boolean isNotNull(Graphics g) {
      return g != null;
   }

   static final void drawLineMirrored(Graphics g, int x1, int y1, int x2, int y2, boolean rotated) {
      // Lines use screenWidth - y - 1 because a line covers the pixel at y itself, unlike a filled
      // area of a given height.
      g.drawLine(Layer.screenWidth - y1 - 1, x1, Layer.screenWidth - y2 - 1, x2);
   }

   static final void fillRectMirrored(Graphics g, int x, int y, int width, int height, boolean rotated) {
      g.fillRect(Layer.screenWidth - y - height, x, height, width);
   }

   static final void drawRectMirrored(Graphics g, int x, int y, int width, int height, boolean rotated) {
      // The extra -1 accounts for drawRect covering one more pixel than its width.
      g.drawRect(Layer.screenWidth - y - height - 1, x, height, width);
   }

   static final void drawRoundedRect(Graphics g, int x, int y, int width, int height, int unused) {
      // Rounded shapes use screenHeight rather than Layer.screenWidth for the mapping, and a fixed
      // 15 by 20 corner arc.
      g.drawRoundRect(screenHeight - y - height, x, height, width, 15, 20);
   }

   static final void fillRoundedRect(Graphics g, int x, int y, int width, int height, int unused) {
      g.fillRoundRect(screenHeight - y - height, x, height, width, 15, 20);
   }

   static final void fillArcMirrored(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, boolean rotated) {
      // The start angle is turned back 90 degrees so arcs keep their logical orientation after the
      // quarter turn.
      g.fillArc(Layer.screenWidth - y - height, x, height, width, startAngle - 90, arcAngle);
   }

   static final void drawArcMirrored(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle, boolean rotated) {
      g.drawArc(Layer.screenWidth - y - height, x, height, width, startAngle - 90, arcAngle);
   }

   // Replaces the VCENTER anchor bit with BASELINE
   private static final int adjustAnchor(int anchor) {
      // drawString and drawChar do not accept VCENTER, so the baseline is used instead.
      if((anchor & 2) != 0) {
         anchor = anchor & -3 | 64;
      }

      return anchor;
   }

   private static void drawText(String text, int x, int y, int anchor) {
      anchor = adjustAnchor(anchor);

      try {
         graphics.drawString(text, x, y, anchor);
      } catch (Exception e) {
         ;
      }

   }

   private static void drawMarker(int x, int y, int anchor) {
      anchor = adjustAnchor(anchor);

      try {
         graphics.drawChar('*', x, y, anchor);
      } catch (Exception e) {
         ;
      }

   }

   static final void drawImageMirrored(Graphics g, Image image, int x, int y, int anchor, boolean rotated) {
      try {
         if(rotated) {
            int width = image.getWidth();
            int height = image.getHeight();
            int destX = Layer.screenWidth - y;
            int destY = x;
            if(width >= image.getWidth()) {
               width += image.getWidth() - width;
            }

            if(height >= image.getHeight()) {
               height += image.getHeight() - height;
            }

            if(height > 0 && width > 0) {
               try {
                  // Transform 5 is a 90-degree rotation; the TOP | RIGHT anchor (24) puts the
                  // image's right edge at screenWidth - y, its logical top.
                  g.drawRegion(image, 0, 0, width, height, 5, destX, destY, 24);
               } catch (Exception e) {
                  ;
               }
            }
         } else {
            // Unrotated images are drawn with the TOP | LEFT anchor (20).
            g.drawImage(image, x, y, 20);
         }
      } catch (Exception e) {
         ;
      }

   }

   static final void fillTriangleMirrored(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean rotated) {
      // Edges are traced before filling so thin triangles still show their outline.
      drawLineMirrored(g, x1, y1, x2, y2, true);
      drawLineMirrored(g, x1, y1, x3, y3, true);
      drawLineMirrored(g, x3, y3, x2, y2, true);
      g.fillTriangle(Layer.screenWidth - y1 - 1, x1, Layer.screenWidth - y2 - 1, x2, Layer.screenWidth - y3 - 1, x3);
   }

   static final Image createImage(int[] rgb, int width, int height, boolean processAlpha) {
      return Image.createRGBImage(rgb, width, height, processAlpha);
   }

   static final void drawRgbTransformed(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean flag, int transform, int unused, boolean rotated) {
      if(rotated) {
         int rotatedHeight = height;
         // Turning the canvas toggles the axis-swap bit 4; when it is already set it is cleared
         // and bits 2 and 1 are flipped instead.
         if((transform & 4) != 0) {
            rotatedHeight = width;
            int swapped = transform & -5;
            int flipped;
            if((swapped & 2) != 0) {
               flipped = swapped & -3;
            } else {
               flipped = swapped | 2;
            }

            if((flipped & 1) != 0) {
               transform = flipped & -2;
            } else {
               transform = flipped | 1;
            }
         } else {
            transform |= 4;
         }

         int oldX = x;
         // The position uses the drawn height after the swap, so the image's far edge lands on
         // screenWidth - y.
         x = Layer.screenWidth - y - rotatedHeight;
         y = oldX;
      }

      if(transform != 0) {
         int oldWidth = 0;
         // With an axis swap the rescaled buffer has width and height exchanged, and it is drawn
         // from offset 0 with the new width as its row stride.
         if((transform & 4) != 0) {
            oldWidth = width;
            width = height;
            height = scanLength;
            scanLength = width;
         }

         rgb = Layer.rescaleRgb(rgb, width, height, transform, (int[])null);
         if((transform & 4) != 0) {
            height = oldWidth;
         }
      }

      g.drawRGB(rgb, 0, scanLength, x, y, width, height, processAlpha);
   }

   static final int getDisplayColor(int color) {
      return graphics.getDisplayColor(color);
   }

   static final void getImageRgb(Image image, int[] rgb, int scanLength, int x, int y, int width, int height) {
      // Always copies from the image's top-left corner into the start of rgb, whatever x and y
      // say.
      image.getRGB(rgb, 0, scanLength, 0, 0, width, height);
   }

   /**
    * Returns the offset just past the written byte so calls can be chained.
    */
   static int writeByte(byte[] buffer, int offset, byte value) {
      buffer[offset++] = value;
      return offset;
   }

   static byte readByteAt(byte[] buffer, int offset) {
      return buffer[offset];
   }

   static short readShort(byte[] buffer, int offset) {
      // Little-endian; the cast makes it signed, so bytes 255, 255 give -1.
      return (short)((buffer[offset++] & 255) | (buffer[offset] & 255) << 8);
   }

   /**
    * Little-endian 32-bit read: bytes 1, 0, 0, 0 give 1.
    */
   static int readInt(byte[] buffer, int offset) {
      return (buffer[offset++] & 255) | (buffer[offset++] & 255) << 8 | (buffer[offset++] & 255) << 16 | (buffer[offset] & 255) << 24;
   }
}
