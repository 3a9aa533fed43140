/*
 * Maps an icon file to its relative path under touch/sample-maker.
 */
package com.dorritec.lander.game.layout

import java.io.File

private object CustomIconPath : (File) -> String {
    override fun invoke(file: File): String = "touch/sample-maker/${file.name}"
}
