/*
 * Builds one Retrofit instance on a single OkHttp client and exposes a typed service for each API
 * interface, so every service shares pinning, timeouts and token handling. Interceptors run in the
 * order they are added, bearer before logging. On a 401, OkHttp passes the response to
 * TokenAuthenticator, which gets the same SessionStore, base URL and Moshi.
 */
package com.lanmelix.familyguard.parent.net

import android.content.Context
import com.lanmelix.familyguard.parent.BuildConfig
import com.lanmelix.familyguard.parent.storage.SessionStore
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ParentApiClient(context: Context) {

    private val store = SessionStore(context)
    private val baseUrl = BuildConfig.API_BASE_URL.trimEnd('/') + "/"

    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val client: OkHttpClient = OkHttpClient.Builder()
        .certificatePinner(CertificatePinning.pinner())
        .addInterceptor(BearerInterceptor(store))
        .authenticator(TokenAuthenticator(store, baseUrl, moshi))
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    // All APIs share the same authenticated client.
    val auth: AuthApi = retrofit.create(AuthApi::class.java)
    val children: ChildrenApi = retrofit.create(ChildrenApi::class.java)
    val devices: DevicesApi = retrofit.create(DevicesApi::class.java)
    val subs: SubscriptionApi = retrofit.create(SubscriptionApi::class.java)
    val rules: RulesApi = retrofit.create(RulesApi::class.java)
    val pairing: PairingApi = retrofit.create(PairingApi::class.java)
    val plans: PlansApi = retrofit.create(PlansApi::class.java)
    val locations: LocationsApi = retrofit.create(LocationsApi::class.java)
    val geofences: GeofencesApi = retrofit.create(GeofencesApi::class.java)
}
