/*
 * Returns null as the span for every row it is given.
 */
package com.dorritec.lander.ui

internal object NoItemSpan : (List<Pair<String, String>>) -> Nothing? {
    override fun invoke(item: List<Pair<String, String>>): Nothing? = null
}
