/*
 * Stand-in for Groq's speech-to-text endpoint (POST /openai/v1/audio/transcriptions), so runs and
 * tests never reach the real service. It checks the Bearer key, reads the multipart form, needs
 * the model field and a WAV file part, and answers {"text": ...} with the transcripts it was given
 * at start, one per request, the last one repeating. Start it with:
 * java stubs/GroqFalso.java 8090 chave-teste "acende a luz"
 */
package com.quatalor.celular;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GroqFalso {
    static final String CAMINHO = "/openai/v1/audio/transcriptions";
    private final HttpServer servidor;
    /** O que as transcricoes devolvem, em ordem; a ultima se repete. */
    volatile String[] textos;
    /** Quantos pedidos chegaram. */
    volatile int pedidos;

    public GroqFalso(int porta, String chave, String... textos) throws IOException {
        this.textos = textos;
        servidor = HttpServer.create(new InetSocketAddress(porta), 0);
        servidor.createContext(CAMINHO, t -> responder(t, chave));
        servidor.start();
    }

    public String endereco() {
        return "http://localhost:" + servidor.getAddress().getPort() + CAMINHO;
    }

    public void parar() { servidor.stop(0); }

    private void responder(HttpExchange t, String chave) throws IOException {
        byte[] pedido = t.getRequestBody().readAllBytes();
        String texto = textos[Math.min(pedidos++, textos.length - 1)];
        Map<String, byte[]> partes = partes(t.getRequestHeaders().getFirst("Content-Type"), pedido);
        byte[] wav = partes.get("file");
        int codigo = 200;
        String resposta;
        if (!("Bearer " + chave).equals(t.getRequestHeaders().getFirst("Authorization"))) {
            codigo = 401;
            resposta = erro("Invalid API Key", "invalid_api_key");
        } else if (!partes.containsKey("model")) {
            codigo = 400;
            resposta = erro("model is required", "invalid_request_error");
        } else if (wav == null || wav.length < 44 || !"RIFF".equals(ascii(wav, 0)) || !"WAVE".equals(ascii(wav, 8))) {
            codigo = 400;
            resposta = erro("file must be a WAV audio file", "invalid_request_error");
        } else {
            resposta = "{\"text\":" + texto(texto) + "}";
        }
        byte[] b = resposta.getBytes(StandardCharsets.UTF_8);
        t.getResponseHeaders().set("Content-Type", "application/json");
        t.sendResponseHeaders(codigo, b.length);
        try (OutputStream out = t.getResponseBody()) { out.write(b); }
    }

    private static String ascii(byte[] b, int ini) { return new String(b, ini, 4, StandardCharsets.ISO_8859_1); }

    private static String erro(String msg, String code) {
        return "{\"error\":{\"message\":" + texto(msg) + ",\"type\":\"invalid_request_error\",\"code\":"
                + texto(code) + "}}";
    }

    /** Uma string JSON entre aspas (java puro: o launcher de um arquivo nao tem org.json). */
    private static String texto(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /** As partes do multipart/form-data, pelo nome, com os bytes de cada uma. */
    static Map<String, byte[]> partes(String tipo, byte[] corpo) {
        Map<String, byte[]> m = new HashMap<>();
        int b = tipo == null ? -1 : tipo.indexOf("boundary=");
        if (b < 0) return m;
        String s = new String(corpo, StandardCharsets.ISO_8859_1);
        for (String parte : s.split(Pattern.quote("--" + tipo.substring(b + 9)))) {
            int cab = parte.indexOf("\r\n\r\n");
            Matcher nome = Pattern.compile("name=\"([^\"]*)\"").matcher(parte);
            if (cab < 0 || !nome.find() || nome.start() > cab) continue;
            String dados = parte.substring(cab + 4, Math.max(cab + 4, parte.length() - 2));
            m.put(nome.group(1), dados.getBytes(StandardCharsets.ISO_8859_1));
        }
        return m;
    }

    public static void main(String[] a) throws Exception {
        System.out.println(new GroqFalso(Integer.parseInt(a[0]), a[1],
                java.util.Arrays.copyOfRange(a, 2, a.length)).endereco());
    }
}
