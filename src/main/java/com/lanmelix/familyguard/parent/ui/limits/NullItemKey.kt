package com.lanmelix.familyguard.parent.ui.limits

// Lambda por defecto de items: devuelve siempre null.
object NullItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list key items by position.
     */
    override fun invoke(item: Any?): Any? = null
}
