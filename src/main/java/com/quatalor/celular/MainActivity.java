/*
 * The app's one screen: a WebView with the assistant page. The page reaches the phone through the
 * "Quatalor" bridge (Ponte) and hears back through web.evaluateJavascript. The activity also owns
 * the TextToSpeech that speaks for the page and for the voice service.
 */
package com.quatalor.celular;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /** A tela aberta agora; o servico de voz entrega o pedido a ela. */
    static MainActivity atual;

    WebView web;
    TextToSpeech tts;
    boolean falaPronta;
    /** {"nome","atendeu"} da ligacao do lembrete, ate a pagina carregar. */
    private JSONObject ligacao;
    /** As gravacoes da frase de chamada, na ordem do treino. */
    private final List<short[]> amostras = new ArrayList<>();
    private Captura gravando;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        atual = this;
        Transcrever.endereco = prefs().getString("voz.groqEndereco", Transcrever.URL_GROQ);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new Ponte(), "Quatalor");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) { avisarLigacao(); }
        });
        setContentView(web);
        tts = new TextToSpeech(this, s -> {
            falaPronta = s == TextToSpeech.SUCCESS;
            if (falaPronta) Fala.aplicar(this, tts);
        });
        lerLigacao(getIntent());
        if (!VozServico.temMic(this))
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS}, 1);
        web.loadUrl(prefs().getString("pagina", getString(R.string.pagina)));
    }

    @Override
    protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        setIntent(it);
        lerLigacao(it);
        avisarLigacao();
    }

    private void lerLigacao(Intent it) {
        if (it == null || !it.hasExtra("ligacao")) return;
        sobreOBloqueio(true);
        try {
            ligacao = new JSONObject().put("nome", it.getStringExtra("ligacao"))
                    .put("atendeu", it.getBooleanExtra("atendeu", false));
        } catch (Exception ignored) {}
    }

    private void avisarLigacao() {
        if (ligacao == null) return;
        web.evaluateJavascript("window.celularLigacao && window.celularLigacao(" + ligacao + ")", null);
        ligacao = null;
    }

    @Override
    protected void onDestroy() {
        OuvirVivo.fimSeAberta(this);
        if (gravando != null) gravando.parar();
        tts.shutdown();
        if (atual == this) atual = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // A localizacao pedida por Celular.local segue assim que o acesso vem.
        if (code == 9 && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            try { Celular.local(this, null); } catch (Exception ignored) {}
        }
    }

    SharedPreferences prefs() { return VozServico.prefs(this); }

    void abrirAjustesDoApp() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A tela da ligacao aparece e acende sobre a tela de bloqueio. */
    void sobreOBloqueio(boolean sim) {
        setShowWhenLocked(sim);
        setTurnScreenOn(sim);
    }

    /** Entrega a pagina o pedido ouvido pelo servico de voz. */
    void pedir(String texto) {
        web.evaluateJavascript("window.pedidoVoz && window.pedidoVoz(" + JSONObject.quote(texto) + ")", null);
    }

    void falar(String texto) {
        Fala.aplicar(this, tts);
        tts.speak(texto, TextToSpeech.QUEUE_FLUSH, Fala.params(), "quatalor");
    }

    private void mandar(String js) { runOnUiThread(() -> web.evaluateJavascript(js, null)); }

    /** O que a pagina chama como window.Quatalor. */
    class Ponte {
        @JavascriptInterface public String executar(String acao, String json) {
            try {
                return Celular.executar(MainActivity.this, acao,
                        new JSONObject(json == null || json.isEmpty() ? "{}" : json)).toString();
            } catch (Exception e) {
                return erro(e);
            }
        }
        @JavascriptInterface public void lembretes(String json) {
            Lembretes.salvarEAgendar(MainActivity.this, json);
        }
        @JavascriptInterface public String vozes() { return Fala.vozes(tts); }
        @JavascriptInterface public String falaEstado() {
            return Fala.estado(MainActivity.this, tts, falaPronta);
        }
        /** O servico de voz: ligado pela pagina, ouvindo de verdade, e a ultima falha. */
        @JavascriptInterface public String servicoEstado() {
            try {
                VozServico s = VozServico.atual;
                return new JSONObject().put("ligado", prefs().getBoolean("voz.ligado", false))
                        .put("ouvindo", s != null && s.cap.viva())
                        .put("motivo", prefs().getString("voz.motivo", "")).toString();
            } catch (Exception e) { return "{}"; }
        }
        @JavascriptInterface public void falaSalvar(String json) { Fala.salvar(MainActivity.this, json); }
        @JavascriptInterface public void falaInstalar() { Fala.instalar(MainActivity.this); }
        @JavascriptInterface public void falar(String texto) { runOnUiThread(() -> MainActivity.this.falar(texto)); }
        @JavascriptInterface public void vivoAbrir() { OuvirVivo.abrir(MainActivity.this); }
        @JavascriptInterface public void vivoOuvir() { OuvirVivo.ouvir(MainActivity.this); }
        @JavascriptInterface public void vivoParar() { OuvirVivo.parar(); }
        @JavascriptInterface public void vivoFim() { OuvirVivo.fim(MainActivity.this); }
        @JavascriptInterface public String chamadaValidar(String frase) { return Chamada.validar(frase); }
        /** Guarda um ajuste lido por outras partes (voz.groq, voz.frase, voz.nome, voz.cor...). */
        @JavascriptInterface public void ajuste(String chave, String valor) {
            prefs().edit().putString(chave, valor).apply();
        }
        /** Grava a n-esima chamada do treino; a resposta vai por window.vozAmostra. */
        @JavascriptInterface public void amostra(int n) { runOnUiThread(() -> gravarAmostra(n)); }
        /** Aprende o molde com as gravacoes e o guarda para o servico. */
        @JavascriptInterface public String aprender() {
            try {
                VozMolde.Aprendido a = VozMolde.aprender(amostras);
                if (a.molde != null) prefs().edit().putString("voz.molde", a.molde.salvar()).apply();
                return new JSONObject().put("ok", a.molde != null).put("erro", a.erro)
                        .put("refazer", a.refazer).toString();
            } catch (Exception e) { return "{\"ok\":false}"; }
        }
        @JavascriptInterface public void servico(boolean ligado) {
            prefs().edit().putBoolean("voz.ligado", ligado).commit();
            if (ligado) VozServico.aposReiniciar(MainActivity.this);
            else stopService(new Intent(MainActivity.this, VozServico.class));
        }
        /** A resposta da pagina a um pedido do servico de voz: mostrada e falada. */
        @JavascriptInterface public void responder(String texto) {
            runOnUiThread(() -> VozServico.responder(texto));
        }
        /** Baixa o APK novo para o cache e abre o instalador por ArquivoProvider. */
        @JavascriptInterface public String atualizar(String endereco) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(endereco).openConnection();
                try (InputStream in = con.getInputStream();
                     OutputStream out = new FileOutputStream(new File(getCacheDir(), "quatalor-novo.apk"))) {
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                } finally { con.disconnect(); }
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse("content://com.quatalor.celular.arquivos/quatalor-novo.apk"),
                                "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
                return Celular.ok().toString();
            } catch (Exception e) {
                return erro(e);
            }
        }
        private String erro(Exception e) {
            try { return Celular.erro(String.valueOf(e.getMessage())).toString(); }
            catch (Exception ig) { return "{\"ok\":false}"; }
        }
    }

    /** Chamada de treino: o servico solta o microfone e a Captura grava em AMOSTRA. */
    private void gravarAmostra(int n) {
        if (gravando != null) gravando.parar();
        VozServico.pausarParaVivo();
        gravando = new Captura(new Captura.Ouvinte() {
            @Override public void trecho(short[] som, boolean p, long fim) {
                String erro = VozMolde.conferirUma(som, n);
                if (erro.isEmpty()) {
                    while (amostras.size() < n) amostras.add(null);
                    amostras.set(n - 1, som);
                }
                acabou(erro);
            }
            @Override public void semPedido() { acabou("Não ouvi a chamada."); }
            @Override public void falhou(String msg) { acabou(msg); }
            @Override public void nivel(float dbfs) {}
            @Override public void estado(boolean mudo) {}
            private void acabou(String erro) {
                if (gravando != null) gravando.parar();
                gravando = null;
                VozServico.voltarDoVivo();
                try {
                    mandar("window.vozAmostra && window.vozAmostra("
                            + new JSONObject().put("n", n).put("erro", erro) + ")");
                } catch (Exception ignored) {}
            }
        });
        gravando.modoAmostra(8000);
        gravando.iniciar();
    }
}
