/*
 * Matches a spoken call phrase against recorded templates, using 16-bit mono samples at TAXA Hz.
 * analisar turns audio into per-frame mel band powers with noise subtracted, plus a noise floor.
 * voz trims that to the loud span, and cep turns bands into mean-normalized cepstra that dtw
 * aligns with a free start and end. aprender builds templates from three or more recordings,
 * rejects one that differs from the rest, and sets a distance threshold. comparar scores new audio
 * against every template, with limiarPara rescaling the threshold to the input's floor. Templates
 * keep band powers rather than cepstra, so cepstra can be rebuilt for any floor; salvar and ler
 * store them as text.
 */
package com.quatalor.celular;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class VozMolde {

    /**
     * Cepstral coefficients kept per frame; the DCT rows start at coefficient 1, not 0.
     */
    public static final int COEFS = 12;
    /**
     * LIMIAR_MAX and LIMIAR_MIN bound the learned threshold, and FOLGA is the margin multiplied
     * onto observed distances; all three are public and mutable.
     */
    public static float LIMIAR_MAX = 30f;
    public static float LIMIAR_MIN = 6f;
    public static float FOLGA = 1.32f;
    public static final int TAXA = 16000;
    /**
     * At 16000 Hz, 400 samples is a 25 ms frame and a PASSO of 160 is a 10 ms hop, giving 100
     * frames per second; conferirUma's length checks rely on this.
     */
    public static final int JANELA = 400;
    public static final int PASSO = 160;
    static final int MAX_QUADROS = 400;
    /**
     * fft needs a power-of-two length of at least JANELA; bins past JANELA stay zero as padding.
     */
    public static final int FFT = 512;
    public static final int BANDAS = 26;
    private static final float[] HAMMING = new float[JANELA];
    /**
     * One triangular mel filter per band over the FFT/2+1 = 257 non-negative frequency bins.
     */
    private static final float[][] FILTROS = new float[BANDAS][FFT / 2 + 1];
    private static final float[][] DCT = new float[COEFS][BANDAS];

    static {
        for (int i = 0; i < JANELA; i++)
            HAMMING[i] = (float) (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (JANELA - 1)));
        // Filters span 80 Hz up to TAXA/2 − 400 = 7600 Hz, equally spaced on the mel scale.
        double menosMel = mel(80), maisMel = mel(TAXA / 2.0 - 400);
        double[] pontos = new double[BANDAS + 2];
        // The BANDAS+2 = 28 edge points are turned into fractional bin indices Hz·FFT/TAXA; for
        // example, 80 Hz lands at 80·512/16000 = 2.56.
        for (int i = 0; i < pontos.length; i++)
            pontos[i] = hz(menosMel + (maisMel - menosMel) * i / (BANDAS + 1)) * FFT / TAXA;
        for (int m = 0; m < BANDAS; m++)
            for (int k = 0; k <= FFT / 2; k++) {
                double meio = pontos[m + 1];
                // Each triangle rises from pontos[m] (exclusive) to 1 at the centre and falls to 0
                // at pontos[m+2]. A band's edges are its neighbours' centres, so adjacent filters
                // overlap.
                double peso = (k > pontos[m] && k <= meio) ? (k - pontos[m]) / (meio - pontos[m])
                        : (k > meio && k < pontos[m + 2]) ? (pontos[m + 2] - k) / (pontos[m + 2] - meio) : 0;
                FILTROS[m][k] = (float) peso;
            }
        // Uses c+1, so coefficient 0 (the overall log level) is left out; no normalizing scale is
        // applied.
        for (int c = 0; c < COEFS; c++)
            for (int m = 0; m < BANDAS; m++)
                DCT[c][m] = (float) Math.cos(Math.PI * (c + 1) * (m + 0.5) / BANDAS);
    }

    static double mel(double f) {
        return 2595 * Math.log10(1 + f / 700);
    }

    static double hz(double m) {
        return 700 * (Math.pow(10, m / 2595) - 1);
    }

    static final class Som {
        final float[][] bandas;
        final float[] energias;
        final float chao;

        Som(float[][] bandas, float[] energias, float chao) {
            this.bandas = bandas;
            this.energias = energias;
            this.chao = chao;
        }

        int quadros() {
            return bandas.length;
        }
    }

    public static double SUBTRAIR = 1.5;
    public static double CHAO = 0.001;
    public static double CHAO_RUIDO = 2;

    /**
     * Analyses at most cap frames; 1 s of audio (16000 samples) gives (16000−400)/160+1 = 98
     * frames. Audio shorter than JANELA yields zero frames and the CHAO floor.
     */
    static Som analisar(short[] som, int cap) {
        int qN = som.length < JANELA ? 0 : Math.min(cap, (som.length - JANELA) / PASSO + 1);
        float[] energias = new float[qN];
        double[] re = new double[FFT], im = new double[FFT];
        double[][] brutas = new double[qN][BANDAS];
        for (int q = 0; q < qN; q++) {
            int ini = q * PASSO;
            Arrays.fill(re, 0);
            Arrays.fill(im, 0);
            double eng = 0;
            for (int i = 0; i < JANELA; i++) {
                short atual = som[ini + i];
                // Pre-emphasis takes the real previous sample across frame boundaries; only the
                // clip's first sample uses 0.
                short antes = (ini + i) > 0 ? som[ini + i - 1] : 0;
                double amostra = atual - 0.97 * antes;
                // Loudness comes from the raw samples, not the pre-emphasized ones.
                eng += (double) atual * atual;
                re[i] = amostra * HAMMING[i];
            }
            // Adding 1 keeps a silent frame at 0 dB instead of negative infinity.
            energias[q] = (float) (10 * Math.log10(eng / JANELA + 1));
            fft(re, im);
            for (int m = 0; m < BANDAS; m++) {
                double soma = 0;
                float[] filtro = FILTROS[m];
                // Only bins 0..FFT/2 are summed, because a real input's spectrum mirrors above
                // that.
                for (int k = 0; k <= FFT / 2; k++)
                    if (filtro[k] != 0) soma += filtro[k] * (re[k] * re[k] + im[k] * im[k]);
                brutas[q][m] = soma;
            }
        }
        float[][] bandas = new float[qN][BANDAS];
        if (qN == 0) return new Som(bandas, energias, (float) CHAO);
        // The quietest 10% of frames, at least one, give the per-band noise estimate; with 98
        // frames that is 9 frames.
        Integer[] ordem = new Integer[qN];
        for (int i = 0; i < qN; i++) ordem[i] = i;
        Arrays.sort(ordem, (a, b) -> Float.compare(energias[a], energias[b]));
        int n = Math.max(1, qN / 10);
        double[] ruido = new double[BANDAS];
        for (int i = 0; i < n; i++)
            for (int m = 0; m < BANDAS; m++)
                ruido[m] += brutas[ordem[i]][m] / n;
        double ruidoMedio = 0;
        for (int m = 0; m < BANDAS; m++) ruidoMedio += ruido[m] / BANDAS;
        // pico starts at 1, so the division never hits zero, and a clip whose cleaned powers all
        // stay below 1 is not scaled up.
        double pico = 1;
        for (int q = 0; q < qN; q++)
            for (int m = 0; m < BANDAS; m++) {
                // Subtracts SUBTRAIR times the noise and clamps at 0, so bands at or below noise
                // become exactly 0.
                double limpo = Math.max(0, brutas[q][m] - SUBTRAIR * ruido[m]);
                brutas[q][m] = limpo;
                pico = Math.max(pico, limpo);
            }
        for (int q = 0; q < qN; q++)
            for (int m = 0; m < BANDAS; m++)
                bandas[q][m] = (float) (brutas[q][m] / pico);
        // The floor is CHAO_RUIDO times the mean noise relative to the peak, clamped to [CHAO,
        // 0.2]; noisier audio gets a higher floor, which flattens quiet detail once logs are
        // taken.
        float chao = (float) Math.max(CHAO, Math.min(0.2, CHAO_RUIDO * ruidoMedio / pico));
        return new Som(bandas, energias, chao);
    }

    /**
     * In-place iterative radix-2 transform without scaling; re.length must be a power of two and
     * im must have the same length.
     */
    static void fft(double[] re, double[] im) {
        int n = re.length;
        // Bit-reversal permutation: j is kept as the bit-reversed counter of i by adding from the
        // top bit down, and each pair is swapped once, when i < j.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        // Butterflies for sizes 2, 4, … n; the twiddle is advanced by multiplying by e^(−2πi/tam)
        // rather than calling cos and sin for every element.
        for (int tam = 2; tam <= n; tam <<= 1) {
            double ang = -2 * Math.PI / tam;
            double ca = Math.cos(ang), sa = Math.sin(ang);
            for (int ini = 0; ini < n; ini += tam) {
                double wr = 1, wi = 0;
                for (int i = 0; i < tam / 2; i++) {
                    int a = ini + i, b = ini + i + tam / 2;
                    double tr = re[b] * wr - im[b] * wi, ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                    double nwr = wr * ca - wi * sa;
                    wi = wi * ca + wr * sa;
                    wr = nwr;
                }
            }
        }
    }

    /**
     * Returns the {start, end-exclusive} frames of the loud span, or null if it is missing or too
     * short.
     */
    static int[] voz(float[] en) {
        if (en.length == 0) return null;
        float[] todas = en.clone();
        Arrays.sort(todas);
        // Example: loudest frame 70 dB, 10th percentile 30 dB → threshold max(42, 38) = 42.
        float limiar = Math.max(todas[todas.length - 1] - 28, todas[todas.length / 10] + 8);
        int ini = -1, fim = -1;
        for (int q = 0; q < en.length; q++)
            if (en[q] > limiar) {
                if (ini < 0) ini = q;
                fim = q + 1;
            }
        // Spans under 15 frames (150 ms) are rejected; accepted ones are widened by 2 frames each
        // side within bounds.
        if (ini < 0 || fim - ini < 15) return null;
        return new int[]{Math.max(0, ini - 2), Math.min(en.length, fim + 2)};
    }

    /**
     * Turns rows ini..fim−1 of band powers into cepstra, subtracting the mean of their first
     * mediarAte rows.
     */
    static float[][] cep(float[][] faixa, int ini, int fim, float chao, int mediarAte) {
        float[][] cep = new float[fim - ini][COEFS];
        double[] log = new double[BANDAS];
        for (int q = ini; q < fim; q++) {
            // chao keeps the log finite where noise subtraction left a band at 0.
            for (int m = 0; m < BANDAS; m++) log[m] = Math.log(faixa[q][m] + chao);
            for (int c = 0; c < COEFS; c++) {
                double soma = 0;
                for (int m = 0; m < BANDAS; m++) soma += DCT[c][m] * log[m];
                cep[q - ini][c] = (float) soma;
            }
        }
        float[] media = new float[COEFS];
        // comparar passes the template length here, so template and input are normalized over
        // equally long leading stretches.
        int nMedia = Math.max(1, Math.min(mediarAte, cep.length));
        for (int q = 0; q < nMedia; q++)
            for (int c = 0; c < COEFS; c++) media[c] += cep[q][c] / nMedia;
        for (float[] vetor : cep)
            for (int c = 0; c < COEFS; c++) vetor[c] -= media[c];
        return cep;
    }

    static float custo(float[] a, float[] b) {
        double soma = 0;
        for (int c = 0; c < COEFS; c++) {
            double d = a[c] - b[c];
            soma += d * d;
        }
        return (float) Math.sqrt(soma);
    }

    /**
     * Aligns template a (rows) against input b (columns) and returns {lowest cost per path step,
     * end column}; Float.MAX_VALUE marks no alignment.
     */
    static float[] dtw(float[][] a, float[][] b) {
        int n = a.length, m = b.length;
        // For n = 100 only the first min(m, 178) input frames are used, and at least 60 are
        // needed.
        int banda = Math.min(m, (int) Math.ceil(1.7 * n) + 8);
        if (n == 0 || banda < (int) (n * 0.6)) return new float[]{Float.MAX_VALUE, 0};
        float INF = Float.MAX_VALUE / 4;
        float[] d0 = new float[banda], d1 = new float[banda];
        int[] g0 = new int[banda], g1 = new int[banda];
        for (int j = 0; j < banda; j++) {
            float c = custo(a[0], b[j]);
            // Columns 0..8 of the first row each start a fresh path, so a match may begin up to 8
            // frames late; later columns are reached only by moving sideways.
            if (j <= 8) {
                d0[j] = c;
                g0[j] = 1;
            } else {
                d0[j] = d0[j - 1] + c;
                g0[j] = g0[j - 1] + 1;
            }
        }
        for (int i = 1; i < n; i++) {
            // Slope window: row i reaches columns i/2−8 through 2i+16, clamped; for i = 10 that is
            // 0..36.
            int ini = Math.max(0, i / 2 - 8), fim = Math.min(banda - 1, i * 2 + 16);
            // Resetting to INF makes cells outside this row's window unreachable from the next
            // row.
            Arrays.fill(d1, INF);
            for (int j = ini; j <= fim; j++) {
                float base = d0[j];
                int gb = g0[j];
                // On a tie the diagonal step beats the vertical one; the horizontal step wins only
                // when strictly lower.
                if (j > 0 && d0[j - 1] <= base) {
                    base = d0[j - 1];
                    gb = g0[j - 1];
                }
                if (j > 0 && d1[j - 1] < base) {
                    base = d1[j - 1];
                    gb = g1[j - 1];
                }
                if (base >= INF) continue;
                d1[j] = base + custo(a[i], b[j]);
                // g counts the cells on the chosen path, so the final cost is divided by the path
                // length.
                g1[j] = gb + 1;
            }
            float[] dt = d0;
            d0 = d1;
            d1 = dt;
            int[] gt = g0;
            g0 = g1;
            g1 = gt;
        }
        float melhor = Float.MAX_VALUE;
        int coluna = 0;
        // Free end: the path may finish at any column from 0.6·n on, choosing the lowest average
        // cost.
        for (int j = (int) (n * 0.6); j < banda; j++) {
            if (d0[j] >= INF) continue;
            float norm = d0[j] / g0[j];
            if (norm < melhor) {
                melhor = norm;
                coluna = j;
            }
        }
        return new float[]{melhor, coluna};
    }

    /**
     * Reports whether 30 or more loud 10 ms blocks follow sample index ate.
     */
    public static boolean temFala(short[] som, int ate) {
        int qN = som.length / PASSO;
        if (qN == 0) return false;
        float[] energias = new float[qN];
        float topo = 0;
        for (int q = 0; q < qN; q++) {
            double eng = 0;
            // Blocks of PASSO samples do not overlap; leftover samples past the last full block
            // are ignored.
            for (int i = q * PASSO; i < q * PASSO + PASSO; i++) eng += (double) som[i] * som[i];
            energias[q] = (float) (10 * Math.log10(eng / PASSO + 1));
            topo = Math.max(topo, energias[q]);
        }
        // Counting starts 5 blocks (50 ms) after ate, for example block 105 when ate is 16000.
        // "Loud" means within 15 dB of the loudest block anywhere in the clip, including before
        // ate.
        int ondeComeca = Math.max(0, ate / PASSO + 5), altos = 0;
        for (int q = ondeComeca; q < qN; q++) if (energias[q] > topo - 15) altos++;
        return altos >= 30;
    }

    /**
     * Returns the normalized band rows of the loud span, or null when voz finds none.
     */
    static float[][] moldeDe(short[] som) {
        Som a = analisar(som, MAX_QUADROS);
        int[] faixa = voz(a.energias);
        return faixa == null ? null : Arrays.copyOfRange(a.bandas, faixa[0], faixa[1]);
    }

    public static String conferirUma(short[] som, int n) {
        float[][] m = moldeDe(som);
        if (m == null) return "Não ouvi direito. Fale um pouco mais alto, perto do celular.";
        // At 100 frames per second this is seconds; voz's padding means accepted templates already
        // hold at least 19 frames.
        float compr = m.length / 100f;
        if (compr < 0.3f) return "Ficou muito curta. Fale a frase inteira.";
        if (compr > 2.6f) return "Ficou comprida. Fale só a frase de chamada.";
        return "";
    }

    /**
     * Returns the template on success. On failure it returns a message and the 1-based recording
     * to redo, which is the next one when fewer than three are given.
     */
    public static Aprendido aprender(List<short[]> sons) {
        if (sons.size() < 3)
            return new Aprendido(null, "Faltam chamadas: preciso de 3.", sons.size() + 1);
        float[][][] moldes = new float[sons.size()][][];
        for (int i = 0; i < sons.size(); i++) {
            String erro = conferirUma(sons.get(i), i + 1);
            if (!erro.isEmpty()) return new Aprendido(null, "A " + (i + 1) + "ª chamada: " + erro, i + 1);
            moldes[i] = moldeDe(sons.get(i));
        }
        int n = sons.size();
        float[] soma = new float[n];
        float[][] dist = new float[n][n];
        float maior = 0, total = 0;
        int pares = 0;
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++) {
                // Distances are symmetric, so each pair is computed once and mirrored.
                float d = diferenca(moldes[i], sons.get(i), moldes[j], sons.get(j));
                dist[i][j] = dist[j][i] = d;
                soma[i] += d;
                soma[j] += d;
                maior = Math.max(maior, d);
                total += d;
                pares++;
            }

        float media = total / pares;
        // A chamada suspeita é a de maior soma de distâncias às outras.
        int estranha = 0;
        for (int i = 1; i < n; i++) if (soma[i] > soma[estranha]) estranha = i;
        // Menor distância entre as chamadas restantes, sem a suspeita.
        float semEla = Float.MAX_VALUE;
        // With exactly three recordings, this leaves a single pair.
        for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++)
            if (i != estranha && j != estranha) semEla = Math.min(semEla, dist[i][j]);
        // Mean distance from the suspect to the others.
        float suspeita = soma[estranha] / (n - 1);

        // Rejects when any distance would push the threshold past LIMIAR_MAX (30/1.32 ≈ 22.7). It
        // also rejects when the suspect sits far beyond the closest remaining pair; for semEla 5
        // the limit is 9.5.
        if (maior > LIMIAR_MAX / FOLGA || suspeita > 1.8f * semEla + 0.5f) {
            int esta = estranha + 1;
            return new Aprendido(null,
                    "A " + esta + "ª chamada ficou diferente das outras. Repita só ela, do mesmo jeito.",
                    esta);
        }

        // Example: maior 10, media 8 → max(10, 9.2)·1.32 = 13.2, within [6, 30].
        float limiar = Math.max(LIMIAR_MIN, Math.min(LIMIAR_MAX, Math.max(maior, 1.15f * media) * FOLGA));
        return new Aprendido(new VozMolde(moldes, limiar), "", 0);
    }

    /**
     * Wraps each template alone with an unlimited threshold, so only the distance matters. It
     * aligns each one against the other raw recording and averages both directions, because dtw is
     * not symmetric.
     */
    static float diferenca(float[][] m1, short[] s1, float[][] m2, short[] s2) {
        VozMolde a = new VozMolde(new float[][][]{m1}, Float.MAX_VALUE);
        VozMolde b = new VozMolde(new float[][][]{m2}, Float.MAX_VALUE);
        return (a.comparar(s2).distancia + b.comparar(s1).distancia) / 2;
    }

    final float[][][] moldes;
    final float limiar;
    /**
     * Thresholds already computed by limiarPara, keyed by noise-floor bucket.
     */
    private final HashMap<Integer, Float> limiares = new HashMap<>();

    VozMolde(float[][][] moldes, float limiar) {
        this.moldes = moldes;
        this.limiar = limiar;
    }

    public float limiar() {
        return limiar;
    }

    public static float chao(short[] som) {
        return analisar(som, MAX_QUADROS).chao;
    }

    /**
     * With two or more templates, the threshold comes from the templates' own distances at this
     * floor, and the stored limiar is not used.
     */
    public float limiarPara(float chao) {
        if (moldes.length < 2) return limiar;
        // Buckets are quarter steps of ln(chao); for 0.001, ln is −6.91, ×4 rounds to −28, and the
        // templates are rebuilt with floor e^−7 ≈ 0.00091.
        int quantil = Math.round((float) Math.log(chao) * 4);
        Float feito = limiares.get(quantil);
        if (feito != null) return feito;
        float chaoN = (float) Math.exp(quantil / 4.0);
        float maior = 0, soma = 0;
        int pares = 0;
        // Every ordered pair is aligned, because alignment and mean length depend on which
        // template is the reference.
        for (int i = 0; i < moldes.length; i++)
            for (int j = 0; j < moldes.length; j++) {
                if (i == j) continue;
                float d = dtw(cep(moldes[i], 0, moldes[i].length, chaoN, moldes[i].length),
                        cep(moldes[j], 0, moldes[j].length, chaoN, moldes[i].length))[0];
                maior = Math.max(maior, d);
                soma += d;
                pares++;
            }
        // Only FOLGA is applied here; LIMIAR_MIN and LIMIAR_MAX do not bound this value.
        float l = Math.max(maior, 1.15f * (soma / pares)) * FOLGA;
        limiares.put(quantil, l);
        return l;
    }

    public int quantas() {
        return moldes.length;
    }

    /**
     * Match outcome: the distance, a 0–1 score, and the sample index where the matched phrase
     * ends.
     */
    public static final class Resultado {
        public final boolean casou;
        public final float distancia, nota;
        public final int fimAmostra;

        Resultado(boolean casou, float distancia, float nota, int fimAmostra) {
            this.casou = casou;
            this.distancia = distancia;
            this.nota = nota;
            this.fimAmostra = fimAmostra;
        }

        @Override
        public String toString() {
            return (casou ? "casou" : "nao") + String.format(Locale.ROOT, "[d=%.2f nota=%.2f fim=%d]",
                    distancia, nota, fimAmostra);
        }
    }

    /**
     * Returned by comparar when no loud span is found.
     */
    static final Resultado NADA = new Resultado(false, Float.MAX_VALUE, 0, 0);

    public Resultado comparar(short[] som) {
        Som a = analisar(som, MAX_QUADROS);
        int[] faixa = voz(a.energias);
        if (faixa == null) return NADA;
        float melhor = Float.MAX_VALUE;
        int fim = 0;
        for (float[][] m : moldes) {
            // The input runs from the loud start to the last analysed frame, not to the loud end,
            // so dtw chooses where the phrase stops.
            float[] r = dtw(cep(m, 0, m.length, a.chao, m.length),
                    cep(a.bandas, faixa[0], a.quadros(), a.chao, m.length));
            if (r[0] < melhor) {
                melhor = r[0];
                // fim is the frame just past the matched end; for a start of 20 and end column 79
                // it is 100.
                fim = faixa[0] + (int) r[1] + 1;
            }
        }
        float lim = limiarPara(a.chao);
        // Score is 1 at distances up to 0.6·lim and 0 from 1.5·lim; for lim 10 and distance 9 it
        // is 1 − 3/9 ≈ 0.67.
        float nota = Math.max(0, Math.min(1, 1 - (melhor - 0.6f * lim) / (0.9f * lim)));
        // For fim 100 this is 100·160 + 400 = 16400, capped at the clip length.
        int fimAmostra = Math.min(som.length, fim * PASSO + JANELA);
        return new Resultado(melhor <= lim, melhor, nota, fimAmostra);
    }

    /**
     * Format is "v2;limiar;count" followed by "frames;base64" per template, with floats big-endian
     * (ByteBuffer's default). Each row is expected to hold BANDAS values.
     */
    public String salvar() {
        StringBuilder s = new StringBuilder("v2;").append(limiar).append(';').append(moldes.length);
        for (float[][] m : moldes) {
            ByteBuffer buf = ByteBuffer.allocate(m.length * BANDAS * 4);
            for (float[] q : m)
                for (float v : q) buf.putFloat(v);
            s.append(';').append(m.length).append(';').append(Base64.getEncoder().encodeToString(buf.array()));
        }
        return s.toString();
    }

    public static VozMolde ler(String guardado) {
        try {
            // Any malformed input, such as a bad number, missing field, bad Base64 or too few
            // bytes, ends in the catch and yields null.
            if (guardado == null || !guardado.startsWith("v2;")) return null;
            // Base64 output never contains ';', so splitting on it recovers every field.
            String[] partes = guardado.split(";");
            float limiar = Float.parseFloat(partes[1]);
            int n = Integer.parseInt(partes[2]);
            float[][][] moldes = new float[n][][];
            for (int i = 0; i < n; i++) {
                int quadros = Integer.parseInt(partes[3 + i * 2]);
                ByteBuffer buf = ByteBuffer.wrap(Base64.getDecoder().decode(partes[4 + i * 2]));
                moldes[i] = new float[quadros][BANDAS];
                for (int q = 0; q < quadros; q++)
                    for (int m = 0; m < BANDAS; m++) moldes[i][q][m] = buf.getFloat();
            }
            return new VozMolde(moldes, limiar);
        } catch (Exception e) {
            return null;
        }
    }

    public static final class Aprendido {
        public final VozMolde molde;
        public final String erro;

        /**
         * 1-based index of the recording to redo, or 0 when learning succeeded with an empty erro.
         */
        public final int refazer;

        Aprendido(VozMolde molde, String erro, int refazer) {
            this.molde = molde;
            this.erro = erro;
            this.refazer = refazer;
        }
    }
}
