/*
 * Adapts a per-device key function to take list positions; the resulting key is never null.
 */
package com.lanmelix.familyguard.parent.ui.child

import com.lanmelix.familyguard.parent.net.Device

class DeviceItemKey(
    private val key: (Device) -> Any,
    private val items: List<Device>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
