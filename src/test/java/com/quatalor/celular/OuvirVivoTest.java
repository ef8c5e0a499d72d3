/*
 * Runs live listening sessions from the page through the bridge, sending speech to the Groq
 * address saved in voz.groqEndereco and capturing each script sent to the page in a list. Each
 * test builds the activity through abrir, starts listening with vivoOuvir and polls the list for
 * the expected window.vivoVoz payload.
 */
package com.quatalor.celular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** A live session from the page, transcribed by the Groq stand-in; events via vivoVoz. */
@RunWith(RobolectricTestRunner.class)
public class OuvirVivoTest {

    final Application app = RuntimeEnvironment.getApplication();
    GroqFalso groq;
    MainActivity a;
    final List<String> eventos = new ArrayList<>();

    MainActivity.Ponte abrir(String chave) throws Exception {
        // Um celular sem reconhecedor de fala: so o Groq transcreve.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        // The tests expect the key chave to be answered with the transcript acende a luz and any
        // other key to be refused with status 401.
        groq = new GroqFalso(0, "chave", "acende a luz");
        // Written before the activity is built, because onCreate copies voz.groqEndereco into
        // Transcrever.endereco.
        VozServico.prefs(app).edit().putString("voz.groq", chave)
                .putString("voz.groqEndereco", groq.endereco()).apply();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is fetched first because it is registered on the original WebView;
        // MainActivity reads its web field at call time, so scripts sent later reach the
        // replacement below.
        MainActivity.Ponte p = MainActivityTest.ponte(a);
        // Guarda cada evento: varios podem chegar entre duas olhadas no looper.
        a.web = new WebView(a) {
            @Override public void evaluateJavascript(String js, ValueCallback<String> cb) { eventos.add(js); }
        };
        return p;
    }

    /** Espera um evento para a pagina que contenha o texto. */
    boolean evento(String texto) throws InterruptedException {
        return Microfone.esperar(() -> eventos.toString().contains(texto));
    }

    @After
    public void parar() { if (groq != null) groq.parar(); }

    @Test
    public void ouveETranscrevePeloGroq() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity.Ponte p = abrir("chave");
        Microfone.falar(1.0);
        p.vivoAbrir();
        p.vivoOuvir();
        assertTrue(evento("\"texto\":\"acende a luz\""));
        // The first event must be the ready one, and some event must report that speech was heard.
        assertTrue(eventos.get(0).contains("{\"pronto\":true"));
        assertTrue(eventos.toString().contains("{\"falou\":true"));
        assertTrue(eventos.get(0).startsWith("window.vivoVoz && window.vivoVoz("));
        p.vivoFim();
    }

    @Test
    public void chaveRecusadaViraErroEMotivo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity.Ponte p = abrir("outra");
        Microfone.falar(1.0);
        p.vivoOuvir();
        // A refused key reaches the page as erro 5 and leaves its cause in voz.motivo.
        assertTrue(evento("\"erro\":5"));
        assertEquals("Groq: Groq 401", VozServico.prefs(app).getString("voz.motivo", ""));
    }

    @Test
    public void semMicrofoneOuSemReconhecedor() throws Exception {
        // Without microphone permission the session answers erro 9; with permission but no Groq
        // key and no on-device recognizer, it answers erro 99.
        MainActivity.Ponte p = abrir("chave");
        p.vivoOuvir();
        assertTrue(evento("\"erro\":9"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VozServico.prefs(app).edit().putString("voz.groq", "").apply();
        p.vivoOuvir();
        assertTrue(evento("\"erro\":99"));
    }
}
