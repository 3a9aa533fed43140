/*
 * Turns layout bytes into a preview snapshot by parsing them, rejecting any embedded icon that
 * fails to decode or falls outside 1..512 pixels, and caching the icons under "layout-previews".
 * It then fills in the remaining button textures through LayoutStore.resolveIcon.
 */
package com.dorritec.lander.game.layout

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

/**
 * 把一份布局字节流变成一张 LayoutPreview 快照。
 *
 * 流程是 parse → 校验图标 → 缓存图标 → 收集按钮贴图名 → 用 LayoutStore.resolveIcon 补齐 → 组装。
 */
object LayoutPreviewStore {
    @Throws(IOException::class)
    fun create(context: Context, bytes: ByteArray): LayoutPreview {
        val core = LayoutPreviewCore.parse(bytes)
        // 内置图标先解码并校验尺寸（1..512）。
        core.icons.values.forEach { icon ->
            val bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.size)
                ?: throw IOException("布局预览中的图标无法解码。")
            try {
                if (bitmap.width !in 1..512 || bitmap.height !in 1..512) {
                    throw IOException("布局预览中的图标尺寸无效。")
                }
            } finally {
                // Runs in finally so the bitmap is freed even when the size check throws.
                bitmap.recycle()
            }
        }
        val icons = LayoutPreviewCore.cache(File(context.cacheDir, "layout-previews"), core)
        // Cached icons come first; a texture already present here is never resolved again.
        val assets = icons.toMutableMap()
        val document = LayoutStore.document(context, core.document)
        document
            .buttons
            .map { it.texture }
            .distinct()
            .forEach { texture ->
                if (texture !in assets && !texture.startsWith("touch/dorritec/")) {
                    // Textures whose resolve returns null stay absent from the overrides.
                    LayoutStore.resolveIcon(context, texture)?.let { assets[texture] = it }
                }
            }
        return LayoutPreview(document, assets.toMap())
    }
}
