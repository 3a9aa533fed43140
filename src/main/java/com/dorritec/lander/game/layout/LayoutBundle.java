/*
 * Packs and unpacks the ZIP used to share a touch layout. read walks the entries once and keeps a
 * running byte total, so the unpacked content cannot exceed the 8 MiB cap. It accepts each known
 * name only once and checks every icon's PNG header, size and content hash. It then requires a
 * version-one manifest and reduces the layout through LayoutCodec.layoutOnly. write emits the
 * manifest, the layout and one entry per icon named by its hash. The public helpers validatePng,
 * readBounded, sha256 and bad are the same checks read and write use.
 */
package com.dorritec.lander.game.layout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The layout share bundle: a ZIP holding manifest.json ({"formatVersion":1}), layout.cfg and the
 * custom icons the layout uses as icons/&lt;sha256&gt;.png. Manifest, layout and icons together stay
 * within 8 MiB.
 */
public final class LayoutBundle {
    private static final String MANIFEST = "manifest.json";
    private static final String LAYOUT = "layout.cfg";
    /**
     * This prefix is also the one directory entry a bundle may contain.
     */
    private static final String ICONS = "icons/";
    /**
     * The cap applies twice: to the ZIP bytes themselves and to the sum of the unpacked entry
     * sizes.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final int MAX_ICON_BYTES = 1024 * 1024;
    private static final int MAX_ICONS = 64;

    public final byte[] layout;
    public final Map<String, byte[]> icons;

    private LayoutBundle(byte[] layout, Map<String, byte[]> icons) {
        this.layout = layout;
        // The wrapper stops callers adding or removing icons; the byte arrays inside are the ones
        // read placed in the map.
        this.icons = Collections.unmodifiableMap(icons);
    }

    /** Reads and checks a bundle; the layout is normalized to its layout-only form. */
    public static LayoutBundle read(byte[] bytes) throws IOException {
        // This compressed-size check runs before any parsing.
        if (bytes.length > MAX_BYTES) throw bad("布局分享包过大");
        byte[] manifest = null;
        byte[] layout = null;
        Map<String, byte[]> icons = new LinkedHashMap<>();
        // A long keeps the running total from overflowing when sizes are added.
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    // Only the icons/ directory entry is allowed; any other directory rejects the
                    // bundle.
                    if (name.equals(ICONS)) continue;
                    throw bad("布局分享包含有多余的目录");
                }
                // Each entry may use only the budget left over. After 7 MiB of earlier entries,
                // this one may be at most 1 MiB, and readBounded throws past that. The int cast
                // holds because total never exceeds MAX_BYTES.
                byte[] data = readBounded(zip, (int) (MAX_BYTES - total));
                total += data.length;
                // A second manifest.json or layout.cfg fails the null test and falls through to
                // the rejecting branch.
                if (name.equals(MANIFEST) && manifest == null) {
                    manifest = data;
                } else if (name.equals(LAYOUT) && layout == null) {
                    layout = data;
                } else if (name.matches("icons/[a-f0-9]{64}\\.png") && !icons.containsKey(hash(name))) {
                    if (data.length > MAX_ICON_BYTES) throw bad("自定义图标过大");
                    // The count is checked before the insert, so the 65th icon is refused.
                    if (icons.size() >= MAX_ICONS) throw bad("布局分享包的图标过多");
                    validatePng(data);
                    // The file name must equal the SHA-256 of the bytes, so an icon's name
                    // identifies its content.
                    if (!sha256(data).equals(hash(name))) throw bad("自定义图标校验失败");
                    icons.put(hash(name), data);
                } else {
                    // Unknown or repeated entries could hide content, so the bundle is refused.
                    throw bad("布局分享包含有无法识别的文件");
                }
            }
        } catch (IllegalArgumentException error) {
            // A ZIP the stream cannot parse is reported with the same bundle error as the other
            // failures.
            throw bad("布局分享包无法解压");
        }
        // Both required entries must be present; icons are optional.
        if (manifest == null || layout == null) throw bad("布局分享包不完整");
        ManifestJson.requireVersionOne(manifest);
        return new LayoutBundle(LayoutCodec.layoutOnly(layout), icons);
    }

    /** Writes a bundle from a layout and its icons (keyed by the SHA-256 of each PNG). */
    public static byte[] write(byte[] layout, Map<String, byte[]> icons) throws IOException {
        byte[] manifest = "{\"formatVersion\":1}".getBytes(StandardCharsets.UTF_8);
        // The count covers unpacked sizes only and is checked once the ZIP is closed, so an
        // oversized bundle is built in full and then refused.
        long total = manifest.length + (long) layout.length;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            put(zip, MANIFEST, manifest);
            put(zip, LAYOUT, layout);
            for (Map.Entry<String, byte[]> icon : icons.entrySet()) {
                // Keys must be bare lower-case hex hashes, so every entry name written here passes
                // read's icon pattern.
                if (!icon.getKey().matches("[a-f0-9]{64}")) throw bad("自定义图标校验失败");
                total += icon.getValue().length;
                put(zip, ICONS + icon.getKey() + ".png", icon.getValue());
            }
        }
        if (total > MAX_BYTES) throw bad("布局分享包过大");
        return output.toByteArray();
    }

    /** The lower-case hex SHA-256 of the bytes. */
    public static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder(64);
            // b & 0xff turns each signed byte into 0..255, so a byte of -1 prints as "ff".
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Accepts a PNG (signature and IHDR) of 1..512 pixels a side and at most 1 MiB. */
    public static void validatePng(byte[] png) throws IOException {
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        // 33 bytes is the minimum for the 8-byte signature plus a full IHDR chunk: 4 length + 4
        // type + 13 data + 4 CRC.
        if (png.length < 33 || png.length > MAX_ICON_BYTES) throw bad("自定义图标不是有效的 PNG");
        for (int i = 0; i < signature.length; i++) {
            if (png[i] != signature[i]) throw bad("自定义图标不是有效的 PNG");
        }
        // The first chunk must be IHDR with a declared length of 13.
        if (int32(png, 8) != 13 || png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R') {
            throw bad("自定义图标不是有效的 PNG");
        }
        // Width and height are the first two big-endian fields of the IHDR data, at offsets 16 and
        // 20.
        int width = int32(png, 16);
        int height = int32(png, 20);
        // A value with the top bit set reads as negative in int32, and the lower bound rejects it.
        if (width < 1 || width > 512 || height < 1 || height > 512) throw bad("自定义图标尺寸无效");
    }

    /** Reads the whole stream, refusing more than maximum bytes. */
    public static byte[] readBounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // The check runs before the write and uses long arithmetic, so the buffer never holds
            // more than maximum bytes. With maximum 0, an empty stream still returns an empty
            // array.
            if (output.size() + (long) read > maximum) throw bad("文件过大");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /** The IOException for malformed shared content. */
    public static IOException bad(String message) {
        // The full-width full stop is appended here, so callers pass messages without one.
        return new IOException(message + "。");
    }

    private static String hash(String iconEntry) {
        // The code strips "icons/" in front and ".png" at the end, leaving the 64-character hash.
        return iconEntry.substring(ICONS.length(), iconEntry.length() - 4);
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static int int32(byte[] b, int at) {
        // The four bytes are joined big-endian, and & 255 stops sign extension from spreading into
        // the higher bits.
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
    }
}
