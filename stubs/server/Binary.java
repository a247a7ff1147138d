/*
 * Binary answers of the stand-in server: the IP database the app downloads (a SQLite 3
 * file written here byte by byte, as the JDK has no SQLite: one table qqwry(ip INTEGER, country
 * TEXT) on a single leaf page, zipped), generated PNG pictures (avatars, icons), a JPEG photo with
 * EXIF (the seed's picture attachment) and the sniffing
 * of uploaded images.
 */
package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Binary {

    private static final int PAGE = 1024;

    /** Range starts (dotted) and their locations. */
    private static final String[][] RANGES = {{"0.0.0.0", "IANA保留地址"}, {"1.0.0.0", "澳大利亚"},
            {"10.0.0.0", "局域网"}, {"11.0.0.0", "美国"}, {"58.0.0.0", "日本"}, {"101.0.0.0", "北京市"},
            {"127.0.0.0", "本机地址"}, {"128.0.0.0", "美国"}, {"166.111.0.0", "北京市 清华大学"},
            {"166.112.0.0", "美国"}, {"192.168.0.0", "局域网"}, {"192.169.0.0", "美国"},
            {"202.112.0.0", "北京市 中国教育网"}, {"202.120.0.0", "上海市 中国教育网"}, {"224.0.0.0", "IANA保留地址"}};

    private Binary() {
    }

    /** The zip the app downloads: its first entry is the SQLite database. */
    static byte[] ipDatabaseZip() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("qqwry.db"));
            zip.write(ipDatabase());
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * A two-page SQLite 3 database: page 1 holds the file header and sqlite_master, page 2 the
     * rows of qqwry. ip is the range start as the app computes it: the unsigned 32-bit value,
     * less 2^32 from 2^31-1 up.
     */
    static byte[] ipDatabase() {
        byte[] db = new byte[2 * PAGE];
        byte[] head = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, db, 0, head.length);
        put(db, 16, PAGE, 2);
        db[18] = 1;             // file format write version (legacy)
        db[19] = 1;             // read version
        db[21] = 64;            // payload fractions, fixed values
        db[22] = 32;
        db[23] = 32;
        put(db, 24, 1, 4);      // change counter
        put(db, 28, 2, 4);      // pages in the file
        put(db, 40, 1, 4);      // schema cookie
        put(db, 44, 4, 4);      // schema format
        put(db, 56, 1, 4);      // text encoding UTF-8
        put(db, 92, 1, 4);      // version-valid-for (equals the change counter)
        put(db, 96, 3037002, 4);
        String sql = "CREATE TABLE qqwry(ip INTEGER, country TEXT)";
        leaf(db, 0, 100, new byte[][]{cell(1, "table", "qqwry", "qqwry", 2L, sql)});
        byte[][] rows = new byte[RANGES.length][];
        for (int i = 0; i < RANGES.length; i++) {
            long ip = 0;
            for (String part : RANGES[i][0].split("\\.")) {
                ip = ip * 256 + Integer.parseInt(part);
            }
            rows[i] = cell(i + 1, ip < Integer.MAX_VALUE ? ip : ip - (1L << 32), RANGES[i][1]);
        }
        leaf(db, PAGE, 0, rows);
        return db;
    }

    /** Writes a table leaf b-tree page: header at page+at, cells packed at the page's end. */
    private static void leaf(byte[] db, int page, int at, byte[][] cells) {
        int end = page + PAGE;
        db[page + at] = 0x0d;
        put(db, page + at + 3, cells.length, 2);
        for (int i = 0; i < cells.length; i++) {
            end -= cells[i].length;
            System.arraycopy(cells[i], 0, db, end, cells[i].length);
            put(db, page + at + 8 + 2 * i, end - page, 2);
        }
        put(db, page + at + 5, end - page, 2);
    }

    /** A table leaf cell: payload size, rowid, record (header of serial types, then values). */
    private static byte[] cell(long rowid, Object... values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v instanceof String) {
                byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
                varint(types, 13 + 2L * b.length);
                data.writeBytes(b);
            } else {
                long n = (Long) v;
                varint(types, 6);     // 64-bit big-endian integer
                for (int s = 56; s >= 0; s -= 8) {
                    data.write((int) (n >> s));
                }
            }
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        varint(record, types.size() + 1);  // header size counts itself; stays one byte here
        record.writeBytes(types.toByteArray());
        record.writeBytes(data.toByteArray());
        ByteArrayOutputStream cell = new ByteArrayOutputStream();
        varint(cell, record.size());
        varint(cell, rowid);
        cell.writeBytes(record.toByteArray());
        return cell.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        int n = 0;
        byte[] b = new byte[9];
        do {
            b[n++] = (byte) (v & 0x7f);
            v >>>= 7;
        } while (v != 0);
        for (int i = n - 1; i >= 0; i--) {
            out.write(b[i] | (i > 0 ? 0x80 : 0));
        }
    }

    private static void put(byte[] b, int at, long v, int len) {
        for (int i = len - 1; i >= 0; i--) {
            b[at + i] = (byte) v;
            v >>= 8;
        }
    }

    /** A small PNG picture whose colours come from the seed text (an avatar or an icon). */
    static byte[] picture(String seed) {
        int h = seed.hashCode();
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                boolean on = ((h >> ((x / 12) + (y / 12) * 4)) & 1) == 1;
                img.setRGB(x, y, on ? (h | 0x404040) & 0xffffff : 0xf0f0f0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * A small JPEG photo (the seed's picture attachment) with an EXIF block: camera make and model
     * and the time taken, in an APP1 segment right after the start marker.
     */
    static byte[] photo() {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x60);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpeg", jpeg);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String[][] tags = {{"010f", "Vallanex"}, {"0110", "StandIn One"}, {"0132", "2013:08:08 12:34:56"}};
        byte[] tiff = new byte[8 + 2 + tags.length * 12 + 4 + 64];
        byte[] head = {'M', 'M', 0, 42, 0, 0, 0, 8};
        System.arraycopy(head, 0, tiff, 0, 8);
        put(tiff, 8, tags.length, 2);
        int data = 8 + 2 + tags.length * 12 + 4;
        for (int i = 0; i < tags.length; i++) {
            byte[] v = (tags[i][1] + "\0").getBytes(StandardCharsets.US_ASCII);
            int at = 10 + i * 12;
            put(tiff, at, Integer.parseInt(tags[i][0], 16), 2);
            put(tiff, at + 2, 2, 2);           // ASCII
            put(tiff, at + 4, v.length, 4);
            put(tiff, at + 8, data, 4);
            System.arraycopy(v, 0, tiff, data, v.length);
            data += v.length;
        }
        byte[] jpg = jpeg.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xff);
        out.write(0xd8);
        out.write(0xff);
        out.write(0xe1);
        out.write((data + 8) >> 8);
        out.write(data + 8);
        out.writeBytes("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        out.write(tiff, 0, data);
        out.write(jpg, 2, jpg.length - 2);
        return out.toByteArray();
    }

    /** image/... for PNG, JPEG, GIF, BMP and WebP data, else null. */
    static String imageType(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "image/png";
        } else if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        } else if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "image/gif";
        } else if (d.length > 1 && d[0] == 'B' && d[1] == 'M') {
            return "image/bmp";
        } else if (d.length > 11 && d[0] == 'R' && d[8] == 'W' && d[9] == 'E' && d[10] == 'B') {
            return "image/webp";
        }
        return null;
    }
}
