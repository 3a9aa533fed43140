/*
 * Reports whether announcement text has any characters; whitespace-only text still counts as
 * present.
 */
package com.dorritec.lander.ui

internal object HasAnnouncement : (String) -> Boolean {
  override fun invoke(text: String): Boolean = text.isNotEmpty()
}
