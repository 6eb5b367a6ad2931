package com.lanmelix.familyguard.parent.ui.limits

import kotlin.jvm.internal.Lambda

// Lambda por defecto de items: devuelve siempre null.
object NullItemKey : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * A null key makes the lazy list key items by position.
     */
    override fun invoke(item: Any?): Any? = null
}
