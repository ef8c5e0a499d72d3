/*
 * Tests VozMolde: checking each recording, learning a voice template from three takes or naming
 * the take to redo, and saving, reading and matching that template. Audio comes from
 * Microfone.som, a synthetic voiced phrase whose pitch shifts with the take number.
 */
package com.quatalor.celular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class VozMoldeTest {

    @Test
    public void confereCadaGravacao() {
        // An 0.8 s phrase passes with an empty message; 0.2 s is too short, 3 s too long, and one
        // second of zeros reports that nothing was heard.
        assertEquals("", VozMolde.conferirUma(Microfone.som(1, 0.8), 1));
        assertTrue(VozMolde.conferirUma(Microfone.som(1, 0.2), 1).startsWith("Ficou muito curta"));
        assertTrue(VozMolde.conferirUma(Microfone.som(1, 3.0), 1).startsWith("Ficou comprida"));
        assertTrue(VozMolde.conferirUma(new short[16000], 1).startsWith("Não ouvi"));
    }

    @Test
    public void aprendeOuPedeParaRefazer() {
        // Two takes give no template, and refazer asks for take 3.
        VozMolde.Aprendido a = VozMolde.aprender(Arrays.asList(Microfone.som(1, 0.8), Microfone.som(2, 0.8)));
        assertNull(a.molde);
        assertEquals(3, a.refazer);
        // refazer is the 1-based number of the take to record again, here the 0.1 s one.
        a = VozMolde.aprender(Arrays.asList(Microfone.som(1, 0.8), Microfone.som(2, 0.1), Microfone.som(3, 0.8)));
        assertEquals(2, a.refazer);
        // Uma gravacao bem diferente das outras e a que se repete.
        a = VozMolde.aprender(Arrays.asList(Microfone.som(1, 0.8), Microfone.som(2, 2.2), Microfone.som(3, 0.8)));
        assertEquals(2, a.refazer);
        assertTrue(a.erro.contains("diferente"));
    }

    @Test
    public void moldeGuardadoReconheceSoAMesmaFrase() {
        VozMolde m = VozMolde.aprender(Arrays.asList(Microfone.som(1, 0.8), Microfone.som(2, 0.8),
                Microfone.som(3, 0.8))).molde;
        // The template survives a round trip through salvar and ler with its three takes.
        VozMolde lido = VozMolde.ler(m.salvar());
        assertEquals(3, lido.quantas());
        assertTrue(lido.comparar(Microfone.som(4, 0.8)).casou);
        // Twice the trained length does not match, nor does silence.
        assertFalse(lido.comparar(Microfone.som(4, 1.6)).casou);
        assertFalse(lido.comparar(new short[16000]).casou);
        // Null or unparsable text makes ler return null rather than throw.
        assertNull(VozMolde.ler(null));
        assertNull(VozMolde.ler("v1;3;1"));
        assertNull(VozMolde.ler("v2;6.0;1;10;@@@"));
    }
}
