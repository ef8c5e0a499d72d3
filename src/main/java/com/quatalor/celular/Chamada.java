/*
 * Decides whether a speech transcription contains a call to the assistant and returns the text
 * that follows that call. casar first checks the configured phrase with validar. It then splits
 * the transcription into normalized words with their character offsets (palavras) and folds name
 * variants into canonical items (canonico). It tries to match the phrase word by word, starting at
 * item 0, 1 or 2, and falls back to a strong name among the first two items. Both sides go through
 * normalizar, so they compare in the same accent-free lowercase form, and resto maps the matched
 * item back to its offset in the original text.
 */
package com.quatalor.celular;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decide se o Quatalor foi chamado numa transcricao. Variantes FORTES do nome
 * fecham o casamento sozinhas; variantes FRACAS ("audio"/"odor"/"audi") so
 * contam como o nome dentro de uma frase de duas ou mais palavras.
 */
public final class Chamada {
    public static final String NOME = "quatalor";

    /** Variantes que valem como o nome por si. */
    static final List<String> FORTES = Arrays.asList(
            "quatalor", "audor", "aldur", "auder", "odur", "adur", "audure", "aodur");
    /** Variantes que so valem como o nome dentro de uma frase maior. */
    static final List<String> FRACAS = Arrays.asList("audio", "odor", "audi", "audios");

    /**
     * Apelidos de chamada ja normalizados (o primeiro de cada grupo e o
     * canonico). Casam palavra a palavra com a frase configurada.
     */
    static final String[][] APELIDOS = {
            {"ei", "hei", "hey", "ey", "eii", "eai"},
            {"oi", "oii", "oy", "hoi"},
            {"ola", "hola"},
            {"ok", "okay", "oque"},
    };

    /**
     * A phrase match may start at item 0, 1 or 2, so up to two leading filler words are tolerated.
     */
    static final int INICIO_MAX = 2;
    /**
     * Both limits are checked by validar on the normalized phrase, not on the raw input.
     */
    static final int MAX_PALAVRAS = 4;
    static final int MAX_LETRAS = 40;

    /** Resultado do casamento. */
    public static final class Resultado {
        /**
         * When chamou is true, resto is the original text after the call, trimmed; it is "" when
         * nothing follows.
         */
        public final boolean chamou;
        public final String resto;
        Resultado(boolean chamou, String resto) {
            this.chamou = chamou;
            this.resto = resto;
        }
        @Override
        public String toString() {
            return chamou ? "chamou[" + resto + "]" : "nao";
        }
    }

    /** Resultado de quando nao houve chamada. */
    static final Resultado NAO = new Resultado(false, "");

    private Chamada() {}

    /**
     * Decomposes to NFD and strips combining marks so accented letters lose their accent,
     * lowercases with the root locale, turns every run of other characters into one space and
     * trims; e.g. "Ei, Áudur!" becomes "ei quatalor". Null yields "".
     */
    public static String normalizar(String texto) {
        if (texto == null) return "";
        String semAcento = Normalizer.normalize(texto, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return semAcento.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    /** Mensagem se a frase NAO vale; "" se passa. */
    public static String validar(String frase) {
        String norm = normalizar(frase);
        if (norm.isEmpty())
            return "Escreva a frase. Exemplo: \"Ei Quatalor\".";
        // After normalizar there are no leading, trailing or doubled spaces, so every token is
        // non-empty.
        String[] tokens = norm.split(" ");
        if (tokens.length > MAX_PALAVRAS || norm.length() > MAX_LETRAS)
            return "Use uma frase curta, de até 4 palavras. Exemplo: \"Ei Quatalor\".";
        // Only the exact canonical name counts, so a phrase written with a variant such as "audor"
        // fails.
        for (String t : tokens)
            if (NOME.equals(t)) return ""; // frase tem "Quatalor" — passou
        return "A frase precisa ter a palavra \"Quatalor\". Exemplo: \"Ei Quatalor\".";
    }

    // ─── motor: palavras do ouvido vs a frase ───

    /** Palavra da transcricao com onde comeca no texto original. */
    static final class Palavra {
        final String texto;
        final int inicio;
        Palavra(String texto, int inicio) {
            this.texto = texto;
            this.inicio = inicio;
        }
    }

    /** Sequencias de letras, numeros e marcas; apostrofo e hifen separam palavras. */
    private static final Pattern PALAVRA = Pattern.compile("[\\p{L}\\p{N}\\p{M}]+");

    /** Palavras normalizadas de um texto, com a posicao de cada uma no original. */
    static List<Palavra> palavras(String texto) {
        List<Palavra> r = new ArrayList<>();
        if (texto == null) return r;
        Matcher m = PALAVRA.matcher(texto);
        while (m.find()) {
            String t = normalizar(m.group());
            // Words whose normalized form is empty, or would split into pieces because letters
            // fall outside a-z, are dropped whole, so each Palavra is one token.
            if (!t.isEmpty() && t.indexOf(' ') < 0) {
                // m.start() is an offset into the string given here, which casar has already
                // NFC-normalized, so resto can substring that same string.
                r.add(new Palavra(t, m.start()));
            }
        }
        return r;
    }

    /** Distancia de edicao (Levenshtein, arrays linha-por-linha). */
    static int distancia(String a, String b) {
        // Keeps two rows: anterior[j] is the distance between the first i-1 chars of a and the
        // first j of b. After the swap, anterior holds the last finished row, which is why the
        // result is read from it, also when a is empty. For example, distancia("audor", "quatalor")
        // is 1.
        int[] anterior = new int[b.length() + 1];
        int[] atual = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) anterior[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            atual[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int trocar = anterior[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                atual[j] = Math.min(Math.min(atual[j - 1] + 1, anterior[j] + 1), trocar);
            }
            int[] troca = anterior;
            anterior = atual;
            atual = troca;
        }
        return anterior[b.length()];
    }

    /**
     * Variante que vale como o nome sozinha: as FORTES, ou palavra de 4 a 6
     * letras a distancia 1 do nome que nao seja uma das FRACAS.
     */
    static boolean nomeForte(String t) {
        // The FRACAS check comes before the edit-distance test, so a weak variant can never be
        // promoted to strong.
        if (FORTES.contains(t)) return true;
        if (FRACAS.contains(t)) return false;
        int n = t.length();
        // Words of 4 to 6 letters at most one edit from the name count as strong, e.g. "audir" or
        // "audurs"; "aur" is too short.
        return n >= 4 && n <= 6 && distancia(t, NOME) <= 1;
    }

    /**
     * Casa uma palavra da frase com uma da transcricao: igual, apelido do
     * mesmo grupo, distancia 1 para palavras de 4+ letras, ou "e" no lugar de
     * "ei" quando e a primeira palavra.
     */
    static boolean igual(String a, String b, boolean inicio) {
        // a is the phrase word and b the heard one. Aliases apply only when a is a group's first
        // entry, so phrase "hey" does not match heard "ei", while phrase "ei" matches "hey".
        if (a.equals(b)) return true;
        /* Apelidos do grupo cujo canonico e a palavra da frase. */
        for (String[] grupo : APELIDOS) {
            if (grupo[0].equals(a)) {
                for (String alt : grupo) {
                    if (alt.equals(b)) return true;
                }
            }
        }
        // Words of three letters or fewer, such as "ei" or "ola", need an exact or alias match,
        // because one edit would accept too much.
        if (a.length() >= 4 && distancia(a, b) <= 1) return true;
        // inicio is true only for the very first item of the transcription (i == 0 in casar), not
        // merely for the first phrase word.
        return inicio && a.equals("ei") && b.equals("e");
    }

    /**
     * Item canonico: variantes do nome viram o nome, forte ou fraco; "o"+"dur"
     * seguidos viram o nome forte.
     */
    static final class Item {
        /**
         * chave is NOME for any name variant, otherwise the word itself; origem indexes the
         * Palavra it came from, which resto uses to find the offset.
         */
        final String chave;
        final boolean forte;
        final int origem;
        Item(String chave, boolean forte, int origem) {
            this.chave = chave;
            this.forte = forte;
            this.origem = origem;
        }
    }

    static List<Item> canonico(List<Palavra> ps) {
        List<Item> out = new ArrayList<>();
        for (int i = 0; i < ps.size(); i++) {
            String t = ps.get(i).texto;
            // The pair "o" "dur" becomes one strong item and i skips the second word; origem
            // points at "o".
            if (t.equals("o") && i + 1 < ps.size()
                    && ps.get(i + 1).texto.equals("dur")) {
                out.add(new Item(NOME, true, i));
                i++;
            } else if (FRACAS.contains(t)) {
                out.add(new Item(NOME, false, i));
            } else if (nomeForte(t)) {
                out.add(new Item(NOME, true, i));
            } else {
                out.add(new Item(t, false, i));
            }
        }
        return out;
    }

    /** O que veio DEPOIS da chamada, no texto original (preserva pontuacao). */
    static String resto(String texto, List<Palavra> ps, List<Item> items, int depois) {
        // depois is the item index just after the call; past the last item there is no remainder.
        if (depois >= items.size()) return "";
        // Cuts from the start of the next word, so punctuation between the call and that word is
        // dropped, and everything from that word on is kept verbatim.
        return texto.substring(ps.get(items.get(depois).origem).inicio).trim();
    }

    /** Casa a frase configurada palavra a palavra, comecando numa das tres
     * primeiras palavras; senao, um nome FORTE numa das duas primeiras basta.
     * O texto depois da chamada volta como resto. */
    public static Resultado casar(String fraseQuatalor, String transcricao) {
        // An invalid phrase never matches, so callers need not validate it beforehand.
        if (!validar(fraseQuatalor).isEmpty() || transcricao == null) return NAO;
        // NFC is applied before palavras so that word offsets and the later substring in resto
        // refer to the same string.
        String texto = Normalizer.normalize(transcricao, Normalizer.Form.NFC);
        String[] frase = normalizar(fraseQuatalor).split(" ");
        List<Palavra> ps = palavras(texto);
        List<Item> items = canonico(ps);
        // Example: phrase "ei quatalor" and heard "e audio abre" give items [e, weak name, abre]. At
        // inicio 0, igual("ei", "e", true) holds, and the weak name is accepted because the phrase
        // has two words, so resto is "abre".
        for (int inicio = 0; inicio <= INICIO_MAX && inicio < items.size(); inicio++) {
            int i = inicio;
            boolean bate = true;
            for (int k = 0; k < frase.length && bate; k++) {
                // A name word in the phrase matches only a name item, and a weak one only when the
                // phrase has two or more words; any other phrase word never matches a name item.
                bate = i < items.size() && (frase[k].equals(NOME)
                        ? items.get(i).chave.equals(NOME)
                                && (items.get(i).forte || frase.length >= 2)
                        : !items.get(i).chave.equals(NOME)
                                && igual(frase[k], items.get(i).chave, i == 0));
                i++;
            }
            // i is now one past the last matched item, which is where the remainder starts.
            if (bate) return new Resultado(true, resto(texto, ps, items, i));
        }
        /* Nome FORTE numa das duas primeiras palavras fecha sozinho; o que vem
         * depois dele e o resto. */
        for (int inicio = 0; inicio <= 1 && inicio < items.size(); inicio++) {
            // This fallback ignores the phrase: with phrase "oi quatalor", heard "quatalor abre" matches
            // here with resto "abre".
            if (items.get(inicio).chave.equals(NOME) && items.get(inicio).forte) {
                return new Resultado(true, resto(texto, ps, items, inicio + 1));
            }
        }
        return NAO;
    }
}
