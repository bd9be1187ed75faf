package unnamed;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

/**
 * Text-to-speech for the web client ("speechproxy:*"). The engine is made by the
 * "speechproxy:parameters" message with initListener; source names the view that asked.
 */
public final class SpeechController {
    public String source = "bifocal";
    public TextToSpeech textToSpeech;
    public final TextToSpeech.OnInitListener initListener;
    public int utterances;

    public SpeechController() {
        this.initListener = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.SUCCESS) {
                    DiagnosticLog.log(5, 11003, "SPEECH", "text to speech init failed: " + status);
                }
            }
        };
    }

    /**
     * Speaks text at once, replacing anything still queued. voice is a voice name of the engine;
     * "" or an unknown name keeps the engine's voice.
     */
    public final void speak(String text, float pitch, float rate, float volume, String voice) {
        // The engine comes from an earlier "speechproxy:parameters" message.
        TextToSpeech tts = textToSpeech;
        tts.setPitch(pitch);
        tts.setSpeechRate(rate);
        if (!voice.isEmpty() && tts.getVoices() != null) {
            for (Voice v : tts.getVoices()) {
                if (v.getName().equals(voice)) {
                    tts.setVoice(v);
                    break;
                }
            }
        }
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        utterances++;
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "speechproxy-" + utterances);
    }

    /**
     * Drops the engine after a failure; the next parameters message makes a new one.
     */
    public final void reset() {
        TextToSpeech tts = textToSpeech;
        textToSpeech = null;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }
}
