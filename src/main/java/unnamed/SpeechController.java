package unnamed;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import org.json.JSONObject;

/**
 * Text-to-speech for the web client ("speechproxy:*"). The engine is made by the
 * "speechproxy:parameters" message with initListener; source names the view that asked, and
 * progressListener tells it when each utterance starts, ends or fails ("speechproxy:start",
 * "speechproxy:end", "speechproxy:error" with the utterance's id), named as in the Web Speech API.
 */
public final class SpeechController {
    public String source = "bifocal";
    public TextToSpeech textToSpeech;
    public final TextToSpeech.OnInitListener initListener;
    public int utterances;
    public final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            report("speechproxy:start", utteranceId);
        }

        @Override
        public void onDone(String utteranceId) {
            report("speechproxy:end", utteranceId);
        }

        @Override
        public void onError(String utteranceId) {
            report("speechproxy:error", utteranceId);
        }
    };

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
        tts.setOnUtteranceProgressListener(progressListener);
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

    final void report(String name, String utteranceId) {
        try {
            JSONObject json = new JSONObject();
            json.accumulate("name", name);
            json.accumulate("dest", source);
            json.accumulate("source", "shell");
            json.accumulate("id", utteranceId);
            ClientBridge.send(json);
        } catch (Throwable e) {
            DiagnosticLog.logError(11003, e);
        }
    }
}
