/*
 * Turns named actions into phone operations, answering each with a JSON object whose "ok" field
 * tells success. executar switches on the action name and hands the request to one static method;
 * most of them call a system service directly or build an Intent for abrir, which starts it in a
 * new task and turns a launch failure into an error reply. Contacts and location may return at
 * once while a permission dialog or settings screen opens, and location answers later by running
 * JavaScript in the activity's web view. The only shared state is the pair of static flashlight
 * fields.
 */
package com.quatalor.celular;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As ações que mexem no telefone — lanterna, timer, volume,
 * mídia, mapa, contatos, bateria, não-perturbe, apps.
 *
 * Toda ação responde JSON: falha esperada vira
 * {"ok":false,"erro":"..."} em vez de derrubar quem pediu.
 */
final class Celular {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Celular() {
    }

    // A lanterna não diz sozinha se ligou: outro app pode
    // ligá-la. Mantemos o último estado vindo do callback de
    // torch-mode; pra decidir o toggle é o que a gente tem.
    static boolean lanternaLigada;
    /**
     * Set the first time lanterna registers the torch callback, so later calls reuse that one
     * listener instead of adding another.
     */
    private static boolean ouvindoLanterna;

    // ─── entrada/saída ──────────────────────────────────────

    /** Despacha uma ação pelo nome e devolve o JSON de resposta. */
    static JSONObject executar(MainActivity act, String a, JSONObject j) throws Exception {
        // Exceptions thrown inside an action are not caught here; they propagate to the caller. An
        // unknown or misspelled name reaches default and returns an error reply rather than
        // throwing.
        switch (a) {
            case "lanterna": return lanterna(act, j);
            case "timer": return timer(act, j);
            case "volume": return volume(act, j);
            case "midia": return midia(act, j);
            case "bateria": return bateria(act);
            case "naoPerturbe": return naoPerturbe(act, j);
            case "whatsapp": return whatsapp(act, j);
            // The number is reduced to digits and '+' first, so "(11) 2345-6789" becomes
            // "smsto:1123456789"; the message rides in the sms_body extra.
            case "sms":
                // Deixa o texto na caixa; quem envia é a pessoa.
                return abrir(act, new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("smsto:" + soNumero(j.optString("numero"))))
                        .putExtra("sms_body", j.optString("texto")));
            case "ligacao": return ligacao(act, j);
            case "discar":
                // Abre o discador já no número; quem aperta chamar é a pessoa.
                return abrir(act, new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + soNumero(j.optString("numero")))));
            case "contatos": return contatos(act, j);
            case "local": return local(act, j);
            case "rota": return rota(act, j);
            case "ajustes": return ajustes(act, j);
            // A missing video key reads as false through optBoolean, so the still-photo action is
            // the default.
            case "camera":
                return abrir(act, new Intent(j.optBoolean("video")
                        ? MediaStore.INTENT_ACTION_VIDEO_CAMERA
                        : MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
            case "abrirApp": return abrirApp(act, j);
            case "apps": return apps(act);
            case "evento": return evento(act, j);
            // Wrapping the send Intent in a chooser makes the system list the share targets
            // instead of going straight to a default app.
            case "compartilhar":
                return abrir(act, Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, j.optString("texto")), "Compartilhar"));
            default: return erro("ação desconhecida");
        }
    }

    /**
     * Base reply that successful actions extend with their own fields; put returns the same
     * object, so calls chain.
     */
    static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    /**
     * Error reply shape; several callers add a flag such as ajustes, semPedir, pedindo or
     * desligada so the page can tell why it failed.
     */
    static JSONObject erro(String m) throws Exception {
        return new JSONObject().put("ok", false).put("erro", m);
    }

    /**
     * Keeps only digits and '+', so "+55 (11) 2345-6789" becomes "+551123456789"; null or a string
     * without digits gives an empty string, which callers still put into their URI.
     */
    static String soNumero(String n) {
        return n == null ? "" : n.replaceAll("[^0-9+]", "");
    }

    /** Abre o Intent; se nenhum app atende, vira erro. */
    static JSONObject abrir(MainActivity act, Intent it) throws Exception {
        try {
            // addFlags changes the Intent passed in and launches it in a new task; any exception,
            // such as no app resolving the Intent, becomes an error reply instead of propagating
            // to executar.
            act.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return ok();
        } catch (Exception e) {
            return erro("nenhum app do celular abre isso");
        }
    }

    // ─── ferramentas ────────────────────────────────────────

    /** Lanterna: sem dizer a ação, vira o estado que a gente acha que tá. */
    static JSONObject lanterna(MainActivity act, JSONObject j) throws Exception {
        // Picks the first camera id that reports a flash; if none does, the action fails before
        // any callback is registered or torch state changed.
        CameraManager cm = (CameraManager) act.getSystemService(Context.CAMERA_SERVICE);
        String alvo = null;
        for (String id : cm.getCameraIdList()) {
            Boolean flash = cm.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flash != null && flash) {
                alvo = id;
                break;
            }
        }
        if (alvo == null) return erro("este celular não tem lanterna");
        // The static flag makes this registration happen once; later calls rely on the same
        // callback to keep lanternaLigada current.
        if (!ouvindoLanterna) {
            ouvindoLanterna = true;
            cm.registerTorchCallback(new CameraManager.TorchCallback() {
                @Override
                public void onTorchModeChanged(String id, boolean ligada) {
                    lanternaLigada = ligada; // seja quem for que ligou, a gente vê
                }
            }, null);
        }
        // An explicit ligar wins; without it the request toggles, so lanternaLigada false turns
        // the torch on.
        boolean ligar = j.has("ligar") ? j.optBoolean("ligar") : !lanternaLigada;
        cm.setTorchMode(alvo, ligar);
        // Recorded right away instead of waiting for the callback, so a second toggle sent
        // immediately still sees the new state.
        lanternaLigada = ligar;
        return ok().put("ligada", ligar);
    }

    /** Timer: o app de relógio conta e avisa. O SKIP_UI já sobe contando. */
    static JSONObject timer(MainActivity act, JSONObject j) throws Exception {
        // A missing or non-numeric segundos reads as 0 and is rejected; 86400 seconds, one day, is
        // the largest accepted.
        int seg = j.optInt("segundos");
        if (seg < 1 || seg > 86400) return erro("tempo inválido");
        Intent it = new Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_LENGTH, seg)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        String rotulo = j.optString("texto");
        // The label is added only when non-empty, since optString returns an empty string for a
        // missing key.
        if (!rotulo.isEmpty()) it.putExtra(AlarmClock.EXTRA_MESSAGE, rotulo);
        return abrir(act, it);
    }

    /**
     * Música: pausar/tocar/próxima/anterior via "tecla de mídia"
     * fantasma (ACTION_DOWN+UP, como o fone). Cai no app
     * que tá com o áudio, sem abrir tela nenhuma.
     */
    static JSONObject midia(MainActivity act, JSONObject j) throws Exception {
        AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        int tecla;
        // A missing acao defaults to tocar_pausar, and any unknown value also lands on the
        // play/pause key through default.
        switch (j.optString("acao", "tocar_pausar")) {
            case "proxima": tecla = KeyEvent.KEYCODE_MEDIA_NEXT; break;
            case "anterior": tecla = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
            case "pausar": tecla = KeyEvent.KEYCODE_MEDIA_PAUSE; break;
            case "tocar": tecla = KeyEvent.KEYCODE_MEDIA_PLAY; break;
            // estado only reads whether audio is playing and sends no key.
            case "estado": return ok().put("tocando", am.isMusicActive());
            default: tecla = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        }
        // Both events carry the same uptime timestamp and are sent as a press followed by a
        // release, the pair a headset button produces.
        long t = SystemClock.uptimeMillis();
        am.dispatchMediaKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, tecla, 0));
        am.dispatchMediaKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, tecla, 0));
        return ok().put("tocando", am.isMusicActive());
    }

    /** Volume da mídia, em % (música/vídeo). */
    static JSONObject volume(MainActivity act, JSONObject j) throws Exception {
        AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        final int flags = AudioManager.FLAG_SHOW_UI;
        final int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Only one of mudo, nivel and passo is applied, checked in that order; with none of them
        // the call just reports the current level.
        if (j.has("mudo")) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    j.optBoolean("mudo") ? AudioManager.ADJUST_MUTE
                            : AudioManager.ADJUST_UNMUTE, flags);
        } else if (j.has("nivel")) {
            // The percent is clamped to 0..100 and scaled to the stream's steps: with max 15 and
            // nivel 50, 15*50/100 = 7.5 rounds to 8.
            int n = Math.max(0, Math.min(100, j.optInt("nivel")));
            am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * n / 100f), flags);
        } else if (j.has("passo")) {
            // At most five steps each way: passo -7 gives five ADJUST_LOWER calls, and passo 0
            // does nothing. The UI flag goes only with the first step, so the slider is shown
            // once.
            int p = Math.min(5, Math.abs(j.optInt("passo")));
            for (int i = 0; i < p; i++) am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    j.optInt("passo") > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    i == 0 ? flags : 0);
        }
        // The level is converted back to percent, so it may differ from what was asked: 8 of 15
        // steps reads back as round(53.3) = 53.
        return ok()
                .put("nivel", Math.round(100f * am.getStreamVolume(AudioManager.STREAM_MUSIC) / max))
                .put("mudo", am.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    /** Bateria em %, se está carregando e quanto falta pra encher. */
    static JSONObject bateria(MainActivity act) throws Exception {
        // nivel is the battery capacity property, in percent.
        BatteryManager bm = (BatteryManager) act.getSystemService(Context.BATTERY_SERVICE);
        JSONObject r = ok()
                .put("nivel", bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
                .put("carregando", bm.isCharging());
        long falta = bm.computeChargeTimeRemaining(); // ms até 100%, -1 se não dá pra estimar
        // Only positive estimates are reported, in whole minutes truncated by integer division:
        // 5,400,000 ms gives 90, and anything under a minute gives 0.
        if (falta > 0) r.put("cheiaEmMin", falta / 60000);
        return r;
    }

    /**
     * Modo não-perturbe (DND). Sem acesso, manda a pessoa
     * pra tela de "acesso às notificações", que é onde o
     * sistema deixa um app mexer em DND. Sem `ligar`, alterna.
     */
    static JSONObject naoPerturbe(MainActivity act, JSONObject j) throws Exception {
        NotificationManager nm =
                (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without policy access the filter cannot be set, so the settings screen is opened and the
        // reply carries ajustes; the result of abrir itself is ignored.
        if (!nm.isNotificationPolicyAccessGranted()) {
            abrir(act, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            return erro("sem permissão").put("ajustes", true);
        }
        // Toggle rule: only the ALL filter counts as off, so any other filter (priority, alarms,
        // none) is treated as on and a toggle goes back to ALL.
        boolean ligar = j.has("ligar") ? j.optBoolean("ligar")
                : nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL;
        // Turning on always selects PRIORITY, never the stricter filters.
        nm.setInterruptionFilter(ligar ? NotificationManager.INTERRUPTION_FILTER_PRIORITY
                : NotificationManager.INTERRUPTION_FILTER_ALL);
        return ok().put("ligado", ligar);
    }

    /**
     * Abre uma conversa do WhatsApp (ou Business) pelo link wa.me,
     * com o texto já na caixa. Se um deles estiver instalado, o
     * setPackage leva o link direto pra ele.
     */
    static JSONObject whatsapp(MainActivity act, JSONObject j) throws Exception {
        // The plus sign is dropped, leaving only digits for the link path. A 10 or 11 digit number
        // is taken as national: "(11) 2345-6789" becomes 1123456789 and then 551123456789; 12 or
        // more digits pass through unchanged.
        String n = soNumero(j.optString("numero")).replace("+", "");
        if (n.length() >= 10 && n.length() <= 11) n = "55" + n; // nacional sem DDI, presume Brasil
        Uri uri = Uri.parse("https://wa.me/" + n
                + "?text=" + Uri.encode(j.optString("texto")));
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // Checks the two package names in order; getPackageInfo throws when a package is absent,
        // and the first one found pins the Intent. If neither is installed the link stays unpinned
        // and opens in whatever handles the URL.
        for (String pkg : new String[]{"com.whatsapp", "com.whatsapp.w4b"}) {
            try {
                act.getPackageManager().getPackageInfo(pkg, 0);
                it.setPackage(pkg);
                break;
            } catch (Exception noApp) {
            }
        }
        return abrir(act, it);
    }

    /**
     * Ligação: `{parar:true}` cancela o toque, `{fim:true}` desfaz
     * a tela por cima do bloqueio. Responde se o app pode usar
     * tela cheia (no Android 14+ isso precisa de permissão).
     */
    static JSONObject ligacao(MainActivity act, JSONObject j) throws Exception {
        // Both flags can come in one request and each is handled on its own; the reply is sent
        // even when neither is set.
        if (j.optBoolean("parar")) Lembretes.pararLigacao(act);
        // Posted to the UI thread and not awaited, so the reply may go out before it runs.
        if (j.optBoolean("fim")) act.runOnUiThread(() -> act.sobreOBloqueio(false));
        // Below API 34 full-screen intents need no separate grant, so tela is true without asking
        // the system.
        boolean tela = Build.VERSION.SDK_INT < 34
                || ((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE))
                .canUseFullScreenIntent();
        return ok().put("tela", tela);
    }

    /**
     * Contatos: acha nome + número na agenda, com ou sem acento.
     * Permissão pedida sob demanda; `semPedir` só consulta.
     */
    static JSONObject contatos(MainActivity act, JSONObject j) throws Exception {
        // Without permission there are three outcomes: semPedir only reports; a repeated request
        // the system would no longer show sends the person to app settings; otherwise the dialog
        // opens and the reply says pedindo without waiting for the answer.
        if (act.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (j.optBoolean("semPedir")) return erro("sem permissão").put("semPedir", true);
            // 2ª vez pedindo e o sistema não quer mais mandar a janela: vai pros Ajustes.
            if (act.prefs().getBoolean("cel.pediuContatos", false)
                    && !act.shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS)) {
                act.abrirAjustesDoApp();
                return erro("sem permissão").put("ajustes", true);
            }
            // Saved before the dialog is shown, so the next call without permission can tell a
            // first request from a refused one.
            act.prefs().edit().putBoolean("cel.pediuContatos", true).apply();
            act.runOnUiThread(() -> act.requestPermissions(
                    new String[]{android.Manifest.permission.READ_CONTACTS}, 8));
            return erro("sem permissão").put("pedindo", true);
        }
        // Search text and names both go through semAcento, so matching is a case- and
        // accent-insensitive substring test; an empty nome returns an empty list without querying.
        String busca = semAcento(j.optString("nome"));
        JSONArray achados = new JSONArray();
        if (!busca.isEmpty()) {
            // No selection or sort is passed: every phone row is read and filtered here, and a
            // contact with several numbers yields several entries.
            Cursor c = act.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.LABEL},
                    null, null, null);
            if (c != null) try {
                // Stops after 40 matches; rows arrive in the provider's order since no sort is
                // given.
                while (c.moveToNext() && achados.length() < 40) {
                    String nome = c.getString(0);
                    if (nome == null || !semAcento(nome).contains(busca)) continue;
                    // Rótulo humano (celular/casa/trabalho) em vez do tipo cru.
                    CharSequence tipo = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                            act.getResources(), c.getInt(2), c.getString(3));
                    achados.put(new JSONObject()
                            .put("nome", nome)
                            .put("numero", c.getString(1))
                            .put("tipo", String.valueOf(tipo)));
                }
            } finally { c.close(); }
        }
        return ok().put("contatos", achados);
    }

    /** Minúsculas sem acento — a busca casa "joao" com "João". */
    static String semAcento(String s) {
        // NFD splits accented letters into base letter plus combining mark, and \p{M} removes the
        // marks: " João " becomes "Joao " and then "joao" after lowercasing and trimming.
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String n = Normalizer.normalize(s == null ? "" : s,
                Normalizer.Form.NFD);
        return n.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Localização: último fix recente ou um fix novo do sensor,
     * mais geocoding reverso, tudo no telefone. A resposta chega
     * depois na página por window.celularLocal; aqui só volta
     * `esperando` ou o erro.
     */
    static JSONObject local(MainActivity act, JSONObject j) throws Exception {
        // Either the fine or the coarse permission is enough to continue.
        boolean fina = act.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean aproximada = act.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!fina && !aproximada) {
            // Unlike the other actions, j is null-checked here.
            if (j != null && j.optBoolean("semPedir")) {
                return erro("sem permissão").put("semPedir", true);
            }
            // 2ª vez pedindo e o sistema não quer mais mandar a janela
            // ("não perguntar de novo") -> vai pros Ajustes, no app.
            if (act.prefs().getBoolean("cel.pediuLocal", false)
                    && !act.shouldShowRequestPermissionRationale(
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                act.abrirAjustesDoApp();
                return erro("sem permissão").put("ajustes", true);
            }
            // Saved before requesting so a later call can detect a dialog the system no longer
            // shows; that rationale check looks only at the fine permission.
            act.prefs().edit().putBoolean("cel.pediuLocal", true).apply();
            // Both permissions are asked for together; the reply goes out at once, and
            // MainActivity resumes the lookup once access is granted.
            act.runOnUiThread(() -> act.requestPermissions(
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, 9));
            return erro("sem permissão").put("pedindo", true);
        }
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        // Serviço de localização desligado não é "sem permissão": avisa à parte.
        if (!lm.isLocationEnabled()) return erro("localização desligada").put("desligada", true);
        // Scans only enabled providers and keeps the newest cached fix by timestamp; a provider
        // that throws SecurityException is skipped.
        Location melhor = null;
        for (String p : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (melhor == null || l.getTime() > melhor.getTime())) melhor = l;
            } catch (SecurityException ignorar) {
            }
        }
        // Fix com menos de 5 minutos serve; senão pede um novo.
        if (melhor != null && System.currentTimeMillis() - melhor.getTime() < 300_000) {
            // Geocoding blocks, so even a cached fix is answered from a new thread and the call
            // returns esperando at once.
            final Location m = melhor;
            new Thread(() -> responderLocal(act, m)).start();
            return ok().put("esperando", true);
        }
        // Prefers the network provider when it is enabled and otherwise uses GPS.
        String prov = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        // The cached fix, possibly null, is the fallback when a fresh request yields nothing or is
        // refused.
        final Location ultimo = melhor;
        act.runOnUiThread(() -> {
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    // From API 30 one current fix is requested with no cancellation signal; a null
                    // result falls back to ultimo, so the page gets the old fix or the not-found
                    // error.
                    lm.getCurrentLocation(prov, null, act.getMainExecutor(), l ->
                            new Thread(() -> responderLocal(act, l != null ? l : ultimo)).start());
                } else {
                    // Before API 30 a single update is requested and delivered on the main looper;
                    // the empty methods only satisfy the listener interface.
                    lm.requestSingleUpdate(prov, new LocationListener() {
                        public void onLocationChanged(Location l) {
                            new Thread(() -> responderLocal(act, l)).start();
                        }

                        public void onProviderEnabled(String p) {
                        }

                        public void onProviderDisabled(String p) {
                        }

                        public void onStatusChanged(String p, int s, Bundle b) {
                        }
                    }, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                // A permission lost between the check and the request lands here and answers with
                // the cached fix.
                new Thread(() -> responderLocal(act, ultimo)).start();
            }
        });
        return ok().put("esperando", true);
    }

    /** Monta o resultado e devolve quieto pra página (fora da UI thread). */
    static void responderLocal(MainActivity act, Location loc) {
        JSONObject r = new JSONObject();
        // Any exception, including a failing Geocoder, is swallowed after whatever was already
        // put, so coordinates alone still reach the page.
        try {
            if (loc == null) {
                r.put("ok", false).put("erro", "não achei a localização");
            } else {
                r.put("ok", true)
                        .put("lat", loc.getLatitude())
                        .put("lon", loc.getLongitude())
                        .put("precisao", Math.round(loc.getAccuracy()));
                // Geocoder do sistema (precisa de serviço de geocoding no ar). Falha = coordenadas só.
                List<Address> end = new Geocoder(act, new Locale("pt", "BR"))
                        .getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                // Only the first address is asked for; org.json's put drops a key whose value is
                // null, so fields the geocoder leaves empty are simply absent.
                if (end != null && !end.isEmpty()) {
                    Address e = end.get(0);
                    // cidade falls back to the sub-administrative area when the locality is
                    // missing.
                    r.put("endereco", e.getAddressLine(0))
                            .put("rua", e.getThoroughfare())
                            .put("numero", e.getSubThoroughfare())
                            .put("bairro", e.getSubLocality())
                            .put("cidade", e.getLocality() != null ? e.getLocality() : e.getSubAdminArea())
                            .put("estado", e.getAdminArea());
                }
            }
        } catch (Exception ignorar) {
        }
        // r's string form is a JSON literal placed as the argument; the && guard makes the call do
        // nothing when the page has not defined celularLocal.
        String js = "window.celularLocal && window.celularLocal(" + r + ")";
        // The script is run on the UI thread; with web null the answer is dropped.
        act.runOnUiThread(() -> {
            if (act.web != null) act.web.evaluateJavascript(js, null);
        });
    }

    /** Rota no Maps do próprio telefone (link google.navigation:). */
    static JSONObject rota(MainActivity act, JSONObject j) throws Exception {
        // An empty or missing destino fails before any Intent is built.
        String destino = j.optString("destino");
        if (destino.isEmpty()) return erro("sem destino");
        // Mode letters: a_pe gives w, bicicleta b, transporte r, and anything else, including no
        // modo, d.
        String modo = j.optString("modo"), mode =
                "a_pe".equals(modo) ? "w" : "bicicleta".equals(modo) ? "b"
                : "transporte".equals(modo) ? "r" : "d";
        JSONObject r = abrir(act, new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + Uri.encode(destino) + "&mode=" + mode)));
        // The first reply is kept only if it launched; otherwise the result of the geo: fallback
        // is returned, which may itself be an error.
        if (r.optBoolean("ok")) return r;
        // Sem o Maps: cai num mapa genérico, do jeito que casar.
        return abrir(act, new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=" + Uri.encode(destino))));
    }

    /**
     * Ajustes: cada assunto leva à tela dele. Wi-Fi, internet e som
     * abrem o painel flutuante; Bluetooth, tela e localização, a tela
     * cheia dos ajustes; o resto, os ajustes gerais.
     */
    static JSONObject ajustes(MainActivity act, JSONObject j) throws Exception {
        // A missing or unknown qual opens the general settings screen.
        String s = j.optString("qual");
        String acao = "wifi".equals(s) ? Settings.Panel.ACTION_WIFI
                : "internet".equals(s) ? Settings.Panel.ACTION_INTERNET_CONNECTIVITY
                : "som".equals(s) ? Settings.Panel.ACTION_VOLUME
                : "bluetooth".equals(s) ? Settings.ACTION_BLUETOOTH_SETTINGS
                : "tela".equals(s) ? Settings.ACTION_DISPLAY_SETTINGS
                : "localizacao".equals(s) ? Settings.ACTION_LOCATION_SOURCE_SETTINGS
                : Settings.ACTION_SETTINGS;
        return abrir(act, new Intent(acao));
    }

    /** Abre um app instalado pelo nome do pacote. */
    static JSONObject abrirApp(MainActivity act, JSONObject j) throws Exception {
        // A null launch Intent, for a package that is absent or has no launcher activity, becomes
        // the error.
        Intent it = act.getPackageManager().getLaunchIntentForPackage(j.optString("pacote"));
        if (it == null) return erro("app não instalado");
        return abrir(act, it);
    }

    /** Lista os apps do lançador, menos este. */
    static JSONObject apps(MainActivity act) throws Exception {
        PackageManager pm = act.getPackageManager();
        JSONArray arr = new JSONArray();
        // Each launcher activity is one entry, so an app with several launcher icons appears more
        // than once; this app's own package is skipped by name.
        for (ResolveInfo ri : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            if (act.getPackageName().equals(ri.activityInfo.packageName)) continue;
            arr.put(new JSONObject()
                    .put("nome", String.valueOf(ri.loadLabel(pm)))
                    .put("pacote", ri.activityInfo.packageName));
        }
        return ok().put("apps", arr);
    }

    /** Evento na agenda: o app de calendário monta, a pessoa confirma. */
    static JSONObject evento(MainActivity act, JSONObject j) throws Exception {
        // fim defaults to one hour after inicio (3,600,000 ms). Without inicio, ini is 0 and
        // neither time extra is set, leaving the times to the calendar app.
        long ini = j.optLong("inicio"), fim = j.optLong("fim", ini + 3600000);
        Intent it = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, j.optString("titulo"));
        if (ini > 0) it.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, ini)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, fim);
        // diaTodo adds the all-day flag on top of any times already set.
        if (j.optBoolean("diaTodo")) it.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        String local = j.optString("local");
        if (!local.isEmpty())
            it.putExtra(CalendarContract.Events.EVENT_LOCATION, local);
        return abrir(act, it);
    }
}
