package com.quatalor.celular;

// Identificadores dos recursos.
public final class R {
    public static final class drawable {
        public static final int icone = 0x7f010000;        // icone do app
        public static final int notificacao = 0x7f010001;  // icone da barra de status
    }
}
