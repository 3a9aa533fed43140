/*
 * Reads a JSON settings definition from the app assets and maps each field onto a game cvar. It
 * then reads, edits and writes the game's config.cfg, the active touch profile and a managed
 * override config, along with a JSON file of saved presets. Each public call runs inside
 * session(), which holds the EmbeddedGame lock, waits for the game to stop, prepares the
 * installation and loads the state fresh before the action runs. Live values are always rebuilt
 * from the game files, not from memory. Every write goes through commit(), which hands all changed
 * files to one SettingsFileTransaction.
 */
package com.dorritec.lander.game.settings

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import com.dorritec.lander.game.EmbeddedGame
import com.dorritec.lander.game.EmbeddedGameSupport
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.abs
import su.dalbemex.engine.model.BundledGameInstaller
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton with no per-call memory apart from the cached definition, so each operation re-reads
 * state and game files from disk.
 */
object GameSettings {
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, the cap on the presets file both when it is read and when
     * it is encoded.
     */
    private const val MAX_STATE_BYTES = 8 * 1024 * 1024
    private const val MAX_PRESETS = 16
    private const val DEFAULT = "builtin-default"
    private const val GYRO = "builtin-gyro"
    /**
     * Path prefix under filesDir for game files, so "cstrike/config.cfg" becomes the transaction
     * key GAME + "config.cfg".
     */
    private const val GAME = "cs16-userdata/cstrike/"
    private const val OVERRIDE = "userconfig.d/zz_dorritec-settings.cfg"
    private const val STATE = "game-settings/state-v1.json"

    /**
     * transform is always "direct", "magnitude" or "invert", because definition() rejects any
     * other value.
     */
    private data class Binding(val cvar: String, val transform: String)
    private data class Definition(val schema: SettingsSchema, val bindings: Map<String, Binding>)
    private data class Session(
        val context: Context,
        val installation: BundledGameInstaller.Installation,
        val definition: Definition,
        val state: State
    )

    /**
     * selected is the preset the user last chose or updated, and it is cleared by manual saves and
     * layout edits. active records whether the override file should exist and be regenerated in
     * onPrepared.
     */
    private data class State(
        val presets: MutableList<SavedPreset>,
        var selected: String?,
        var active: Boolean = false
    )

    /**
     * layout holds normalized touch-profile bytes, stored as UTF-8 text in the state JSON.
     */
    private data class SavedPreset(
        val info: GamePreset,
        val values: Map<String, String>,
        val layout: ByteArray
    )

    /**
     * Written only after the whole definition has validated, so a broken asset is parsed again on
     * the next call instead of being cached.
     */
    @Volatile private var cached: Definition? = null
    /**
     * Renames go through Os.rename so that a failure surfaces as an ErrnoException. It is rethrown
     * with a CJK message, which session() passes through unchanged.
     */
    private val mover: SettingsFileTransaction.Mover = SettingsFileTransaction.Mover { source, target ->
        try {
            Os.rename(source.absolutePath, target.absolutePath)
        } catch (error: ErrnoException) {
            throw IOException("无法保存游戏设置，请重试。", error)
        }
    }

    fun schema(context: Context): SettingsSchema = definition(context).schema

    fun load(context: Context): SettingsSnapshot = session(context, ::snapshot)

    /**
     * Selection is cleared because hand-edited values no longer belong to a preset. Only the keys
     * the caller sent count as changed when the files are written.
     */
    fun save(context: Context, values: Map<String, String>): SettingsSnapshot = session(context) { session ->
        val validated = validatedChanges(session, values)
        session.state.selected = null
        publish(session, validated, values.keys, null)
        snapshot(session)
    }

    /**
     * Snapshots the current live layout and the merged values into a new preset but publishes
     * nothing to the game files. The limit check comes first, so a seventeenth preset fails before
     * any validation.
     */
    fun createPreset(context: Context, name: String, values: Map<String, String>): SettingsSnapshot =
        session(context) { session ->
            if (session.state.presets.size >= MAX_PRESETS) {
                throw IOException("最多保存 $MAX_PRESETS 组自定义方案。")
            }
            session.state.presets += SavedPreset(
                GamePreset(UUID.randomUUID().toString(), presetName(session.state, name, ""), false, "包含游戏设置与触控布局"),
                validatedChanges(session, values),
                currentLayout(session)
            )
            writeState(session)
            snapshot(session)
        }

    fun updatePreset(context: Context, id: String, values: Map<String, String>): SettingsSnapshot =
        session(context) { session ->
            val index = customIndex(session.state, id)
            val old = session.state.presets[index]
            // The preset takes both the edited values and whatever touch layout is live now,
            // replacing its old layout.
            session.state.presets[index] = old.copy(values = validatedChanges(session, values), layout = currentLayout(session))
            session.state.selected = id
            writeState(session)
            snapshot(session)
        }

    fun applyPreset(context: Context, id: String): SettingsSnapshot = session(context) { session ->
        val preset = when (id) {
            DEFAULT, GYRO -> builtin(session, id)
            else -> session.state.presets[customIndex(session.state, id)]
        }
        session.state.selected = id
        // Passing every binding key as changed forces publish to write every cvar, and the
        // non-null layout replaces the profile file.
        publish(session, preset.values, session.definition.bindings.keys, preset.layout)
        snapshot(session)
    }

    fun renamePreset(context: Context, id: String, name: String): SettingsSnapshot = session(context) { session ->
        val index = customIndex(session.state, id)
        val old = session.state.presets[index]
        // presetName gets this id as the exception, so a preset may keep its own name or change
        // only its letter case.
        session.state.presets[index] = old.copy(info = old.info.copy(name = presetName(session.state, name, id)))
        writeState(session)
        snapshot(session)
    }

    fun deletePreset(context: Context, id: String): SettingsSnapshot = session(context) { session ->
        val remaining = session.state.presets.toMutableList().apply { removeAt(customIndex(session.state, id)) }
        // Deleting the selected preset also clears active, so onPrepared stops regenerating the
        // override. Deleting any other preset leaves both flags as they were.
        val active = session.state.active && session.state.selected != id
        val selected = session.state.selected?.takeIf { it != id }
        session.state.presets.clear(); session.state.presets += remaining
        session.state.selected = selected; session.state.active = active
        writeState(session)
        snapshot(session)
    }

    /**
     * Runs after installation with no session lock. It first finishes or rolls back any
     * interrupted transaction, then recreates the override file only when settings are active and
     * the file is missing or different.
     */
    internal fun onPrepared(context: Context, installation: BundledGameInstaller.Installation) {
        requireStopped(context)
        SettingsFileTransaction.recover(context.filesDir, mover)
        if (!File(context.filesDir, STATE).isFile) return
        val definition = definition(context)
        val session = Session(context, installation, definition, readState(context, definition))
        if (!session.state.active) return
        val values = toCvars(definition, currentValues(session))
        // Merging onto an empty array gives an override whose content is only the managed cvars,
        // the same bytes publish writes.
        val merged = SettingsCodec.merge(ByteArray(0), values)
        val target = File(installation.userData, "cstrike/$OVERRIDE")
        if (!target.isFile || !EmbeddedGameSupport.readBounded(target).contentEquals(merged)) {
            commit(context, mapOf(GAME + OVERRIDE to merged))
        }
    }

    /**
     * Holding the EmbeddedGame monitor serializes settings calls with anything else that locks on
     * it. applicationContext is used so the session does not keep an Activity.
     */
    private fun <T> session(context: Context, action: (Session) -> T): T = synchronized(EmbeddedGame) {
        try {
        val app = context.applicationContext
        requireStopped(app)
        val installation = EmbeddedGame.prepare(app, SessionInstallCallback)
        val definition = definition(app)
        action(Session(app, installation, definition, readState(app, definition)))
        } catch (error: IOException) {
            // Messages containing CJK text are already user-facing; anything else gets a generic one.
            if (error.message?.any { it in '\u3400'..'\u9fff' } == true) throw error
            throw IOException("无法读取或保存游戏设置，请检查可用存储空间后重试。", error)
        }
    }

    private fun requireStopped(context: Context) =
        EmbeddedGame.awaitGameStopped(context, "调整游戏设置")

    private fun definition(context: Context): Definition = cached ?: synchronized(this) {
        cached ?: try {
            val root = JSONObject(context.assets.open("game-settings.json").bufferedReader(Charsets.UTF_8).use { it.readText() })
            if (root.getInt("schemaVersion") != 1) throw IOException("游戏设置定义版本不受支持。")
            val categories = root.getJSONArray("categories").objects().map { SettingsCategory(it.getString("id"), it.getString("title")) }
            val bindings = mutableMapOf<String, Binding>()
            val fields = root.getJSONArray("fields").objects().map { item ->
                val id = item.getString("id")
                // bindings fills as fields are parsed, so a repeated field id is caught on its
                // second occurrence.
                if (id in bindings) throw IOException("游戏设置定义重复。")
                val type = item.getString("type")
                if (type !in listOf("toggle", "number", "choice")) throw IOException("游戏设置类型不受支持。")
                val transform = item.optString("transform", "direct")
                if (transform !in listOf("direct", "magnitude", "invert")) throw IOException("游戏设置映射无效。")
                bindings[id] = Binding(SettingsCodec.canonicalName(item.getString("cvar")), transform)
                SettingField(
                    id,
                    item.getString("category"),
                    item.getString("title"),
                    item.optString("description"),
                    type,
                    item.optionalDouble("min"),
                    item.optionalDouble("max"),
                    item.optionalDouble("step"),
                    item.optJSONArray("options")?.objects()?.map {
                        SettingsOption(it.getString("value"), it.getString("title"))
                    }.orEmpty(),
                    item.getString("defaultValue")
                )
            }
            // Every field must name a category declared in the same file.
            if (!fields.all { field -> categories.any { it.id == field.category } }) throw IOException("游戏设置分类无效。")
            Definition(SettingsSchema(categories, fields), bindings.toMap()).also { definition ->
                val modelDefaults = fields.associate { it.id to it.defaultValue }
                // Default values are checked with the same rules as saved presets, so builtin
                // presets built from defaults always pass validateAll.
                validateAll(definition, modelDefaults)
                cached = definition
            }
        } catch (error: JSONException) {
            throw IOException("游戏设置定义无法读取。", error)
        }
    }

    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).map { getJSONObject(it) }

    private fun JSONObject.optionalDouble(name: String): Double? =
        if (has(name)) getDouble(name) else null

    /**
     * Returns the accepted value: toggles must be exactly "0" or "1", numbers go through
     * SettingsCodec.number with the field's min and max, and choices must equal one option value.
     * Any failure is rethrown with the field title as a prefix.
     */
    private fun validate(field: SettingField, value: String): String = try {
        when (field.type) {
            "toggle" -> value.takeIf { it == "0" || it == "1" } ?: throw IOException("请选择开启或关闭。")
            "number" -> SettingsCodec.number(value, field.min ?: throw IOException("数值下限缺失。"), field.max ?: throw IOException("数值上限缺失。"))
            "choice" -> value.takeIf { field.options.any { option -> option.value == it } } ?: throw IOException("请选择有效选项。")
            else -> throw IOException("不支持的设置类型。")
        }
    } catch (error: IOException) {
        throw IOException("${field.title}：${error.message}", error)
    }

    private fun validateAll(definition: Definition, values: Map<String, String>) {
        // The value map must cover exactly the defined field ids, with none missing and none
        // extra.
        if (values.keys != definition.bindings.keys) throw IOException("设置方案的字段不完整或不受支持。")
        // Called for its checks: the result is discarded, but any conversion failure for
        // non-invert fields throws here.
        toCvars(definition, values)
        // Inverted fields are skipped by toCvars, so they are checked here.
        definition.schema.fields.filter { definition.bindings.getValue(it.id).transform == "invert" }.forEach { field ->
            validate(field, values.getValue(field.id))
        }
    }

    /**
     * Starts from the live values and validates only fields whose new value differs, then returns
     * the full map. For example, if the current value is "1" and the change is "1", the field is
     * skipped.
     */
    private fun validatedChanges(session: Session, changes: Map<String, String>): Map<String, String> {
        if (!changes.keys.all { session.definition.bindings.containsKey(it) }) throw IOException("设置包含未支持的字段。")
        val values = currentValues(session).toMutableMap()
        session.definition.schema.fields.forEach { field ->
            changes[field.id]?.takeIf { it != values[field.id] }?.let {
                values[field.id] = validate(field, it)
            }
        }
        return values
    }

    private fun currentValues(session: Session): Map<String, String> {
        // Values from the touch profile override same-named cvars from config.cfg.
        val map = SettingsCodec.read(configBytes(session)).toMutableMap()
        map.putAll(SettingsCodec.read(layoutBytes(session)))
        return session.definition.schema.fields.associate { field ->
            val binding = session.definition.bindings.getValue(field.id)
            val stored = map[binding.cvar]
            val value = if (stored == null) {
                field.defaultValue
            } else {
                when (binding.transform) {
                    "invert" -> if ((stored.toDoubleOrNull() ?: 0.0) < 0.0) "1" else "0"
                    "magnitude" -> stored.toDoubleOrNull()?.let {
                        // The magnitude view drops the sign, so "-0.5" becomes
                        // SettingsCodec.number("0.5", 0.0, 10000.0). A non-numeric stored value
                        // falls back to the field default.
                        SettingsCodec.number(abs(it).toString(), 0.0, 10000.0)
                    } ?: field.defaultValue
                    else -> stored
                }
            }
            field.id to value
        }
    }

    /**
     * Produces cvar-to-value pairs in field order. Invert fields have no cvar of their own and are
     * folded into their magnitude partner.
     */
    private fun toCvars(spec: Definition, values: Map<String, String>): Map<String, String> =
        LinkedHashMap<String, String>().apply {
            spec.schema.fields.filter { spec.bindings.getValue(it.id).transform != "invert" }.forEach { field ->
                val binding = spec.bindings.getValue(field.id)
                var value = values.getValue(field.id)
                if (binding.transform == "magnitude") {
                    value = SettingsCodec.number(value, 0.0, 10000.0)
                    val invert = spec.bindings.entries.firstOrNull {
                        it.value.cvar == binding.cvar && it.value.transform == "invert"
                    }
                    // With magnitude "2" and the partner invert "1", the cvar becomes "-2". A
                    // value of "0" is never given a minus sign.
                    if (invert != null && values[invert.key] == "1" && value != "0") value = "-$value"
                }
                this[binding.cvar] = SettingsCodec.safeValue(binding.cvar, value)
            }
        }

    private fun profile(session: Session): String {
        val config = configBytes(session)
        // With no config.cfg anywhere, the profile defaults to "touch.cfg". Otherwise the name
        // comes from the config contents.
        val profile = if (config.isEmpty()) "touch.cfg" else EmbeddedGameSupport.selectedProfile(config)
        EmbeddedGameSupport.profileFile(File(session.installation.userData, "cstrike"), profile)
        return profile
    }

    private fun configBytes(session: Session): ByteArray = readEffective(session, "config.cfg")
    /**
     * If the selected profile file exists in neither root, the bundled or user touch.cfg is read
     * instead.
     */
    private fun layoutBytes(session: Session): ByteArray = readEffective(session, profile(session), "touch.cfg")

    private fun currentLayout(session: Session): ByteArray = layoutBytes(session).let {
        EmbeddedGameSupport.layout(it, it)
    }

    /**
     * User data wins over bundled resources. The fallback is tried only when it names a different
     * file, which keeps the recursion to one level, and an empty array means nothing was found.
     */
    private fun readEffective(session: Session, name: String, fallback: String? = null): ByteArray {
        listOf(session.installation.userData, session.installation.resources).forEach { root ->
            val file = File(root, "cstrike/$name")
            if (file.isFile) return EmbeddedGameSupport.readBounded(file)
        }
        return fallback?.takeIf { it != name }?.let { readEffective(session, it) } ?: ByteArray(0)
    }

    /**
     * Marks settings active, then builds every file to write and commits them in one transaction:
     * config.cfg only for changed general cvars, the touch profile when a layout is given or touch
     * values changed, plus the override file and the state file every time.
     */
    private fun publish(session: Session, values: Map<String, String>, changed: Set<String>, layout: ByteArray?) {
        session.state.active = true
        val selected = toCvars(session.definition, values)
        val changedCvars = changed.map { session.definition.bindings.getValue(it).cvar }.toSet()
        val profile = profile(session)
        // Touch-profile cvars go into the profile file. Without a new layout only changed ones are
        // included, while applying a preset writes them all.
        val touch = selected.filterKeys { SettingsCodec.isTouchProfileValue(it) && (layout != null || it in changedCvars) }
        val general = selected.filterKeys { !SettingsCodec.isTouchProfileValue(it) && it in changedCvars }
        val files = linkedMapOf<String, ByteArray>()
        if (general.isNotEmpty()) files[GAME + "config.cfg"] = SettingsCodec.merge(configBytes(session), general)
        val baseLayout = layout ?: layoutBytes(session)
        val nextLayout = if (layout == null) baseLayout else {
            EmbeddedGameSupport.layout(baseLayout, baseLayout)
                .toString(Charsets.UTF_8)
                .replace("touch_config_file \"touch.cfg\"", "touch_config_file ${quoteProfile(profile)}")
                .toByteArray(Charsets.UTF_8)
        }
        val layoutValues = SettingsLayout.profileUpdates(nextLayout, touch, general)
        // A given layout always rewrites the profile, even with no value updates, so the preset's
        // button layout replaces the live one.
        if (layoutValues.isNotEmpty() || layout != null) {
            files[GAME + profile] = SettingsCodec.merge(nextLayout, layoutValues)
        }
        // The override holds every managed cvar, not only changed ones, so it alone can restore
        // the settings in onPrepared.
        files[GAME + OVERRIDE] = SettingsCodec.merge(ByteArray(0), selected)
        files[STATE] = encodeState(session.state)
        commit(session.context, files)
    }

    private fun quoteProfile(profile: String): String {
        // Rejects characters that would end or escape the quoted token or split the config line.
        if (profile.any { it == '"' || it == '\\' || it == '$' || it == ';' || it.isISOControl() }) {
            throw IOException("当前触控方案的文件名含有不支持的字符。")
        }
        return "\"$profile\""
    }

    private fun builtin(session: Session, id: String): SavedPreset {
        val values = session.definition.schema.fields.associate { it.id to it.defaultValue }.toMutableMap()
        // The gyro builtin differs from the default builtin only by this one field.
        if (id == GYRO) values["gyro_enable"] = "1"
        // Builtin layouts always come from the bundled resources, so user edits in user data never
        // leak into them.
        val layout = EmbeddedGameSupport.readBounded(File(session.installation.resources, "cstrike/touch.cfg"))
            .let { EmbeddedGameSupport.layout(it, it) }
        return SavedPreset(builtinInfo(id), values, layout)
    }

    private fun builtinInfo(id: String): GamePreset = if (id == GYRO) {
        GamePreset(GYRO, "陀螺仪辅助", true, "默认触控布局，开启 0.35 陀螺仪辅助瞄准")
    } else {
        GamePreset(DEFAULT, "经典默认", true, "触控 125，关闭加速和陀螺仪，恢复默认布局")
    }

    private fun snapshot(session: Session): SettingsSnapshot {
        val values = currentValues(session)
        // A selection is reported only while the live cvars and layout signature still match that
        // preset. Otherwise null is shown, though state.selected itself is left unchanged.
        val selected = session.state.selected?.takeIf { id ->
            val preset = when (id) {
                DEFAULT, GYRO -> builtin(session, id)
                else -> session.state.presets.firstOrNull { it.info.id == id }
            } ?: return@takeIf false
            toCvars(session.definition, values) == toCvars(session.definition, preset.values) &&
                SettingsLayout.signature(layoutBytes(session)) == SettingsLayout.signature(preset.layout)
        }
        return SettingsSnapshot(
            session.definition.schema,
            values,
            listOf(builtinInfo(DEFAULT), builtinInfo(GYRO)) + session.state.presets.map { it.info },
            selected
        )
    }

    /**
     * Called when the touch layout changes outside these screens. It drops the selection so a
     * preset is no longer implied, and leaves active and the game files untouched.
     */
    internal fun onLayoutChanged(context: Context) {
        if (!File(context.filesDir, STATE).isFile) return
        requireStopped(context)
        val state = readState(context, definition(context))
        if (state.selected == null) return
        state.selected = null
        commit(context, mapOf(STATE to encodeState(state)))
    }

    private fun customIndex(state: State, id: String): Int {
        // Builtin ids are rejected before lookup, so they can never be renamed, updated or
        // deleted.
        if (id == DEFAULT || id == GYRO) throw IOException("内置方案不能修改或删除，请另存为自己的方案。")
        val index = state.presets.indexOfFirst { it.info.id == id }
        if (index < 0) throw IOException("找不到这个方案，请刷新后重试。")
        return index
    }

    private fun presetName(state: State, proposed: String, except: String): String {
        val name = proposed.trim()
        // The trimmed name needs 1 to 32 UTF-16 chars, at most 96 UTF-8 bytes and no control
        // characters.
        if (!(name.isNotEmpty() && name.length <= 32 && name.toByteArray(Charsets.UTF_8).size <= 96 &&
            name.none { it.isISOControl() })
        ) throw IOException("方案名称应为 1 到 32 个字符，且不能包含换行。")
        // Names must be unique, ignoring case, across the other custom presets and both builtin
        // names.
        if (!(
            state.presets.none { it.info.id != except && it.info.name.equals(name, ignoreCase = true) } &&
                listOf(builtinInfo(DEFAULT).name, builtinInfo(GYRO).name).none {
                    it.equals(name, ignoreCase = true)
                })
        ) throw IOException("已有同名方案，请换一个名称。")
        return name
    }

    private fun readState(context: Context, spec: Definition): State {
        val file = File(context.filesDir, STATE)
        // A missing file means no presets, nothing selected and settings inactive.
        if (!file.isFile) return State(mutableListOf(), null)
        if (file.length() > MAX_STATE_BYTES) throw IOException("保存的设置方案文件过大。")
        return try {
            val root = JSONObject(file.readText(Charsets.UTF_8))
            if (root.getInt("formatVersion") != 1 || root.getInt("schemaVersion") != 1) {
                throw IOException("保存的设置方案版本不受支持。")
            }
            val presets = root.getJSONArray("presets").objects().map { item ->
                val id = item.getString("id")
                // Accepts only 36 characters of lowercase hex and hyphens, the string form that
                // UUID.randomUUID().toString() produces.
                if (!(id matches Regex("[a-f0-9-]{36}"))) throw IOException("设置方案编号无效。")
                val saved = item.getJSONObject("values")
                if (!saved.keys().asSequence().all { it in spec.bindings }) throw IOException("设置方案含有未支持的字段。")
                // A field missing from a saved preset takes the current default, so presets
                // survive new fields being added to the definition.
                val values = spec.schema.fields.associate { field -> field.id to saved.optString(field.id, field.defaultValue) }
                validateAll(spec, values)
                // Layout text is normalized through EmbeddedGameSupport.layout when read, as it is
                // when captured.
                val layout = EmbeddedGameSupport.layout(item.getString("layout").toByteArray(Charsets.UTF_8), item.getString("layout").toByteArray(Charsets.UTF_8))
                SavedPreset(GamePreset(id, item.getString("name"), false, "包含游戏设置与触控布局"), values, layout)
            }.toMutableList()
            // At most 16 presets, and all ids must be distinct.
            if (!(presets.size <= MAX_PRESETS && presets.map { it.info.id }.distinct().size == presets.size)) {
                throw IOException("设置方案数量或编号无效。")
            }
            // An unknown or empty saved selection is dropped silently instead of failing the whole
            // read.
            val selected = if (root.isNull("selectedPresetId")) null else root.optString("selectedPresetId").takeIf {
                it.isNotEmpty() && (it == DEFAULT || it == GYRO || presets.any { preset -> preset.info.id == it })
            }
            State(presets, selected, root.optBoolean("settingsActive", false))
        } catch (error: JSONException) {
            throw IOException("无法读取设置方案，原有游戏配置已保留。", error)
        }
    }

    private fun encodeState(state: State): ByteArray {
        val root = JSONObject()
            .put("formatVersion", 1)
            .put("schemaVersion", 1)
            .put("selectedPresetId", state.selected ?: JSONObject.NULL)
            .put("settingsActive", state.active)
            .put("presets", JSONArray().apply {
                state.presets.forEach { preset ->
                    put(JSONObject()
                        .put("id", preset.info.id)
                        .put("name", preset.info.name)
                        .put("values", JSONObject(preset.values))
                        .put("layout", preset.layout.toString(Charsets.UTF_8)))
                }
            })
        // Pretty-printed with a two-space indent. The size cap is checked on these exact bytes, so
        // an oversized state is rejected before anything is committed.
        val bytes = root.toString(2).toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_STATE_BYTES) throw IOException("保存的设置方案文件过大。")
        return bytes
    }

    private fun writeState(session: Session) = commit(session.context, mapOf(STATE to encodeState(session.state)))

    /**
     * Checks again that the game is stopped right before writing. The map keys are paths relative
     * to filesDir, and the transaction applies them as one change using mover.
     */
    private fun commit(context: Context, changes: Map<String, ByteArray>) {
        requireStopped(context)
        SettingsFileTransaction.commit(context.filesDir, changes, mover)
    }
}
