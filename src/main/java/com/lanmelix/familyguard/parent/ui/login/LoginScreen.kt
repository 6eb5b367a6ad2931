/*
 * Runs the parent app's sign-in screen. The user signs in with either email and password or email
 * and access code. Compose state holds what the user typed, which tab is selected, the loading
 * flag and the error text. The button launches a coroutine that sends one of two auth requests
 * through ParentApiClient. On success it saves the tokens with SessionStore, starts FCM
 * registration in the background and then calls onLoggedIn. On failure it shows the error text.
 */
package com.lanmelix.familyguard.parent.ui.login

import android.content.Context
import android.os.Build
import android.provider.Settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.lanmelix.familyguard.parent.BuildConfig
import com.lanmelix.familyguard.parent.R
import com.lanmelix.familyguard.parent.net.AccessCodeRedeemRequest
import com.lanmelix.familyguard.parent.net.FcmRegisterRequest
import com.lanmelix.familyguard.parent.net.LoginRequest
import com.lanmelix.familyguard.parent.net.ParentApiClient
import com.lanmelix.familyguard.parent.storage.SessionStore
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The tab decides which second field is shown, which request is sent and which check canSubmit
    // applies.
    var tab by remember { mutableStateOf(0) } // 0=email-pwd, 1=code
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    // Null hides the error line. Otherwise it holds a server error message, an exception message
    // or a fixed fallback text.
    var error by remember { mutableStateOf<String?>(null) }
    // True from the click until the response arrives. It disables the button through canSubmit and
    // swaps the button label.
    var loading by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.brand_name))

        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }) { Text(stringResource(R.string.login_tab_email_password)) }
            Tab(selected = tab == 1, onClick = { tab = 1 }) { Text(stringResource(R.string.login_access_code_tab)) }
        }

        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(stringResource(R.string.login_email)) }
        )

        // Only one of the two fields is drawn, but both values stay in state, so switching tabs
        // keeps what was typed.
        if (tab == 0) {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(stringResource(R.string.login_password)) }
            )
        } else {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.take(8) },
                label = { Text(stringResource(R.string.login_access_code_hint)) }
            )
        }

        // This is worked out again on every recomposition. For example, on tab 1 with a non-blank
        // email, "12345" gives false and "123456" gives true.
        val canSubmit = !loading && email.isNotBlank() && (
            (tab == 0 && password.isNotBlank()) || (tab == 1 && code.length >= 6)
        )

        Button(
            onClick = {
                error = null
                loading = true
                scope.launch {
                    val store = SessionStore(context)
                    val client = ParentApiClient(context)
                    // Exceptions thrown by the request become a failed Result instead of escaping
                    // the coroutine. They are handled below.
                    val res = runCatching {
                        if (tab == 0) {
                            client.auth.login(LoginRequest(email = email.trim(), password = password))
                        } else {
                            // If ANDROID_ID is null, "unknown" is used. The fingerprint joins the
                            // ID and the model with a colon, for example "abc123:Pixel 7".
                            val androidId = Settings.Secure.getString(
                                context.contentResolver, Settings.Secure.ANDROID_ID
                            ) ?: "unknown"
                            val deviceRef = "$androidId:${Build.MODEL}"
                            client.auth.redeemAccessCode(
                                AccessCodeRedeemRequest(
                                    email = email.trim(),
                                    code = code,
                                    deviceFingerprint = deviceRef,
                                    appVersion = BuildConfig.VERSION_NAME,
                                    deviceLabel = Build.MODEL
                                )
                            )
                        }
                    }
                    // Loading is reset before the branches, so every outcome re-enables the
                    // button.
                    loading = false
                    val payload = res.getOrNull()
                    val data = payload?.data
                    // An error object in the payload wins first. Missing data falls back to the
                    // exception message or the fixed text. Only a payload with data saves the
                    // session.
                    if (payload?.error != null) {
                        error = payload.error.message
                    } else if (data == null) {
                        error = res.exceptionOrNull()?.message ?: "Bilinmeyen hata"
                    } else {
                        store.save(
                            access = data.tokens.accessToken,
                            refresh = data.tokens.refreshToken,
                            email = data.user.email
                        )
                        // The tokens are already saved at this point. Registration does not block
                        // navigation because it returns at once.
                        registerFcmAfterLogin(context)
                        onLoggedIn()
                    }
                }
            },
            enabled = canSubmit
        ) {
            Text(
                if (loading) stringResource(R.string.login_button_loading) else stringResource(R.string.login_button_default)
            )
        }

        if (error != null) {
            Spacer(Modifier.height(4.dp))
            // The delegated var cannot be smart-cast, so the null check above is repeated with !!.
            Text(stringResource(R.string.error_with_message, error!!))
        }
    }
}

/**
 * Asks Firebase for the FCM token and returns without waiting for it. On success it sends the
 * token, model and app version to registerFcm on an IO coroutine in GlobalScope, so the call
 * outlives this screen. The outer runCatching covers failures thrown while getting the task or
 * adding the listener. The inner one covers failures of the request. Neither kind of failure is
 * shown to the user.
 */
private fun registerFcmAfterLogin(context: Context) {
    runCatching {
        val task = FirebaseMessaging.getInstance().token
        task.addOnSuccessListener { token ->
            GlobalScope.launch(Dispatchers.IO) {
                runCatching {
                    val api = ParentApiClient(context).auth
                    api.registerFcm(
                        FcmRegisterRequest(fcmToken = token, platform = "ANDROID", deviceLabel = Build.MODEL, appVersion = BuildConfig.VERSION_NAME)
                    )
                }
            }
        }
    }
}
