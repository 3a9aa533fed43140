/*
 * Accepts only regular files named by 64 lowercase hex characters plus .png.
 */
package com.dorritec.lander.game.layout

import java.io.File

private object CustomIconFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean =
        file.isFile && file.name.matches(Regex("[a-f0-9]{64}\\.png"))
}
