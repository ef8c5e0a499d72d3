/*
 * Runs the listening loop of the in-app call screen and reports each step to the web page as a
 * JSON event. All state is static and changed on the main looper. numero is a generation counter
 * bumped by ouvir, parar and fim; every listener or posted task keeps the value it started with
 * and stops acting once it differs. comecar picks an engine: the platform SpeechRecognizer, its
 * on-device variant, or Captura audio sent to Groq. refazer turns recognizer errors into a retry,
 * an engine switch or a reported error.
 */
package com.quatalor.celular;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.WindowManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Modo "ligacao": escuta dentro da tela da ligacao, com o SpeechRecognizer
 * (padrao ou do aparelho) ou com o gravador bruto + Groq, e manda cada evento
 * pra pagina via window.vivoVoz.
 */
final class OuvirVivo {

    private OuvirVivo() {}

    /**
     * SpeechRecognizer must be created and driven on the main thread, so every public entry point
     * posts its work here.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static SpeechRecognizer sr;
    /**
     * ouvindo: a recognizer session is live. ligacao: the call screen is open. pelaGroq: an
     * earlier error moved this call to Groq until fim. aparelho: the on-device recognizer replaced
     * the default one after a network error.
     */
    private static boolean ouvindo, ligacao, pelaGroq, aparelho;
    /**
     * tentativas counts busy-error retries within one listen.
     */
    private static int numero, tentativas;
    // o erro de rede que fez trocar pro reconhecedor do aparelho
    private static int erroRede;
    private static long ultimoNivel;  // throttle do nivel (~10/s) -> bolinha pulsando

    /**
     * Marks the call open without starting to listen.
     */
    static void abrir(final MainActivity a) { ui.post(() -> abrirAgora(a)); }

    private static void abrirAgora(MainActivity a) {
        // ligacao being true is what lets comecar and refazer proceed at all.
        ligacao = true;
        // o celular nao apaga enquanto a tela de ligacao esta aberta
        try { a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Exception ig) {}
        // pausa o servico de voz enquanto a ligacao esta aberta
        VozServico.pausarParaVivo();
    }

    /** Comeca uma nova escuta. */
    static void ouvir(final MainActivity a) {
        ui.post(() -> {
            // Bumping numero orphans callbacks of any earlier listen. The resets let each listen
            // start from the default recognizer again, while pelaGroq persists until fim.
            numero++; tentativas = 0; aparelho = false; erroRede = 0;
            pararCaptura();  // garante que nao sobra captura velha
            abrirAgora(a);
            comecar(a, numero);
        });
    }

    private static void comecar(final MainActivity a, final int num) {
        // Drops a delayed retry whose listen was superseded or whose call ended.
        if (num != numero || !ligacao) return;
        if (!VozServico.temMic(a)) { mandar(a, "erro", SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS); return; }
        boolean padrao = Reconhecedor.temPadrao(a);
        // com chave do Groq: gravador bruto + Groq quando ja se caiu nele antes
        // ou quando nao ha reconhecedor nenhum
        if (!VozServico.prefs(a).getString("voz.groq", "").isEmpty()
                && (pelaGroq || (!padrao && !Reconhecedor.temAparelho(a)))) {
            ouvirPelaGroq(a, num, SpeechRecognizer.ERROR_CLIENT); return;
        }
        // nem o reconhecedor padrao nem o do aparelho, e sem Groq: erro 99
        if (!padrao && !Reconhecedor.temAparelho(a)) { mandar(a, "erro", 99); return; }
        // reconhecedor do aparelho (offline) quando ja se trocou pra ele ou nao
        // ha o padrao; so a partir do Android 12
        boolean offline = (aparelho || !padrao) && Build.VERSION.SDK_INT >= 31;
        // A failure to create or start is passed to refazer as code 5, which counts as busy and
        // gets up to two retries.
        try {
            criar(a, num, offline);
            // Partial results drive the "parcial" events. The silence extras ask the recognizer to
            // end an utterance after about 1.0–1.3 s of quiet.
            Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, a.getPackageName())
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1300)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000);
            if (offline) it.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            // Set before startListening so the listener's minha() check accepts this session's
            // callbacks.
            ouvindo = true;
            sr.startListening(it);
        } catch (Exception e) { refazer(a, num, SpeechRecognizer.ERROR_CLIENT); }
    }

    private static void criar(final MainActivity a, final int num, boolean offline) {
        // Only one recognizer exists at a time; the previous one is destroyed first.
        destruir();
        sr = offline
                ? SpeechRecognizer.createOnDeviceSpeechRecognizer(a)
                : SpeechRecognizer.createSpeechRecognizer(a);
        sr.setRecognitionListener(new RecognitionListener() {
            // Ties each callback to this listener's generation and to a live session, so late
            // callbacks from an older or finished session are ignored.
            private boolean minha() { return num == numero && ouvindo; }
            @Override public void onReadyForSpeech(Bundle p) { if (minha()) mandar(a, "pronto", true); }
            @Override public void onBeginningOfSpeech() { if (minha()) mandar(a, "falou", true); }
            @Override public void onRmsChanged(float rms) {
                if (!minha()) return;
                long now = System.currentTimeMillis();
                if (now - ultimoNivel < 110) return;  // ~10/s basta pro pulso
                ultimoNivel = now;
                // Maps rms from about -2..10 to 0..1: rms 4 gives 0.5, rms 7 gives 0.75, anything
                // at or below -2 gives 0.
                float n = Math.max(0f, Math.min(1f, (rms + 2f) / 12f));
                // nivel de 0 a 1, com duas casas
                mandar(a, "nivel", Math.round(n * 100f) / 100.0);
            }
            @Override public void onEndOfSpeech() {}
            @Override public void onError(int code) {
                if (minha()) refazer(a, num, code);
            }
            @Override public void onResults(Bundle bundle) {
                if (!minha()) return;
                // Clearing ouvindo makes later callbacks of this session fail minha().
                ouvindo = false; tentativas = 0;
                ArrayList<String> matches = bundle == null ? null : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                String texto = matches == null || matches.isEmpty() ? "" : matches.get(0);
                // An empty final result is reported like a no-match, error 7.
                if (texto.trim().isEmpty()) mandar(a, "erro", SpeechRecognizer.ERROR_NO_MATCH); else mandar(a, "texto", texto);
            }
            @Override public void onPartialResults(Bundle bundle) {
                if (!minha()) return;
                ArrayList<String> matches = bundle == null ? null : bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Blank partial results are dropped.
                if (matches != null && !matches.isEmpty() && !matches.get(0).trim().isEmpty())
                    mandar(a, "parcial", matches.get(0));
            }
            @Override public void onEvent(int t, Bundle p) {}
            @Override public void onBufferReceived(byte[] b) {}
        });
    }

    /** Decide, pelo erro, entre tentar de novo, trocar de reconhecedor, ir pro Groq ou avisar. */
    private static void refazer(final MainActivity a, final int num, int code) {
        // Cleared first so this session's remaining callbacks are ignored even when the checks
        // below return early.
        ouvindo = false;
        if (num != numero || !ligacao) return;
        // 1/2/4/12/13 = rede ou servidor; 8/5/11 = ocupado (tentar de novo basta)
        boolean rede = code == SpeechRecognizer.ERROR_NETWORK || code == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                || code == SpeechRecognizer.ERROR_SERVER || code == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                || code == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE;
        boolean ocupado = code == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || code == SpeechRecognizer.ERROR_CLIENT
                || code == SpeechRecognizer.ERROR_SERVER_DISCONNECTED;
        // ocupado: ate 2 novas tentativas
        if (ocupado && tentativas < 2) {
            // For example, codes 8, 8, 8 give two retries 300 ms apart; the third falls through to
            // the handling below.
            tentativas++; destruir();
            ui.postDelayed(() -> comecar(a, num), 300); return;
        }
        // falha de rede: troca uma vez pro reconhecedor do aparelho
        if (rede && !aparelho && Reconhecedor.temAparelho(a)) {
            // erroRede keeps the first network code. For example, the default fails with 2 and the
            // on-device one then fails with 13: 2 is what gets handled. If it fails with 7
            // instead, the 7 stays.
            aparelho = true; erroRede = code; tentativas = 0;
            destruir();
            ui.postDelayed(() -> comecar(a, num), 200);
            return;
        }
        // ja no aparelho: fica o erro de rede original, salvo silencio (7) ou sem fala (6)
        if (aparelho && erroRede != 0 && code != SpeechRecognizer.ERROR_NO_MATCH
                && code != SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
            code = erroRede;
        tentativas = 0;
        destruir();
        // 6 e 9 o Groq nao conserta; sem chave do Groq, so resta avisar o erro
        if (code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                || VozServico.prefs(a).getString("voz.groq", "").isEmpty()) {
            mandar(a, "erro", code);
        } else {
            // erro 7 pode ser fala curta; nao muda de voz por qualquer silencio.
            if (code != SpeechRecognizer.ERROR_NO_MATCH) pelaGroq = true;
            // The current error is passed along so Groq-path failures can still report it.
            ouvirPelaGroq(a, num, code);
        }
    }

    // ---- gravador bruto + Groq ----
    private static Captura cap;

    private static void ouvirPelaGroq(final MainActivity a, final int num,
                                      final int erroAntes) {
        pararCaptura();
        final String chave = VozServico.prefs(a).getString("voz.groq", "");
        // The listener is built before its Captura exists, so it reaches its own capture through
        // this one-slot array, filled just below. minha() then rejects callbacks from a capture
        // that pararCaptura already replaced or dropped.
        final Captura[] holder = new Captura[1];
        Captura c = new Captura(new Captura.Ouvinte() {
            private boolean minha() { return num == numero && ligacao && cap == holder[0]; }
            // cada pedido ouvido vai inteiro pro Groq transcrever
            @Override public void trecho(final short[] amostras, boolean firme, final long ate) {
                if (!minha()) return;
                pararCaptura();  // transcreve sem microfone aberto
                mandar(a, "falou", true);
                // Transcription runs off the main thread. Its result is posted back and checked
                // again against numero and ligacao, since the call may have moved on meanwhile.
                new Thread(() -> {
                    final String txt;
                    String s = null;
                    try {
                        s = Transcrever.groq(chave, amostras, 0, amostras.length);
                    } catch (Exception e) {
                        // If the call throws, s stays null and the message is kept under
                        // "voz.motivo".
                        VozServico.prefs(a).edit()
                            .putString("voz.motivo", "Groq: " + e.getMessage()).apply();
                    }
                    txt = s;
                    ui.post(() -> {
                        if (num != numero || !ligacao) return;
                        // falha no Groq: silencio anterior vira erro de rede
                        if (txt == null) mandar(a, "erro",
                            erroAntes == SpeechRecognizer.ERROR_NO_MATCH ? SpeechRecognizer.ERROR_NETWORK : erroAntes);
                        else if (txt.isEmpty()) mandar(a, "erro", SpeechRecognizer.ERROR_NO_MATCH);
                        else mandar(a, "texto", txt);
                    });
                }, "quatalor-vivo-groq").start();
            }
            // The capture ended without a request; it is reported as 6, which refazer also never
            // hands to Groq.
            @Override public void semPedido() {
                if (!minha()) return;
                pararCaptura();
                mandar(a, "erro", SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
            }
            @Override public void nivel(float n) {
                if (!minha()) return;
                long now = System.currentTimeMillis();
                if (now - ultimoNivel < 110) return;
                ultimoNivel = now;
                // Shares the ultimoNivel throttle with the recognizer path; the level is only
                // rounded to two decimals here, not rescaled.
                mandar(a, "nivel", Math.round(n * 100) / 100.0);
            }
            @Override public void falhou(String m) {
                if (!minha()) return;
                pararCaptura();
                // Reports the error that led here, or 5 when comecar chose Groq directly.
                mandar(a, "erro", erroAntes);
            }
            @Override public void estado(boolean mudo) {}
        });
        holder[0] = c;
        // Setting cap is what makes minha() true for this capture.
        cap = c;
        c.querNivel = true;     // a bolinha tambem no caminho do Groq
        c.modoPedido(0, 12000);  // pedido de ate 12s
        c.iniciar();
        // "pronto" is sent right after starting, without waiting for any signal from the recorder.
        mandar(a, "pronto", true);
    }

    private static void pararCaptura() {
        // cap is cleared before parar, so any callback the stopping capture still emits fails
        // minha().
        Captura velho = cap;
        cap = null;
        if (velho != null) velho.parar();
    }

    /** Para a escuta atual sem religar. */
    static void parar() {
        // ligacao stays true, so the call screen remains open for the next ouvir.
        ui.post(() -> { numero++; ouvindo = false; tentativas = 0; destruir(); pararCaptura(); });
    }

    /** Encerra a ligacao e devolve a voz ao servico. */
    static void fim(final MainActivity a) {
        ui.post(() -> {
            // Full reset, including pelaGroq, so the next call starts again with the default
            // recognizer.
            numero++; ligacao = false; ouvindo = false; tentativas = 0; aparelho = false; erroRede = 0;
            pelaGroq = false;
            destruir();
            pararCaptura();
            try { a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Exception ig) {}
            VozServico.voltarDoVivo();
        });
    }

    /** Encerra a ligacao so se ela ainda estiver aberta. */
    static void fimSeAberta(MainActivity a) {
        // Without an open call nothing is undone, so VozServico.voltarDoVivo is not reached from
        // here.
        if (!ligacao) return;
        fim(a);
    }

    private static void destruir() {
        if (sr != null) {
            // Errors from destroy are ignored, and sr is cleared either way.
            try { sr.destroy(); } catch (Exception ig) {}
            sr = null;
        }
    }

    private static void mandar(final MainActivity a, final String tipo, final Object valor) {
        try {
            // Each event also carries the current aparelho flag, for example
            // {"nivel":0.5,"aparelho":true}.
            final String json = new JSONObject().put(tipo, valor)
                    .put("aparelho", aparelho).toString();
            // The JSON text is spliced in as an object-literal argument, and vivoVoz is called
            // only if the page defines it.
            a.runOnUiThread(() -> { if (a.web != null)
                a.web.evaluateJavascript("window.vivoVoz && window.vivoVoz(" + json + ")", null); });
        } catch (Exception ignore) {}
    }
}
