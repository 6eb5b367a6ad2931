/*
 * Lets a parent pick one of their children, ask the server for a pairing code for that child, and
 * then show the code as large text and as a QR image. PairDeviceScreen loads the child list once
 * through ParentApiClient and keeps the selection, progress flag and error text in remembered
 * Compose state. Once a code arrives, the selector is replaced by CodeView. CodeView turns a deep
 * link that carries the code into a bitmap through generateQrBitmap, which paints a ZXing bit
 * matrix one pixel at a time. Both the back arrow and the Done button leave through onBack.
 */
package com.lanmelix.familyguard.parent.ui.pair

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lanmelix.familyguard.parent.R
import com.lanmelix.familyguard.parent.net.Child
import com.lanmelix.familyguard.parent.net.CreatePairingCodeRequest
import com.lanmelix.familyguard.parent.net.PairingCodeView
import com.lanmelix.familyguard.parent.net.ParentApiClient
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.launch

/**
 * Parent side of the QR pairing flow.
 *
 *  1. Loads and lists the parent’s children.
 *  2. Parent selects a child and taps “Generate code”.
 *  3. The returned code is rendered as a large text box and encoded as a QR
 *     bitmap using the ZXing `core` library.
 */
@Composable
fun PairDeviceScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on nothing, so one client instance lives across recompositions and is shared by the
    // initial load and every code request.
    val client = remember { ParentApiClient(ctx) }

    var children by remember { mutableStateOf<List<Child>>(emptyList()) }
    var selectedChildId by remember { mutableStateOf<String?>(null) }
    // Whether this is null decides which panel the screen shows; the screen itself only sets it,
    // on a successful response that carries data.
    var pairingCode by remember { mutableStateOf<PairingCodeView?>(null) }
    var loadingChildren by remember { mutableStateOf(true) }
    var working by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // The Unit key makes this run once when the screen enters composition. runCatching turns a
    // failed load into errorMsg, and loadingChildren is cleared on both outcomes so the spinner
    // cannot stay up. A null data field yields an empty list, which leaves nothing to select and
    // the button disabled.
    LaunchedEffect(Unit) {
        runCatching { children = client.children.list().data ?: emptyList() }
            .onFailure { errorMsg = it.message ?: it.toString() }
        loadingChildren = false
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            Text(stringResource(R.string.pair_title), style = MaterialTheme.typography.titleLarge)
        }

        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The order of the checks matters: the spinner wins while loading, then the code
            // panel, then the selector. Once a code is set, the selector is not shown again and
            // the only way out is onBack.
            if (loadingChildren) {
                CircularProgressIndicator()
            } else if (pairingCode != null) {
                // ── QR code panel (shown after generation) ─────────────────────────
                CodeView(code = pairingCode!!, onDone = onBack)
            } else {
                // ── Child selector ────────────────────────────────────────────────
                Text(stringResource(R.string.pair_select_child), style = MaterialTheme.typography.titleMedium)
                // Only one id is held, so choosing a row clears the previous choice. A tap on the
                // row or on the radio button sets the same id.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(children) { child ->
                        val sel = selectedChildId == child.id
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(sel) { selectedChildId = child.id }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = selectedChildId == child.id, onClick = { selectedChildId = child.id })
                            Text(child.name, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }

                HorizontalDivider()

                // Disabled while a request runs, so repeated taps cannot send duplicate requests.
                // cid is read before the coroutine starts, so changing the selection mid-request
                // does not change which child the request is for.
                Button(
                    enabled = selectedChildId != null && !working,
                    onClick = {
                        val cid = selectedChildId ?: return@Button
                        working = true; errorMsg = null
                        scope.launch {
                            val result = runCatching {
                                client.pairing.create(
                                    CreatePairingCodeRequest(cid),
                                )
                            }
                            // Cleared before the result is inspected, so the button is enabled
                            // again whether the call succeeded, returned an error envelope or
                            // threw.
                            working = false
                            // An error in the envelope takes priority, and its code string, not a
                            // message, becomes errorMsg. A success whose data is null leaves
                            // pairingCode null, so the selector stays on screen.
                            result.fold(
                                onSuccess = { env ->
                                    if (env.error != null) errorMsg = env.error.code
                                    else pairingCode = env.data
                                },
                                onFailure = { errorMsg = it.message ?: "ERROR" },
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // While a request runs, the label switches to the shared loading string.
                    Text(
                        if (working) stringResource(R.string.subscription_loading)
                        else stringResource(R.string.pair_generate_code),
                    )
                }

                // Shown below the button whether the error came from the initial child load or
                // from code generation; only a new generate tap clears it.
                errorMsg?.let {
                    Text(
                        "${stringResource(R.string.error_generic)}: $it",
                        color = Color(0xFFB91C1C),
                    )
                }
            }
        }
    }
}

// ── QR code display ───────────────────────────────────────────────────────────

@Composable
private fun CodeView(code: PairingCodeView, onDone: () -> Unit) {
    // Keyed on the code text, so the 512-pixel bitmap is built once per code rather than on every
    // recomposition.
    val qrBitmap = remember(code.code) { generateQrBitmap("familyguard://pair?code=${code.code}") }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(id = R.string.pair_code_label),
                style = MaterialTheme.typography.titleMedium,
            )

            Text(
                text = code.code,
                style = MaterialTheme.typography.displayMedium,
            )

            // A null bitmap means encoding failed. The image is then left out, and the text code
            // above is still shown.
            qrBitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(220.dp),
                )
            }

            Text(
                stringResource(id = R.string.pair_qr_hint),
                style = MaterialTheme.typography.bodySmall,
            )

            // take(19) keeps the first 19 characters, which is the date and time to the second for
            // a yyyy-MM-ddTHH:mm:ss timestamp, and drops any fraction or zone suffix. The T is
            // then replaced with a space.
            Text(
                "${stringResource(id = R.string.pair_expires_in)} ${code.expiresAt.take(19).replace('T', ' ')}",
                style = MaterialTheme.typography.bodySmall,
            )

            Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(id = R.string.pair_done))
            }
        }
    }
}

// ── QR bitmap generator ───────────────────────────────────────────────────────

private fun generateQrBitmap(content: String, size: Int = 512): Bitmap? {
    // Any Throwable from encoding or from bitmap allocation makes the function return null instead
    // of propagating, which CodeView treats as "no image".
    return try {
        // Width and height are both set to size, so the writer scales the modules to fill a square
        // of that many pixels.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // With the default size of 512, this visits 512 × 512 = 262,144 pixels, one setPixel call
        // each.
        for (x in 0 until size) {
            for (y in 0 until size) {
                // A set bit in the matrix is a dark module and becomes black; an unset bit becomes
                // white.
                bmp.setPixel(x, y, if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE)
            }
        }
        bmp
    } catch (_: Throwable) {
        null
    }
}
