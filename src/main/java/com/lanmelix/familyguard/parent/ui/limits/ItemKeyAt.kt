package com.lanmelix.familyguard.parent.ui.limits

// Delega en key() del item (capturando items y el lambda key).
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items, so index 2 gives key(items[2]).
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
