/*
 * Runs VozServico under Robolectric with Microfone feeding synthetic speech, a local GroqFalso
 * server doing the transcription and MainActivity hosting the page that receives requests.
 * preparar points the service's preferences at that server before the activity is built, and each
 * test must call Microfone.falar before creating the service so the AudioRecord it opens hears the
 * phrases. Tests then poll the main looper with Microfone.esperar and inspect the Ilha overlay,
 * the page's last JavaScript and the TTS shadow; parar destroys the service and stops the server.
 */
package com.quatalor.celular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The voice service from the call word to the spoken answer, through the Groq stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VozServicoTest {

    final Application app = RuntimeEnvironment.getApplication();
    GroqFalso groq;
    MainActivity a;
    ServiceController<VozServico> servico;

    @Before
    public void preparar() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The Ilha overlay is only added if drawing over other apps is allowed; ilha() depends on
        // it.
        ShadowSettings.setCanDrawOverlays(true);
        groq = new GroqFalso(0, "chave", "Quatalor, acende a luz");
        // The key and server address live in the service's preferences, which is how it reaches
        // this server instead of the real one.
        VozServico.prefs(app).edit().putString("voz.groq", "chave")
                .putString("voz.groqEndereco", groq.endereco()).apply();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void parar() {
        // Only some tests build the service, so it may still be null.
        if (servico != null) servico.destroy();
        groq.parar();
    }

    Ilha.Vista ilha() {
        // Finds the Ilha view among the windows added to the WindowManager, or null if it was
        // never shown.
        List<View> vs = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        for (View v : vs) if (v instanceof Ilha.Vista) return (Ilha.Vista) v;
        return null;
    }

    boolean pedido(String texto) {
        // True only when the page's last evaluated JavaScript is exactly the pedidoVoz call with
        // this text, inserted unescaped.
        return ("window.pedidoVoz && window.pedidoVoz(\"" + texto + "\")").equals(MainActivityTest.js(a));
    }

    @Test
    public void chamadaComPedidoVaiAPaginaEARespostaEFalada() throws Exception {
        Microfone.falar(0.8);
        servico = Robolectric.buildService(VozServico.class).create();
        // The transcript "Quatalor, acende a luz" loses its call word, and the page gets only the
        // request while the island shows PENSANDO.
        assertTrue(Microfone.esperar(() -> pedido("acende a luz")));
        assertEquals(Ilha.PENSANDO, ilha().estado);
        // The page's answer moves the island to RESPONDENDO and is spoken by TTS.
        MainActivityTest.ponte(a).responder("Luz acesa");
        // Not asserted; if it times out, the next two assertions fail instead.
        Microfone.esperar(() -> ilha().estado == Ilha.RESPONDENDO);
        assertEquals("Luz acesa", ilha().texto);
        assertEquals("Luz acesa", shadowOf(a.tts).getLastSpokenText());
    }

    @Test
    public void soONomeAbreAEscutaDoPedido() throws Exception {
        // The first phrase transcribes to the name alone, so the service listens again, and the
        // second gives the request; two requests reach the server.
        groq.textos = new String[]{"Quatalor", "Ei Quatalor, que horas são?"};
        Microfone.falar(0.8, 1.2);
        servico = Robolectric.buildService(VozServico.class).create();
        assertTrue(Microfone.esperar(() -> pedido("que horas são?")));
        assertEquals(2, groq.pedidos);
        assertEquals(Ilha.PENSANDO, ilha().estado);
    }

    @Test
    public void vozQueNaoCasaComOMoldeNemETranscrita() throws Exception {
        VozMolde m = VozMolde.aprender(Arrays.asList(Microfone.som(1, 1.5), Microfone.som(2, 1.5),
                Microfone.som(3, 1.5))).molde;
        VozServico.prefs(app).edit().putString("voz.molde", m.salvar()).apply();
        // The template was learned from 1.5 s takes, so the 0.8 s phrase does not match and is
        // never sent; only the 1.5 s one is transcribed, giving one request.
        Microfone.falar(0.8, 1.5);
        servico = Robolectric.buildService(VozServico.class).create();
        assertTrue(Microfone.esperar(() -> pedido("acende a luz")));
        assertEquals(1, groq.pedidos);
    }

    @Test
    public void aPaginaLigaEDesligaOServico() {
        MainActivityTest.ponte(a).servico(true);
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(VozServico.class.getName(), it.getComponent().getClassName());
        MainActivityTest.ponte(a).servico(false);
        assertEquals(VozServico.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The default true makes the assertion fail if the key was never written.
        assertTrue(!VozServico.prefs(app).getBoolean("voz.ligado", true));
    }

    @Test
    public void aPaginaLeOEstadoDoServicoEOMotivoDaFalha() throws Exception {
        MainActivity.Ponte p = MainActivityTest.ponte(a);
        p.servico(true);
        JSONObject e = new JSONObject(p.servicoEstado());
        assertTrue(e.getBoolean("ligado"));
        // Before the service exists it is switched on but not yet listening, with no failure
        // reason.
        assertFalse(e.getBoolean("ouvindo"));
        assertEquals("", e.getString("motivo"));
        // A wrong key makes the server answer 401, and the service stores that as voz.motivo.
        VozServico.prefs(app).edit().putString("voz.groq", "chave-errada").apply();
        Microfone.falar(0.8);
        servico = Robolectric.buildService(VozServico.class).create();
        assertTrue(new JSONObject(p.servicoEstado()).getBoolean("ouvindo"));
        assertTrue(Microfone.esperar(() -> VozServico.prefs(app).contains("voz.motivo")));
        assertEquals("Groq: Groq 401", new JSONObject(p.servicoEstado()).getString("motivo"));
    }

    @Test
    public void reconhecedorQueNaoSeCriaAvisaOErro() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        Reconhecedor rec = new Reconhecedor(app);
        // -1 marks a callback that never ran.
        int[] erros = {-1, -1};
        rec.pcm(new short[16000], Reconhecedor.APARELHO, (r, e) -> erros[0] = e);
        rec.mic(1000, Reconhecedor.APARELHO, null, (r, e) -> erros[1] = e);
        // With on-device recognition unavailable, pcm and mic both report ERRO_INTERNO through
        // their callbacks.
        assertEquals(Reconhecedor.ERRO_INTERNO, erros[0]);
        assertEquals(Reconhecedor.ERRO_INTERNO, erros[1]);
    }
}
