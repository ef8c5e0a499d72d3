/*
 * Tests Transcrever's packing of a PCM slice into a WAV file, its removal of a leading greeting
 * and call word from a transcript, and its Groq request against a local GroqFalso server on a free
 * port.
 */
package com.quatalor.celular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranscreverTest {

    /**
     * Reads a little-endian 32-bit header field starting at byte p.
     */
    static int int32(byte[] w, int p) {
        return (w[p] & 0xff) | (w[p + 1] & 0xff) << 8 | (w[p + 2] & 0xff) << 16 | (w[p + 3] & 0xff) << 24;
    }

    @Test
    public void wavDoTrecho() {
        short[] pcm = new short[16010];
        pcm[5] = 0x1234;
        pcm[6] = -2;
        // Samples 5 up to 16005 are 16000 samples, so 32000 data bytes plus a 44-byte header give
        // 32044; the RIFF size at offset 4 is 32044 - 8 = 32036, the rate at 24 is 16000 and the
        // data size at 40 is 32000.
        byte[] w = Transcrever.wav(pcm, 5, 16005);
        assertEquals(32044, w.length);
        assertEquals("RIFF", new String(w, 0, 4));
        assertEquals(32036, int32(w, 4));
        assertEquals(16000, int32(w, 24));
        assertEquals(32000, int32(w, 40));
        // Samples are little-endian: 0x1234 becomes 34 12 and -2 (0xFFFE) becomes FE FF.
        assertEquals(0x34, w[44]);
        assertEquals(0x12, w[45]);
        assertEquals((byte) 0xFE, w[46]);
        assertEquals((byte) 0xFF, w[47]);
        // An end before the start yields only the 44-byte header.
        assertEquals(44, Transcrever.wav(pcm, 9, 3).length);
    }

    @Test
    public void limpaAChamadaDoInicio() {
        assertEquals("acende a luz", Transcrever.limparPedido("Ei Quatalor, acende a luz"));
        assertEquals("toca música", Transcrever.limparPedido("oi áudio, toca música"));
        assertEquals("abre o mapa", Transcrever.limparPedido("hey dur! abre o mapa"));
        // Leading spaces and punctuation alone are also dropped.
        assertEquals("abre", Transcrever.limparPedido(" ... abre"));
        // A word that merely begins with the name is kept whole.
        assertEquals("Quatalorzinho abre", Transcrever.limparPedido("Quatalorzinho abre"));
        assertEquals("", Transcrever.limparPedido(null));
    }

    @Test
    public void groqPeloSubstituto() throws Exception {
        // Port 0 lets the system pick a free port; each request gets the next transcript, so the
        // second call receives the prompt text itself.
        GroqFalso g = new GroqFalso(0, "chave", " que horas são ", "Pedido para o assistente Quatalor.");
        try {
            // endereco is static, so the finally block restores it or later tests would still hit
            // this server.
            Transcrever.endereco = g.endereco();
            short[] som = Microfone.som(1, 0.5);
            // Surrounding spaces are trimmed from the returned text.
            assertEquals("que horas são", Transcrever.groq("chave", som, 0, som.length));
            // O modelo so repetiu o prompt: nao houve pedido.
            assertEquals("", Transcrever.groq("chave", som, 0, som.length));
            try {
                // A wrong key makes the server answer 401, which groq turns into an
                // IllegalStateException.
                Transcrever.groq("errada", som, 0, som.length);
                throw new AssertionError();
            } catch (IllegalStateException e) {
                assertEquals("Groq 401", e.getMessage());
            }
        } finally {
            g.parar();
            Transcrever.endereco = Transcrever.URL_GROQ;
        }
    }
}
