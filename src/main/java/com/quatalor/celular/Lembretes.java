/*
 * Receives reminder alarms, boot broadcasts and the call-decline action. It turns a JSON list of
 * reminders, kept under "lembretes" in the "quatalor" preferences, into AlarmManager alarms.
 * salvarEAgendar stores the list, and agendar rebuilds every alarm from it, one PendingIntent per
 * array position. When an alarm fires, onReceive shows either an alarm-style notification or a
 * full-screen call-style notification, then calls agendar again so repeating reminders move to
 * their next time. Each channel is created lazily, right before the notification that needs it.
 */
package com.quatalor.celular;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lembrete que TOCA como despertador + auto-agendamento (sobrevive a reboot). */
public class Lembretes extends BroadcastReceiver {
    /**
     * Channel id for ordinary reminders. Android fixes a channel's sound and vibration once the
     * channel exists on a device, so edits to canal() do not reach phones that already have this
     * id.
     */
    static final String CANAL = "alarmes";

    /** Canal de importancia alta, com som de alarme e que fura o "nao perturbe". */
    static void canal(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // The early return means the channel is built once per install; later calls only pay for
        // the lookup.
        if (nm.getNotificationChannel(CANAL) != null) return;
        NotificationChannel ch = new NotificationChannel(CANAL,
                "Lembretes que tocam", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Lembretes do Quatalor com som de despertador");
        // som de alarme; sem ele, o de notificacao
        Uri sino = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (sino == null) sino = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        ch.setSound(sino, aa);
        ch.enableVibration(true);
        // The pattern alternates off and on in milliseconds: no delay, then three 600 ms buzzes
        // separated by 400 ms pauses.
        ch.setVibrationPattern(new long[]{0, 600, 400, 600, 400, 600});
        ch.setBypassDnd(true);  // fura "nao perturbe"
        nm.createNotificationChannel(ch);
    }

    // ---- agendamento (AlarmManager) ----
    static void salvarEAgendar(Context c, String json) {
        // A null list is stored as "[]", so agendar then cancels every alarm and schedules none.
        c.getSharedPreferences("quatalor", Context.MODE_PRIVATE).edit()
                .putString("lembretes", json == null ? "[]" : json).apply();
        agendar(c);
    }

    /**
     * Cancela os alarmes anteriores e agenda cada lembrete pendente. Com alarme
     * exato permitido usa AlarmClockInfo (como despertador); sem ele, entrega
     * aproximada.
     */
    static void agendar(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The same "[]" default covers a device where nothing was saved yet.
        String json = c.getSharedPreferences("quatalor", Context.MODE_PRIVATE).getString("lembretes", "[]");
        try {
            // limpa alarmes anteriores (ate 200 slots)
            for (int i = 0; i < 200; i++) {
                // PendingIntent matching ignores extras, so this bare intent with the same action
                // and component finds the alarm created below for slot i, whatever its text was.
                Intent it = new Intent(c, Lembretes.class).setAction(ACAO);
                PendingIntent pi = PendingIntent.getBroadcast(c, i, it,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
                // FLAG_NO_CREATE yields null when slot i was never used, so only existing alarms
                // are cancelled. Cancelling the PendingIntent itself keeps the next lookup from
                // finding it again.
                if (pi != null) { am.cancel(pi); pi.cancel(); }
            }
            // A parse error here, or any exception below, lands in the empty catch: old alarms are
            // already cancelled and nothing new is scheduled.
            JSONArray arr = new JSONArray(json);
            // Android 12+ pode negar alarme exato; nesse caso setAlarmClock
            // lancaria SecurityException, entao usa a entrega aproximada.
            boolean exato = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
            // no maximo 200 lembretes
            for (int i = 0; i < arr.length() && i < 200; i++) {
                JSONObject o = arr.getJSONObject(i);
                if (o.optBoolean("feito")) continue; // ja tocou — nao reagenda
                // Entries whose modo is "relogio" never get an alarm from this method.
                if ("relogio".equals(o.optString("modo"))) continue;
                JSONArray da = o.optJSONArray("dias");
                int[] dias = null;
                // Missing or non-numeric entries in "dias" become -1, which QuandoLembrete.casaDia
                // matches with no weekday.
                if (da != null) { dias = new int[da.length()]; for (int j = 0; j < da.length(); j++) dias[j] = da.optInt(j, -1); }
                // proxima returns -1 for anything it cannot place. For example, hora "07:30" with
                // empty data and no dias gives the next 07:30 after now.
                long t = QuandoLembrete.proxima(o.optString("hora", ""),
                        o.optString("data", ""), dias, System.currentTimeMillis());
                if (t < 0) continue; // data passada / hora invalida: nao agenda
                Intent it = new Intent(c, Lembretes.class)
                        .setAction(ACAO)
                        .putExtra("texto", o.optString("texto", "Lembrete"))
                        .putExtra("ligacao", o.optBoolean("ligacao"));
                // Request code i ties the alarm to the reminder's array position, matching the
                // cancel loop above. FLAG_UPDATE_CURRENT replaces the text and ligacao extras of a
                // slot that still exists.
                PendingIntent pi = PendingIntent.getBroadcast(c, i, it,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (exato) {
                    // aparece como despertador do sistema
                    Intent show = new Intent(c, MainActivity.class);
                    // Tapping the system's upcoming-alarm indicator opens MainActivity; each
                    // reminder uses request code 900 plus its index.
                    PendingIntent view = PendingIntent.getActivity(c, 900 + i, show,
                            PendingIntent.FLAG_IMMUTABLE);
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, view), pi);
                } else {
                    // sem permissao de alarme exato: entrega aproximada
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
                }
            }
        } catch (Exception ignore) {}
    }

    /**
     * Three routes: boot rebuilds alarms and resumes the voice service, RECUSAR stops the call
     * notification, and anything else is a fired reminder.
     */
    @Override
    public void onReceive(Context c, Intent intent) {
        // reagenda todos apos o celular reiniciar
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // AlarmManager alarms do not survive a reboot, so every alarm is rebuilt from the
            // stored list.
            agendar(c);
            VozServico.aposReiniciar(c);
            return;
        }
        // "Recusar" da notificacao de ligacao: so some a chamada
        if (RECUSAR.equals(intent.getAction())) {
            pararLigacao(c);
            return;
        }
        // agendar always sets this extra, falling back to "Lembrete"; null only comes from an
        // intent built elsewhere.
        String texto = intent.getStringExtra("texto");

        // LIGACAO: notificacao de chamada em tela cheia, no canal proprio
        if (intent.getBooleanExtra("ligacao", false)) {
            tocarLigacao(c, texto);
        } else {
            canal(c);
            // toque no corpo -> abre o Quatalor
            PendingIntent abrir = PendingIntent.getActivity(c, 999,
                    new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = new Notification.Builder(c, CANAL)
                    .setSmallIcon(R.drawable.notificacao)
                    .setContentTitle("\u23f0 " + (texto == null ? "Lembrete" : texto))
                    .setContentText("Lembrete do Quatalor \u00b7 toque para abrir")
                    .setAutoCancel(true).setContentIntent(abrir).setCategory(Notification.CATEGORY_ALARM);
            Notification n = b.build();
            n.flags |= Notification.FLAG_INSISTENT; // repete o som ate o usuario ver
            // The id is the current time modulo 100000 (a clock ending in ...123456 ms gives
            // 23456), so successive reminders normally get separate notifications. A failure such
            // as a missing notification permission is swallowed.
            try { c.getSystemService(NotificationManager.class).notify((int)(System.currentTimeMillis() % 100000), n); }
            catch (Exception ignore) { /* sem permissao de notificacao: nao quebra */ }
        }
        // After a daily reminder fires, today's time is no longer after now, so proxima moves it
        // to the next matching day. A dated reminder whose moment passed gets -1 and is not
        // rescheduled.
        agendar(c); // recalcula os proximos (diarios)
    }

    // ---- LIGACAO: "me liga as 7" toca como ligacao de verdade ----
    static final String CANAL_LIG = "ligacoes";
    static final String RECUSAR = "com.quatalor.celular.RECUSAR";
    /**
     * A single fixed id means a new call replaces one that is still ringing, and pararLigacao can
     * cancel it by id alone.
     */
    static final int ID_LIG = 4242;

    static void canalLigacao(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Same create-once rule as canal(): the settings below only apply on the first creation.
        if (nm.getNotificationChannel(CANAL_LIG) != null) return;
        NotificationChannel ch = new NotificationChannel(CANAL_LIG,
                "Ligações do Quatalor", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Quando você pede \"me liga às 7\", o Quatalor toca como uma ligação");
        Uri som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (som == null) som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        ch.setSound(som, aa);
        ch.enableVibration(true);
        // Longer buzzes than reminders: three of 1000 ms with 800 ms pauses.
        ch.setVibrationPattern(new long[]{0, 1000, 800, 1000, 800, 1000});
        ch.setBypassDnd(true); // fura "nao perturbe", como ligacao real
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    static void tocarLigacao(Context c, String nome) {
        canalLigacao(c);
        // An empty name makes the text below fall back to the generic "Atender" prompt.
        if (nome == null) nome = "";
        // o corpo abre o Quatalor na tela da ligacao sem atender; "Atender" abre ja atendendo
        Intent semAtender = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("ligacao", nome).putExtra("atendeu", false);
        Intent sim = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("ligacao", nome).putExtra("atendeu", true);
        // The two activity intents differ only in extras, which PendingIntent matching ignores.
        // They therefore need distinct codes (4243 and 4244); with one code, FLAG_UPDATE_CURRENT
        // would give both the same "atendeu" value.
        PendingIntent pAbrir = PendingIntent.getActivity(c, 4243, semAtender,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pAtender = PendingIntent.getActivity(c, 4244, sim,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Decline comes back to this receiver with action RECUSAR, which onReceive routes to
        // pararLigacao.
        PendingIntent pRecusar = PendingIntent.getBroadcast(c, 4245,
                new Intent(c, Lembretes.class).setAction(RECUSAR),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, CANAL_LIG)
                .setSmallIcon(R.drawable.notificacao)
                .setContentTitle("\uD83D\uDCDE Audur está te ligando")
                .setContentText(nome.isEmpty() ? "Toque em Atender para conversar" : nome)
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pAbrir)
                .setFullScreenIntent(pAbrir, true) // acende a tela (se a permissao deixar)
                .addAction(new Notification.Action.Builder(null, "Recusar", pRecusar).build())
                .addAction(new Notification.Action.Builder(null, "Atender", pAtender).build());
        // The system removes the notification after 60 seconds, which also ends the insistent
        // ringing if nobody answers.
        b.setTimeoutAfter(60_000);
        Notification n = b.build();
        n.flags |= Notification.FLAG_INSISTENT;
        try { c.getSystemService(NotificationManager.class).notify(ID_LIG, n); }
        catch (Exception ignore) {}
    }

    /**
     * Cancels only the call notification, by ID_LIG; alarm-style reminders stay.
     */
    static void pararLigacao(Context c) {
        try { c.getSystemService(NotificationManager.class).cancel(ID_LIG); }
        catch (Exception ignore) {}
    }

    /**
     * Action on every reminder alarm. agendar's cancel loop finds old alarms only because this
     * string and the component match exactly.
     */
    static final String ACAO = "com.quatalor.celular.LEMBRETE";
}
