/*
 * Request body naming a command type, with an optional untyped payload map.
 */
package com.lanmelix.familyguard.parent.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CommandRequest(
    val commandType: String,
    val payload: Map<String, Any?>? = null,
)
