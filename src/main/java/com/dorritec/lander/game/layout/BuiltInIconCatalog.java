/*
 * Finds and resolves touch icon images stored beneath one or more resource roots. Reference
 * strings are screened by safeReference, and isBuiltInReference then requires an image extension
 * and one of the DIRECTORIES prefixes. list walks each root's directories recursively through
 * collect, then hands the relative paths it finds to merge, which filters them and sorts them
 * case-insensitively. resolveFile instead tries each of candidateNames against the roots in order.
 * Both paths canonicalize the root and accept only files strictly inside it whose size is 1 to
 * MAX_IMAGE_BYTES bytes.
 */
package com.dorritec.lander.game.layout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

/** Lists and resolves built-in touch icon files under the game resource roots. */
public final class BuiltInIconCatalog {
    /**
     * 4 MiB, that is 4,194,304 bytes; larger files are skipped by both collect and resolveFile,
     * and so are empty ones.
     */
    public static final long MAX_IMAGE_BYTES = 4L * 1024L * 1024L;

    /**
     * Prefixes use forward slashes and are lowercase, because isBuiltInReference compares them
     * against the lowercased reference.
     */
    public static final List<String> DIRECTORIES = Collections.unmodifiableList(Arrays.asList(
            "touch_default", "touch", "gfx/touch"
    ));

    private BuiltInIconCatalog() {
    }

    /**
     * Rejects null, empty, over 255 chars, absolute paths, any ".." substring (so even "a..png"),
     * and characters other than letters, digits, underscore, dot, slash, space and hyphen.
     */
    public static boolean safeReference(String reference) {
        if (reference == null || reference.isEmpty() || reference.length() > 255
                || reference.startsWith("/") || reference.contains("..")
                || !reference.matches("[A-Za-z0-9_./ -]+")) {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so "a/", "a//b" and "a/./b" are rejected.
        for (String part : reference.split("/", -1)) {
            if (part.isEmpty() || part.equals(".")) return false;
        }
        return true;
    }

    /**
     * Needs an image extension and a listed directory prefix, compared case-insensitively;
     * anything under touch/dorritec/ is excluded.
     */
    public static boolean isBuiltInReference(String reference) {
        if (!safeReference(reference)) return false;
        String lower = reference.toLowerCase(Locale.ROOT);
        // Both tests use the lowercased form, so "Touch/Dorritec/x.png" is excluded too.
        if (!(lower.endsWith(".png") || lower.endsWith(".tga") || lower.endsWith(".bmp"))
                || lower.startsWith("touch/dorritec/")) {
            return false;
        }
        for (String directory : DIRECTORIES) {
            // The appended slash stops "touchy/x.png" from matching "touch".
            if (lower.startsWith(directory + "/")) return true;
        }
        return false;
    }

    /** The reference itself if it has an image extension, otherwise its bmp, tga and png variants. */
    public static List<String> candidateNames(String reference) {
        if (!safeReference(reference)) return Collections.emptyList();
        String lower = reference.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png") || lower.endsWith(".tga") || lower.endsWith(".bmp")) {
            return Collections.singletonList(reference);
        }
        // Order matters to resolveFile, which takes the first hit: "touch/fire" yields
        // touch/fire.bmp, then .tga, then .png.
        return Arrays.asList(reference + ".bmp", reference + ".tga", reference + ".png");
    }

    public static List<String> list(List<File> roots) throws IOException {
        ArrayList<String> discovered = new ArrayList<>();
        for (File root : roots) {
            File canonicalRoot = root.getCanonicalFile();
            // Per-root set of canonical paths already seen, so a directory reached twice through
            // links or overlapping prefixes is walked once and link cycles end.
            HashSet<String> visited = new HashSet<>();
            for (String directory : DIRECTORIES) {
                collect(canonicalRoot, new File(canonicalRoot, directory), discovered, visited);
            }
        }
        return merge(discovered);
    }

    public static List<String> merge(Iterable<String> names) {
        // Keyed by lowercase name, so ordering is case-insensitive and the first casing seen wins:
        // "touch/A.png" then "touch/a.png" keeps only the first.
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String name : names) {
            if (isBuiltInReference(name)) {
                String key = name.toLowerCase(Locale.ROOT);
                if (!sorted.containsKey(key)) sorted.put(key, name);
            }
        }
        return new ArrayList<>(sorted.values());
    }

    private static void collect(File root, File path, List<String> output, Set<String> visited)
            throws IOException {
        File canonical = path.getCanonicalFile();
        // Canonical form resolves links, so a link pointing outside the root is dropped; a missing
        // directory passes here and stops at the null listFiles result.
        if (!inside(root, canonical) || !visited.add(canonical.getPath())) return;
        if (path.isFile()) {
            // path was built from root, so its path starts with root's; +1 skips the separator and
            // separators become '/' to match the prefixes.
            String relative = path.getPath().substring(root.getPath().length() + 1)
                    .replace(File.separatorChar, '/');
            if (isBuiltInReference(relative) && path.length() > 0 && path.length() <= MAX_IMAGE_BYTES) {
                output.add(relative);
            }
            return;
        }
        File[] children = path.listFiles();
        if (children == null) return;
        // Sorting by name makes the walk order fixed, which decides which case variant merge
        // keeps.
        Arrays.sort(children, (left, right) -> left.getName().compareTo(right.getName()));
        for (File child : children) collect(root, child, output, visited);
    }

    /** Returns the first existing, non-empty candidate file inside one of the roots, or null. */
    public static File resolveFile(List<File> roots, String reference) throws IOException {
        // Names are the outer loop, so an earlier candidate in any root beats a later one in the
        // first root: fire.bmp in root two wins over fire.png in root one.
        for (String name : candidateNames(reference)) {
            for (File root : roots) {
                File canonicalRoot = root.getCanonicalFile();
                File candidate = new File(canonicalRoot, name).getCanonicalFile();
                if (inside(canonicalRoot, candidate) && candidate.isFile()
                        && candidate.length() > 0 && candidate.length() <= MAX_IMAGE_BYTES) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static boolean inside(File parent, File child) {
        // The added separator keeps "/res/gamex" from counting as inside "/res/game" and excludes
        // the root itself.
        return child.getPath().startsWith(parent.getPath() + File.separator);
    }
}
