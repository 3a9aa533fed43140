/*
 * Keys a custom icon row by its first pair's first string, so [("a","x")] gives "custom:a".
 */
package com.dorritec.lander.ui

import kotlin.Pair

internal object CustomKeyMapper : (List<Pair<String, String>>) -> String {
    override fun invoke(row: List<Pair<String, String>>): String = "custom:${row.first().first}"
}
