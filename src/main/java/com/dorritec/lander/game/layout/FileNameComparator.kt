/*
 * Orders files by name using natural, case-sensitive String ordering.
 */
package com.dorritec.lander.game.layout

import java.io.File

private class FileNameComparator : Comparator<File> {
    override fun compare(left: File, right: File): Int = compareValues(left.name, right.name)
}
