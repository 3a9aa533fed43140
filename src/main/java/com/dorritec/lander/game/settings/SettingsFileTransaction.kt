package com.dorritec.lander.game.settings

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Replaces several files under one root so that either all of them or none change.
 *
 * Every new file is first written and synced into a transaction folder; a journal listing the
 * targets is then put in place in one move, which is the commit point. Files are moved to their
 * targets only after that, so a crash before the journal leaves the old files, and a crash after
 * it is completed by [recover].
 */
object SettingsFileTransaction {
    /** Moves a finished file onto its target in one step, replacing the target. */
    fun interface Mover {
        @Throws(IOException::class)
        fun replace(source: File, target: File)
    }

    private const val DIRECTORY = ".settings-transaction"
    private const val JOURNAL = "journal"

    /** changes maps paths relative to root (such as "cs16-userdata/cstrike/config.cfg") to bytes. */
    @Throws(IOException::class)
    fun commit(root: File, changes: Map<String, ByteArray>, mover: Mover) {
        // A transaction left by an earlier crash is finished first, so it cannot later overwrite
        // these newer files.
        recover(root, mover)
        // Paths are checked before anything is written, so a bad path fails with nothing staged.
        val targets = changes.keys.map { target(root, it) }
        val directory = File(root, DIRECTORY)
        // mkdirs is false when the folder already exists, hence the second check.
        if (!directory.mkdirs() && !directory.isDirectory) throw IOException("无法保存游戏设置，请检查可用存储空间。")
        try {
            // Staged files are named by position; apply relies on keys and values iterating in the
            // same order.
            changes.values.forEachIndexed { index, bytes -> write(File(directory, "$index.new"), bytes) }
            val journal = File(directory, "$JOURNAL.tmp")
            write(journal, changes.keys.joinToString("\n").toByteArray(Charsets.UTF_8))
            // Written as journal.tmp first so recover never sees a partly written journal.
            mover.replace(journal, File(directory, JOURNAL))
        } catch (error: IOException) {
            // Nothing has reached a target yet, so dropping the folder keeps every old file.
            directory.deleteRecursively()
            throw error
        }
        apply(directory, targets, mover)
    }

    /** Completes a committed transaction, or drops one that never reached its commit point. */
    @Throws(IOException::class)
    fun recover(root: File, mover: Mover) {
        val directory = File(root, DIRECTORY)
        if (!directory.exists()) return
        val journal = File(directory, JOURNAL)
        if (journal.isFile) {
            // The journal lists paths in staging order, so entry i matches i.new.
            val paths = journal.readText(Charsets.UTF_8).split("\n").filter { it.isNotEmpty() }
            apply(directory, paths.map { target(root, it) }, mover)
        } else if (!directory.deleteRecursively()) {
            throw IOException("无法清理未完成的游戏设置，请重试。")
        }
    }

    private fun apply(directory: File, targets: List<File>, mover: Mover) {
        targets.forEachIndexed { index, target ->
            val staged = File(directory, "$index.new")
            // A staged file that is gone was already moved before an interruption.
            if (!staged.isFile) return@forEachIndexed
            val parent = target.parentFile
            if (parent != null && !parent.isDirectory && !parent.mkdirs()) throw IOException("无法创建游戏设置目录。")
            // Each move replaces one file; an interruption here leaves the rest to recover.
            mover.replace(staged, target)
        }
        // The journal goes last: until it is removed, recover would repeat the moves left.
        if (!directory.deleteRecursively()) throw IOException("无法清理游戏设置的临时文件。")
    }

    private fun target(root: File, path: String): File {
        // Rejects empty, absolute, backslash and dot paths and empty segments; a newline would
        // split one journal entry into two.
        if (path.isEmpty() || path.startsWith("/") || path.contains('\\') || path.contains('\n') ||
            path.split('/').any { it.isEmpty() || it == "." || it == ".." }
        ) throw IOException("游戏设置文件路径无效。")
        return File(root, path)
    }

    private fun write(file: File, bytes: ByteArray) {
        FileOutputStream(file).use {
            it.write(bytes)
            it.fd.sync()
        }
    }
}
