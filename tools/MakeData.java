// MakeData: writes the game's data files from the readable descriptions beside it.
//   tools/strings.txt -> en.lng    the string table (170 entries "id,text")
//   tools/gfx.txt     -> gfx.pak   pack 144: placeholder PNGs, sprite sheets, the five window layouts
//   tools/sfx.txt     -> sfx.pak   pack 146: nine Standard MIDI Files
// Run from the project root with Java 17, no build needed:
//   java tools/MakeData.java            (writes into src/main/resources)
//   java tools/MakeData.java OUTDIR     (writes into OUTDIR instead)
// The output is the same byte for byte on every run: PNG data is kept in stored (uncompressed)
// zlib blocks, so no compressor version can change it.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.CRC32;

public class MakeData {
    static final int STRING_COUNT = 170; // BaseGameCanvas.loadStringTable reads exactly 170 entries

    // Widget record fields, in the order the game reads them. Each is name:kinds:default, where a
    // kind is i (int32), s (int16), b (byte or boolean) or L (int16 list ended by -1).
    static final String COMMON = "id:i:0 b:ssss:0,0,0,0 flags:i:0 v:b:1 a:ssss:0,0,0,0 o:ss:0,0 f:b:1"; // Widget.read
    /**
     * Starts with a space, like every FIELDS value, because it is appended to COMMON and the
     * result is split on single spaces.
     */
    static final String HEADER = " fill:i:0 border:i:0 table:i:0 style:i:0 layout:s:0 gap:s:0 fit:b:0"; // LayoutGroup.readHeader
    /**
     * Keyed by widget kind. Each value lists that kind's extra fields after COMMON. For example,
     * "unused:sii:0,0,0" writes one int16 and two int32 values of zero.
     */
    static final Map<String, String> FIELDS = Map.of(
        "group", HEADER, // LayoutGroup.readExtra: header, then the child list
        "choice", HEADER, // type 6 reads LayoutGroup's format
        "label", " color:i:0xFFFFFF bg:i:0 shadow:i:0 fx:i:1 align:s:0 text:s:-1 font:s:0 fit:b:1", // TextLabel.readExtra
        "sprite", " image:ss:144,0 mask:ss:-1,-1 sheet:ss:-1,-1 seq:b:-1 frame:b:0 unused:bb:0,0", // SpriteWidget.readExtra
        "menu", HEADER + " anchor:s:2 color:i:0xA0A0A0 bg:i:0 shadow:i:0 selcolor:i:0xFFFF00 selbg:i:0"
            + " selshadow:i:0 fx:i:1 selfx:i:1 align:s:1 font:s:0 itemgap:s:2 wrap:b:1 unused:sii:0,0,0 items:L:", // CarouselMenu.readExtra
        "textbox", HEADER + " font:s:0 fx:i:0 options:i:0 align:s:0 color:i:0xFFFFFF unused:i:0 thumb:i:0xFFFFFF"
            + " track:i:0x404040 shadow:i:0 text:s:-1 linegap:s:0", // TextBox.readExtra
        "reel", HEADER + " anchor:s:2 color:i:0xFFFFFF bg:i:0 shadow:i:0 fx:i:1 align:s:1 font:s:0 items:L:", // KeyframeLoader.readExtra
        "input", HEADER + " color:i:0xFFFFFF bg:i:0 shadow:i:0 cursor:i:0 font:s:0 max:s:8 blink:i:1000"
            + " edit:b:1 numeric:b:0 symbols:b:1 upper:b:1 mode:s:1"); // TextInput.readExtra
    /**
     * The number for each kind is written as the record's first int16. A window root uses its own
     * number of at least 1000 in place of a kind name, and is written with group fields.
     */
    static final Map<String, Integer> TYPES = Map.of("group", 0, "label", 1, "sprite", 2, "menu", 3,
        "textbox", 4, "choice", 6, "reel", 7, "input", 8);

    /**
     * Filled by "colour" lines as pack reads them in order, so a name works only after its line.
     * It is static and never cleared, so colours from gfx.txt stay visible while sfx.txt is read.
     */
    static final Map<String, Integer> colours = new HashMap<>();

    public static void main(String[] args) throws IOException {
        Path tools = Paths.get("tools");
        Path out = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
        String[] strings = readStrings(tools.resolve("strings.txt"));
        StringBuilder lng = new StringBuilder();
        // Writes lines "0,<text>" through "169,<text>", each ending in a newline.
        for (int i = 0; i < STRING_COUNT; i++) lng.append(i).append(',').append(strings[i]).append('\n');
        write(out.resolve("en.lng"), lng.toString().getBytes(StandardCharsets.UTF_8));
        // The pack's file name is string 144 without its leading slash; e.g. "/x.pak" becomes
        // "x.pak".
        write(out.resolve(packName(strings[144])), pack(readTree(tools.resolve("gfx.txt")), MakeData::gfxEntry));
        write(out.resolve(packName(strings[146])), pack(readTree(tools.resolve("sfx.txt")), MakeData::sfxEntry));
    }

    // ---- string table

    static String[] readStrings(Path file) throws IOException {
        List<String> texts = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // Only empty lines and lines starting with '#' are skipped; a blank line of spaces is
            // read as an entry and fails.
            if (line.isEmpty() || line.startsWith("#")) continue;
            int comma = line.indexOf(',');
            // The number before the comma must equal the count read so far, so entries run 0, 1,
            // 2, … with no gap or repeat.
            if (comma < 0 || !line.substring(0, comma).equals(String.valueOf(texts.size())))
                fail(file + ": expected entry " + texts.size() + ": " + line);
            // Everything after the first comma is kept, so the text itself may contain commas.
            String text = line.substring(comma + 1);
            // An empty text would swallow the next line; characters past U+FFFF cannot be read.
            if (text.isEmpty() || text.chars().anyMatch(c -> Character.isSurrogate((char) c)))
                fail(file + ": entry " + texts.size() + " must be non-empty BMP text");
            texts.add(text);
        }
        // Exactly 170 entries are needed; more or fewer fail.
        if (texts.size() != STRING_COUNT) fail(file + ": " + texts.size() + " entries, need " + STRING_COUNT);
        return texts.toArray(new String[0]);
    }

    static String packName(String resourcePath) {
        if (!resourcePath.startsWith("/")) fail("pack path must start with '/': " + resourcePath);
        return resourcePath.substring(1);
    }

    // ---- description files: lines with '#' comments, nested by indentation

    static class Node {
        /**
         * indent is the count of leading whitespace characters, where a tab counts as one. line is
         * the 1-based source line used in error messages.
         */
        int indent, line;
        String[] words;
        List<Node> children = new ArrayList<>();
        /**
         * Fails with the line number where a short line would otherwise raise an array index
         * error.
         */
        String word(int i) { if (i >= words.length) fail("line " + line + ": too few words"); return words[i]; }
    }

    static List<Node> readTree(Path file) throws IOException {
        Node top = new Node();
        // No real line has a negative indent, so this sentinel is never popped and collects the
        // top-level lines.
        top.indent = -1;
        Deque<Node> open = new ArrayDeque<>(List.of(top));
        int number = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            number++;
            int hash = line.indexOf('#');
            // A '#' anywhere, even inside a word, ends the line's content.
            String text = hash < 0 ? line : line.substring(0, hash);
            if (text.isBlank()) continue;
            Node node = new Node();
            node.line = number;
            node.indent = text.length() - text.stripLeading().length();
            node.words = text.trim().split("\\s+");
            while (open.peek().indent >= node.indent) open.pop();
            // The loop above pops every open node indented as far or further, so the top is the
            // nearest shallower line and becomes the parent. For example, indents 0, 2, 4, 2 put
            // both 2s under the 0 and the 4 under the first 2.
            open.peek().children.add(node);
            open.push(node);
        }
        return top.children;
    }

    static int num(String s) {
        Integer c = colours.get(s);
        // Integer.decode reads 0x hex and treats a leading 0 as octal, so "010" is 8. A name that
        // is neither a colour nor a number throws NumberFormatException.
        return c != null ? c : Integer.decode(s);
    }

    // ---- packs (BaseGameCanvas.openPackedResource): count, total size, start offsets, data

    interface EntryMaker { byte[] make(Node n) throws IOException; }

    static byte[] pack(List<Node> nodes, EntryMaker maker) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (Node n : nodes) {
            // Colour lines define names only and take no entry number.
            if (n.word(0).equals("colour")) { colours.put(n.word(1), num(n.word(2))); continue; }
            // Each entry's first word must equal its index, e.g. the third entry must be numbered
            // 2.
            if (num(n.word(0)) != entries.size()) fail("line " + n.line + ": expected entry " + entries.size());
            entries.add(maker.make(n));
        }
        // The header is the count, the total and one offset per entry, so 8 + 4n bytes. For two
        // entries of 10 and 20 bytes, the offsets are 16 and 26 and the total is 46.
        int offset = 8 + 4 * entries.size(), total = offset;
        for (byte[] e : entries) total += e.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(entries.size());
        d.writeInt(total);
        // The offsets are absolute from the start of the pack, since they begin after the header.
        for (byte[] e : entries) { d.writeInt(offset); offset += e.length; }
        for (byte[] e : entries) d.write(e);
        return bytes.toByteArray();
    }

    static byte[] gfxEntry(Node n) throws IOException {
        switch (n.word(1)) {
            case "png": {
                // The size is written "WxH", e.g. "16x8".
                String[] size = n.word(2).split("x");
                return png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), num(n.word(3)));
            }
            case "sheet": return sheet(n);
            case "layout": {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // A synthetic root drops the entry number and "layout", so its first word is the
                // window's type number and it takes over the entry's indented children.
                Node root = new Node();
                root.line = n.line;
                root.words = Arrays.copyOfRange(n.words, 2, n.words.length);
                root.children = n.children;
                widget(new DataOutputStream(bytes), root);
                return bytes.toByteArray();
            }
            // fail always throws, so this return is never reached. Java needs it only because fail
            // is declared void.
            default: fail("line " + n.line + ": unknown entry kind " + n.word(1)); return null;
        }
    }

    // ---- PNG: one flat colour, 1-bit palette image, zlib data in stored blocks

    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Each row is a filter byte of 0 and then ceil(w/8) zero bytes, so every pixel uses
        // palette entry 0. For example, w = 10 gives 3 bytes a row.
        for (int y = 0; y < h; y++) raw.write(new byte[1 + (w + 7) / 8]); // filter 0, palette index 0
        byte[] data = raw.toByteArray();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // zlib header: deflate with a 32K window; 0x7801 is 30721 = 31 × 991, as the check bits
        // require.
        z.write(0x78); z.write(0x01);
        int a = 1, b = 0; // Adler-32
        // Adler-32 of the uncompressed rows, appended big-endian after the last block.
        for (byte x : data) { a = (a + (x & 0xFF)) % 65521; b = (b + a) % 65521; }
        int pos = 0;
        do {
            // A stored block holds at most 65535 bytes. The do-while still writes one block, of
            // length 0, when there are no rows.
            int len = Math.min(65535, data.length - pos);
            z.write(pos + len == data.length ? 1 : 0); // final-block bit, block type 0 (stored)
            // LEN is followed by its ones' complement NLEN, both little-endian; write keeps only
            // the low 8 bits of each value.
            z.write(len); z.write(len >> 8); z.write(~len); z.write(~len >> 8);
            z.write(data, pos, len);
            pos += len;
        } while (pos < data.length);
        new DataOutputStream(z).writeInt(b << 16 | a);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The fixed PNG signature.
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w); d.writeInt(h);
        // Followed by compression, filter and interlace method, all 0.
        d.write(new byte[] {1, 3, 0, 0, 0}); // bit depth 1, colour type 3 (palette)
        chunk(png, "IHDR", ihdr.toByteArray());
        // A single palette entry made from the low 24 bits of rgb; higher bits are dropped.
        chunk(png, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(png);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data but not the length.
        crc.update(t); crc.update(data);
        d.writeInt(data.length); d.write(t); d.write(data); d.writeInt((int) crc.getValue());
    }

    // ---- sprite sheet (AnimationData): 3 bytes, order flag 1 (big-endian), image count, sequence
    // count, ten int16 columns over the images, then four int16 columns and two byte columns over
    // the sequences, then each sequence's frames as four byte rows.

    static byte[] sheet(Node n) throws IOException {
        List<int[]> images = new ArrayList<>(), seqs = new ArrayList<>();
        List<int[][]> frames = new ArrayList<>();
        for (Node c : n.children) {
            if (c.word(0).equals("image")) {
                int[] v = new int[10];
                for (int i = 0; i < 10; i++) v[i] = num(c.word(1 + i));
                // "times N" after the ten values adds the same image row N times.
                int times = c.words.length > 11 && c.word(11).equals("times") ? num(c.word(12)) : 1;
                for (int i = 0; i < times; i++) images.add(v);
            } else if (c.word(0).equals("seq")) {
                int[] v = new int[6];
                for (int i = 0; i < 6; i++) v[i] = num(c.word(1 + i));
                int[][] f = new int[c.words.length - 7][];
                // Each frame is slash-separated values, e.g. "1/0/0/5". It needs at least four,
                // since only parts 0–3 are written and fewer throw an index error.
                for (int i = 0; i < f.length; i++) f[i] = Arrays.stream(c.word(7 + i).split("/")).mapToInt(MakeData::num).toArray();
                // The frame count is written as one byte, so the limit is 127.
                if (f.length == 0 || f.length > 127) fail("line " + c.line + ": a sequence needs 1-127 frames");
                seqs.add(v);
                frames.add(f);
            } else fail("line " + c.line + ": expected image or seq");
        }
        if (images.isEmpty() || images.size() > 127 || seqs.size() > 127) fail("line " + n.line + ": 1-127 images, 0-127 sequences");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(new byte[] {0, 0, 0, 1, (byte) images.size(), (byte) seqs.size()});
        // The data is written column by column: field 0 of every image, then field 1, and so on.
        // With two images that is a0, b0, a1, b1, ….
        for (int col = 0; col < 10; col++) for (int[] v : images) d.writeShort(v[col]);
        for (int col = 0; col < 4; col++) for (int[] v : seqs) d.writeShort(v[col]);
        for (int[][] f : frames) d.writeByte(f.length); // frame count
        // The low 6 bits hold frames a second (0–63) and 0x40 is set when the sixth value is
        // non-zero; a rate above 63 wraps.
        for (int[] v : seqs) d.writeByte((v[4] & 0x3F) | (v[5] != 0 ? 0x40 : 0)); // frames a second, loop bit
        // Part 0 of every frame in the sequence, then part 1, up to part 3; writeByte keeps the
        // low 8 bits.
        for (int[][] f : frames) for (int part = 0; part < 4; part++) for (int[] frame : f) d.writeByte(frame[part]);
        return bytes.toByteArray();
    }

    // ---- widget records (BaseGameCanvas.loadObject, Widget.read and each readExtra)

    static void widget(DataOutputStream d, Node n) throws IOException {
        String kind = n.word(0);
        // A first word that is not a kind must be a number of at least 1000; it is written as the
        // type and read with group fields.
        boolean window = !TYPES.containsKey(kind);
        int type = window ? num(kind) : TYPES.get(kind);
        if (window && type < 1000) fail("line " + n.line + ": unknown widget kind " + kind);
        String fieldKind = window ? "group" : kind;
        // Only group-format records (groups, choices and window roots) carry a child list.
        boolean hasChildren = fieldKind.equals("group") || fieldKind.equals("choice");
        if (!hasChildren && !n.children.isEmpty()) fail("line " + n.line + ": a " + kind + " has no children");
        Map<String, String> given = fields(n);
        d.writeShort(type);
        // Fields are written in spec order. A given value replaces the default and is removed, so
        // whatever is left afterwards is unknown.
        for (String field : (COMMON + FIELDS.get(fieldKind)).split(" ")) {
            String[] f = field.split(":", 3);
            String value = given.containsKey(f[0]) ? given.remove(f[0]) : f[2];
            // An empty value gives no parts. A list then writes just its -1 end marker, while any
            // other field fails the count check.
            String[] parts = value.isEmpty() ? new String[0] : value.split(",");
            if (f[1].equals("L")) {
                for (String p : parts) d.writeShort(check(num(p), -32768, 32767, n));
                d.writeShort(-1);
                continue;
            }
            // The number of values must match the number of kind letters, e.g. b:ssss needs
            // "b=0,0,16,16".
            if (parts.length != f[1].length()) fail("line " + n.line + ": " + f[0] + " needs " + f[1].length() + " values");
            for (int i = 0; i < parts.length; i++) {
                int v = num(parts[i]);
                switch (f[1].charAt(i)) {
                    case 'i': d.writeInt(v); break;
                    case 's': d.writeShort(check(v, -32768, 32767, n)); break;
                    // Bytes accept −128 to 255, so both signed values and 0–255 fit; flags such as
                    // v use this kind too.
                    default: d.writeByte(check(v, -128, 255, n));
                }
            }
        }
        if (!given.isEmpty()) fail("line " + n.line + ": unknown fields for " + kind + ": " + given.keySet());
        if (hasChildren) {
            for (Node c : n.children) widget(d, c);
            // A type of -1 ends the children; no kind or window uses it.
            d.writeShort(-1); // end of the child list
        }
    }

    /** The words after the first, each name=value. */
    static Map<String, String> fields(Node n) {
        Map<String, String> given = new HashMap<>();
        for (int i = 1; i < n.words.length; i++) {
            // The limit of 2 keeps any later '=' inside the value. A repeated name keeps its last
            // value.
            String[] kv = n.words[i].split("=", 2);
            if (kv.length != 2) fail("line " + n.line + ": expected name=value: " + n.words[i]);
            given.put(kv[0], kv[1]);
        }
        return given;
    }

    static int check(int v, int min, int max, Node n) {
        if (v < min || v > max) fail("line " + n.line + ": value " + v + " out of range");
        return v;
    }

    // ---- Standard MIDI File: format 0, one track, 96 ticks a beat, tempo 120 beats a minute

    static byte[] sfxEntry(Node n) throws IOException {
        Map<String, String> given = fields(n);
        int program = num(given.getOrDefault("program", "0"));
        int velocity = num(given.getOrDefault("velocity", "100"));
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // A tempo meta event at delta 0: FF 51 03 with 0x07A120 = 500000 µs a beat.
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // tempo 500000 us a beat
        // A program change on channel 0 at delta 0.
        track.write(new byte[] {0, (byte) 0xC0, (byte) program});
        int wait = 0;
        // notes is "key/ticks,…", and key 0 is a rest that adds to the wait before the next note.
        // It must be given, since an empty list yields one empty item and num fails on it.
        for (String note : given.getOrDefault("notes", "").split(",")) {
            String[] kl = note.split("/");
            int key = num(kl[0]), len = num(kl[1]);
            if (key == 0) { wait += len; continue; }
            // A note-on on channel 0 after the accumulated wait, then a note-off with velocity 0
            // after the note's length. For example, "60/96,0/48,62/96" starts 62 48 ticks after 60
            // ends.
            vlq(track, wait); track.write(new byte[] {(byte) 0x90, (byte) key, (byte) velocity});
            vlq(track, len); track.write(new byte[] {(byte) 0x80, (byte) key, 0});
            wait = 0;
        }
        // Rests after the last note become the delay before the end-of-track event.
        vlq(track, wait); track.write(new byte[] {(byte) 0xFF, 0x2F, 0}); // end of track
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // The header chunk has length 6, format 0, one track and 96 ticks a beat.
        d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
        d.writeBytes("MTrk"); d.writeInt(track.size()); track.writeTo(d);
        return bytes.toByteArray();
    }

    /**
     * Writes 7 bits a byte, high groups first, with 0x80 on all but the last, for values up to 28
     * bits. For example, 200 gives 0x81 0x48 and 0 gives 0x00.
     */
    static void vlq(ByteArrayOutputStream out, int v) {
        int shift = 21;
        while (shift > 0 && (v >> shift) == 0) shift -= 7;
        for (; shift > 0; shift -= 7) out.write(0x80 | (v >> shift) & 0x7F);
        out.write(v & 0x7F);
    }

    // ----

    static void write(Path file, byte[] data) throws IOException {
        // toAbsolutePath gives a parent even for a bare file name, so the output directory is
        // created if needed.
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, data);
        System.out.println(file + ": " + data.length + " bytes");
    }

    static void fail(String message) {
        // Every error in the descriptions ends the run with this exception, after any files
        // already written.
        throw new IllegalArgumentException(message);
    }
}
