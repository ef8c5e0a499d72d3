/*
 * Energy-based voice detector fed 20 ms frames of 16 kHz samples. quadro computes each frame's
 * RMS, updates a background-noise estimate and moves between silence and speech. A segment starts
 * after inicioQuadros consecutive loud frames and ends after fimSilencio quiet frames, or in
 * request mode once it passes maxFala. fechar then accepts or discards it and publishes frame
 * indices, widened by preRolo and cauda, for the caller to cut from its ring. modoChamada and
 * modoPedido switch the length limits and what happens at maxFala.
 */
package com.quatalor.celular;

/**
 * Detector de voz por energia: compara o RMS de cada quadro com o ruido de
 * fundo estimado e marca o inicio e o fim de cada trecho de fala.
 */
public final class DetectorVoz {
    /**
     * Return codes of quadro.
     */
    public static final int NADA = 0;
    public static final int COMECOU = 1;
    public static final int PRONTO = 2;
    public static final int DESCARTADO = 3;

    public static final int TAXA = 16000;
    public static final int QUADRO = 320; // 20 ms

    static final double FATOR = 3.0;     // limiar relativo ao ruido
    static final double MIN_ABS = 120.0; // limiar minimo absoluto

    /**
     * Noise estimate in RMS units. The threshold is three times it but never below MIN_ABS, so the
     * initial 150 gives a threshold of 450.
     */
    double ruido = 150;
    /**
     * Smoothed level from 0 to 1 (60% old, 40% new); an RMS of 4000 or more saturates it.
     */
    public double nivel = 0;
    /**
     * Frame indices of the last accepted segment; trechoFim is exclusive.
     */
    public long trechoInicio = 0;
    public long trechoFim = 0;
    public double ultimoRms = 0;

    /* Parametros (modoChamada / modoPedido ajustam parte deles). */
    int minFala = 20;        // 400 ms
    int maxFala = 350;       // 7 s
    int fimSilencio = 35;    // 700 ms
    int inicioQuadros = 3;   // 60 ms
    int preRolo = 15;        // 300 ms
    int cauda = 10;          // 200 ms
    boolean cortarNoMax = false;

    boolean falando = false;
    /**
     * Set when a call-mode segment passes maxFala, so fechar discards it even if it later ends
     * normally.
     */
    boolean longo = false;
    /**
     * Number of frames processed so far, which is also the index the next frame will get.
     */
    long quadro = 0;
    int acima = 0;
    int silencio = 0;
    long inicioFala = 0;
    long ultimoAlto = 0;

    public void modoChamada() {
        minFala = 20;
        maxFala = 350;
        fimSilencio = 35;
        cortarNoMax = false;
    }

    public void modoPedido() {
        minFala = 12;
        maxFala = 600;
        fimSilencio = 60;
        cortarNoMax = true;
    }

    public boolean falando() {
        return falando;
    }

    public long quadros() {
        return quadro;
    }

    /** Encerra o trecho em andamento sem mexer na contagem de quadros. */
    public void reiniciar() {
        falando = false;
        longo = false;
        acima = 0;
        silencio = 0;
    }

    /** Limpa o estado e a contagem de quadros; trechoInicio/trechoFim ficam
     * com o ULTIMO trecho valido. */
    public void zerar() {
        reiniciar();
        quadro = 0;
    }

    /** Processa um quadro (QUADRO amostras). Devolve NADA, COMECOU, PRONTO ou
     * DESCARTADO; trechoInicio/trechoFim dizem qual trecho do ring vale. */
    public int quadro(short[] buf, int ini) {
        long soma = 0;
        // The caller must supply at least QUADRO samples from ini.
        int fim = ini + QUADRO;
        for (int i = ini; i < fim; i++) {
            int x = buf[i];
            // A long is needed because 320 squares of 16-bit samples overflow an int.
            soma += (long) x * x;
        }
        double rms = Math.sqrt(soma / (double) QUADRO);
        ultimoRms = rms;
        long agora = quadro++;
        double limiar = Math.max(ruido * FATOR, MIN_ABS);
        nivel = nivel * 0.6 + Math.min(1.0, rms / 4000.0) * 0.4;
        if (!falando) {
            // The estimate falls fast (10%) and rises slowly (1%), so a short loud burst barely
            // raises the threshold.
            ruido += (rms - ruido) * (rms < ruido ? 0.1 : 0.01);
            if (rms > limiar) {
                // acima counts consecutive loud frames; a single quiet frame resets it below.
                if (++acima < inicioQuadros) return NADA;
                falando = true;
                longo = false;
                silencio = 0;
                // The start is backdated to the first loud frame, e.g. agora 50 with inicioQuadros
                // 3 gives 48.
                inicioFala = agora - inicioQuadros + 1;
                ultimoAlto = agora;
                return COMECOU;
            }
            acima = 0;
            return NADA;
        }
        if (!cortarNoMax) ruido += (rms - ruido) * 0.0005; // durante a fala, so adapta no modo chamada
        // A lower bar (70% of the threshold) keeps fading speech counted as speech.
        if (rms > limiar * 0.7) {
            silencio = 0;
            ultimoAlto = agora;
        } else {
            silencio++;
        }
        // Length runs to the last loud frame, so trailing silence does not count.
        if (ultimoAlto - inicioFala + 1 > maxFala) {
            if (cortarNoMax) return fechar(true); // pedido: manda o que juntou
            longo = true;                          // chamada: longo demais, descarta
        }
        if (silencio >= fimSilencio) return fechar(false);
        return NADA;
    }

    private int fechar(boolean forcado) {
        falando = false;
        acima = 0;
        silencio = 0;
        long dur = ultimoAlto - inicioFala + 1;
        // Example in call mode: inicioFala 48 and ultimoAlto 60 give dur 13, which is below 20, so
        // the segment is discarded. A forced close always yields PRONTO.
        if ((longo || dur < minFala || dur > maxFala) && !forcado) {
            longo = false;
            return DESCARTADO;
        }
        trechoInicio = Math.max(0, inicioFala - preRolo);
        // The tail is clamped to the frames received so far.
        trechoFim = Math.min(quadro, ultimoAlto + 1 + cauda);
        return PRONTO;
    }
}
