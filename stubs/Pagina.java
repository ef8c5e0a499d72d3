/*
 * Stand-in for the assistant web page, the host that calls the app's bridge; this machine has no
 * page and no phone, so the run is under Robolectric. main builds the real MainActivity the way a
 * call-style reminder opens it, then calls window.Quatalor as the page would and prints each
 * return value and each JavaScript the app runs back in the page.
 */
package com.quatalor.celular;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Pagina {

    public static void main(String[] a) {
        Result r = JUnitCore.runClasses(Pagina.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private MainActivity act;
    private ShadowWebView web;
    private String ultimoJs;

    /** Chama um metodo da ponte, como window.Quatalor.metodo(...), e mostra o que voltou. */
    Object ponte(String metodo, Object... args) throws Exception {
        Object p = web.getJavascriptInterface("Quatalor");
        for (Method m : p.getClass().getMethods())
            if (m.getName().equals(metodo) && m.getParameterCount() == args.length) {
                Object r = m.invoke(p, args);
                System.out.println("Quatalor." + metodo + Arrays.toString(args) + (r == null ? "" : " = " + r));
                return r;
            }
        throw new NoSuchMethodException(metodo);
    }

    /** Mostra o JavaScript que o app mandou a pagina desde a ultima vez. */
    boolean js() {
        String s = web.getLastEvaluatedJavascript();
        if (s == null || s.equals(ultimoJs)) return false;
        System.out.println("  pagina <- " + (ultimoJs = s));
        return true;
    }

    @Test
    public void roteiro() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent it = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ligacao", "Hora do remedio").putExtra("atendeu", true);
        // O motor de fala do aparelho: uma voz em portugues, e o aviso de pronto.
        ShadowTextToSpeech.addVoice(new Voice("pt-br-x-local", new Locale("pt", "BR"),
                Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "BR"));
        act = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        shadowOf(act.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        web = shadowOf(act.web);
        System.out.println("pagina carregada: " + web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(act.web, web.getLastLoadedUrl());
        js();

        ponte("executar", "bateria", "{}");
        ponte("executar", "lanterna", "{\"ligar\":true}");
        ponte("executar", "voar", "{}");

        ponte("vozes");
        ponte("falaSalvar", "{\"velocidade\":1.2,\"tom\":0.9}");
        ponte("falaEstado");
        ponte("servicoEstado");
        ponte("falar", "Bom dia");
        Microfone.esperar(() -> shadowOf(act.tts).getLastSpokenText() != null);
        System.out.println("  falado: " + shadowOf(act.tts).getLastSpokenText());

        ponte("chamadaValidar", "Quatalor");
        Microfone.falar(0.8);
        for (int n = 1; n <= 3; n++) {
            ponte("amostra", n);
            Microfone.esperar(this::js);
        }
        ponte("aprender");
        act.finish();
    }
}
