/*
 * Shows a floating pill over other apps, centred on the front camera cutout, that reshapes between
 * listening, thinking and answering states and draws a small face with level bars, pulsing dots or
 * the answer text. Ilha owns the overlay window: the first mostrar builds a Vista, sizes the
 * shared LayoutParams and adds it to the WindowManager, and every later call just hands the new
 * state to the view. While the view animates, it calls back into ajustar so the window tracks the
 * pill's size. That lets touches outside the pill reach the app underneath. nivel feeds the
 * microphone level in, and esconder/esconderEm shrink the view and then remove it through a
 * runnable on the main-thread handler.
 */
package com.quatalor.celular;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Ilha dinamica desenhada sobre outros apps, ancorada na camera.
 *
 * A view anima entre:
 *   - escondido: um circulo do tamanho da camera
 *   - ouvindo:   alonga, com rosto e barras reagindo ao microfone
 *   - pensando:  expande, mostra a pergunta e tres bolinhas pulsando
 *   - respondendo: expande mais e mostra a fala em ate 3 linhas
 *
 * A transicao usa uma mola subamortecida que ultrapassa o alvo e volta.
 * No fim, a janela tambem e redimensionada ao tamanho da ilha para os
 * toques fora dela passarem para o app de baixo.
 *
 * Tocar abre a Quatalor e esconde a ilha. A janela nunca recebe foco e pode
 * desenhar na area do entalhe.
 */
final class Ilha {

    /**
     * Vista.estado starts at 0, which matches none of these codes, so the first definir with any
     * of them is never skipped as a duplicate.
     */
    static final int OUVINDO = 1;
    static final int PENSANDO = 2;
    static final int RESPONDENDO = 3;

    /**
     * ARGB colours; the pill itself is always PRETO, while the face, eyes and accents are picked
     * in the Vista constructor.
     */
    static final int PRETO = 0xFF000000;
    static final int BRANCO = 0xFFF5F5F7;
    static final int AMBAR = 0xFFFFB547;
    static final int CINZA = 0xFFA1A1A6;

    private final Context ctx;
    private final WindowManager wm;
    /**
     * Main-looper handler used only to schedule and cancel the delayed hide.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final float dp;

    private Vista v;                 //A view atual (a ilha) — desenho
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending hide before a new one
     * is posted or when the island is shown again.
     */
    private final Runnable esconderR = this::esconder;
    /**
     * The same object is held by the Vista and mutated in place by ajustar before each
     * updateViewLayout.
     */
    private WindowManager.LayoutParams lp;
    /**
     * Read from the system animator scale on each mostrar and reused by esconder when choosing an
     * animated or immediate exit.
     */
    private boolean animar = true;

    Ilha(Context c) {
        // The application context is what starts the activity on tap, which is why that intent
        // carries FLAG_ACTIVITY_NEW_TASK.
        ctx = c.getApplicationContext();
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        dp = ctx.getResources().getDisplayMetrics().density;
    }

    //Pode desenhar sobre outros apps?
    static boolean pode(Context c) {
        // Any exception is treated as no overlay permission.
        try { return Settings.canDrawOverlays(c); } catch (Exception e) { return false; }
    }

    /** Aproximacao da altura da barra de status, para centrar na camera. */
    private int barraDeStatus() {
        // Looks up the framework dimen by name; an id of 0 means it was not found, so the fallback
        // is 24dp (72 px at density 3).
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) return ctx.getResources().getDimensionPixelSize(id);
        return (int) (24 * dp);
    }

    /** [camX, camY, camLargura] em pixels. Ancora no notch quando existe. */
    private float[] camera() {
        // Used both as the fallback centre and to reject cutouts that are too wide to be a camera
        // hole.
        int telaL = ctx.getResources().getDisplayMetrics().widthPixels;
        try {
            // Any failure while reading the cutout falls through to the fallback below.
            Display d = ctx.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
            DisplayCutout dc = d != null ? d.getCutout() : null;
            if (dc != null) {
                Rect r = dc.getBoundingRectTop();
                // A top cutout is accepted only when it is narrower than half the screen; on a
                // 1080 px screen a 600 px notch is rejected.
                if (r != null && !r.isEmpty() && r.width() < telaL * 0.5f) {
                    return new float[]{r.exactCenterX(), r.exactCenterY(), r.width()};
                }
            }
        } catch (Exception ignored) { }
        // Without a usable cutout the pill centres on the screen and on half the status bar
        // height, and width 0 leaves the 22dp and 36dp minimums in charge of sizing.
        return new float[]{telaL / 2f, barraDeStatus() / 2f, 0f};
    }

    // ========== Mostrar/atualizar ==========

    void mostrar(int estado, String texto) {
        // Without permission nothing is created or stored, so a later call starts from scratch.
        if (!pode(ctx)) return;
        //Respeita a escala de animacao do sistema (0 = sem animacoes)
        animar = Settings.Global.getFloat(
                ctx.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0;
        // A new state cancels any pending hide, so the island stays up while updates keep
        // arriving.
        ui.removeCallbacks(esconderR);

        // The window is created once; while v is set, later calls only change the view's state.
        if (v == null) {
            float[] cam = camera();
            v = new Vista(ctx, this, cam);
            // Tapping brings MainActivity forward (SINGLE_TOP reuses it when it is already on top)
            // and hides the island 600 ms later.
            v.setOnClickListener(x -> {
                try {
                    ctx.startActivity(new Intent(ctx, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } catch (Exception ignored) { }
                esconderEm(600);
            });
            // NOT_FOCUSABLE keeps input focus with the app below, NOT_TOUCH_MODAL passes touches
            // outside the window to it, and NO_LIMITS/IN_SCREEN let the window sit over the status
            // bar area.
            lp = new WindowManager.LayoutParams(
                    10, 10,                                  //vai expandir pela view
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // API 30+ asks to always lay out into the cutout, older versions to lay out on the
            // short edges, so the pill can overlap the camera.
            if (Build.VERSION.SDK_INT >= 30)
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            else
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            lp.setTitle("Quatalor");
            // Routes the starting circle size through ajustar, which writes x, y, width and height
            // into lp before addView uses it.
            v.janela(lp);
            // On failure v is cleared so the next mostrar tries again with a fresh view.
            try { wm.addView(v, lp); } catch (Exception e) { v = null; return; }
        }
        v.definir(estado, texto, animar);
    }

    /** Ajusta a area tocavel pelo tamanho da pilula. */
    void ajustar(int x, int y, int w, int h) {
        // Nothing to resize while no island is shown.
        if (v == null || lp == null) return;
        // Skipping unchanged bounds avoids a window relayout on every call from the view.
        if (lp.x == x && lp.y == y && lp.width == w && lp.height == h) return;
        lp.x = x; lp.y = y; lp.width = w; lp.height = h;
        try { wm.updateViewLayout(v, lp); } catch (Exception ignored) { }
    }

    /**
     * Level updates are dropped while no island is shown.
     */
    void nivel(float n) { if (v != null) v.nivel(n); }

    /**
     * Restarts the timer, so only the last requested delay takes effect.
     */
    void esconderEm(long ms) { ui.removeCallbacks(esconderR); ui.postDelayed(esconderR, ms); }

    void esconder() {
        ui.removeCallbacks(esconderR);
        final Vista pv = v;
        if (pv == null) return;
        // v is cleared before the exit animation, so a mostrar during the shrink builds a new
        // window while the old view finishes and removes itself.
        v = null;
        pv.sumir(animar, () -> remover(pv));
    }

    /**
     * Removal errors are ignored.
     */
    private void remover(View pv) { try { wm.removeView(pv); } catch (Exception ignored) { } }

    // ========== A view ==========

    static final class Vista extends View {
        /**
         * Owner that receives window resize requests from ajustarJanela.
         */
        final Ilha dona;
        WindowManager.LayoutParams lp;

        final float dp;
        final int telaL;
        /**
         * Camera centre and width in pixels, fixed at creation; camL is 0 when no usable cutout
         * was found.
         */
        final float camX, camY, camL;

        int estado;
        /**
         * nome comes from preferences and is shown in the answer state; texto is the last trimmed
         * text, never null.
         */
        String nome = "Quatalor", texto = "";

        final Paint fundo = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint destaque = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint cara = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint olho = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint branco = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint contorno = new Paint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint tpNome = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint tpPequeno = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Relative heights of the six microphone bars, scaled by the level at draw time.
         */
        final float[] forma = {0.45f, 0.8f, 1f, 0.7f, 0.95f, 0.55f};

        //Geometria atual (animada a cada frame)
        float w, h, r;
        /**
         * Start (0) and target (1) geometry for the spring animation.
         */
        float w0, h0, r0, w1, h1, r1;
        float fase;                                          //0..1 em loop
        /**
         * alfaConteudo fades the inner content during reshaping, and alfaTudo fades the whole
         * island during exit.
         */
        float alfaConteudo = 1f, alfaTudo = 1f;
        /**
         * nivelAlvo is the raw microphone level, and nivelVisto is the smoothed value that is
         * drawn.
         */
        float nivelAlvo, nivelVisto;

        ValueAnimator tique, mola;                           //ValueAnimator - valores de animacao
        final RectF caixa = new RectF();
        /**
         * Built in alvo only for RESPONDENDO, so it keeps the last answer's layout in the other
         * states.
         */
        StaticLayout layout;
        /**
         * True from sumir onwards; it lets definir reopen the island even with the same state and
         * text.
         */
        boolean saindo;
        /**
         * Reference time for the periodic blink.
         */
        long nasceu = System.currentTimeMillis();
        boolean animar = true;

        Vista(Context c, Ilha d, float[] cam) {
            super(c);
            dona = d;
            dp = c.getResources().getDisplayMetrics().density;
            telaL = c.getResources().getDisplayMetrics().widthPixels;
            camX = cam[0]; camY = cam[1]; camL = cam[2];

            //Cores da Quatalor
            SharedPreferences sp = VozServico.prefs(c);
            // Invalid colour strings fall back to the defaults.
            int fundoC = cor(sp.getString("voz.cor", "#0b0b0d"), 0xFF0B0B0D);
            int acento = cor(sp.getString("voz.acento", "#ffb547"), AMBAR);
            nome = sp.getString("voz.nome", "Quatalor");
            // The default background #0b0b0d has luz ≈ 0.044, below 0.12, so the face gets a fixed
            // dark grey that stays visible on the black pill.
            boolean escuro = luz(fundoC) < 0.12f;
            cara.setColor(escuro ? 0xFF2C2C30 : fundoC);
            // Eyes are light on faces with luminance below 0.55 and near-black on lighter faces.
            olho.setColor(escuro ? BRANCO : (luz(fundoC) < 0.55f ? BRANCO : 0xFF111114));
            fundo.setColor(PRETO);
            destaque.setColor(acento);
            branco.setColor(BRANCO);
            contorno.setStyle(Paint.Style.STROKE);
            contorno.setStrokeWidth(1.2f * dp);
            contorno.setColor(acento);

            // scaledDensity makes the text follow the user's font size setting.
            float escala = c.getResources().getDisplayMetrics().scaledDensity;
            tp.setColor(BRANCO); tp.setTextSize(14 * escala);
            tp.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            tpNome.setColor(acento); tpNome.setTextSize(12 * escala);
            tpNome.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            tpPequeno.setColor(CINZA); tpPequeno.setTextSize(13 * escala);
            tpPequeno.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

            //Comeca do tamanho da camera
            float lado = Math.max(camL, 22 * dp);
            w = w1 = lado; h = h1 = lado; r = r1 = lado / 2f;
            // Marks the view for accessibility so the content description set in definir is
            // announced.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        static int cor(String s, int def) {
            try { return Color.parseColor(s); } catch (Exception e) { return def; }
        }
        static float luz(int argb) {
            // Rec. 709 luma weights on 0..255 channels, which sum to 1, so the result lies in
            // 0..1.
            return (Color.red(argb) * 0.2126f + Color.green(argb) * 0.7152f
                    + Color.blue(argb) * 0.0722f) / 255f;
        }

        /**
         * Keeps the window params and immediately sizes the window to the starting circle.
         */
        void janela(WindowManager.LayoutParams p) {
            lp = p;
            ajustarJanela(w, h);
        }

        /** Altura da linha de topo (camera) e largura maxima da pilula. */
        float altCompacta() { return Math.max(36 * dp, camL + 14 * dp); }
        /**
         * Centres the compact row on the camera's Y, but never closer than 3dp to the screen top.
         */
        float topo(float h) { return Math.max(3 * dp, camY - altCompacta() / 2f); }
        /**
         * Screen width minus 10dp on each side, capped at 420dp.
         */
        float maxLargura() { return Math.min(telaL - 20 * dp, 420 * dp); }

        /** Tamanho-alvo para um estado. */
        float[] alvo(int est) {
            float ha = altCompacta();
            if (est == OUVINDO) {
                float wa = 196 * dp;
                return new float[]{wa, ha, ha / 2f};
            }
            if (est == PENSANDO) {
                // The quoted question is measured and capped so the face and dots still fit; with
                // density 3 and maxLargura 1020 px the cap is 1020 − 330 = 690 px.
                float falaL = texto.isEmpty() ? 0 : Math.min(tpPequeno.measureText("\u201C" + texto + "\u201D"), maxLargura() - 110 * dp);
                // Adds the fixed room for face, gaps and dots, with 10dp more when there is a
                // question, and never goes below 150dp.
                float wa = Math.max(150 * dp, falaL + (texto.isEmpty() ? 96 : 106) * dp);
                return new float[]{wa, ha, ha / 2f};
            }
            //RESPONDENDO: texto em ate 3 linhas, com reticencias no fim
            float margem = 18 * dp;
            // Text width is the pill width minus an 18dp margin on each side, and is never below
            // 10 px.
            float larguraTexto = Math.max(10, maxLargura() - margem - 18 * dp);
            // Side effect: stores the layout that onDraw renders in the answer state.
            layout = StaticLayout.Builder.obtain(texto, 0, texto.length(), tp, (int) larguraTexto)
                    .setMaxLines(3)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(2 * dp, 1f)
                    .build();
            float wa = maxLargura();
            // Height is the top row, a 4dp gap, the wrapped text and 14dp of bottom padding, with
            // a fixed 26dp corner radius.
            float hr = ha + 4 * dp + layout.getHeight() + 14 * dp;
            return new float[]{wa, hr, 26 * dp};
        }

        void definir(int est, String txt, boolean anima) {
            animar = anima;
            String novo = txt == null ? "" : txt.trim();
            // A repeated state and text is ignored unless the island is exiting, which avoids
            // restarting the spring on every identical update.
            if (est == estado && novo.equals(texto) && !saindo) return;
            estado = est;
            texto = novo;
            saindo = false;
            // Undoes any exit fade in case sumir had started on this view.
            alfaTudo = 1f;

            float[] to = alvo(est);
            setContentDescription(est == OUVINDO ? nome + " ouvindo"
                    : est == PENSANDO ? nome + " pensando" + (texto.isEmpty() ? "" : ": " + texto)
                    : nome + ": " + texto);
            animarPara(to[0], to[1], to[2], null);

            //Tique do loop (onda/bolinhas/contorno). So roda se ha animacoes.
            if (anima && tique == null) {
                tique = ValueAnimator.ofFloat(0, 1);
                tique.setDuration(1600);
                tique.setRepeatCount(ValueAnimator.INFINITE);
                tique.setInterpolator(new LinearInterpolator());
                tique.addUpdateListener(a -> {
                    fase = (float) a.getAnimatedValue();
                    //Alisa o nivel visto em direcao ao nivel alvo
                    nivelVisto += (nivelAlvo - nivelVisto) * 0.3f;
                    invalidate();
                });
                tique.start();
            } else if (!anima) {
                parar();
            }
        }

        /** Anima caixa em direcao ao valor pedido. */
        void animarPara(float w2, float h2, float r2, Runnable fim) {
            // Cancelling the previous spring makes its end listener skip its snap, so an outdated
            // size is never applied; the new run starts from the current mid-animation geometry.
            if (mola != null) mola.cancel();
            this.w0 = w; this.h0 = h; this.r0 = r;
            this.w1 = w2; this.h1 = h2; this.r1 = r2;
            //Aumenta a area da janela para caber a pilula durante toda a animacao
            ajustarJanela(Math.max(w0, w2 + (w2 - w0) * 0.15f) * 1.06f, Math.max(h0, h2 + (h2 - h0) * 0.15f) * 1.06f);
            // Without animation the geometry jumps straight to the target, the window shrinks to
            // fit, and fim runs at once.
            if (!animar) {
                w = w2; h = h2; r = r2; alfaConteudo = 1f;
                ajustarJanela(w, h);
                invalidate();
                if (fim != null) fim.run();
                return;
            }
            // Content is hidden while the pill starts to reshape.
            alfaConteudo = 0f;
            mola = ValueAnimator.ofFloat(0, 1);
            mola.setDuration(560);
            mola.setInterpolator(new LinearInterpolator());
            final Mola mm = new Mola();
            mola.addUpdateListener(a -> {
                // The progress runs linearly, and all the easing comes from Mola.
                float k = (float) a.getAnimatedValue();
                //Mola pode ultrapassar 1 - que da o leve vai-e-vem/vibracao
                float e = mm.getInterpolation(k);
                w = w0 + (w1 - w0) * e;
                h = h0 + (h1 - h0) * e;
                r = r0 + (r1 - r0) * e;
                //O conteudo aparece no meio da animacao
                alfaConteudo = Math.max(0, Math.min(1, (k - 0.22f) / 0.35f));
                invalidate();
            });
            mola.addListener(new AnimatorListenerAdapter() {
                // A per-run flag, because onAnimationEnd also fires after a cancel.
                boolean cancel;
                @Override public void onAnimationCancel(Animator a) { cancel = true; }
                @Override public void onAnimationEnd(Animator a) {
                    if (cancel) return;
                    w = w1; h = h1; r = r1; alfaConteudo = 1f;
                    // At rest the window shrinks to the exact pill size, so touches around it pass
                    // through.
                    ajustarJanela(w1, h1);
                    invalidate();
                    if (fim != null) fim.run();
                }
            });
            mola.start();
        }

        /** Encolhe a area tocavel ao tamanho atual da pilula (faz com que os clicks passem de lado). */
        void ajustarJanela(float largura, float altura) {
            // The window is the pill width rounded up plus 4dp on each side, and reaches from the
            // screen top to the pill bottom plus 4dp; at density 3 with a 132 px pill on camX 540,
            // the width is 156 and x is 462.
            int m = (int) (4 * dp);
            int lar = (int) Math.ceil(largura) + 2 * m;
            int alt = (int) Math.ceil(topo(altura) + altura) + m;
            dona.ajustar((int) (camX - lar / 2f), 0, lar, alt);
        }

        void sumir(boolean anima, Runnable fim) {
            // Setting this first lets a definir during the exit bring the island back.
            saindo = true;
            // Without animation the loops stop and fim (the removal) runs immediately.
            if (!anima) { parar(); fim.run(); return; }
            float alvoW = Math.max(camL, 22 * dp);
            ValueAnimator a = ValueAnimator.ofFloat(1, 0);
            a.setDuration(260);
            float w2 = w, h2 = h, r2 = r;
            alfaConteudo = 0f;
            a.addUpdateListener(u -> {
                // The value runs from 1 to 0, so t goes from 0 to 1; squaring it makes the shrink
                // start slowly and speed up.
                float t = 1f - (float) u.getAnimatedValue();
                t *= t;
                w = w2 + (alvoW - w2) * t;
                h = h2 + (alvoW - h2) * t;
                r = r2 + (alvoW / 2f - r2) * t;
                // The island fades to 10% opacity as it collapses to the camera circle.
                alfaTudo = 1f - t * 0.9f;
                invalidate();
            });
            a.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator an) { parar(); fim.run(); }
            });
            // Stops any reshaping spring so it does not fight the shrink.
            if (mola != null) mola.cancel();
            a.start();
        }

        void nivel(float n) {
            nivelAlvo = n;
            //Sem animacao: nao anima sozinho, entao so coloca direto
            if (!animar) { nivelVisto = n; invalidate(); }
        }

        void parar() {
            // References are cleared so definir can create a fresh loop later.
            if (tique != null) { tique.cancel(); tique = null; }
            if (mola != null) { mola.cancel(); mola = null; }
        }

        /**
         * Stops the animators once the view leaves the window, so they do not keep invalidating a
         * removed view.
         */
        @Override
        protected void onDetachedFromWindow() { parar(); super.onDetachedFromWindow(); }

        // ---- Desenho ----

        /** A mini Quatalor dentro da ilha: um rosto com dois olhos. */
        void desenharCara(Canvas g, float cx, float cy, float tam, int alfa) {
            // Face and eyes share the content alpha.
            cara.setAlpha(alfa); olho.setAlpha(alfa);
            g.drawCircle(cx, cy, tam, cara);
            long t = System.currentTimeMillis() - nasceu;
            // Blinks for 130 ms every 3.4 s, counted from when the view was created, and only
            // while animations are on.
            boolean piscando = animar && t % 3400 < 130;
            //PENSANDO: olho observa de um lado pro outro
            float dx = 0, dy = 0;
            // While thinking, the eyes look up and sway side to side once per loop.
            if (estado == PENSANDO) { dx = tam * 0.18f * (float) Math.cos(fase * Math.PI * 2); dy = -tam * 0.2f; }
            else if (estado == OUVINDO) dy = -tam * 0.04f;
            float ol = tam * 0.2f;
            // Blinking eyes flatten to 0.05 of the face radius; while listening they grow from
            // 0.36 to 0.48 at full level.
            float op = piscando ? tam * 0.05f
                    : tam * (estado == OUVINDO ? 0.36f + nivelVisto * 0.12f : 0.32f);
            // s takes only −1 and 1, drawing one eye on each side of the centre.
            for (int s = -1; s <= 1; s += 2) {
                float ex = cx + s * tam * 0.34f + dx, ey = cy + dy;
                g.drawRoundRect(ex - ol / 2, ey - op / 2, ex + ol / 2, ey + op / 2, ol / 2, ol / 2, olho);
            }
        }

        @Override
        protected void onDraw(Canvas g) {
            // The window is centred on camX, so the view centre lines up with the camera.
            float cx = getWidth() / 2f;
            float alt = altCompacta();
            float topo = topo(h);
            // Content alpha combines both fades; alfaTudo 1 with alfaConteudo 0.5 gives 127.
            int alfa = (int) (alfaTudo * 255 * alfaConteudo);

            //Forma da ilha
            caixa.set(cx - w / 2, topo, cx + w / 2, topo + h);
            // The pill body fades only with the exit, not while its content is hidden.
            fundo.setAlpha((int) (alfaTudo * 255));
            g.drawRoundRect(caixa, r, r, fundo);

            //Contorno que pulsa com o nivel do microfone enquanto escuta
            if (estado == OUVINDO && animar) {
                // Outline opacity ranges from 25% of the content alpha in silence to 75% at full
                // level.
                contorno.setAlpha((int) (alfa * (0.25f + nivelVisto * 0.5f)));
                g.drawRoundRect(caixa, r, r, contorno);
            }
            // While the content is hidden, only the pill shape (and outline) is drawn.
            if (alfa <= 0) return;

            //Conteudo: rosto a esquerda, centrado na linha de topo
            float mx = alt / 2f;
            float midY = topo + mx;
            float cxi = caixa.left + mx;
            float tamCara = alt * 0.33f;

            if (estado == OUVINDO) {
                desenharCara(g, cxi, midY, tamCara, alfa);
                //"Ouvindo" + onda reagindo ao microfone
                tp.setAlpha(alfa);
                Paint.FontMetrics fm = tp.getFontMetrics();
                // Offsetting by half of ascent plus descent centres the text vertically on midY.
                float by = midY - (fm.ascent + fm.descent) / 2f;
                g.drawText("Ouvindo", cxi + tamCara + 10 * dp, by, tp);

                float bw = 3 * dp, gap = 3 * dp;
                // Six 3dp bars with five 3dp gaps take 33dp, placed against the right end of the
                // pill.
                float tot = forma.length * bw + (forma.length - 1) * gap;
                float bx = caixa.right - mx - tot + 4 * dp;
                destaque.setAlpha(alfa);
                for (int i = 0; i < forma.length; i++) {
                    //A onda fica viva ate mesmo em silencio
                    float idle = animar ? 0.7f + 0.3f * (float) Math.sin((fase * 3 + i * 0.21) * Math.PI * 2) : 1f;
                    // Bars are at least 4dp tall; at full level the tallest can add the row height
                    // minus 16dp.
                    float ah = 4 * dp + nivelVisto * (alt - 16 * dp) * forma[i] * idle;
                    g.drawRoundRect(bx, midY - ah / 2, bx + bw, midY + ah / 2, bw / 2, bw / 2, destaque);
                    bx += bw + gap;
                }
            } else if (estado == PENSANDO) {
                desenharCara(g, cxi, midY, tamCara, alfa);
                //Tres pontos pulsando a direita
                float fim = caixa.right - mx - 20 * dp;
                //Se ha a pergunta, da pra ler ela no espaco entre rosto e pontos.
                if (!texto.isEmpty()) {
                    tpPequeno.setAlpha(alfa);
                    // The question gets the space between the face label start and the dots, less
                    // 8dp, and is cut with an ellipsis if longer.
                    float maxQ = Math.max(10, fim - (cxi + tamCara + 10 * dp) - 8 * dp);
                    String q = TextUtils.ellipsize("\u201C" + texto + "\u201D", tpPequeno, maxQ, TextUtils.TruncateAt.END).toString();
                    Paint.FontMetrics fmq = tpPequeno.getFontMetrics();
                    g.drawText(q, cxi + tamCara + 10 * dp, midY - (fmq.ascent + fmq.descent) / 2f, tpPequeno);
                }
                for (int i = 0; i < 3; i++) {
                    // Each dot lags the previous one by 0.18 cycle; it pulses between 35% and 100%
                    // opacity and between 2.25dp and 3dp radius.
                    float p = animar ? 0.5f + 0.5f * (float) Math.sin((fase * 1.6 - i * 0.18) * Math.PI * 2) : 1f;
                    branco.setAlpha((int) (alfa * (0.35f + 0.65f * p)));
                    g.drawCircle(fim + i * 10 * dp, midY, 3 * dp * (0.75f + 0.25f * p), branco);
                }
                // Restores the dot paint to full opacity after the pulsing alpha.
                branco.setAlpha(0xFF);
            } else /*RESPONDENDO*/ if (layout != null) {
                desenharCara(g, cxi, midY, tamCara, alfa);
                tpNome.setAlpha(alfa);
                Paint.FontMetrics fm = tpNome.getFontMetrics();
                g.drawText(nome, cxi + tamCara + 9 * dp, midY - (fm.ascent + fm.descent) / 2f, tpNome);
                //Texto abaixo
                tp.setAlpha(alfa);
                // The text starts 4dp below the top row, matching the gap counted in alvo's
                // height.
                float ty = topo + alt + 4 * dp;
                g.save();
                // Clipping keeps the text inside the pill while the pill is still smaller than its
                // target.
                g.clipRect(caixa);
                // An 18dp left margin matches the margin reserved in alvo's text width.
                g.translate(caixa.left + 18 * dp, ty);
                layout.draw(g);
                g.restore();
            }
        }
    }

    /** Curva de mola: ultrapassa o alvo uma vez e volta (vai-e-vem da caixa). */
    static final class Mola implements Interpolator {
        @Override public float getInterpolation(float t) {
            // A damped cosine: 0 at t = 0, peaking near 1.145 around t ≈ 0.27, dipping to about
            // 0.986 near t ≈ 0.66, and ending at about 1.0015; a pill going from 22dp to 196dp
            // briefly reaches about 221dp wide before settling, and the end listener snaps it to
            // the exact target.
            return 1f - (float) (Math.exp(-6.5 * t) * Math.cos(9.5 * t));
        }
    }
}
