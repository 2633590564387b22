// Stand-in for the iFlytek speech SDK's SpeechRecognizer (com.iflytek.cloud), whose cloud
// dictation can't be had here. What it "hears" is a configured text: the system property
// "iflytek.speech.text", else the file speech.txt beside this class (read at each
// startListening). It hands that text to the listener as the SDK does: begin and end of speech,
// then one JSON result per sentence ({"sn":n,"ls":last,"ws":[{"cw":[{"w":...}]}...]}), the last
// with isLast = true; punctuation is left out when "asr_ptt" is "0". With no text it reports
// error 10118 (no speech heard). Events come on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {
    private static final int ERROR_NO_SPEECH = 10118;
    private static final String PUNCTUATION = "，。？！；、,.?!;";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            recognizer.main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return recognizer;
    }

    /** "params" with a null value clears every parameter. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    public int startListening(final RecognizerListener listener) {
        final String text = heard();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (text.trim().isEmpty()) {
                    listener.onError(new SpeechError(ERROR_NO_SPEECH, "您好像没有说话哦."));
                    return;
                }
                listener.onBeginOfSpeech();
                listener.onEndOfSpeech();
                List<String> sentences = sentences(text, !"0".equals(params.get("asr_ptt")));
                for (int i = 0; i < sentences.size(); i++) {
                    boolean last = i == sentences.size() - 1;
                    listener.onResult(new RecognizerResult(toJson(i + 1, last, sentences.get(i))), last);
                }
            }
        });
        return 0;
    }

    public void stopListening() {
        // the configured speech is already complete: nothing is left to cut off
    }

    private static String heard() {
        String text = System.getProperty("iflytek.speech.text");
        if (text != null) {
            return text;
        }
        try (InputStream in = SpeechRecognizer.class.getResourceAsStream("speech.txt")) {
            if (in == null) {
                return "";
            }
            // lines starting with # describe the file
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^#.*\\R?", "");
        } catch (IOException e) {
            return "";
        }
    }

    /** Sentences end after a punctuation mark; each keeps its mark unless withPunctuation is off. */
    private static List<String> sentences(String text, boolean withPunctuation) {
        List<String> list = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                continue;
            }
            boolean mark = PUNCTUATION.indexOf(c) >= 0;
            if (!mark || withPunctuation) {
                current.append(c);
            }
            if (mark && current.length() > 0) {
                list.add(current.toString());
                current.setLength(0);
            }
        }
        if (current.toString().trim().length() > 0) {
            list.add(current.toString());
        }
        return list;
    }

    /** One word per character, each with a single candidate. */
    private static String toJson(int sn, boolean last, String sentence) {
        try {
            JSONArray ws = new JSONArray();
            for (int i = 0; i < sentence.length(); ) {
                int end = sentence.offsetByCodePoints(i, 1);
                JSONObject cw = new JSONObject().put("w", sentence.substring(i, end)).put("sc", 0);
                ws.put(new JSONObject().put("bg", 0).put("cw", new JSONArray().put(cw)));
                i = end;
            }
            return new JSONObject().put("sn", sn).put("ls", last).put("bg", 0).put("ed", 0)
                    .put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
