/*
 * Gives null for every item, whatever the item is.
 */
package com.dorritec.lander.ui

object CloudListContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
