/*
 * Wraps the platform SpeechRecognizer to run one Portuguese recognition at a time, either from the
 * device microphone or from a PCM buffer fed through a pipe. pcm and mic both arm the shared
 * session state through comecar, while obter reuses or rebuilds the recognizer for the requested
 * type. The listener, the two timeout runnables and destruir all end in terminar. The ocupado flag
 * guards terminar, so whichever of result, error or timeout arrives first delivers the single Fim
 * callback and the rest are dropped. Timers run on a main-thread handler.
 */
package com.quatalor.celular;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

final class Reconhecedor {
    static final int APARELHO = 0;
    static final int PADRAO = 1;

    /**
     * These equal the platform's client and recognizer-busy error codes, so callers get one code
     * space alongside the SpeechRecognizer.ERROR_* values that onError passes through.
     */
    static final int ERRO_INTERNO = 5;
    static final int ERRO_OCUPADO = 8;

    interface Fim {
        void pronto(List<String> resultados, int erro);
    }

    interface Nivel {
        void nivel(float normalizado);
    }

    private final Context ctx;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private SpeechRecognizer sr;
    /**
     * Type the cached recognizer was built for; -1 means none, which makes the next obter create a
     * new one.
     */
    private int tipo = -1;

    private boolean ocupado;
    private boolean comecouFala;
    private Fim fim;
    private Nivel nivel;
    private ParcelFileDescriptor leitura;

    /**
     * Hard cap for a whole session, armed by comecar; it cancels the recognizer and reports a
     * speech timeout.
     */
    private final Runnable limite = () -> { cancelar(); terminar(null, SpeechRecognizer.ERROR_SPEECH_TIMEOUT); };
    /**
     * Armed only by mic: it gives up if onBeginningOfSpeech has not fired within the start window.
     */
    private final Runnable semFala = () -> {
        if (!comecouFala) { cancelar(); terminar(null, SpeechRecognizer.ERROR_SPEECH_TIMEOUT); }
    };

    Reconhecedor(Context c) { ctx = c.getApplicationContext(); }

    /**
     * On-device recognition needs API 31. On 31 and 32 it is assumed available, from 33 the
     * framework is asked, and any exception counts as unavailable.
     */
    static boolean temAparelho(Context c) {
        if (Build.VERSION.SDK_INT < 31) return false;
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                return SpeechRecognizer.isOnDeviceRecognitionAvailable(c);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    static boolean temPadrao(Context c) {
        try { return SpeechRecognizer.isRecognitionAvailable(c); }
        catch (Exception e) { return false; }
    }

    boolean ocupado() { return ocupado; }

    private SpeechRecognizer obter(int t) {
        // A recognizer is reused only for the same type; a different type destroys the old one
        // first.
        if (sr != null && tipo == t) return sr;
        destruir();
        sr = (t == APARELHO && Build.VERSION.SDK_INT >= 31)
                ? SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
                : SpeechRecognizer.createSpeechRecognizer(ctx);
        tipo = t;
        sr.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle p) {}
            @Override public void onBeginningOfSpeech() { comecouFala = true; }
            @Override public void onRmsChanged(float rmsdB) {
                Nivel n = nivel;
                // Maps about -2..10 dB onto 0..1 and clamps it, so rmsdB 4 gives (4+2)/12 = 0.5
                // and anything below -2 gives 0. The field is read once into n because terminar
                // may clear it.
                if (n != null) n.nivel(Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f)));
            }
            @Override public void onBufferReceived(byte[] b) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onError(int error) { terminar(null, error); }
            @Override public void onResults(Bundle r) {
                terminar(r == null ? null : r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION), 0);
            }
            @Override public void onPartialResults(Bundle r) {}
            @Override public void onEvent(int e, Bundle b) {}
        });
        return sr;
    }

    private Intent base(int t) {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.getPackageName());
        // Only the on-device type asks for offline recognition.
        if (t == APARELHO) i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        return i;
    }

    /* Envia PCM 16 kHz mono ao reconhecedor por um pipe; o resultado ou o
     * erro chega ao fim. */
    void pcm(short[] pcm, int tipoDesejado, Fim fimCb) {
        // A request made while a session runs is refused at once through its own callback, leaving
        // the running session untouched.
        if (ocupado) { fimCb.pronto(new ArrayList<>(), ERRO_OCUPADO); return; }
        // Feeding audio through EXTRA_AUDIO_SOURCE needs API 33, so older systems get an audio
        // error.
        if (Build.VERSION.SDK_INT < 33) { fimCb.pronto(new ArrayList<>(), SpeechRecognizer.ERROR_AUDIO); return; }
        ParcelFileDescriptor[] canal = null;
        try {
            canal = ParcelFileDescriptor.createPipe();
            ParcelFileDescriptor escrita = canal[1];
            SpeechRecognizer r = obter(tipoDesejado);
            Intent it = base(tipoDesejado)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, canal[0])
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000);
            // The session is armed before startListening, so a listener callback or a failure
            // finds ocupado set; the whole run is capped at 20 s.
            comecar(fimCb, null, 20000);
            // No microphone start has to be awaited, so speech counts as already begun.
            comecouFala = true;
            // Kept so terminar closes the read end of the pipe when the session ends.
            leitura = canal[0];
            /* A escrita no pipe corre em outra thread: o reconhecedor lê em
             * paralelo. */
            r.startListening(it);
            new Thread(() -> {
                // Little-endian 16-bit: sample 0x1234 becomes bytes 0x34, 0x12, and -2 becomes
                // 0xFE, 0xFF.
                byte[] bytes = new byte[pcm.length * 2];
                for (int i = 0; i < pcm.length; i++) {
                    bytes[i * 2] = (byte) pcm[i];
                    bytes[i * 2 + 1] = (byte) (pcm[i] >> 8);
                }
                // Closing the write end after the single write marks the end of the stream for the
                // reader; write errors, such as the read end already being closed by terminar, are
                // ignored.
                try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(escrita)) {
                    out.write(bytes);
                } catch (Exception ignorado) {}
            }, "quatalor-pipe").start();
        } catch (Exception e) {
            // The writing thread never started: both ends are closed here, the read end by
            // terminar once leitura holds it.
            if (canal != null) {
                try { canal[1].close(); if (leitura != canal[0]) canal[0].close(); } catch (Exception ignorado) {}
            }
            // Before comecar has armed the session, terminar would drop the callback.
            if (ocupado) terminar(null, ERRO_INTERNO); else fimCb.pronto(new ArrayList<>(), ERRO_INTERNO);
        }
    }

    /* Captura do próprio microfone; desiste se não houver fala em iniciarMs. */
    void mic(int iniciarMs, int tipoDesejado, Nivel n, Fim fimCb) {
        if (ocupado) { fimCb.pronto(new ArrayList<>(), ERRO_OCUPADO); return; }
        try {
            SpeechRecognizer r = obter(tipoDesejado);
            Intent it = base(tipoDesejado)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500)
                    .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1200);
            // A 16 s overall cap, with semFala as the shorter wait for speech to start.
            comecar(fimCb, n, 16000);
            comecouFala = false;
            ui.postDelayed(semFala, iniciarMs);
            r.startListening(it);
        } catch (Exception e) {
            if (ocupado) terminar(null, ERRO_INTERNO); else fimCb.pronto(new ArrayList<>(), ERRO_INTERNO);
        }
    }

    private void comecar(Fim f, Nivel n, int limiteMs) {
        ocupado = true;
        fim = f;
        nivel = n;
        ui.postDelayed(limite, limiteMs);
    }

    private void cancelar() {
        try { if (sr != null) sr.cancel(); } catch (Exception ignorado) {}
    }

    /**
     * The ocupado check makes repeated calls harmless. State, timers and the pipe are reset and
     * fim is cleared before the callback runs, so the callback may start a new session at once. A
     * null list reaches it as an empty one.
     */
    private void terminar(List<String> resultados, int erro) {
        if (!ocupado) return;
        ocupado = false;
        nivel = null;
        ui.removeCallbacks(limite);
        ui.removeCallbacks(semFala);
        if (leitura != null) {
            try { leitura.close(); } catch (Exception ignorado) {}
            leitura = null;
        }
        Fim f = fim;
        fim = null;
        if (f != null) f.pronto(resultados == null ? new ArrayList<>() : resultados, erro);
    }

    void destruir() {
        // A running session is cancelled and reported as an internal error before the recognizer
        // is destroyed.
        if (ocupado) { cancelar(); terminar(null, ERRO_INTERNO); }
        if (sr != null) {
            try { sr.destroy(); } catch (Exception ignorado) {}
            sr = null;
            tipo = -1;
        }
    }
}
