/*
 * Adapts a per-device content-type function to take list positions, reading the device at each
 * index.
 */
package com.lanmelix.familyguard.parent.ui.child

import com.lanmelix.familyguard.parent.net.Device

class DeviceItemContentType(
    private val contentType: (Device) -> Any?,
    private val items: List<Device>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
