package com.quatalor.celular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChamadaTest {

    @Test
    public void validaAFrase() {
        assertEquals("", Chamada.validar("Ei, Quatalor!"));
        assertTrue(Chamada.validar("  ").startsWith("Escreva"));
        assertTrue(Chamada.validar("ei ei ei ei quatalor").startsWith("Use uma frase curta"));
        // Uma variante do nome nao vale na frase configurada.
        assertTrue(Chamada.validar("ei audor").startsWith("A frase precisa"));
    }

    @Test
    public void casaAFraseOuvidaEDevolveOResto() {
        Chamada.Resultado r = Chamada.casar("ei quatalor", "Ei Quatalor, acende a luz");
        assertTrue(r.chamou);
        assertEquals("acende a luz", r.resto);
        // Nome fraco so vale dentro de uma frase de duas palavras.
        assertEquals("abre", Chamada.casar("ei quatalor", "e audio abre").resto);
        assertFalse(Chamada.casar("quatalor", "audio abre").chamou);
        // Nome forte numa das duas primeiras palavras fecha sozinho.
        r = Chamada.casar("oi quatalor", "então quatalor toca música");
        assertTrue(r.chamou);
        assertEquals("toca música", r.resto);
        assertEquals("", Chamada.casar("quatalor", "Quatalor").resto);
        assertFalse(Chamada.casar("quatalor", "que horas são").chamou);
        assertFalse(Chamada.casar("ei fulano", "ei quatalor abre").chamou);
        assertFalse(Chamada.casar("quatalor", null).chamou);
    }
}
