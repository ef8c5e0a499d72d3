/*
 * Stand-in for the phone's microphone under Robolectric, which has none. Each AudioRecord that
 * Captura opens reads the phrases given to falar: quiet room noise, then for each phrase a voiced
 * sound made here from a harmonic series near 140 Hz (a little different on each recording), then
 * quiet again for good. Nothing is recorded or fetched.
 */
package com.quatalor.celular;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;

final class Microfone {

    /** Cada gravacao sai um pouco diferente, como a voz de uma pessoa. */
    private static int vez;

    /** Cada AudioRecord aberto daqui em diante ouve estas frases, de tantos segundos cada. */
    static void falar(double... segundos) {
        // O Robolectric pede a fonte a cada leitura: cada AudioRecord guarda a sua.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> fontes =
                Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(r -> fontes.computeIfAbsent(r, x -> new ShadowAudioRecord.AudioRecordSource() {
            final short[] som = som(++vez, segundos);
            final Random ruido = new Random(7);
            int pos;

            @Override public int readInShortArray(short[] b, int ini, int n, boolean bloqueia) {
                for (int i = 0; i < n; i++, pos++)
                    b[ini + i] = pos < som.length ? som[pos] : (short) (ruido.nextGaussian() * 30);
                try { Thread.sleep(2); } catch (InterruptedException ignored) {}
                return n;
            }
        }));
    }

    /** Silencio de 0,6 s, e cada frase seguida de 1,2 s de silencio; o tom varia com a vez. */
    static short[] som(int vez, double... segundos) {
        int total = 9600;
        for (double s : segundos) total += (int) (s * 16000) + 19200;
        short[] som = new short[total];
        Random ruido = new Random(vez);
        double f0 = 134 + 4 * (vez % 4);
        int pos = 9600;
        for (double s : segundos) {
            int n = (int) (s * 16000);
            for (int i = 0; i < n; i++) {
                double t = i / 16000.0, v = 0;
                // Vogais que mudam ao longo da frase: o peso das harmonicas gira devagar.
                for (int k = 1; k <= 20; k++)
                    v += Math.sin(2 * Math.PI * f0 * k * t) / k * (1 + Math.sin(k * 0.7 + t * 9));
                som[pos + i] = (short) (2500 * v * Math.sin(Math.PI * i / n));
            }
            pos += n + 19200;
        }
        for (int i = 0; i < total; i++) som[i] += (short) (ruido.nextGaussian() * 30);
        return som;
    }

    /** Roda a fila da thread principal ate a condicao valer (ou 10 s). */
    static boolean esperar(BooleanSupplier pronto) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pronto.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }
}
