package com.lanmelix.familyguard.parent.ui.child

/** Default content type: no item has one. */
object NullDeviceContentType : (Any?) -> Nothing? {
    /**
     * Takes any item type, so one instance serves every list.
     */
    override fun invoke(item: Any?): Nothing? = null
}
