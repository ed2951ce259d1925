package fit.mrguru.scanlog

class SpeechRecognitionListener(
    private val done: kotlin.jvm.internal.Ref.BooleanRef,
    private val call: com.getcapacitor.PluginCall,
    private val sr: android.speech.SpeechRecognizer,
    private val bridge: HealthBridge
) : android.speech.RecognitionListener {
    override fun onResults(r: android.os.Bundle?) {
        // The first of onResults or onError settles the call; later callbacks are ignored, so it
        // resolves or rejects only once.
        if (!done.element) {
            done.element = true
            val m = r?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION)
            // Only the top hypothesis is returned; missing or empty results give "".
            call.resolve(com.getcapacitor.JSObject().put("text", if (m != null && m.isNotEmpty()) m[0] else ""))
            try { sr.destroy() } catch (_: Exception) {}
        }
    }
    override fun onError(e: Int) {
        if (!done.element) {
            done.element = true
            // The reject message carries the raw SpeechRecognizer error code.
            call.reject("speech_error_" + e)
            try { sr.destroy() } catch (_: Exception) {}
        }
    }
    override fun onReadyForSpeech(p0: android.os.Bundle?) {
        // Tells the web side that the recognizer is ready.
        bridge.notifyListeners("speechReady", com.getcapacitor.JSObject())
    }
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(p0: Float) {}
    override fun onBufferReceived(p0: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(p0: android.os.Bundle?) {}
    override fun onEvent(p0: Int, p1: android.os.Bundle?) {}
}
