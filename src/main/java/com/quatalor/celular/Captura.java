/*
 * Reads 16 kHz mono PCM from the microphone on its own thread into a circular buffer, runs a voice
 * detector over each 320-sample frame, and posts finished speech spans and status to an Ouvinte on
 * the main thread. The screen's mode calls only record a command under trava; the capture thread
 * applies it between reads, so a change takes effect at most one read later. Positions such as
 * escritos, lidos, pendIni and pendFim are absolute sample counts mapped into the ring with modulo
 * ANEL. In call mode only one span is out at a time; later ones overwrite a single held slot until
 * the next command.
 */
package com.quatalor.celular;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Ouvido: lê o microfone sem parar para um anel de 15 s e entrega trechos de fala.
 * Micro único (VOICE_RECOGNITION), VAD por quadro decidindo início/fim da fala.
 *
 * Modos: chamada (entrega os trechos candidatos, um de cada vez), pedido (fala logo
 * depois do botão — entrega direto), amostra (pedido com a fala inteira, sem corte
 * por janela) e espera (só nível e estado, nada entregue).
 */
final class Captura implements Runnable {

    /** O que a Captura precisa avisar a quem a ouve. Tudo na thread de UI. */
    interface Ouvinte {
        void trecho(short[] amostras, boolean prioritario, long fimAposEscrita);
        void nivel(float dbfs);
        void semPedido();          // prazo do pedido esgotado
        void estado(boolean mudo);
        void falhou(String msg);
    }

    /**
     * The detector's trechoInicio and trechoFim are counted in Q-sample frames, which pronto
     * multiplies by 320 to get sample positions.
     */
    static final int TAXA = 16000, Q = 320;         // 20 ms
    static final int LEITURA = 1600;                // amostras por leitura
    /**
     * 48000 * 5 = 240000 samples, which is 15 s at 16000 samples per second.
     */
    static final int ANEL = 48000 * 5;              // 15 s de folga
    /**
     * cmd uses -1 for "no command waiting", so these values must stay non-negative.
     */
    static final int ESPERA = 2, PEDIDO = 1, CHAMADA = 0, AMOSTRA = 3;

    private final Ouvinte listener;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final short[] anel = new short[ANEL];

    private final DetectorVoz voiceDetector = new DetectorVoz();

    /**
     * Set from other threads and read on every frame or read: pausada resets the detector, and
     * querNivel posts the level after each read.
     */
    volatile boolean rodando, pausada, querNivel;

    private Thread thread;
    /**
     * Set when a call-mode span is delivered; only a CHAMADA command clears it, so until then new
     * spans go to the held slot.
     */
    private volatile boolean ocupado;
    private boolean mudo;
    private final Object trava = new Object();
    private int modo = CHAMADA, cmd = -1, cmdPrazo;
    /**
     * pendIni of -1 means no span is held; escritos is a long so the sample count does not
     * overflow in long sessions.
     */
    private long cmdDesde, pedidoDesde, prazo, escritos, pendIni = -1, pendFim;

    Captura(Ouvinte l) { listener = l; }

    /**
     * Synchronized so that two calls cannot start two threads; a new thread is made only when the
     * previous one has died.
     */
    synchronized void iniciar() {
        if (thread == null || !thread.isAlive()) {
            rodando = true;
            thread = new Thread(this, "quatalor-ouvido");
            thread.start();
        }
    }

    /** Pára de capturar: marca rodando=false e espera a thread por até 600 ms. */
    void parar() {
        rodando = false;
        Thread t = thread;
        // A thread joining itself would just block for the whole timeout.
        if (t != null && t != Thread.currentThread()) {
            try { t.join(600); } catch (InterruptedException ignored) {}
        }
    }

    /** Diagnóstico: escuta de verdade, não estado colado. */
    boolean viva() {
        Thread t = thread;
        return t != null && t.isAlive() && rodando;
    }

    // ---- comandos vindos da tela (thread de UI) ----
    void modoPedido(long desde, int prazoMs) {
        synchronized (trava) { cmd = PEDIDO; cmdDesde = desde; cmdPrazo = prazoMs; }
    }
    void modoAmostra(int prazoMs) {
        synchronized (trava) { cmd = AMOSTRA; cmdDesde = 0; cmdPrazo = prazoMs; }
    }
    void voltarChamada() { synchronized (trava) { cmd = CHAMADA; } }
    void esperar()       { synchronized (trava) { cmd = ESPERA; } }

    @Override
    public void run() {
        try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO); }
        catch (Exception ignored) {}

        AudioRecord r = null;
        try {
            int min = AudioRecord.getMinBufferSize(TAXA,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            r = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, TAXA,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, 32000));   // ~1 s de buffer
            if (r.getState() != AudioRecord.STATE_INITIALIZED) {
                falha("o microfone não abriu"); return;
            }
            r.startRecording();
            if (r.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                falha("o microfone não começou a gravar"); return;
            }

            // 100 ms per read.
            short[] fr = new short[LEITURA];
            long lidos = 0, corrida = 0;
            synchronized (trava) { escritos = 0; pendIni = -1; }
            voiceDetector.zerar();
            ocupado = false; mudo = false;

            while (rodando) {
                int n = r.read(fr, 0, fr.length);
                if (n < 0) { falha("erro de leitura " + n); break; }

                // The modulo wraps writes around the ring, overwriting the oldest audio.
                for (int i = 0; i < n; i++) anel[(int) ((escritos + i) % ANEL)] = fr[i];
                escritos += n;

                // Applied after the write, so a held span is checked against the current escritos.
                aplicarComando();

                // VAD roda sempre, qualquer que seja o modo: é a régua do silêncio, do
                // nível e do estado mudo. Entregar trecho é que depende do modo.
                while (lidos + Q <= escritos) {
                    // The loop handles each complete frame not yet analysed; with escritos=1600
                    // and lidos=0 it runs five times and leaves lidos=1600. PRONTO means
                    // the frame closed a speech span.
                    boolean termina = voiceDetector.quadro(anel, (int) (lidos % ANEL)) == DetectorVoz.PRONTO;

                    // Resetting on every paused frame keeps any speech from closing into a span.
                    if (pausada) { voiceDetector.reiniciar(); }
                    else {
                        // corrida de silêncio: 10 s seguidos (500 quadros) com ZERO
                        // energia = o microfone só devolve zeros sem avisar.
                        // ultimoRms==0 exato, não quase: só silêncio literal é sintoma.
                        corrida = (voiceDetector.ultimoRms == 0.0) ? corrida + 1 : 0;
                        // Only the transitions are posted, so the listener gets one estado call
                        // per change.
                        if (corrida == 500 && !mudo) {
                            mudo = true; uiHandler.post(() -> listener.estado(true));
                        } else if (corrida == 0 && mudo) {
                            mudo = false; uiHandler.post(() -> listener.estado(false));
                        }
                        if (termina) pronto();
                    }
                    lidos += Q;
                }

                // Checked once per read, and only when the detector is not in the middle of
                // speech, so speech running at the deadline can still finish and be delivered.
                if (modo == PEDIDO && !voiceDetector.falando()
                        && SystemClock.uptimeMillis() > prazo) {
                    modo = ESPERA;              // acabou o prazo do pedido
                    uiHandler.post(listener::semPedido);
                }

                if (querNivel) {
                    // Copied into a local so the posted lambda sends this read's value.
                    float db = (float) voiceDetector.nivel;
                    uiHandler.post(() -> listener.nivel(db));
                }
            }
        } catch (SecurityException e) {
            falha("sem permissão do microfone");
        } catch (Exception e) {
            falha(String.valueOf(e.getMessage()));
        } finally {
            // Runs on every exit, including failures, and clears rodando so viva reports false.
            if (r != null) { try { r.stop(); } catch (Exception ignored) {} r.release(); }
            rodando = false;
        }
    }

    /**
     * Clearing rodando makes the read loop stop after this pass.
     */
    private void falha(String msg) {
        rodando = false;
        uiHandler.post(() -> listener.falhou(msg));
    }

    /** Troca de modo entre quadros: o detector de fala entra ajustado para o modo. */
    private void aplicarComando() {
        int c;
        synchronized (trava) {
            // With no command waiting, the held span is kept.
            if ((c = cmd) < 0) return;
            if (c == AMOSTRA) {
                // A pedidoDesde of 0 lets any span count, since every span ends after sample 0.
                modo = PEDIDO; pedidoDesde = 0;     // qualquer fala vale
                prazo = SystemClock.uptimeMillis() + cmdPrazo;
                voiceDetector.modoChamada();       // fala inteira, sem corte por janela
                voiceDetector.reiniciar();
            } else if (c == PEDIDO) {
                modo = PEDIDO; pedidoDesde = cmdDesde;
                prazo = SystemClock.uptimeMillis() + cmdPrazo;
                voiceDetector.modoPedido();
                // Trecho guardado que termina depois do botão já é o pedido.
                if (pendIni >= 0 && pendFim > pedidoDesde) {
                    modo = ESPERA;
                    entregar(Math.max(pendIni, pedidoDesde), pendFim, true);
                }
            } else if (c == CHAMADA) {
                modo = CHAMADA;
                voiceDetector.modoChamada();
                ocupado = false;
                // Trecho guardado segue só se for recente (menos de 3 s) e ainda
                // estiver inteiro no anel.
                if (pendIni >= 0 && escritos - pendFim < 3L * Q * 50 && pendIni > escritos - ANEL) {
                    ocupado = true;
                    entregar(pendIni, pendFim, false);
                }
            } else {
                modo = ESPERA;
            }
            pendIni = -1; cmd = -1;     // qualquer troca zera o trecho guardado
        }
    }

    /** Um quadro fechou uma fala: entrega o trecho, ou guarda só o último. */
    private void pronto() {
        // The start is clamped one read's worth inside the ring's oldest sample: with
        // escritos=300000 it cannot be below 61600.
        long ini = Math.max(voiceDetector.trechoInicio * Q, escritos - ANEL + LEITURA),
             fim = voiceDetector.trechoFim * Q;
        // Happens when the whole span has already been overwritten, or when it is empty.
        if (fim <= ini) return;

        if (modo == PEDIDO) {
            // Só conta a fala depois do botão; o áudio mais antigo fica de fora.
            if (fim > pedidoDesde) { modo = ESPERA; entregar(Math.max(ini, pedidoDesde), fim, true); }
            return;
        }
        if (modo != CHAMADA) return;    // ESPERA: o VAD alimenta nível/estado mudo, mais nada
        if (ocupado) { pendIni = ini; pendFim = fim; }      // fila de UM (anti-ordem-trocada)
        else { ocupado = true; entregar(ini, fim, false); }
    }

    private void entregar(long ini, long fim, boolean prioritario) {
        // The copy is separate from the ring, so later writes do not change what the listener
        // receives; fim is also passed as the span's end position.
        short[] f = new short[(int) (fim - ini)];
        for (int i = 0; i < f.length; i++) f[i] = anel[(int) ((ini + i) % ANEL)];
        uiHandler.post(() -> listener.trecho(f, prioritario, fim));
    }
}
