/*
 * Installs bundled game assets by extracting a zip archive into a directory named after the
 * archive's SHA-256, and reuses that directory when an earlier run finished it. install reads the
 * manifest's hash, byte total and file count, then either returns the existing copy (isComplete)
 * or extracts into a ".partial" sibling, validates it, writes a completion marker and renames it
 * into place. extract hashes the raw archive while writing entries whose paths entryTarget has
 * checked. It then compares the hash, bytes and file count with the manifest. install is
 * synchronized on the class, so two callers never extract into the same directories at once.
 */
package su.dalbemex.engine.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Verifies and extracts bundled game assets. */
public final class BundledGameInstaller {
	/**
	 * Receives decompressed bytes written so far and the manifest total; extract calls it at zero
	 * and after every buffer, and install calls it once more at completion.
	 */
	public interface Progress {
		void update(long done, long total);
	}

	/**
	 * Supplies the manifest and archive streams by name; each one is opened once per install.
	 */
	public interface Assets {
		InputStream open(String name) throws IOException;
	}

	/**
	 * userData lives outside the hash-named content directory, so it survives when a new archive
	 * replaces old content.
	 */
	public static final class Installation {
		public final File resources;
		public final File userData;

		Installation(File resources, File userData) {
			this.resources = resources;
			this.userData = userData;
		}
	}

	private static final String ARCHIVE = "game-data.zip";
	private static final String MANIFEST = "game-data.properties";
	private static final String COMPLETE = ".complete";
	/**
	 * 32 MiB kept free beyond the unpacked size, e.g. a 1 GiB payload needs 1 GiB plus 32 MiB of
	 * usable space.
	 */
	private static final long DISK_RESERVE = 32L << 20;

	private BundledGameInstaller() {
	}

	public static synchronized Installation install(File base, Assets assets, Progress progress) throws IOException {
		Properties manifest = new Properties();
		try (InputStream in = assets.open(MANIFEST)) {
			manifest.load(in);
		}
		// Lowercasing lets an upper-case manifest hash pass the hex check and match the lowercase
		// digest and directory name.
		String sha256 = manifest.getProperty("sha256", "").toLowerCase(Locale.ROOT);
		if (!sha256.matches("[0-9a-f]{64}")) {
			throw new IOException("游戏资源校验信息无效，请重新安装完整安装包。");
		}
		long unpackedBytes = positiveNumber(manifest, "unpackedBytes", 16L << 30);
		long fileCount = positiveNumber(manifest, "fileCount", 200_000L);

		// Canonical forms make the prefix checks in removeInside and entryTarget compare like with
		// like.
		File root = new File(base, "cs16-content").getCanonicalFile();
		File userData = new File(base, "cs16-userdata").getCanonicalFile();
		mkdirs(root);
		mkdirs(new File(userData, "cstrike"));
		mkdirs(new File(userData, "valve"));

		File content = new File(root, sha256);
		if (isComplete(content, sha256)) {
			progress.update(unpackedBytes, unpackedBytes);
			return new Installation(content, userData);
		}

		File partial = new File(root, sha256 + ".partial");
		// Content is cleared too, because it may exist without a valid marker.
		removeInside(root, partial);
		removeInside(root, content);
		if (root.getUsableSpace() < unpackedBytes + DISK_RESERVE) {
			throw new IOException("手机存储空间不足，请释放空间后重试。");
		}

		mkdirs(partial);
		try {
			extract(assets, partial, sha256, unpackedBytes, fileCount, progress);
			validateGame(partial);
			// The marker is written and synced only after extraction and validation succeed, so a
			// present marker implies a finished tree.
			try (FileOutputStream out = new FileOutputStream(new File(partial, COMPLETE))) {
				out.write(sha256.getBytes(StandardCharsets.US_ASCII));
				out.getFD().sync();
			}
			// The rename makes the hash-named directory appear only once it is complete.
			if (!partial.renameTo(content)) {
				throw new IOException("无法保存游戏资源，请重试。");
			}
		} catch (IOException | RuntimeException e) {
			try {
				removeInside(root, partial);
			} catch (IOException cleanup) {
				e.addSuppressed(cleanup);
			}
			throw e;
		}
		// Removes hash-named directories and partials left by other archives; names outside that
		// pattern are untouched, and deletion failures are ignored.
		File[] children = root.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!child.equals(content) && child.getName().matches("[0-9a-f]{64}(\\.partial)?")) {
					try {
						removeInside(root, child);
					} catch (IOException ignored) {
						// 旧缓存无法删除不影响新资源启动。
					}
				}
			}
		}
		progress.update(unpackedBytes, unpackedBytes);
		return new Installation(content, userData);
	}

	/**
	 * A missing key parses "" and fails like an out-of-range value, e.g. fileCount=0 or 300000
	 * both throw.
	 */
	private static long positiveNumber(Properties manifest, String key, long maximum) throws IOException {
		try {
			long value = Long.parseLong(manifest.getProperty(key, ""));
			if (value > 0 && value <= maximum) {
				return value;
			}
		} catch (NumberFormatException ignored) {
			// 解析失败按清单无效处理。
		}
		throw new IOException("游戏资源清单无效：" + key);
	}

	private static boolean isComplete(File content, String sha256) throws IOException {
		File marker = new File(content, COMPLETE);
		// The marker must be exactly 64 bytes, equal to the hash, and the game folders must
		// validate; any shortfall returns false so install re-extracts.
		if (!marker.isFile() || marker.length() != 64) {
			return false;
		}
		byte[] data = new byte[64];
		try (InputStream in = new FileInputStream(marker)) {
			for (int off = 0; off < data.length;) {
				int read = in.read(data, off, data.length - off);
				if (read < 0) {
					return false;
				}
				off += read;
			}
		}
		if (!sha256.equals(new String(data, StandardCharsets.US_ASCII))) {
			return false;
		}
		try {
			validateGame(content);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void validateGame(File root) throws IOException {
		// Each of cstrike and valve needs either liblist.gam or gameinfo.txt.
		for (String game : new String[]{"cstrike", "valve"}) {
			if (!new File(root, game + "/liblist.gam").isFile()
				&& !new File(root, game + "/gameinfo.txt").isFile()) {
				throw new IOException("安装包缺少完整的 CS 1.6 游戏资源：" + game);
			}
		}
	}

	private static void extract(Assets assets, File outputRoot, String expectedSha256, long expectedBytes,
			long expectedFiles, Progress progress)
			throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		byte[] buffer = new byte[1 << 17];
		Set<String> seen = new HashSet<>();
		long written = 0;
		long files = 0;
		progress.update(0, expectedBytes);
		// The digest sees the raw archive bytes, not decompressed data, so it hashes the zip file
		// itself.
		try (DigestInputStream input = new DigestInputStream(new BufferedInputStream(assets.open(ARCHIVE), 1 << 17),
			digest); ZipInputStream zip = new ZipInputStream(input)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				String name = entry.getName();
				// The path is checked before duplicates, so a malformed name fails with the path
				// error.
				File output = entryTarget(outputRoot, name);
				if (!seen.add(name)) {
					throw new IOException("游戏资源中存在重复文件：" + name);
				}
				if (entry.isDirectory()) {
					mkdirs(output);
					continue;
				}
				// Directory entries are not counted toward fileCount.
				if (++files > expectedFiles) {
					throw new IOException("游戏资源数量与清单不一致。");
				}
				mkdirs(output.getParentFile());
				try (FileOutputStream out = new FileOutputStream(output);
					BufferedOutputStream sink = new BufferedOutputStream(out, 1 << 17)) {
					for (int read; (read = zip.read(buffer)) != -1;) {
						if (Thread.currentThread().isInterrupted()) {
							throw new IOException("游戏资源准备已中断，请重试。");
						}
						// Decompressed bytes are checked while writing, so extraction stops as
						// soon as the total exceeds the manifest.
						written += read;
						if (written > expectedBytes) {
							throw new IOException("游戏资源大小与清单不一致。");
						}
						sink.write(buffer, 0, read);
						progress.update(written, expectedBytes);
					}
					sink.flush();
				}
				zip.closeEntry();
			}
			// ZipInputStream stops at the central directory; draining the rest makes the digest
			// cover the whole file.
			while (input.read(buffer) != -1) {
				// 读完压缩包尾部剩余数据，使摘要覆盖整个文件。
			}
		}
		StringBuilder actual = new StringBuilder(64);
		for (byte b : digest.digest()) {
			// Two lowercase hex digits per byte give the 64-character form used in the manifest.
			actual.append(String.format(Locale.ROOT, "%02x", b & 0xff));
		}
		// Fewer files or bytes than the manifest states are caught only here.
		if (!actual.toString().equals(expectedSha256) || written != expectedBytes || files != expectedFiles) {
			throw new IOException("游戏资源校验失败，请重新安装完整安装包。");
		}
	}

	private static File entryTarget(File root, String name) throws IOException {
		// Rejects empty or absolute names, backslashes, colons and NUL; the loop below rejects
		// empty, "." and ".." segments, e.g. "a//b".
		if (name.isEmpty() || name.startsWith("/") || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0
			|| name.indexOf(0) >= 0) {
			throw new IOException("游戏资源文件路径无效。");
		}
		for (String part : name.split("/")) {
			if (part.equals("..") || part.equals(".") || part.isEmpty()) {
				throw new IOException("游戏资源文件路径无效。");
			}
		}
		File output = new File(root, name).getCanonicalFile();
		// The trailing separator keeps a sibling such as ".../abcd" from matching root ".../abc";
		// a ".complete" name at any depth is refused.
		if (!output.getPath().startsWith(root.getCanonicalPath() + File.separator) || output.getName().equals(COMPLETE)) {
			throw new IOException("游戏资源文件路径无效。");
		}
		return output;
	}

	private static void mkdirs(File directory) throws IOException {
		// An existing directory counts as success.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("无法创建游戏目录，请检查手机存储空间。");
		}
	}

	private static void removeInside(File root, File target) throws IOException {
		if (!target.exists()) {
			return;
		}
		// Every recursion level repeats this containment check.
		if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
			throw new IOException("拒绝清理游戏目录以外的文件。");
		}
		// Children go first because a directory can be deleted only once empty; listFiles gives
		// null for plain files.
		File[] children = target.listFiles();
		if (children != null) {
			for (File child : children) {
				removeInside(root, child);
			}
		}
		if (!target.delete()) {
			throw new IOException("无法清理未完成的游戏资源，请重试。");
		}
	}
}
