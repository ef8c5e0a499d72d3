/*
 * Computes the next firing time of a reminder from its "HH:mm" time, optional "AAAA-MM-DD" date
 * and weekday list, using only java.util.Calendar in the default time zone.
 */
package com.quatalor.celular;

import java.util.Calendar;

/**
 * Calculo do proximo disparo de um lembrete, isolado do Android para poder ser
 * testado no JVM.
 */
public final class QuandoLembrete {

    private QuandoLembrete() {}

    /**
     * Proximo disparo "HH:mm" em milisegundos epoch, a partir de {@code agora}.
     *
     * - "HH:mm" valido e data vazia: o primeiro horario depois de agora, em ate
     *   8 dias. Se {@code dias} vier com 0=domingo..6=sabado, so casa naqueles
     *   dias da semana; {@code null}/vazio = todo dia.
     * - "AAAA-MM-DD" valido: essa data, se ainda nao passou.
     * - {@code -1} pra tudo o mais (hora invalida, data invalida, data passada)
     *   — quem chama nao agenda o que nao tem como tocar.
     */
    public static long proxima(String hora, String data, int[] dias, long agora) {
        if (hora == null) return -1;
        // Parts are trimmed and need not be zero-padded: "7:5" gives 07:05, while "7" or "7:30:00"
        // returns -1.
        String[] hm = hora.split(":");
        if (hm.length != 2) return -1;
        int h, mi;
        try {
            h = Integer.parseInt(hm[0].trim());
            mi = Integer.parseInt(hm[1].trim());
        } catch (NumberFormatException e) { return -1; }
        if (h < 0 || h > 23 || mi < 0 || mi > 59) return -1;

        // Starts from today's date at the requested time, with seconds and milliseconds zeroed.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(agora);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, mi);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        if (data != null && !data.isEmpty()) {
            // data programada TEM que ser AAAA-MM-DD
            String[] parte = data.split("-");
            if (parte.length != 3) return -1;  // formato invalido: nao agenda
            try {
                // Calendar is lenient by default, so an out-of-range day rolls over; day 31 of a
                // 30-day month becomes the 1st of the next month.
                c.set(Integer.parseInt(parte[0]),
                      Integer.parseInt(parte[1]) - 1,  // Calendar usa mes de 0 a 11
                      Integer.parseInt(parte[2]));
            } catch (NumberFormatException e) { return -1; }  // "2026-xx-14"
            return c.getTimeInMillis() > agora ? c.getTimeInMillis() : -1;
        }
        // Eight passes cover a weekly reminder already past today. For example, Wednesday 08:00
        // with hora "07:00" and dias {3} fails today and matches next Wednesday at i = 7.
        for (int i = 0; i < 8; i++) {
            // DAY_OF_WEEK vai de 1 (domingo) a 7 (sabado)
            if (c.getTimeInMillis() > agora && casaDia(dias, c.get(Calendar.DAY_OF_WEEK) - 1)) return c.getTimeInMillis();
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return -1;
    }

    /** diaSemana de 0=domingo a 6=sabado; dias null/vazio casa com qualquer dia. */
    static boolean casaDia(int[] dias, int diaSemana) {
        // Weekday values outside 0..6, such as the -1 agendar uses for bad entries, never match.
        if (dias == null || dias.length == 0) return true;
        for (int d : dias) if (d == diaSemana) return true;
        return false;
    }
}
