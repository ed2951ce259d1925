/*
 * Relays one Android speech-recognition session to a Capacitor call. Whichever of onResults or
 * onError comes first settles the call and destroys the recognizer. Readiness is pushed to the web
 * side as a speechReady event.
 */
package fit.mrguru.scanlog

class SpeechRecognitionListener(
    private val call: com.getcapacitor.PluginCall,
    private val recognizer: android.speech.SpeechRecognizer,
    private val bridge: HealthBridge
) : android.speech.RecognitionListener {
    /**
     * Prevents the call from being settled twice; once it is set, later result or error callbacks
     * do nothing.
     */
    private var done = false
    override fun onResults(results: android.os.Bundle?) {
        if (!done) {
            done = true
            val matches = results?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION)
            // Resolves with the first match, or with an empty string when the bundle is null or
            // holds no matches.
            call.resolve(com.getcapacitor.JSObject().put("text", if (matches != null && matches.isNotEmpty()) matches[0] else ""))
            try { recognizer.destroy() } catch (_: Exception) {}
        }
    }
    override fun onError(error: Int) {
        if (!done) {
            done = true
            call.reject("speech_error_" + error)
            try { recognizer.destroy() } catch (_: Exception) {}
        }
    }
    override fun onReadyForSpeech(params: android.os.Bundle?) {
        // Tells the web side that the recognizer is ready.
        bridge.notifyListeners("speechReady", com.getcapacitor.JSObject())
    }
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: android.os.Bundle?) {}
    override fun onEvent(eventType: Int, params: android.os.Bundle?) {}
}
