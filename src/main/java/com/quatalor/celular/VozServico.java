/*
 * Foreground service that keeps the microphone open through a Captura. In call mode each speech
 * span is checked against the saved voice model and the call phrase; on a match the island shows
 * OUVINDO and Captura waits for the request, which is transcribed (Groq with a saved key, else the
 * system recognizer), shown as PENSANDO and handed to the page. The page's answer comes back
 * through responder: the island shows it as RESPONDENDO, it is spoken, and call mode resumes.
 */
package com.quatalor.celular;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.function.Consumer;

public class VozServico extends Service implements Captura.Ouvinte {

    static VozServico atual;

    private final Handler ui = new Handler(Looper.getMainLooper());
    Captura cap;
    Ilha ilha;
    Reconhecedor rec;

    static SharedPreferences prefs(Context c) { return Fala.prefs(c); }

    static boolean temMic(Context c) {
        return c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /** Liga o servico se a pessoa o deixou ligado e o microfone esta liberado. */
    static void aposReiniciar(Context c) {
        if (prefs(c).getBoolean("voz.ligado", false) && temMic(c))
            c.startForegroundService(new Intent(c, VozServico.class));
    }

    /** A escuta ao vivo (ou o treino) fica com o microfone. */
    static void pausarParaVivo() { if (atual != null) atual.cap.parar(); }

    static void voltarDoVivo() {
        if (atual == null) return;
        atual.cap.voltarChamada();
        atual.cap.iniciar();
    }

    /** A resposta da pagina: aparece na ilha, e falada e a escuta volta a chamada. */
    static void responder(String texto) {
        VozServico s = atual;
        if (s == null) return;
        s.ilha.mostrar(Ilha.RESPONDENDO, texto);
        if (MainActivity.atual != null) MainActivity.atual.falar(texto);
        long ms = 2000 + 70L * texto.length();
        s.ilha.esconderEm(ms);
        s.ui.postDelayed(s.cap::voltarChamada, ms);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("servico", "Escuta do Quatalor",
                NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, "servico")
                .setSmallIcon(R.drawable.notificacao)
                .setContentTitle("Quatalor ouvindo a chamada").setOngoing(true).build();
        startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        Transcrever.endereco = prefs(this).getString("voz.groqEndereco", Transcrever.URL_GROQ);
        ilha = new Ilha(this);
        rec = new Reconhecedor(this);
        cap = new Captura(this);
        atual = this;
        cap.iniciar();
    }

    @Override public int onStartCommand(Intent i, int f, int id) { return START_STICKY; }

    @Override
    public void onDestroy() {
        if (atual == this) atual = null;
        ui.removeCallbacksAndMessages(null);
        cap.parar();
        rec.destruir();
        ilha.esconder();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    // ---- Captura.Ouvinte ----
    @Override
    public void trecho(short[] som, boolean prioritario, long fim) {
        // O pedido depois da chamada.
        if (prioritario) { ouvir(som, t -> pedir(Transcrever.limparPedido(t))); return; }
        VozMolde molde = VozMolde.ler(prefs(this).getString("voz.molde", null));
        if (molde != null && !molde.comparar(som).casou) { cap.voltarChamada(); return; }
        ouvir(som, t -> {
            Chamada.Resultado r = Chamada.casar(prefs(this).getString("voz.frase", Chamada.NOME), t);
            if (!r.chamou) cap.voltarChamada();
            else if (!r.resto.isEmpty()) pedir(Transcrever.limparPedido(r.resto));
            else {
                ilha.mostrar(Ilha.OUVINDO, "");
                cap.querNivel = true;
                cap.modoPedido(fim, 8000);
            }
        });
    }

    /** Transcreve o trecho e devolve o texto ("" se nada) na thread de UI. */
    private void ouvir(short[] som, Consumer<String> fim) {
        String chave = prefs(this).getString("voz.groq", "");
        if (chave.isEmpty()) {
            rec.pcm(som, Reconhecedor.PADRAO, (r, e) -> fim.accept(r.isEmpty() ? "" : r.get(0)));
            return;
        }
        new Thread(() -> {
            String t = "";
            try { t = Transcrever.groq(chave, som, 0, som.length); }
            catch (Exception e) { prefs(this).edit().putString("voz.motivo", "Groq: " + e.getMessage()).apply(); }
            String txt = t;
            ui.post(() -> fim.accept(txt));
        }, "quatalor-servico-groq").start();
    }

    private void pedir(String t) {
        cap.querNivel = false;
        if (t.isEmpty() || MainActivity.atual == null) { ilha.esconder(); cap.voltarChamada(); return; }
        ilha.mostrar(Ilha.PENSANDO, t);
        MainActivity.atual.pedir(t);
    }

    @Override public void nivel(float dbfs) { ilha.nivel(dbfs); }

    @Override public void semPedido() { cap.querNivel = false; ilha.esconder(); cap.voltarChamada(); }

    @Override public void estado(boolean mudo) {}

    @Override public void falhou(String msg) { prefs(this).edit().putString("voz.motivo", msg).apply(); }
}
