/*
 * Tests the reminder flow with Robolectric. The page's JSON goes through the activity's bridge to
 * Lembretes, which schedules alarms. Replaying an alarm's saved intent into Lembretes.onReceive
 * posts notifications, a decline intent removes the call notification, and a boot broadcast
 * re-arms the alarms and restarts the voice service. The shadow AlarmManager and
 * NotificationManager are read at each step.
 */
package com.quatalor.celular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Reminders saved by the page, fired, declined and re-armed after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class LembretesTest {

    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager am = app.getSystemService(AlarmManager.class);
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Test
    public void salvaDisparaRecusaEReagendaNoBoot() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Of the four entries, only the 07:30 one is expected to be armed; the entries marked
        // feito, modo relogio or with hour 25:00 must produce no AlarmManager alarm.
        MainActivityTest.ponte(a).lembretes("[{\"hora\":\"07:30\",\"texto\":\"Remédio\",\"ligacao\":true},"
                + "{\"hora\":\"08:00\",\"feito\":true},{\"hora\":\"09:00\",\"modo\":\"relogio\"},{\"hora\":\"25:00\"}]");
        List<ScheduledAlarm> alarmes = shadowOf(am).getScheduledAlarms();
        assertEquals(1, alarmes.size());
        // The trigger time must equal what QuandoLembrete.proxima gives for 07:30 with the same
        // empty and null arguments, taken at the current clock.
        assertEquals(QuandoLembrete.proxima("07:30", "", null, System.currentTimeMillis()),
                alarmes.get(0).getTriggerAtMs());

        // O alarme toca: ligacao vira a notificacao de chamada que abre a tela atendendo.
        Intent disparo = shadowOf(alarmes.get(0).operation).getSavedIntent();
        new Lembretes().onReceive(app, disparo);
        Notification n = shadowOf(nm).getNotification(Lembretes.ID_LIG);
        assertEquals("Remédio", n.extras.getString(Notification.EXTRA_TEXT));
        // With ligacao set, the full-screen intent must open MainActivity with the reminder text
        // as the ligacao extra, which MainActivity.lerLigacao reads.
        Intent tela = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals("Remédio", tela.getStringExtra("ligacao"));
        assertEquals(MainActivity.class.getName(), tela.getComponent().getClassName());

        new Lembretes().onReceive(app, new Intent(Lembretes.RECUSAR));
        assertEquals(null, shadowOf(nm).getNotification(Lembretes.ID_LIG));

        // Depois de reiniciar: os alarmes voltam e o servico de voz ligado volta junto.
        for (ScheduledAlarm s : shadowOf(am).getScheduledAlarms()) am.cancel(s.operation);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VozServico.prefs(app).edit().putBoolean("voz.ligado", true).apply();
        // Cleared so getNextStartedService can only return a service started by the boot
        // broadcast; VozServico.aposReiniciar starts it only when voz.ligado is true and the
        // microphone permission is granted, hence the two steps above.
        shadowOf(app).clearStartedServices();
        new Lembretes().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertEquals(VozServico.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lembreteComumAvisaNaNotificacaoDeAlarme() {
        // Without a ligacao extra, the receiver posts a single ordinary notification on
        // Lembretes.CANAL whose title ends with the text.
        new Lembretes().onReceive(app, new Intent(Lembretes.ACAO).putExtra("texto", "Reunião"));
        List<Notification> ns = shadowOf(nm).getAllNotifications();
        assertEquals(1, ns.size());
        assertTrue(ns.get(0).extras.getString(Notification.EXTRA_TITLE).endsWith("Reunião"));
        assertEquals(Lembretes.CANAL, ns.get(0).getChannelId());
    }
}
