/*
 * Checks QuandoLembrete.proxima, which takes an "H:M" time, an optional date and an optional
 * weekday list plus the current instant, and returns the next firing time in epoch milliseconds,
 * or -1 when none exists or the input is rejected. Every case is measured from a fixed Wednesday
 * 08:00 built in the system time zone, so the expected values hold in whatever zone the run uses.
 */
package com.quatalor.celular;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class QuandoLembreteTest {

    /** Quarta-feira, 2026-12-23 08:00 no fuso do sistema. */
    static long quarta8h() {
        Calendar c = Calendar.getInstance();
        // clear() is needed because set() leaves seconds and milliseconds untouched; without it
        // they would keep the current time's values and no comparison would be exact.
        c.clear();
        c.set(2026, Calendar.DECEMBER, 23, 8, 0);
        return c.getTimeInMillis();
    }

    /**
     * Any December 2026 minute, e.g. em(23, 9, 5) is 09:05 on the same Wednesday as quarta8h.
     */
    static long em(int dia, int h, int m) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.DECEMBER, dia, h, m);
        return c.getTimeInMillis();
    }

    @Test
    public void horaDiariaESemanal() {
        long agora = quarta8h();
        // One-digit fields are accepted, and 09:05 is still ahead of 08:00, so it fires today; an
        // empty date with null weekdays means every day.
        assertEquals(em(23, 9, 5), QuandoLembrete.proxima("9:5", "", null, agora));
        // Ja passou hoje: amanha.
        assertEquals(em(24, 7, 0), QuandoLembrete.proxima("07:00", null, new int[0], agora));
        // So as quartas (3): a da semana que vem.
        assertEquals(em(30, 7, 0), QuandoLembrete.proxima("07:00", "", new int[]{3}, agora));
        // Domingo (0) ou dia invalido (-1).
        assertEquals(em(27, 7, 0), QuandoLembrete.proxima("07:00", "", new int[]{-1, 0}, agora));
        // With 9 as the only weekday, outside 0 to 6, no day qualifies.
        assertEquals(-1, QuandoLembrete.proxima("07:00", "", new int[]{9}, agora));
    }

    @Test
    public void dataMarcada() {
        long agora = quarta8h();
        assertEquals(em(25, 7, 30), QuandoLembrete.proxima("07:30", "2026-12-25", null, agora));
        // A date already past gives -1, and only the yyyy-MM-dd form with numeric fields is read.
        assertEquals(-1, QuandoLembrete.proxima("07:30", "2026-12-22", null, agora));
        assertEquals(-1, QuandoLembrete.proxima("07:30", "25/12/2026", null, agora));
        assertEquals(-1, QuandoLembrete.proxima("07:30", "2026-xx-25", null, agora));
    }

    @Test
    public void horaInvalida() {
        long agora = quarta8h();
        // Missing minutes, seconds, hour 24, minute 60 and a non-numeric hour all give -1; the
        // input is the assertion message, so a failure names its case.
        for (String h : new String[]{null, "7", "7:30:00", "24:00", "07:60", "sete:30"})
            assertEquals(h, -1, QuandoLembrete.proxima(h, "", null, agora));
    }
}
