/*
 * Manages touch-control layouts for an embedded game: it reads and applies the game's current
 * layout, keeps a JSON library of named local layouts, imports and exports layouts with their
 * custom icons, and renders icon previews. Public operations lock on EmbeddedGame; the loading and
 * changing ones also wait for the game to stop before touching files. Layouts go through
 * LayoutCodec in both directions: bytes are parsed into LayoutDocument for editing, and edited
 * documents are serialized back before being applied or stored. Library, icon and preview files
 * are all written through atomic, a temp file followed by a rename.
 */
package com.dorritec.lander.game.layout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.system.ErrnoException
import android.system.Os
import android.util.DisplayMetrics
import android.view.WindowManager
import com.dorritec.lander.game.EmbeddedGame
import com.dorritec.lander.game.EmbeddedGameSupport
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties
import java.util.UUID
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object LayoutStore {
    /**
     * Byte cap for reading and writing the library file, and for reading the legacy state file.
     */
    private const val MAX_LIBRARY_BYTES = 8 * 1024 * 1024
    /**
     * Entry limit for the local library; saveLocal and readLibrary enforce it and migrateLegacy
     * stops copying at it.
     */
    private const val MAX_LOCALS = 48
    /**
     * Reserved id for the built-in layout; readLibrary rejects a stored entry that uses it.
     */
    private const val DEFAULT_ID = "builtin-default"
    /**
     * Must equal the library's formatVersion, or readLibrary refuses the file.
     */
    private const val FORMAT = 1
    /**
     * Built-in icon lists keyed by files directory and content root; a list is built once per key
     * and then reused.
     */
    private val builtInCatalogCache = HashMap<String, List<String>>()
    /**
     * Access-ordered map, so removeEldestEntry drops the least recently used key once there are
     * more than 256; only the map entry goes, and the cached file stays on disk.
     */
    private val previewFileCache = object : LinkedHashMap<String, File>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, File>?): Boolean = size > 256
    }

    /**
     * Migration runs before the snapshot is built, so legacy presets show up on the first load.
     * The built-in default always comes first, followed by library entries in stored order.
     */
    fun load(context: Context): LayoutSnapshot = synchronized(EmbeddedGame) {
        stopped(context)
        EmbeddedGame.prepare(context) { }
        val library = migrateLegacy(context, readLibrary(context))
        val layout = EmbeddedGameSupport.readBounded(EmbeddedGame.currentLayout(context))
        return LayoutSnapshot(
            document(context, layout),
            listOf(LocalLayout(DEFAULT_ID, "经典默认布局", true)) +
                library.entries.map { LocalLayout(it.id, it.name) })
    }

    /**
     * The layout is serialized and its custom icons are checked before it is applied, so a missing
     * or damaged icon throws and leaves the game's layout unchanged. The nested load takes the
     * same monitor again, which JVM monitors allow.
     */
    fun saveCurrent(context: Context, document: LayoutDocument): LayoutSnapshot = synchronized(EmbeddedGame) {
        stopped(context)
        val layout = serialize(document)
        verifyInstalledIcons(context, layout)
        EmbeddedGame.applyLayout(context, layout)
        return load(context)
    }

    fun saveLocal(context: Context, name: String, document: LayoutDocument): LayoutSnapshot =
        synchronized(EmbeddedGame) {
            stopped(context)
            val layout = serialize(document)
            verifyInstalledIcons(context, layout)
            val library = migrateLegacy(context, readLibrary(context))
            // The check runs before the append, so the library never grows past 48, which matches
            // what readLibrary accepts.
            if (library.entries.size >= MAX_LOCALS) {
                throw IOException("最多保存 48 套本地布局，请先删除不需要的布局。")
            }
            // A random UUID string is 36 letters, digits and hyphens, so it passes readLibrary's
            // id pattern.
            writeLibrary(
                context,
                Library(library.entries + Entry(UUID.randomUUID().toString(), validName(name), layout), true))
            load(context)
        }

    fun loadLocal(context: Context, id: String): LayoutDocument = synchronized(EmbeddedGame) {
        stopped(context)
        // The default layout is read fresh from the game resources' cstrike/touch.cfg and is never
        // kept in the library.
        return if (id == DEFAULT_ID) {
            document(
                context,
                EmbeddedGameSupport.readBounded(
                    File(EmbeddedGame.prepare(context) { }.resources, "cstrike/touch.cfg")))
        } else {
            val layout = migrateLegacy(context, readLibrary(context)).entries.firstOrNull { it.id == id }?.layout
                ?: throw IOException("这套本地布局已不存在。")
            document(context, layout)
        }
    }

    fun renameLocal(context: Context, id: String, name: String): LayoutSnapshot = synchronized(EmbeddedGame) {
        stopped(context)
        val library = readLibrary(context)
        if (id == DEFAULT_ID) {
            throw IOException("内置布局不能重命名。")
        }
        if (library.entries.none { it.id == id }) {
            throw IOException("这套本地布局已不存在。")
        }
        writeLibrary(
            context,
            library.copy(entries = library.entries.map {
                if (it.id == id) {
                    it.copy(name = validName(name))
                } else {
                    it
                }
            }),
        )
        load(context)
    }

    fun deleteLocal(context: Context, id: String): LayoutSnapshot = synchronized(EmbeddedGame) {
        stopped(context)
        if (id == DEFAULT_ID) {
            throw IOException("内置布局不能删除。")
        }
        val library = readLibrary(context)
        if (library.entries.none { it.id == id }) {
            throw IOException("这套本地布局已不存在。")
        }
        // Ids are unique once read, so this removes exactly one entry.
        writeLibrary(context, library.copy(entries = library.entries.filterNot { it.id == id }))
        load(context)
    }

    @Throws(IOException::class)
    fun exportCurrent(context: Context): ByteArray = synchronized(EmbeddedGame) {
        stopped(context)
        val layout = LayoutCodec.layoutOnly(
            EmbeddedGameSupport.readBounded(EmbeddedGame.currentLayout(context)))
        // readIcons throws if any custom icon the layout references is missing or corrupt, so an
        // export always carries every such icon.
        return LayoutBundle.write(layout, readIcons(context, layout))
    }

    fun importAndApply(context: Context, bytes: ByteArray) {
        synchronized(EmbeddedGame) {
            stopped(context)
            // Share bundles are ZIP archives ("PK"); anything else is a bare layout.
            val bundle =
                if (bytes.size >= 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
                    LayoutBundle.read(bytes)
                } else {
                    null
                }
            val layout = bundle?.layout ?: LayoutCodec.layoutOnly(bytes)
            // A bare layout has no icons of its own, so every custom icon it names must already be
            // installed.
            if (bundle == null) {
                verifyInstalledIcons(context, layout)
            }
            // Every bundled icon is decoded and size-checked before any is installed, so one bad
            // icon leaves no icon file written.
            bundle?.icons?.values?.forEach(::validateBitmap)
            bundle?.icons?.forEach { (hash, icon) -> installIcon(context, hash, icon) }
            // The game is waited on again after the icon files are written and before the layout
            // is applied.
            stopped(context)
            EmbeddedGame.applyLayout(context, layout)
        }
    }

    fun importIcon(context: Context, uri: Uri): LayoutIcon = synchronized(EmbeddedGame) {
        stopped(context)
        val source = context.contentResolver.openInputStream(uri)?.use {
            LayoutBundle.readBounded(it, 8 * 1024 * 1024)
        } ?: throw IOException("无法打开选择的图片。")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the header without allocating pixels, and the checks below
        // run on that size.
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
            bounds.outWidth > 16_384 || bounds.outHeight > 16_384 ||
            bounds.outWidth.toLong() * bounds.outHeight > 64L * 1024 * 1024) {
            throw IOException("图片格式或尺寸不受支持。")
        }
        var sample = 1
        // Doubles the sample size until both sides fit within 1024. For example, 4000×3000 goes to
        // 2 (2000×1500) and then 4 (1000×750).
        while (bounds.outWidth / sample > 1024 || bounds.outHeight / sample > 1024) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(
            source,
            0,
            source.size,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: throw IOException("图片无法解码。")
        // Shrinks to fit within 512×512 and never enlarges. For example, 1000×750 gives scale
        // 0.512 and a 512×384 result, within validateBitmap's 1..512 limit.
        val scale = min(1f, min(512f / decoded.width, 512f / decoded.height))
        val prepared = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true)
        } else decoded
        val png = try {
            ByteArrayOutputStream().also {
                if (!prepared.compress(Bitmap.CompressFormat.PNG, 100, it)) {
                    throw IOException("无法保存图片。")
                }
            }.toByteArray()
        } finally {
            // Both bitmaps are recycled even when compression throws; the identity check stops the
            // same instance from being recycled twice.
            if (prepared !== decoded) {
                prepared.recycle()
            }
            decoded.recycle()
        }
        LayoutBundle.validatePng(png)
        // Icons are stored under the SHA-256 of their PNG bytes, so importing the same image twice
        // reuses one file.
        val hash = LayoutBundle.sha256(png)
        val file = installIcon(context, hash, png)
        return LayoutIcon("touch/dorritec/$hash.png", file)
    }

    fun listCustomIcons(context: Context): List<String> = synchronized(EmbeddedGame) {
        // A missing directory makes listFiles return null, which gives an empty list. Otherwise at
        // most 512 PNG names that pass safeReference are returned, sorted by name.
        return iconDirectory(context).listFiles()?.asSequence()
            ?.filter { it.isFile && it.extension == "png" && BuiltInIconCatalog.safeReference("touch/dorritec/${it.name}") }
            ?.sortedBy { it.name }
            ?.take(512)
            ?.map { "touch/dorritec/${it.name}" }
            ?.toList()
            ?: emptyList()
    }

    fun listBuiltInIcons(context: Context): List<String> = synchronized(EmbeddedGame) {
        val installedContent = activeContent(context)
        // When no complete content directory exists, the key ends in "assets", so installing
        // content later produces a new key.
        val cacheKey = "${context.filesDir.absolutePath}:${installedContent?.absolutePath ?: "assets"}"
        builtInCatalogCache[cacheKey]?.let { return it }
        val refs = ArrayList<String>()
        BuiltInIconCatalog.DIRECTORIES.forEach { collectAssetIcons(context, it, refs) }
        installedContent?.let { localContent ->
            refs += BuiltInIconCatalog.list(listOf(
                File(localContent, "cstrike"),
                File(localContent, "valve")))
        }
        return BuiltInIconCatalog.merge(refs).also { builtInCatalogCache[cacheKey] = it }
    }

    @Throws(IOException::class)
    private fun collectAssetIcons(
        context: Context,
        path: String,
        refs: MutableList<String>,
    ) {
        // Descent stops at any path that is already a built-in reference; other paths are listed
        // and each child is searched in turn.
        if (BuiltInIconCatalog.isBuiltInReference(path)) {
            refs += path
            return
        }
        context.assets.list(path)?.forEach { collectAssetIcons(context, "$path/$it", refs) }
    }

    @Throws(IOException::class)
    private fun activeContent(context: Context): File? {
        val properties = Properties().also {
            // The content root is named by the sha256 property, which must be exactly 64 lowercase
            // hex characters. The root counts only when its .complete marker file exists;
            // otherwise this returns null.
            context.assets.open("game-data.properties").use(it::load)
        }
        val sha = properties.getProperty("sha256", "")
        if (!Regex("[a-f0-9]{64}").matches(sha)) return null
        val root = File(context.filesDir, "cs16-content/$sha")
        return root.takeIf { File(it, ".complete").isFile }
    }

    /**
     * For each candidate name the lookup order is user mounts (custom, then cstrike), then app
     * assets, then game mounts (downloads, content cstrike, userdata valve, content valve). The
     * first hit wins, and an IOException anywhere gives null.
     */
    fun resolveIcon(context: Context, ref: String): File? = synchronized(EmbeddedGame) {
        if (!BuiltInIconCatalog.safeReference(ref)) return null
        return try {
            val localContent = activeContent(context)
            val userdata = File(context.filesDir, "cs16-userdata")
            val userMounts = listOf(File(userdata, "cstrike/custom"), File(userdata, "cstrike"))
            val gameMounts = listOfNotNull(
                File(userdata, "cstrike_downloads"),
                localContent?.let { File(it, "cstrike") },
                File(userdata, "valve"),
                localContent?.let { File(it, "valve") })
            for (candidate in BuiltInIconCatalog.candidateNames(ref)) {
                BuiltInIconCatalog.resolveFile(userMounts, candidate)?.let {
                    return previewFile(context, it)
                }
                // Asset previews are cached by candidate name because assets have no file path or
                // timestamp to key on.
                val assetKey = "asset:${context.filesDir}:$candidate"
                val cachedAsset = previewFileCache[assetKey]?.takeIf(File::isFile)
                if (cachedAsset != null) return cachedAsset
                val asset = try {
                    context.assets.open(candidate).use {
                        LayoutBundle.readBounded(it, 4 * 1024 * 1024)
                    }
                } catch (_: IOException) {
                    null
                }
                // If the asset exists but its preview comes back null, the search goes on to the
                // game mounts.
                if (asset != null) {
                    return preview(context, candidate, asset).also {
                        if (it != null) previewFileCache[assetKey] = it
                    }
                }
                BuiltInIconCatalog.resolveFile(gameMounts, candidate)?.let {
                    return previewFile(context, it)
                }
            }
            null
        } catch (_: IOException) {
            null
        }
    }

    @Throws(IOException::class)
    private fun previewFile(context: Context, source: File): File? {
        // Length and modification time are part of the key, so a changed source file misses the
        // cache and is rendered again.
        val key = "${source.absolutePath}:${source.length()}:${source.lastModified()}"
        previewFileCache[key]?.takeIf(File::isFile)?.let { return it }
        return preview(context, source.name, source.readBytes()).also {
            if (it != null) previewFileCache[key] = it
        }
    }

    @Throws(IOException::class)
    private fun preview(context: Context, name: String, bytes: ByteArray): File? {
        // The preview is named by the hash of the source bytes, so identical sources share one
        // cached PNG.
        val target = File(context.cacheDir, "layout-icons/${LayoutBundle.sha256(bytes)}.png")
        if (target.isFile) return target
        val bitmap = if (name.endsWith(".tga", true)) {
            val texture = TgaImage.decode(bytes)
            Bitmap.createBitmap(texture.pixels, texture.width, texture.height, Bitmap.Config.ARGB_8888)
        } else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Non-TGA images larger than 1024 on a side, or with unreadable headers, get no
            // preview.
            if (bounds.outWidth !in 1..1024 || bounds.outHeight !in 1..1024) return null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        }
        val png = try {
            ByteArrayOutputStream().also {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) {
                    // This early return still goes through finally, so the bitmap is recycled.
                    return null
                }
            }.toByteArray()
        } finally {
            bitmap.recycle()
        }
        return atomic(target, png).let { target }
    }

    @Throws(IOException::class)
    private fun validateBitmap(bytes: ByteArray) {
        // Accepts only icons that decode and measure 1..512 on each side, the same bound
        // importIcon scales to.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IOException("自定义图标无法解码。")
        try {
            if (bitmap.width !in 1..512 || bitmap.height !in 1..512) {
                throw IOException("自定义图标尺寸无效。")
            }
        } finally {
            bitmap.recycle()
        }
    }

    private fun iconDirectory(context: Context): File =
        File(context.filesDir, "cs16-userdata/cstrike/touch/dorritec")

    @Throws(IOException::class)
    private fun installIcon(context: Context, hash: String, bytes: ByteArray): File {
        // The file name must be a lowercase SHA-256 that matches the bytes, so a bundle cannot
        // store content under another icon's name.
        if (!Regex("[a-f0-9]{64}").matches(hash) || LayoutBundle.sha256(bytes) != hash) {
            throw IOException("自定义图标校验失败。")
        }
        val target = File(iconDirectory(context), "$hash.png")
        val count = iconDirectory(context).listFiles()?.count { it.isFile && it.extension == "png" } ?: 0
        // The 512-file cap applies only to new files; reinstalling an icon that already exists is
        // always allowed.
        if (!target.isFile && count >= 512) {
            throw IOException("自定义图标库已达 512 张上限。")
        }
        // The file is rewritten only when it is missing, a different length, or its content no
        // longer hashes to its name.
        if (!target.isFile || target.length() != bytes.size.toLong() ||
            LayoutBundle.sha256(target.readBytes()) != hash) {
            atomic(target, bytes)
        }
        return target
    }

    private fun readIcons(context: Context, layout: ByteArray): Map<String, ByteArray> {
        // The running total starts at the layout size plus 19, and each icon adds its size.
        var used = layout.size + 19
        return LinkedHashMap<String, ByteArray>().also { result ->
            LayoutCodec.customIconHashes(layout).forEach { hash ->
                val file = File(iconDirectory(context), "$hash.png")
                if (!file.isFile) {
                    throw IOException("布局引用的自定义图标不存在，请重新导入完整布局分享包。")
                }
                // Each icon may take up to 1 MiB but no more than what remains of 8 MiB. For
                // example, with a 100,000-byte layout and seven 1 MiB icons, used is 7,440,051, so
                // the next icon is capped at 948,557 bytes.
                val maximum = minOf(1024 * 1024, 8 * 1024 * 1024 - used)
                val bytes = file.inputStream().use { LayoutBundle.readBounded(it, maximum) }
                used += bytes.size
                LayoutBundle.validatePng(bytes)
                if (LayoutBundle.sha256(bytes) != hash) {
                    throw IOException("自定义图标内容已损坏。")
                }
                result[hash] = bytes
            }
        }
    }

    private fun verifyInstalledIcons(context: Context, layout: ByteArray) {
        // The icons are read only so that any failure is thrown; the result is discarded.
        readIcons(context, layout)
    }

    private fun stopped(context: Context) {
        EmbeddedGame.awaitGameStopped(context, "编辑或更换布局")
    }

    @Throws(IOException::class)
    private fun validName(value: String): String {
        val trimmed = value.trim()
        // The trimmed name must be 1 to 40 UTF-16 units with no control characters below space and
        // no DEL. For example, "  Rush  " becomes "Rush", and a name containing a tab is rejected.
        if (trimmed.isEmpty() || trimmed.length > 40 || trimmed.any { it < ' ' || it == '\u007f' }) {
            throw IOException("布局名称须为 1 至 40 个普通字符。")
        }
        return trimmed
    }

    private fun libraryFile(context: Context): File = File(context.filesDir, "game-layouts/library-v1.json")

    @Throws(IOException::class)
    private fun readLibrary(context: Context): Library {
        val file = libraryFile(context)
        // A missing file gives an empty library with legacyCopied false, so the next migrateLegacy
        // call runs.
        if (!file.isFile) return Library(emptyList(), false)
        try {
            val json = JSONObject(String(
                file.inputStream().use { LayoutBundle.readBounded(it, MAX_LIBRARY_BYTES) },
                Charsets.UTF_8))
            if (json.getInt("formatVersion") != FORMAT) {
                throw IOException("不支持此本地布局库版本。")
            }
            val array = json.getJSONArray("layouts")
            if (array.length() > MAX_LOCALS) {
                throw IOException("本地布局数量超过限制。")
            }
            val used = HashSet<String>()
            val entries = ArrayList<Entry>()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                val id = item.getString("id")
                // Ids must match the pattern, must not be the reserved default id, and must be
                // unique; used.add returns false for a repeated id.
                if (!id.matches(Regex("[A-Za-z0-9-]{1,100}")) || id == DEFAULT_ID || !used.add(id)) {
                    throw IOException("本地布局编号无效。")
                }
                val name = validName(item.getString("name"))
                // Stored layouts are passed through layoutOnly again on every read, so an entry
                // that fails it makes the whole library unreadable.
                val layout = LayoutCodec.layoutOnly(item.getString("layout").toByteArray(Charsets.UTF_8))
                entries += Entry(id, name, layout)
            }
            return Library(entries, json.optBoolean("legacyCopied", false))
        } catch (error: JSONException) {
            throw IOException("本地布局库已损坏，请保留文件并重试。", error)
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun writeLibrary(context: Context, library: Library) {
        val layouts = JSONArray()
        library.entries.forEach {
            layouts.put(JSONObject()
                .put("id", it.id)
                .put("name", it.name)
                .put("layout", String(it.layout, Charsets.UTF_8)))
        }
        val bytes = JSONObject()
            .put("formatVersion", FORMAT)
            .put("legacyCopied", library.legacyCopied)
            .put("layouts", layouts)
            .toString()
            .toByteArray(Charsets.UTF_8)
        // The size is checked on the final encoded bytes, so an oversized library is never
        // written.
        if (bytes.size > MAX_LIBRARY_BYTES) throw IOException("本地布局库过大。")
        atomic(libraryFile(context), bytes)
    }

    @Throws(IOException::class, JSONException::class)
    private fun migrateLegacy(context: Context, current: Library): Library {
        // Once legacyCopied is set, the legacy file is never read again.
        if (current.legacyCopied) return current
        val legacy = File(context.filesDir, "game-settings/state-v1.json")
        val copied = current.entries.toMutableList()
        if (legacy.isFile) {
            val json = try {
                JSONObject(String(
                    legacy.inputStream().use { LayoutBundle.readBounded(it, MAX_LIBRARY_BYTES) },
                    Charsets.UTF_8))
            } catch (_: IOException) {
                // An unreadable legacy file leaves the library unmarked and unwritten, so the next
                // call tries the migration again.
                return current
            } catch (_: JSONException) {
                return current
            }
            if (json.optInt("formatVersion") == 1) {
                val presets = json.optJSONArray("presets") ?: JSONArray()
                try {
                    // Copies at most the first 16 presets and stops once the library holds 48
                    // entries. For example, 40 existing entries and 16 presets add only 8.
                    for (index in 0 until minOf(presets.length(), 16)) {
                        if (copied.size >= MAX_LOCALS) break
                        val preset = presets.getJSONObject(index)
                        try {
                            val layout = LayoutCodec.layoutOnly(
                                preset.getString("layout").toByteArray(Charsets.UTF_8))
                            copied += Entry(
                                UUID.randomUUID().toString(),
                                validName(preset.getString("name")),
                                layout)
                        } catch (_: IOException) {
                            // Presets that fail validation are skipped.
                        }
                    }
                } catch (_: JSONException) {
                    return current
                }
            }
        }
        // Saved even when no legacy file exists, so migration is marked as done.
        val migrated = Library(copied, true)
        writeLibrary(context, migrated)
        return migrated
    }

    @Throws(IOException::class)
    private fun atomic(file: File, bytes: ByteArray) {
        val parent = file.parentFile ?: throw IOException("布局保存路径无效。")
        if (!parent.isDirectory && !parent.mkdirs()) throw IOException("无法创建布局保存目录。")
        // The temp file is created in the target's directory, so the rename stays on one
        // filesystem.
        val temporary = File.createTempFile("layout-", ".tmp", parent)
        try {
            FileOutputStream(temporary).use {
                it.write(bytes)
                // Data is synced to disk before the rename, so the target holds either the old
                // bytes or the complete new bytes.
                it.fd.sync()
            }
            try {
                Os.rename(temporary.absolutePath, file.absolutePath)
            } catch (error: ErrnoException) {
                throw IOException("无法保存布局，请重试。", error)
            }
        } finally {
            // After a successful rename the temp path no longer exists, so this delete only clears
            // a file left behind by a failure.
            temporary.delete()
        }
    }

    private data class Library(val entries: List<Entry>, val legacyCopied: Boolean)
    private data class Entry(val id: String, val name: String, val layout: ByteArray)

    @Throws(IOException::class)
    private fun document(context: Context, bytes: ByteArray): LayoutDocument {
        return document(context, LayoutCodec.parse(bytes))
    }

    /**
     * The device aspect is the long side divided by the short side. For example, 2400×1080 gives
     * about 2.22. When no display metrics are available, the layout's own ratio is used. Each
     * button name also serves as its id.
     */
    internal fun document(context: Context, parsed: LayoutCodec.Document): LayoutDocument {
        // Adapt the layout to the device's landscape aspect ratio; when the display size is
        // unknown, the layout's own ratio is kept.
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
            ?.getRealMetrics(metrics)
        val deviceAspect = if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
            maxOf(metrics.widthPixels, metrics.heightPixels).toFloat() /
                minOf(metrics.widthPixels, metrics.heightPixels)
        } else parsed.aspectRatio
        LayoutCodec.adaptToScreen(parsed, deviceAspect)
        return LayoutDocument(parsed.buttons.map {
            LayoutButton(it.name, it.name, it.texture, it.command, it.x1, it.y1, it.x2, it.y2,
                it.red, it.green, it.blue, it.alpha, it.flags, it.aspect)
        }, parsed.aspectRatio, parsed.preserved.toList(), parsed.automaticAspect)
    }

    private fun serialize(value: LayoutDocument): ByteArray {
        val document = LayoutCodec.Document().apply {
            aspectRatio = value.aspectRatio
            automaticAspect = value.automaticAspect
            preserved.addAll(value.preserved)
            // Duplicate ids are rejected before anything is encoded. For example, two buttons both
            // with id "jump" throw here.
            if (value.buttons.map { it.id }.toSet().size != value.buttons.size) {
                throw IOException("按钮编号必须唯一。")
            }
            value.buttons.forEach { button ->
                buttons.add(LayoutCodec.Button().apply {
                    name = button.name
                    texture = button.texture
                    command = button.command
                    x1 = button.x1; y1 = button.y1; x2 = button.x2; y2 = button.y2
                    red = button.red; green = button.green; blue = button.blue; alpha = button.alpha
                    flags = button.flags
                    aspect = button.aspect
                })
            }
        }
        return LayoutCodec.serialize(document)
    }
}
