/*
 * Drives MainActivity with Robolectric through its Quatalor bridge and checks what comes back: the
 * page URL and reminder-call events, actions run by Celular, the location that arrives after a
 * permission grant, speech settings, call-phrase training and the APK update download. Two static
 * helpers fetch the bridge object registered on the WebView and the last script the activity
 * evaluated; LembretesTest reuses the first. Results that arrive later are polled with
 * Microfone.esperar, since bridge methods such as falar and amostra go through runOnUiThread.
 */
package com.quatalor.celular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The activity, its bridge and what comes back to the page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final Application app = RuntimeEnvironment.getApplication();

    static MainActivity.Ponte ponte(MainActivity a) {
        return (MainActivity.Ponte) shadowOf(a.web).getJavascriptInterface("Quatalor");
    }

    /**
     * Only the most recent script is kept, so each assertion sees just the last event sent to the
     * page.
     */
    static String js(MainActivity a) { return shadowOf(a.web).getLastEvaluatedJavascript(); }

    @Test
    public void abreAPaginaDoAjusteEAvisaALigacaoDoLembrete() {
        VozServico.prefs(app).edit().putString("pagina", "http://localhost:9/assistente").apply();
        // The ligacao extra makes onCreate hold a pending {nome, atendeu} object and show the
        // screen over the lock screen; the object is sent only once the page finishes loading.
        Intent it = new Intent(app, MainActivity.class).putExtra("ligacao", "Remédio").putExtra("atendeu", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, it).setup();
        MainActivity a = c.get();
        ShadowWebView web = shadowOf(a.web);
        assertEquals("http://localhost:9/assistente", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("Quatalor"));
        // The test invokes onPageFinished itself so that avisarLigacao sends the pending call.
        web.getWebViewClient().onPageFinished(a.web, web.getLastLoadedUrl());
        assertEquals("window.celularLigacao && window.celularLigacao({\"nome\":\"Remédio\",\"atendeu\":true})", js(a));
        // Uma segunda ligacao com a tela aberta chega por onNewIntent.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("ligacao", "").putExtra("atendeu", false));
        // An empty name still counts, because lerLigacao checks only that the extra exists;
        // onNewIntent sends it at once because the page is already loaded.
        assertTrue(js(a).contains("{\"nome\":\"\",\"atendeu\":false}"));
        assertEquals(a, MainActivity.atual);
        // Uma ligacao ao vivo aberta termina junto com a tela.
        ponte(a).vivoAbrir();
        // Idling the main looper runs the queued main-thread work before the keep-screen-on flag
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Destroying the activity must end the live session through OuvirVivo.fimSeAberta, shut
        // TextToSpeech down and clear atual, which still points at this activity.
        c.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(shadowOf(a.tts).isShutdown());
        assertEquals(null, MainActivity.atual);
    }

    @Test
    public void executaAcoesEResponde() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject r = new JSONObject(ponte(a).executar("bateria", "{}"));
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.has("nivel"));
        // Unknown actions and unparsable JSON both come back as ok false strings, because
        // Ponte.executar catches the exception and passes it to erro.
        assertEquals("ação desconhecida", new JSONObject(ponte(a).executar("voar", "{}")).getString("erro"));
        // JSON quebrado vira erro, nao excecao na ponte.
        assertFalse(new JSONObject(ponte(a).executar("sms", "{quebrado")).getBoolean("ok"));
        r = new JSONObject(ponte(a).executar("discar", "{\"numero\":\"(11) 2345-6789\"}"));
        assertTrue(r.getBoolean("ok"));
        // The dialed URI shows the number reduced to its digits: (11) 2345-6789 becomes
        // tel:1123456789.
        assertEquals(Uri.parse("tel:1123456789"), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void localSegueQuandoAPermissaoChega() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without location permission, the local action answers pedindo and requests code 9, the
        // same code that onRequestPermissionsResult checks before calling Celular.local again.
        assertTrue(new JSONObject(ponte(a).executar("local", "{}")).getBoolean("pedindo"));
        assertEquals(9, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = a.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-23.5);
        l.setLongitude(-46.6);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        a.onRequestPermissionsResult(9, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The location reaches the page through a window.celularLocal script, possibly after a
        // delay, so the test polls for it.
        assertTrue(Microfone.esperar(() -> js(a) != null && js(a).startsWith("window.celularLocal")));
        assertTrue(js(a).contains("\"lat\":-23.5"));
    }

    @Test
    public void falaComOsAjustesSalvos() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Firing the init listener with SUCCESS sets falaPronta, which falaEstado reports as
        // pronta.
        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        MainActivity.Ponte p = ponte(a);
        p.falaSalvar("{\"velocidade\":1.3,\"voz\":\"pt-br-x\"}");
        JSONObject e = new JSONObject(p.falaEstado());
        assertTrue(e.getBoolean("pronta"));
        assertEquals(1.3, e.getDouble("velocidade"), 0.001);
        assertEquals("pt-br-x", e.getString("voz"));
        p.falar("Bom dia");
        // Ponte.falar goes through runOnUiThread, so the test waits for the spoken text instead of
        // reading it at once.
        Microfone.esperar(() -> shadowOf(a.tts).getLastSpokenText() != null);
        assertEquals("Bom dia", shadowOf(a.tts).getLastSpokenText());
    }

    @Test
    public void treinaAFraseEGuardaOMolde() throws Exception {
        // Granted before the activity is built, so onCreate skips its permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Ponte p = ponte(a);
        assertEquals("", p.chamadaValidar("Ei Quatalor"));
        assertFalse(p.chamadaValidar("Ei você").isEmpty());
        Microfone.falar(0.8);
        for (int n = 1; n <= 3; n++) {
            int esta = n;
            // An empty erro in the window.vozAmostra answer means VozMolde.conferirUma accepted
            // the take and it was stored at index n-1.
            p.amostra(n);
            assertTrue(Microfone.esperar(() -> js(a) != null && js(a).contains("{\"n\":" + esta + ",\"erro\":\"\"}")));
        }
        // After three accepted takes, aprender must build a model and save it under voz.molde,
        // which VozServico reads back with VozMolde.ler.
        assertTrue(new JSONObject(p.aprender()).getBoolean("ok"));
        VozMolde m = VozMolde.ler(VozServico.prefs(app).getString("voz.molde", null));
        assertTrue(m.comparar(Microfone.som(9, 0.8)).casou);
    }

    @Test
    public void atualizaBaixandoOApkEAbrindoOInstalador() throws Exception {
        byte[] apk = "PK apk novo".getBytes(StandardCharsets.UTF_8);
        HttpServer s = HttpServer.create(new InetSocketAddress(0), 0);
        s.createContext("/novo.apk", t -> {
            t.sendResponseHeaders(200, apk.length);
            t.getResponseBody().write(apk);
            t.close();
        });
        s.start();
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The provider is registered under the authority used in the content URI that
            // atualizar gives the installer, so the file can be read back through the resolver.
            Robolectric.setupContentProvider(ArquivoProvider.class, "com.quatalor.celular.arquivos");
            String r = ponte(a).atualizar("http://localhost:" + s.getAddress().getPort() + "/novo.apk");
            assertTrue(new JSONObject(r).getBoolean("ok"));
            Intent it = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals("application/vnd.android.package-archive", it.getType());
            assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Reading through the resolver must return the served bytes, which shows the download
            // landed where ArquivoProvider serves it.
            try (InputStream in = app.getContentResolver().openInputStream(it.getData())) {
                assertEquals("PK apk novo", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Endereco que nao responde: erro para a pagina, sem abrir o instalador.
            assertFalse(new JSONObject(ponte(a).atualizar("http://localhost:" + s.getAddress().getPort() + "/falta")).getBoolean("ok"));
        } finally {
            // Stopped in finally so the server shuts down even if an assertion fails; the /falta
            // path has no handler, so its error status makes getInputStream throw and atualizar
            // answers ok false.
            s.stop(0);
        }
    }
}
