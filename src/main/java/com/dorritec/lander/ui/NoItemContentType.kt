/*
 * Gives every row a null content type, so no row is given a type of its own.
 */
package com.dorritec.lander.ui

internal object NoItemContentType : (List<Pair<String, String>>) -> Nothing? {
    override fun invoke(item: List<Pair<String, String>>): Nothing? = null
}
