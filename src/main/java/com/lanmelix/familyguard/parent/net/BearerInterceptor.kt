/*
 * OkHttp interceptor that reads SessionStore's access token on each request and adds a Bearer
 * Authorization header.
 */
package com.lanmelix.familyguard.parent.net

import com.lanmelix.familyguard.parent.storage.SessionStore
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class BearerInterceptor(private val store: SessionStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = store.accessToken()
        val req = chain.request().newBuilder().apply {
            // With a null token, the request proceeds unchanged.
            if (token != null) header("Authorization", "Bearer $token")
        }.build()
        return chain.proceed(req)
    }
}
