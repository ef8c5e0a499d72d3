/*
 * Handles the text-to-speech settings for Android's TextToSpeech: voice name, rate, pitch and
 * provider, kept in the "quatalor" SharedPreferences. aplicar sets Portuguese, picks a voice and
 * stores a problem code, which estado later reports alongside the volume and saved settings. vozes
 * lists the selectable voices as JSON, and salvar writes settings received as JSON, clamping rate
 * and pitch through limitar. instalar opens the system screens for missing voice data.
 */
package com.quatalor.celular;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ajustes de fala do celular: voz, velocidade, tom e provedor. Sem voz
 * escolhida pelo usuario, usa a melhor voz instalada em portugues do Brasil.
 */
final class Fala {
    private Fala() {}

    /** A escolha do usuario, guardada nas preferencias. */
    static final String P_VOZ = "fala.voz";
    static final String P_VEL = "fala.velocidade";
    static final String P_TOM = "fala.tom";
    static final String P_PROV = "fala.provedor";

    /**
     * Every setting here lives in this one private preferences file.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("quatalor", Context.MODE_PRIVATE);
    }

    /** Poe o idioma em portugues e aplica a voz escolhida pelo nome ou, sem
     * ela, a melhor voz pt-BR instalada. Devolve um codigo de problema:
     * "" = tudo bem, "sem-portugues", "falta-dados". */
    static String aplicar(Context ctx, TextToSpeech tts) {
        // Starting from LANG_NOT_SUPPORTED makes a throwing setLanguage end as "sem-portugues".
        int r = TextToSpeech.LANG_NOT_SUPPORTED;
        try { r = tts.setLanguage(new Locale("pt", "BR")); } catch (Exception ignored) {}
        // A negative result means failure, so plain Portuguese without a country is tried next.
        if (r < 0) { try { r = tts.setLanguage(new Locale("pt")); } catch (Exception ignored) {} }
        String problema = r < 0
                ? (r == TextToSpeech.LANG_MISSING_DATA ? "falta-dados" : "sem-portugues")
                : "";
        SharedPreferences p = prefs(ctx);
        String voz = p.getString(P_VOZ, "");
        try {
            Voice melhor = null;
            Voice escolhida = null;
            Set<Voice> vs = tts.getVoices();
            if (vs != null) for (Voice v : vs) {
                // The saved voice is found by name whatever its locale, even when the language
                // check failed.
                if (!voz.isEmpty() && voz.equals(v.getName())) escolhida = v;
                // With a language problem no automatic pick is made; only the saved voice can be
                // applied.
                if (!problema.isEmpty()) continue;
                if (v.getLocale() == null || !"pt".equals(v.getLocale().getLanguage())
                        || !"BR".equals(v.getLocale().getCountry())) continue;
                if (v.getFeatures() != null && v.getFeatures().contains("notInstalled")) continue;
                // The highest nota wins; on a tie the first voice seen is kept, because the
                // comparison is strict.
                if (melhor == null || nota(v) > nota(melhor)) melhor = v;
            }
            if (escolhida != null) tts.setVoice(escolhida);
            else if (melhor != null) tts.setVoice(melhor);
        } catch (Exception ignored) {}
        try {
            tts.setSpeechRate(limitar(p.getFloat(P_VEL, 0.95f)));
            tts.setPitch(limitar(p.getFloat(P_TOM, 1.0f)));
        } catch (Exception ignored) {}
        // The code is stored so estado can report it without querying the engine.
        p.edit().putString("fala.problema", problema).apply();
        return problema;
    }

    /** Vale pela qualidade; voz que precisa de rede perde 1 ponto. */
    static int nota(Voice v) {
        // Quality times 10 minus 1, so a network voice loses only to an offline voice of equal
        // quality; e.g. quality 400 scores 4000 offline and 3999 with network.
        return v.getQuality() * 10 - (v.isNetworkConnectionRequired() ? 1 : 0);
    }

    static float limitar(float v) {
        // Clamps to the range 0.5 to 2.0, e.g. 3.0 becomes 2.0; it is applied both when saving and
        // when applying.
        return Math.max(0.5f, Math.min(2.0f, v));
    }

    /** Parametros da fala: toca no fluxo de musica. */
    static Bundle params() {
        Bundle b = new Bundle();
        // Speech plays on the music stream, whose volume is the one estado reports.
        b.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
        return b;
    }

    /** Vozes em portugues e em ingles do Reino Unido, em JSON. */
    static String vozes(TextToSpeech tts) {
        JSONArray a = new JSONArray();
        try {
            Set<Voice> vs = tts.getVoices();
            if (vs != null) for (Voice v : vs) {
                Locale lo = v.getLocale();
                if (lo == null) continue;
                // Both two- and three-letter language codes are accepted.
                boolean pt = "pt".equals(lo.getLanguage()) || "por".equals(lo.getLanguage());
                /* Voz inglesa do Reino Unido tambem entra na lista. */
                boolean gb = ("en".equals(lo.getLanguage()) || "eng".equals(lo.getLanguage()))
                        && ("GB".equals(lo.getCountry()) || "GBR".equals(lo.getCountry()));
                if (!pt && !gb) continue;
                // A voice with no feature set counts as installed.
                boolean pronta = v.getFeatures() == null
                        || !v.getFeatures().contains("notInstalled");
                a.put(new JSONObject()
                        .put("nome", v.getName())
                        .put("idioma", lo.toLanguageTag())
                        .put("pt", pt)
                        .put("qualidade", v.getQuality())
                        .put("rede", v.isNetworkConnectionRequired())
                        .put("instalada", pronta));
            }
        } catch (Exception ignored) {}
        return a.toString();
    }

    /** Motor, volume e ajustes de fala, em JSON. */
    static String estado(Context ctx, TextToSpeech tts, boolean pronta) {
        try {
            SharedPreferences p = prefs(ctx);
            AudioManager am = ctx.getSystemService(AudioManager.class);
            // -1 marks that no AudioManager was available.
            int vol = am == null ? -1 : am.getStreamVolume(AudioManager.STREAM_MUSIC);
            return new JSONObject()
                    .put("pronta", pronta)
                    .put("motor", tts == null ? "" : String.valueOf(tts.getDefaultEngine()))
                    .put("problema", pronta ? p.getString("fala.problema", "") : "sem-motor")
                    .put("volume", vol)
                    .put("voz", p.getString(P_VOZ, ""))
                    .put("velocidade", p.getFloat(P_VEL, 0.95f))
                    .put("tom", p.getFloat(P_TOM, 1.0f))
                    .put("provedor", p.getString(P_PROV, "celular"))
                    .toString();
        } catch (Exception e) {
            // Any failure while building the JSON yields an empty object.
            return "{}";
        }
    }

    static void salvar(Context ctx, String json) {
        try {
            JSONObject o = new JSONObject(json);
            SharedPreferences.Editor ed = prefs(ctx).edit();
            // Only keys present in the input are written, and other settings keep their value;
            // invalid JSON changes nothing.
            if (o.has("voz")) ed.putString(P_VOZ, o.optString("voz", "").trim());
            if (o.has("velocidade"))
                ed.putFloat(P_VEL, limitar((float) o.optDouble("velocidade", 0.95)));
            if (o.has("tom"))
                ed.putFloat(P_TOM, limitar((float) o.optDouble("tom", 1.0)));
            if (o.has("provedor")) ed.putString(P_PROV, o.optString("provedor", "celular"));
            ed.apply();
        } catch (Exception ignored) {}
    }

    /** Abre o instalador de voz do sistema, ou os ajustes de fala se ele faltar. */
    static void instalar(Context ctx) {
        try {
            // The engine's data installer comes first; if starting it throws, the speech settings
            // screen is tried, and a second failure is ignored.
            ctx.startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            try {
                ctx.startActivity(new Intent("com.android.settings.TTS_SETTINGS")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
        }
    }
}
