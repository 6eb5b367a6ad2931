/*
 * Keeps received notifications in private SharedPreferences as one JSON array string. Each read
 * and write converts between the StoredNotification model and its Moshi DTO. add rebuilds the
 * whole list by reading, prepending and rewriting it, so entries stay newest-first.
 */
package com.lanmelix.familyguard.parent.notifications

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class NotificationStore(context: Context) {
  private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
  private val listType = Types.newParameterizedType(List::class.java, StoredNotificationDto::class.java)
  private val adapter = moshi.adapter<List<StoredNotificationDto>>(listType)

  fun list(): List<StoredNotification> {
    val raw = prefs.getString(KEY, null) ?: return emptyList()
    // Corrupt or unparsable JSON gives an empty list instead of throwing, and the bad value stays
    // stored until the next add or clear.
    return runCatching {
      adapter.fromJson(raw)?.map { it.toModel() } ?: emptyList()
    }.getOrDefault(emptyList())
  }

  fun add(item: StoredNotification) {
    // The new item goes first, so when 100 are already stored the oldest is dropped and at most
    // MAX_ITEMS remain.
    val items = (listOf(item) + list()).take(MAX_ITEMS)
    val raw = adapter.toJson(items.map { it.toDto() })
    prefs.edit().putString(KEY, raw).apply()
  }

  fun clear() {
    prefs.edit().remove(KEY).apply()
  }

  private fun StoredNotification.toDto() =
      StoredNotificationDto(
          id = id,
          type = type,
          title = title,
          body = body,
          receivedAt = receivedAt,
          data = data,
      )

  private fun StoredNotificationDto.toModel() =
      StoredNotification(
          id = id,
          type = type,
          title = title,
          body = body,
          receivedAt = receivedAt,
          data = data,
      )

  companion object {
    private const val PREFS = "esfg_parent_notifications"
    private const val KEY = "items"
    private const val MAX_ITEMS = 100
  }
}
