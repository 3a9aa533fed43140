/*
 * Turns an uploaded layout, or a share package holding a layout and its icons, into a parsed
 * layout plus the custom icon bytes it references, then stores those icons in an on-disk preview
 * cache. parse must run first: it produces a Parsed whose cache key is the LayoutBundle.sha256
 * hash of the whole input. cache is synchronized; it checks each icon against its hash and the PNG
 * check, builds the directory under a temporary '.partial-' name and renames it into place, then
 * prunes old, surplus or oversized entries. The returned map points resource paths at the cached
 * icon files.
 */
package com.dorritec.lander.game.layout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class LayoutPreviewCore {
    /**
     * Limits that prune applies after each cache call: entry count, age (24 h = 86,400,000 ms) and
     * total icon bytes (32 MiB); the directory just written is exempt from all three.
     */
    public static final int MAX_CACHE_ENTRIES = 8;
    public static final long MAX_CACHE_AGE_MS = 24L * 60L * 60L * 1000L;
    public static final long MAX_CACHE_BYTES = 32L * 1024L * 1024L;

    private LayoutPreviewCore() {
    }

    public static Parsed parse(byte[] bytes) throws IOException {
        // Null and empty input fail the same way as input over 8 MiB (8,388,608 bytes), before any
        // decoding.
        if (bytes == null || bytes.length == 0 || bytes.length > 8 * 1024 * 1024) {
            throw new IOException("布局预览文件为空或超过 8 MB。");
        }
        // A leading 'PK' marks a share package; anything else is read as a bare layout with no
        // icons, so a bare layout that references any custom icon fails below.
        boolean packaged = bytes.length >= 2 && bytes[0] == 'P' && bytes[1] == 'K';
        LayoutBundle bundle = packaged ? LayoutBundle.read(bytes) : null;
        byte[] layoutBytes = bundle == null ? LayoutCodec.layoutOnly(bytes) : bundle.layout;
        Set<String> hashes = LayoutCodec.customIconHashes(layoutBytes);
        Map<String, byte[]> icons = new LinkedHashMap<>();
        // Only icons the layout references are kept, in the order customIconHashes returns them;
        // extra icons in the package are dropped.
        for (String hash : hashes) {
            if (bundle == null || !bundle.icons.containsKey(hash)) {
                throw new IOException("这个布局缺少自定义图标，请作者重新上传完整布局分享包。");
            }
            icons.put(hash, bundle.icons.get(hash));
        }
        // The key hashes the whole input, so identical uploads share one cache directory.
        return new Parsed(LayoutCodec.parse(layoutBytes), icons, LayoutBundle.sha256(bytes));
    }

    public static synchronized Map<String, File> cache(File root, Parsed parsed) throws IOException {
        // Canonicalising the root first lets the later canonical-versus-absolute comparisons spot
        // symbolic links below it.
        File cacheRoot = root.getCanonicalFile();
        if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) {
            throw new IOException("无法创建布局预览缓存。");
        }
        // The key becomes a directory name, so it must be exactly 64 lowercase hex characters,
        // which excludes separators and dot entries.
        if (!parsed.cacheKey.matches("[a-f0-9]{64}")) {
            throw new IOException("布局预览缓存标识无效。");
        }
        long attachmentBytes = 0L;
        // Every icon must hash to its own key and pass the PNG check before anything is written,
        // so a bad icon leaves the cache untouched.
        for (Map.Entry<String, byte[]> entry : parsed.icons.entrySet()) {
            if (!entry.getKey().matches("[a-f0-9]{64}")
                    || !LayoutBundle.sha256(entry.getValue()).equals(entry.getKey())) {
                throw new IOException("预览图标校验失败。");
            }
            LayoutBundle.validatePng(entry.getValue());
            attachmentBytes += entry.getValue().length;
        }
        // At most 64 icons and 8 MiB of icon bytes in total.
        if (parsed.icons.size() > 64
                || attachmentBytes > 8L * 1024L * 1024L) {
            throw new IOException("布局预览图标过大。");
        }
        File directory = new File(cacheRoot, parsed.cacheKey);
        // Rejects a key directory that is a link or resolves anywhere else.
        if (!directory.getCanonicalFile().equals(directory.getAbsoluteFile())) {
            throw new IOException("布局预览缓存路径无效。");
        }
        // An existing directory is reused only when complete confirms its marker and every icon's
        // length and hash; otherwise a fresh copy is built.
        if (!complete(directory, parsed)) {
            // Writing under a random name and renaming at the end means the key directory appears
            // only once all icons and the marker are written; prune deletes any leftover partial
            // directory.
            File partial = new File(cacheRoot, ".partial-" + UUID.randomUUID());
            if (!partial.mkdir()) {
                throw new IOException("无法写入布局预览缓存。");
            }
            try {
                for (Map.Entry<String, byte[]> entry : parsed.icons.entrySet()) {
                    try (FileOutputStream out = new FileOutputStream(new File(partial, entry.getKey() + ".png"))) {
                        out.write(entry.getValue());
                    }
                }
                // The marker is written last, so its presence means every icon file was written
                // before it.
                try (FileOutputStream out = new FileOutputStream(new File(partial, ".complete"))) {
                    out.write(1);
                }
                // A stale or damaged directory is removed first so the rename has a free target.
                if (directory.exists()) {
                    removeInside(cacheRoot, directory);
                }
                if (!partial.renameTo(directory)) {
                    throw new IOException("无法保存布局预览缓存。");
                }
            } finally {
                if (partial.exists()) {
                    removeInside(cacheRoot, partial);
                }
            }
        }
        // Touching the directory resets its age and moves it to the newest end of prune's
        // oldest-first eviction order.
        directory.setLastModified(System.currentTimeMillis());
        prune(cacheRoot, directory);
        // Each hash h maps to 'touch/dorritec/h.png', backed by h.png in the cache directory.
        Map<String, File> namespace = new LinkedHashMap<>();
        for (String hash : parsed.icons.keySet()) {
            namespace.put("touch/dorritec/" + hash + ".png", new File(directory, hash + ".png"));
        }
        return Collections.unmodifiableMap(namespace);
    }

    private static boolean complete(File directory, Parsed parsed) throws IOException {
        if (!directory.isDirectory() || !new File(directory, ".complete").isFile()) {
            return false;
        }
        for (Map.Entry<String, byte[]> entry : parsed.icons.entrySet()) {
            File icon = new File(directory, entry.getKey() + ".png");
            // A link, a missing file or a wrong length fails before the bytes are read and hashed.
            if (!icon.getCanonicalFile().equals(icon.getAbsoluteFile())
                    || !icon.isFile() || icon.length() != entry.getValue().length) {
                return false;
            }
            byte[] stored;
            try (FileInputStream input = new FileInputStream(icon)) {
                stored = LayoutBundle.readBounded(input, 1024 * 1024);
            }
            if (!LayoutBundle.sha256(stored).equals(entry.getKey())) {
                return false;
            }
        }
        return true;
    }

    private static void prune(File root, File keep) throws IOException {
        File[] files = root.listFiles();
        if (files == null) {
            throw new IOException("无法读取布局预览缓存。");
        }
        List<File> entries = new ArrayList<>();
        long now = System.currentTimeMillis();
        long total = 0L;
        for (File file : files) {
            // Only names this class creates are handled: 64-hex key directories and '.partial-'
            // work directories; anything else in the root is neither counted nor removed.
            if (!file.getName().matches("[a-f0-9]{64}|\\.partial-[A-Za-z0-9-]+")) {
                continue;
            }
            // Any partial directory is stale here because cache is synchronized, so no other call
            // in this process is still writing one; key directories older than 24 hours are
            // removed too.
            if (!file.equals(keep) && (file.getName().startsWith(".partial-")
                    || now - file.lastModified() > MAX_CACHE_AGE_MS)) {
                removeInside(root, file);
            } else {
                entries.add(file);
                total += sizeInside(root, file);
            }
        }
        // Oldest first, so eviction removes the least recently used entries until both limits
        // hold; e.g. with 10 entries under the byte limit, the two oldest entries other than keep
        // are removed, leaving 8.
        entries.sort(Comparator.comparingLong(File::lastModified));
        int count = entries.size();
        for (File file : entries) {
            if (count <= MAX_CACHE_ENTRIES && total <= MAX_CACHE_BYTES) {
                break;
            }
            // The kept directory stays counted, so the limits can remain exceeded when it alone is
            // too large.
            if (file.equals(keep)) {
                continue;
            }
            total -= sizeInside(root, file);
            removeInside(root, file);
            count--;
        }
    }

    private static long sizeInside(File root, File target) throws IOException {
        checkInside(root, target);
        // A link counts as zero, so files it points to outside the cache never add to the total.
        if (!target.getCanonicalFile().equals(target.getAbsoluteFile())) {
            return 0L;
        }
        if (target.isFile()) {
            return target.length();
        }
        long total = 0L;
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeInside(root, child);
            }
        }
        return total;
    }

    private static void removeInside(File root, File target) throws IOException {
        checkInside(root, target);
        // Only real directories are descended; a link is deleted itself, not the files it points
        // to.
        if (target.getCanonicalFile().equals(target.getAbsoluteFile()) && target.isDirectory()) {
            File[] children = target.listFiles();
            if (children == null) {
                throw new IOException("无法清理布局预览缓存。");
            }
            for (File child : children) {
                removeInside(root, child);
            }
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("无法清理布局预览缓存。");
        }
    }

    private static void checkInside(File root, File target) throws IOException {
        // Target must lie strictly below root; the appended separator stops a sibling such as
        // 'cacheX' from matching root 'cache' and stops root itself from passing.
        if (!target.getAbsolutePath().startsWith(root.getAbsolutePath() + File.separator)) {
            throw new IOException("布局预览缓存路径无效。");
        }
    }

    /**
     * Result of parse: the decoded layout, an unmodifiable view of the referenced icons keyed by
     * hash, and the input hash used as the cache directory name.
     */
    public static final class Parsed {
        public final LayoutCodec.Document document;
        public final Map<String, byte[]> icons;
        public final String cacheKey;

        private Parsed(LayoutCodec.Document document, Map<String, byte[]> icons, String cacheKey) {
            this.document = document;
            this.icons = Collections.unmodifiableMap(icons);
            this.cacheKey = cacheKey;
        }
    }
}
