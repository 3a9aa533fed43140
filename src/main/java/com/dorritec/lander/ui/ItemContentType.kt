package com.dorritec.lander.ui

private class ItemContentType internal constructor(
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Items carry no content type; the lookup only touches the item.
    items[index]
    // Always null, so every row shares one content type.
    return null
  }
}
