package com.lanmelix.familyguard.parent.net

import com.lanmelix.familyguard.parent.storage.SessionStore
import com.squareup.moshi.Moshi
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import java.util.concurrent.TimeUnit

/**
 * OkHttp Authenticator: 401 cevabı geldiğinde refresh token ile otomatik yeni access token alır
 * ve orijinal isteği yeniden dener. Refresh de başarısızsa oturum sonlandırılır.
 * Refresh isteği ayrı (interceptor'sız) klienti kullanır → sonsuz döngü olmaz.
 */
internal class TokenAuthenticator(
    private val store: SessionStore,
    private val baseUrl: String,
    private val moshi: Moshi,
) : Authenticator {

    private val refreshClient by lazy {
        OkHttpClient.Builder()
            .certificatePinner(CertificatePinning.pinner())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private val refreshAdapter = moshi.adapter(LoginEnvelope::class.java)
    private val refreshBodyAdapter = moshi.adapter(RefreshRequest::class.java)

    override fun authenticate(route: Route?, response: Response): Request? {
        // A non-null priorResponse means this request was already retried once, so null returns
        // the 401 and stops a loop.
        if (response.priorResponse != null) return null // zaten bir kez yeniden dendi

        val refreshToken = store.refreshToken() ?: return null

        // Locking keeps concurrent 401s from each spending the same refresh token.
        val auth = synchronized(this) {
            val current = store.accessToken()
            val sentToken = response.request.header("Authorization")?.removePrefix("Bearer ")
            // If the stored token differs from the one the failed request sent, a newer token
            // already exists. Reuse it without refreshing. A null stored token always refreshes.
            if (current != null && current != sentToken) current // başka bir thread zaten yeniledi
            else {
                // Refresh isteğini (Authorization başlığı OLMADAN) gönder
                val req = Request.Builder()
                    .url("${baseUrl}auth/refresh")
                    .post(
                        refreshBodyAdapter.toJson(RefreshRequest(refreshToken))
                            .toRequestBody("application/json".toMediaType())
                    ).build()
                // A network failure returns null but keeps the session, unlike a rejected refresh.
                val resp = runCatching { refreshClient.newCall(req).execute() }.getOrNull() ?: return null
                resp.use { r ->
                    val body = r.body?.string()
                    // A non-2xx reply or an empty body ends the session.
                    if (!r.isSuccessful || body.isNullOrEmpty()) { store.clear(); return null }
                    val env = runCatching { refreshAdapter.fromJson(body) }.getOrNull()
                    val tokens = env?.data?.tokens ?: run { store.clear(); return null }
                    // Keeps the stored email, or an empty string if none is stored.
                    store.save(tokens.accessToken, tokens.refreshToken, store.userEmail() ?: "")
                    tokens.accessToken
                }
            }
        }

        // Orijinal isteği yeni token ile yeniden üret
        return response.request.newBuilder()
            .header("Authorization", "Bearer $auth")
            .build()
    }
}
