/*
 * Turns a slice of 16 kHz mono 16-bit PCM into a WAV file, posts it as a multipart form to a
 * speech-to-text HTTP endpoint and returns the recognised Portuguese text. groq calls wav, builds
 * the body with campo around a fresh boundary, sends it and reads the JSON reply. limparPedido is
 * separate text cleanup that strips the assistant's wake phrase from a transcript.
 */
package com.quatalor.celular;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class Transcrever {
    static final String URL_GROQ = "https://api.groq.com/openai/v1/audio/transcriptions";
    static final String MODELO = "whisper-large-v3-turbo";
    /** Para onde groq envia; o ajuste "voz.groqEndereco" troca, URL_GROQ sem ele. */
    static String endereco = URL_GROQ;

    /* WAV 16 kHz mono PCM 16 bits com as amostras de ini até fim. */
    static byte[] wav(short[] pcm, int ini, int fim) {
        // An empty or reversed range gives zero samples and a header-only file; ini and fim must
        // lie within pcm. One second, ini 0 to fim 16000, gives 32000 data bytes, a 32044-byte
        // array and a RIFF size of 32036.
        int amostras = Math.max(0, fim - ini);
        int dados = amostras * 2;
        byte[] w = new byte[44 + dados];
        escrever(w, 0, "RIFF");
        int32(w, 4, 36 + dados);
        escrever(w, 8, "WAVEfmt ");
        // The 44-byte header holds a 16-byte fmt chunk, format 1 (PCM), 1 channel, 16000 Hz, a
        // byte rate of 16000 × 2 = 32000, a block align of 2 and 16 bits per sample.
        int32(w, 16, 16);
        int16(w, 20, 1);
        int16(w, 22, 1);
        int32(w, 24, 16000);
        int32(w, 28, 32000);
        int16(w, 32, 2);
        int16(w, 34, 16);
        escrever(w, 36, "data");
        int32(w, 40, dados);
        for (int i = 0; i < amostras; i++) {
            short v = pcm[ini + i];
            // Samples are stored low byte first, as WAV requires.
            w[44 + i * 2] = (byte) v;
            w[44 + i * 2 + 1] = (byte) (v >> 8);
        }
        return w;
    }

    private static void escrever(byte[] w, int pos, String s) {
        // Each char becomes one byte, so only ASCII tags fit here.
        for (int i = 0; i < s.length(); i++) w[pos + i] = (byte) s.charAt(i);
    }

    private static void int32(byte[] w, int pos, int v) {
        // Little-endian, with the low byte at pos.
        w[pos] = (byte) v;
        w[pos + 1] = (byte) (v >> 8);
        w[pos + 2] = (byte) (v >> 16);
        w[pos + 3] = (byte) (v >> 24);
    }

    private static void int16(byte[] w, int pos, int v) {
        w[pos] = (byte) v;
        w[pos + 1] = (byte) (v >> 8);
    }

    /* Envia o trecho à API e devolve o texto falado.
     * Bloqueante: chame fora da thread principal.
     * @throws em erro de rede ou resposta de erro do servidor */
    static String groq(String chave, short[] pcm, int ini, int fim) throws Exception {
        byte[] wav = wav(pcm, ini, fim);
        // The boundary changes per request, taken from the nanosecond clock.
        String limite = "----quatalor" + System.nanoTime();
        HttpURLConnection con = (HttpURLConnection) new URL(endereco).openConnection();
        try {
            // 8 s to connect and 20 s to wait for data.
            con.setConnectTimeout(8000);
            con.setReadTimeout(20000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Authorization", "Bearer " + chave);
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + limite);

            // The body is built in memory so its exact length is known for the fixed-length
            // streaming below.
            ByteArrayOutputStream corpo = new ByteArrayOutputStream();
            campo(corpo, limite, "model", MODELO);
            campo(corpo, limite, "language", "pt");
            campo(corpo, limite, "temperature", "0");
            campo(corpo, limite, "response_format", "json");
            campo(corpo, limite, "prompt", "Pedido para o assistente Quatalor.");
            corpo.write(("--" + limite + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"pedido.wav\"\r\n"
                    + "Content-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            corpo.write(wav);
            corpo.write(("\r\n--" + limite + "--\r\n").getBytes(StandardCharsets.UTF_8));

            con.setFixedLengthStreamingMode(corpo.size());
            try (OutputStream out = con.getOutputStream()) {
                corpo.writeTo(out);
            }

            int codigo = con.getResponseCode();
            // Error replies arrive on the error stream, which may be null; it is still drained
            // before the status becomes an exception.
            InputStream entrada = codigo >= 400 ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream resposta = new ByteArrayOutputStream();
            byte[] pedaco = new byte[4096];
            if (entrada != null) {
                int n;
                while ((n = entrada.read(pedaco)) > 0) resposta.write(pedaco, 0, n);
                entrada.close();
            }
            if (codigo >= 400) throw new IllegalStateException("Groq " + codigo);

            // A reply without a text field yields an empty string.
            String texto = new JSONObject(resposta.toString("UTF-8")).optString("text", "").trim();
            /* Se a resposta repete o prompt, não houve pedido falado. */
            if (texto.toLowerCase(Locale.ROOT).contains("pedido para o assistente")) return "";
            return texto;
        } finally {
            con.disconnect();
        }
    }

    private static void campo(ByteArrayOutputStream corpo, String limite, String nome, String valor)
            throws Exception {
        corpo.write(("--" + limite + "\r\n"
                + "Content-Disposition: form-data; name=\"" + nome + "\"\r\n\r\n"
                + valor + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /* Tira do início a chamada ao assistente ("ei quatalor", "hey dur",
     * "oi áudio" e variações) e a pontuação que a segue. */
    public static String limparPedido(String s) {
        if (s == null) return "";
        String t = s.trim();
        // Case-insensitive Unicode match of an optional greeting (ei, ey, hey, oi) plus
        // separators, then quatalor or a dur or dúr stem with an optional au, o, a or al before it
        // and an optional e after, or else a greeting followed by audio or áudio, all followed by
        // spaces or punctuation. In "Ei Quatalor, acende a luz", "Ei", " ", "Quatalor" and ", "
        // match, leaving "acende a luz".
        t = t.replaceFirst("(?iu)^(((e[iy]|h?ey|oi)[\\s,.!]+)?((au|o|a|al)?d[uú]r(e)?|quatalor)|(e[iy]|h?ey|oi)[\\s,.!]+[aá]udio)[\\s,.!?…-]+", "");
        // Leading punctuation is stripped even when no wake phrase matched.
        t = t.replaceFirst("^[\\s,.!?…-]+", "");
        return t.trim();
    }
}
