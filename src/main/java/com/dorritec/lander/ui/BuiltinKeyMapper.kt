/*
 * Keys a built-in icon row by its first pair's first string, so [("a","x")] gives "builtin:a".
 */
package com.dorritec.lander.ui

import kotlin.Pair

internal object BuiltinKeyMapper : (List<Pair<String, String>>) -> String {
    override fun invoke(row: List<Pair<String, String>>): String = "builtin:${row.first().first}"
}
