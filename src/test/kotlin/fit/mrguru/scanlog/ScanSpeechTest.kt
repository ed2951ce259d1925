/*
 * Drives the barcode-scan and speech calls of the HealthBridge plug-in through WebPage and checks
 * the answers the page gets back. Each test posts a call and pumps the loopers briefly so the
 * plug-in can show its overlay or create its recognizer. It then supplies the input from outside,
 * either a rendered barcode frame or Robolectric's speech recognizer shadow, and reads the answer
 * whose callbackId matches. Each test ends by denying the runtime permission that the call needs
 * and checking the error string.
 */
package fit.mrguru.scanlog

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.widget.Button
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import standin.WebPage

@RunWith(RobolectricTestRunner::class)
class ScanSpeechTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Waits up to three seconds for the answer whose callbackId is id; the !! turns a missing
     * answer into a NullPointerException that fails the test.
     */
    private fun answer(page: WebPage, id: String) = page.await(3000) { it.optString("callbackId") == id }!!
    /**
     * Collects every touchable Button in the activity's window; the scan overlay counts as open
     * when exactly one, labelled Close, is present.
     */
    private fun closeButtons(page: WebPage) = page.activity.window.decorView.rootView.touchables.filterIsInstance<Button>()

    @Test fun scanBarcode() {
        val page = WebPage()
        val scan = page.post("scanBarcode")
        // A match that never succeeds only pumps the plug-in and main loopers for 31 rounds
        // (0..300/10), each idling the main looper 10 ms, so the overlay is up before its buttons
        // are counted.
        page.await(300) { false }
        assertEquals("Close", closeButtons(page).single().text)
        // a camera frame's luminance plane holding an EAN-13 barcode
        val bits = MultiFormatWriter().encode("5901234123457", BarcodeFormat.EAN_13, 400, 120)
        // Gives one byte per pixel in row-major order, 400 per row. A set barcode module becomes 0
        // (black) and any other pixel becomes -1, which is 0xFF unsigned (white). Index 401, for
        // example, is column 1 of row 1.
        val luma = ByteArray(400 * 120) { if (bits[it % 400, it / 400]) 0 else -1 }
        // The frame goes straight to BarcodeScanOverlay, as a camera frame would.
        BarcodeScanOverlay.onFrame(page.activity, luma, 400, 120, 400)
        // A successful decode answers the pending scan with the digits and ZXing's format name,
        // and the overlay is gone afterwards.
        assertEquals("""{"code":"5901234123457","format":"EAN_13"}""", answer(page, scan).getJSONObject("data").toString())
        assertTrue(closeButtons(page).isEmpty())

        // a second scan cancels the first; cancelScan rejects the open one
        val first = page.post("scanBarcode")
        page.await(300) { false }
        val second = page.post("scanBarcode")
        // Posting the second scan alone is enough to reject the first with "cancelled", before
        // cancelScan is ever sent.
        assertEquals("cancelled", answer(page, first).getJSONObject("error").getString("message"))
        // cancelScan itself resolves, and the scan still open is rejected the same way.
        page.ok("cancelScan")
        assertEquals("cancelled", answer(page, second).getJSONObject("error").getString("message"))
        assertTrue(closeButtons(page).isEmpty())

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // With CAMERA denied, the call fails with need_camera_permission.
        assertEquals("need_camera_permission", page.err("scanBarcode"))
    }

    @Test fun speech() {
        val page = WebPage()
        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.asr"; name = "Asr" } }
        // Registers one service for RecognitionService.SERVICE_INTERFACE, so a package-manager
        // query for a speech recognition service finds it.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
        // The listener is registered before the call, so the ready event is captured and can be
        // counted below.
        page.listen("speechReady")
        val id = page.post("startSpeech", JSONObject().put("lang", "en-US"))
        page.await(300) { false }
        // After the short pump, the plug-in's recognizer is taken from Robolectric's record of the
        // last one created.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        recognizer.triggerOnReadyForSpeech(Bundle())
        // Two hypotheses are offered, and the answer carries only the first.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("two eggs", "to eggs")) })
        assertEquals("two eggs", answer(page, id).getJSONObject("data").getString("text"))
        // Exactly one speechReady event arrives, caused by triggerOnReadyForSpeech.
        assertEquals(1, page.events("speechReady").size)
        // Once results arrive, the recognizer has been destroyed, and stopSpeech still succeeds
        // with nothing running.
        assertTrue(recognizer.isDestroyed)
        page.ok("stopSpeech")

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("need_mic_permission", page.err("startSpeech"))
    }
}
