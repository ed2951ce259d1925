/*
 * Runs one camera barcode scan at a time on behalf of a plugin call. show stores the call, lays
 * the overlay over the activity and waits for the preview texture. startCamera then opens a camera
 * on a private handler thread, which feeds both the preview and an ImageReader, and passes each
 * frame's luminance to onFrame. Every way a scan can end (a decoded code, the close button, a
 * camera failure or a new show) goes through close, which tears down the view, device, reader and
 * thread held in the shared fields. The call field is cleared before it is settled, so a later
 * path finds it null and settles nothing.
 */
package fit.mrguru.scanlog

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

// Full-screen native barcode scanner over the page: a camera2 preview with a close button. Frames
// from an ImageReader are decoded with ZXing; the first barcode found settles the scan call.
object BarcodeScanOverlay {
    /**
     * The scan call still waiting for an answer; it is set only after the permission check passes
     * and is nulled just before it is resolved or rejected.
     */
    private var call: PluginCall? = null
    /**
     * Volatile because the camera's onOpened reads it on the worker thread to learn whether the
     * scanner was closed while the device was opening.
     */
    @Volatile private var view: View? = null
    /**
     * Set only once the device has opened while the overlay is still shown; close releases it.
     */
    private var camera: CameraDevice? = null
    /**
     * Receives the YUV frames for decoding; closing it can race with a frame being read, which the
     * frame listener absorbs.
     */
    private var reader: ImageReader? = null
    /**
     * The thread that runs camera callbacks and frame decoding, keeping that work off the UI
     * thread; it is stopped in close.
     */
    private var worker: HandlerThread? = null

    /** Shows the scanner; a scanner already open is cancelled first. */
    fun show(activity: Activity, call: PluginCall) {
        // Rejects any earlier scan with "cancelled" and removes its overlay and camera, so only
        // one overlay and one open call exist at a time.
        cancel(activity)
        // Without the camera permission the system prompt is raised, but this call is rejected at
        // once and never stored; the page has to call scan again after the user grants it.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 7313)
            call.reject("need_camera_permission")
            return
        }
        this.call = call
        val preview = TextureView(activity)
        // The button rejects the scan through the same path as a new show.
        val close = Button(activity).apply { text = "Close"; setOnClickListener { cancel(activity) } }
        val root = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            addView(preview)
            // The close button sits in the top-right corner over the full-size preview.
            addView(close, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
        // addContentView layers the overlay on top of the existing web view instead of replacing
        // it, and close later removes it through its parent.
        activity.addContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view = root
        // The camera is started only once the texture exists, because the preview Surface is built
        // from it.
        preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) = startCamera(activity, st)
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    /** Removes the scanner, stops the camera and rejects the open scan call. */
    fun cancel(activity: Activity) = rejectOpenCall("cancelled")

    // Back camera, else any: preview into the TextureView, frames into the ImageReader.
    private fun startCamera(activity: Activity, st: SurfaceTexture) {
        // Any exception thrown while querying or opening the camera becomes a rejection carrying
        // its message, or "camera_failed" when the message is null.
        try {
            val mgr = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Prefers the first back-facing camera, then any camera at all; an empty list rejects
            // the call with "no_camera".
            val id = mgr.cameraIdList.firstOrNull {
                mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: mgr.cameraIdList.firstOrNull() ?: return fail(activity, "no_camera")
            // The frame listener and both camera state callbacks all run on this one thread, so
            // they never overlap one another.
            val t = HandlerThread("barcode-scan").also { it.start(); worker = it }
            val handler = Handler(t.looper)
            st.setDefaultBufferSize(1280, 720)
            // Holds at most two images; together with acquireLatestImage this means a slow decode
            // skips stale frames instead of queueing them.
            val r = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2)
            reader = r
            r.setOnImageAvailableListener({ rd ->
                // the reader may close under a frame when the scan ends
                try {
                    // use closes each image after decoding, which returns its slot to the reader;
                    // without it the reader would stop delivering after two frames.
                    rd.acquireLatestImage()?.use { img ->
                        val y = img.planes[0]
                        // Only the Y plane is copied, since the decoder needs only luminance;
                        // rowStride goes along because a row can be wider in memory than the image
                        // is.
                        val luma = ByteArray(y.buffer.remaining()).also { y.buffer.get(it) }
                        onFrame(activity, luma, img.width, img.height, y.rowStride)
                    }
                } catch (_: IllegalStateException) {}
            }, handler)
            mgr.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(cam: CameraDevice) {
                    // The overlay may have been closed while the device was opening; the device is
                    // then closed at once and never stored.
                    if (view == null) return cam.close()
                    camera = cam
                    // Both surfaces must be listed for the session and added to the request, or
                    // frames would reach only one of the preview and the decoder.
                    val targets = listOf(Surface(st), r.surface)
                    cam.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(s: CameraCaptureSession) {
                            val req = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                            for (target in targets) req.addTarget(target)
                            try { s.setRepeatingRequest(req.build(), null, handler) } catch (_: Exception) {}
                        }
                        // Both failure callbacks arrive on the worker thread; fail moves the
                        // rejection onto the UI thread.
                        override fun onConfigureFailed(s: CameraCaptureSession) = fail(activity, "camera_failed")
                    }, handler)
                }
                override fun onDisconnected(cam: CameraDevice) = cam.close()
                override fun onError(cam: CameraDevice, error: Int) = fail(activity, "camera_error_$error")
            }, handler)
        } catch (e: Exception) { fail(activity, e.message ?: "camera_failed") }
    }

    /** Decodes one frame's luminance plane; the first barcode found settles the scan call. */
    internal fun onFrame(activity: Activity, luma: ByteArray, width: Int, height: Int, rowStride: Int) {
        // The buffer is read as rows rowStride bytes wide and cropped to width, so padding bytes
        // are skipped; with a width of 1280 and a rowStride of 1344, each row's last 64 bytes are
        // ignored.
        val src = PlanarYUVLuminanceSource(luma, rowStride, height, 0, 0, width, height, false)
        // A ReaderException means this frame holds no readable code, so the method returns and the
        // next frame is tried.
        val result = try { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(src))) } catch (_: ReaderException) { return }
        // Several frames can decode before the first runnable runs; whichever reaches the UI
        // thread first takes the call, and the rest find it null and do nothing.
        activity.runOnUiThread {
            val c = call ?: return@runOnUiThread
            call = null
            close()
            // The answer carries the decoded text and the ZXing format name, such as "QR_CODE".
            c.resolve(JSObject().put("code", result.text).put("format", result.barcodeFormat.name))
        }
    }

    /**
     * Called from camera callbacks on the worker thread; view removal and rejection happen on the
     * UI thread.
     */
    private fun fail(activity: Activity, why: String) = activity.runOnUiThread { rejectOpenCall(why) }

    /**
     * The call is taken and cleared first, and the camera is then closed before the page hears the
     * rejection; with no open call this only cleans up.
     */
    private fun rejectOpenCall(why: String) {
        val c = call
        call = null
        close()
        c?.reject(why)
    }

    private fun close() {
        // Detaches the overlay from whatever parent addContentView gave it.
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
        // Errors from closing a device that is already closed or disconnected are dropped so that
        // the rest of the teardown still runs.
        try { camera?.close() } catch (_: Exception) {}
        camera = null
        reader?.close()
        reader = null
        // quitSafely lets messages already due finish, then ends the thread.
        worker?.quitSafely()
        worker = null
    }
}
