/*
 * Strips leading and trailing whitespace from announcement text, leaving inner spacing untouched.
 */
package com.dorritec.lander.ui

internal object TrimAnnouncement : (String) -> String {
  override fun invoke(text: String): String = text.trim()
}
