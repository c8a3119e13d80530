/*
 * Gathers file and storage helpers: jar resources, the settings record store, big-endian ints,
 * random numbers, sprite sheet sizes and text files. open must run first, since readBytes is
 * reached through resources and randomInt through random. The text loaders chain: loadText reads
 * UTF-8, wrapText without a font splits lines, and loadStrings or loadNumbers parse them.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Jar resources, the settings record store, sprite sheets and the text files.
 */
public final class ResourceUtil {
    static ResourceUtil resources;
    static Random random;

    static void open() {
        resources = new ResourceUtil();
        random = new Random();
    }

    static void close() {
        resources = null;
    }

    private static String path(String name) {
        // name must not be empty; "menu.txt" becomes "/menu.txt", an absolute path in the jar.
        return name.charAt(0) == '/' ? name : "/" + name;
    }

    boolean exists(String name) {
        InputStream in = getClass().getResourceAsStream(path(name));
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (Exception exception) {
        }
        return true;
    }

    byte[] readBytes(String name) throws java.io.IOException {
        InputStream in = getClass().getResourceAsStream(path(name));
        if (in == null) {
            throw new java.io.IOException("missing " + name);
        }
        try {
            byte[] data = new byte[1024];
            int length = 0;
            // The buffer doubles whenever full, so each read asks for more than 0 bytes: for 1500
            // bytes, 1024 fill it, it grows to 2048, 476 follow, then -1 ends the loop.
            for (int n; (n = in.read(data, length, data.length - length)) > 0; ) {
                length += n;
                if (length == data.length) {
                    byte[] grown = new byte[data.length * 2];
                    System.arraycopy(data, 0, grown, 0, length);
                    data = grown;
                }
            }
            byte[] result = new byte[length];
            System.arraycopy(data, 0, result, 0, length);
            return result;
        } finally {
            // Closed on success and on a failed read alike.
            in.close();
        }
    }

    // The first record of the record store name, or null when there is none.
    static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            // false: a missing store is not created, and the exception ends in null.
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(1);
        } catch (Exception exception) {
            return null;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    // Stores data as the first record of the record store name.
    static void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1; later writes replace it whole.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception exception) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    static int readInt(byte[] data, int offset) {
        // Big-endian; only the top byte keeps its sign: bytes FF FF FF FE give -2.
        return (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    // 0..n-1
    static int randomInt(int n) {
        // The unsigned shift clears the sign bit so the remainder is never negative; n must be
        // positive.
        return (random.nextInt() >>> 1) % n;
    }

    // rects[slot]: width, height, draw offsets x and y, columns, rows; a missing image leaves the
    // slot empty
    static void loadSprite(Image[] images, int[][] rects, int slot, String name) {
        try {
            images[slot] = ImageLoader.loadImage(name);
        } catch (java.io.IOException exception) {
            images[slot] = null;
            return;
        }
        // rects[slot] needs six entries; columns and rows (entries 4 and 5) are left for the
        // caller to fill before initFrames.
        rects[slot][0] = images[slot].getWidth();
        rects[slot][1] = images[slot].getHeight();
        rects[slot][2] = 0;
        rects[slot][3] = 0;
    }

    // Turns the sheet size into the size of one cell.
    static void initFrames(int[][] rects, int slot) {
        // A 96x32 sheet of 3 columns and 2 rows gives a 32x16 cell; 0 columns or rows count as 1.
        // Each call divides again, so run it once per load.
        rects[slot][0] /= Math.max(1, rects[slot][4]);
        rects[slot][1] /= Math.max(1, rects[slot][5]);
    }

    static void fillSizes(int[][] rects, int from, int to) {
        for (int slot = from; slot < to; slot++) {
            initFrames(rects, slot);
        }
    }

    // The UTF-8 text of "/name.txt".
    static String loadText(String name) {
        try {
            // A missing file or bad encoding yields "", which the table loaders turn into empty
            // results.
            return new String(resources.readBytes(name + ".txt"), "UTF-8");
        } catch (Exception exception) {
            return "";
        }
    }

    // "/name.txt" as tables: a line "#N" starts table N, each line after it is one entry.
    static String[][] loadStrings(String name) {
        // Without a font, wrapText only splits at '\r' and '\n'; a "\r\n" pair leaves an empty
        // line between, which the loops below skip.
        String[] lines = wrapText(loadText(name), null, 0, false);
        Vector[] tables = new Vector[0];
        Vector table = null;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("#")) {
                // "#3" opens table 3, growing the array; a header that is not a number throws
                // NumberFormatException. Repeating a number replaces the earlier table.
                int index = Integer.parseInt(lines[i].substring(1).trim());
                if (index >= tables.length) {
                    Vector[] grown = new Vector[index + 1];
                    System.arraycopy(tables, 0, grown, 0, tables.length);
                    tables = grown;
                }
                table = tables[index] = new Vector();
            } else if (table != null && lines[i].length() > 0) {
                table.addElement(lines[i]);
            }
        }
        String[][] strings = new String[tables.length][];
        for (int i = 0; i < tables.length; i++) {
            // Numbers never declared give empty arrays: headers #0 and #2 give three tables, the
            // middle one empty.
            strings[i] = new String[tables[i] == null ? 0 : tables[i].size()];
            for (int j = 0; j < strings[i].length; j++) {
                strings[i][j] = (String) tables[i].elementAt(j);
            }
        }
        return strings;
    }

    // The numbers of each line of "/name.txt"; empty lines and lines starting with '#' are skipped.
    static float[][] loadNumbers(String name) {
        String[] lines = wrapText(loadText(name), null, 0, false);
        Vector rows = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            Vector numbers = new Vector();
            // Splits on single spaces; runs of spaces give empty pieces that end > start skips.
            // Tabs are not separators, and a token Float.parseFloat cannot read throws.
            for (int start = 0, end; start < line.length(); start = end + 1) {
                end = line.indexOf(' ', start);
                if (end < 0) {
                    end = line.length();
                }
                if (end > start) {
                    numbers.addElement(line.substring(start, end));
                }
            }
            float[] row = new float[numbers.size()];
            for (int j = 0; j < row.length; j++) {
                row[j] = Float.parseFloat((String) numbers.elementAt(j));
            }
            rows.addElement(row);
        }
        float[][] result = new float[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    // Lines of text no wider than width; each '\r' or '\n' ends a line. With words set, lines break
    // at the last space that fits. Without a font, only the line ends break.
    static String[] wrapText(String text, BitmapFont font, int width, boolean words) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        // start <= length lets an empty text, or one ending in a line break, yield a final empty
        // line: "ab" and a newline give "ab" and "".
        while (start <= length) {
            int end = start;
            while (end < length && text.charAt(end) != '\r' && text.charAt(end) != '\n') {
                end++;
            }
            int lineEnd = end;
            if (font != null) {
                lineEnd = start;
                while (lineEnd < end && font.stringWidth(text.substring(start, lineEnd + 1)) <= width) {
                    lineEnd++;
                }
                if (lineEnd == start && lineEnd < end) {
                    // Takes at least one character even when it alone is too wide, so the loop
                    // always advances.
                    lineEnd++;
                }
                if (words && lineEnd < end && text.lastIndexOf(' ', lineEnd) > start) {
                    // Breaks at the last space at or before lineEnd: for "hello world" with room
                    // for "hello wor", lineEnd 9 moves back to the space at 5, giving "hello".
                    lineEnd = text.lastIndexOf(' ', lineEnd);
                }
            }
            lines.addElement(text.substring(start, lineEnd));
            if (lineEnd < end) {
                // A break at a space drops it, so the next line starts "world".
                start = text.charAt(lineEnd) == ' ' ? lineEnd + 1 : lineEnd;
            } else {
                if (end == length) {
                    break;
                }
                start = end + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
