/*
 * Shows a preview of the 240x280 watch screen as a View. onDraw scales the canvas to watch
 * coordinates and calls paint, which scales the current frame of clip to cover the screen, shifts
 * it by Frame's offsets, darkens it and draws top over it. onTouchEvent turns drags and pinches
 * either into calls to clock or into changes to fr, which are clamped so the image keeps covering
 * the screen and followed by changed. paint, scale and clamp are static, so any canvas in the same
 * 240x280 coordinates can use them.
 */
package br.fb041.mostrador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Prévia da tela do relógio (240x280): pinta a imagem enquadrada e trata os gestos de
 * arrastar e pinçar.
 */
final class Stage extends View {

    /** Como o retângulo da foto cai em cima da tela de 240x280 do relógio. */
    static final class Frame { float zoom = 1f, ox, oy; int dark = 12; }

    /** Recebe o deslocamento e o fator de escala dos dedos. */
    interface Move { void by(float dx, float dy, float sizeFactor); }

    Frame fr = new Frame();
    Bitmap top;          // desenhada por cima da imagem
    boolean play;        // animação ligada
    boolean gestures;    // sem isso o toque não é tratado
    Runnable changed;
    /**
     * While clock is set, onTouchEvent changes nothing in fr and only reports deltas.
     */
    Move clock;          // quando presente, recebe os gestos no lugar do enquadramento
    Media.Clip clip;

    /**
     * Elapsed time from startTime picks the animation frame.
     */
    private long startTime;
    private int frameIndex;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    Stage(Context c) {
        super(c);
        // recorta a vista com cantos arredondados
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                // The corner radius is 19% of the width.
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getWidth() * 0.19f);
            }
        });
        setClipToOutline(true);
    }

    void set(Media.Clip m) { clip = m; startTime = SystemClock.uptimeMillis(); invalidate(); }

    /** Pinta a imagem enquadrada na superfície 240x280, com o escurecimento por cima. */
    static void paint(Canvas canvas, Bitmap image, Frame f, Paint paint) {
        canvas.drawColor(0xFF000000);
        // The scale is fixed before clamp, because clamp changes only the offsets. For a 480x480
        // image at zoom 1, s = max(0.5, 0.583) = 0.583, giving 280x280 and x = -20 + ox.
        float s = scale(image, f), w = image.getWidth() * s, h = image.getHeight() * s;
        clamp(image, f);
        float x = (240 - w) / 2f + f.ox, y = (280 - h) / 2f + f.oy;
        canvas.drawBitmap(image, null, new RectF(x, y, x + w, y + h), paint);
        // Converts the percentage to alpha. For example, 12 gives 30.
        if (f.dark > 0) canvas.drawColor(Color.argb(f.dark * 255 / 100, 0, 0, 0));
    }

    static float scale(Bitmap image, Frame f) {
        // Cover scale: the larger ratio makes both sides reach at least 240 and 280.
        return Math.max(240f / image.getWidth(), 280f / image.getHeight()) * f.zoom;
    }

    /** Mantém o deslocamento dentro do limite em que a imagem cobre a tela toda. */
    static void clamp(Bitmap image, Frame f) {
        float s = scale(image, f);
        // The offset may move at most half the overflow. A 280-wide result allows ±20, while an
        // exact 280 height forces oy to 0.
        float mx = Math.max(0, (image.getWidth() * s - 240) / 2f);
        float my = Math.max(0, (image.getHeight() * s - 280) / 2f);
        f.ox = Math.max(-mx, Math.min(mx, f.ox));
        f.oy = Math.max(-my, Math.min(my, f.oy));
    }

    @Override protected void onDraw(Canvas canvas) {
        if (clip == null) { canvas.drawColor(0xFF161B20); return; }
        if (play && clip.n > 1) {
            long delay = Math.max(40, clip.stepMs);
            // Frame index is elapsed time divided by the delay, modulo the frame count, with a
            // delay of at least 40 ms. While playing, the view redraws every 40 ms.
            frameIndex = (int) ((SystemClock.uptimeMillis() - startTime) / delay % clip.n);
            postInvalidateDelayed(40);
        } else frameIndex = 0;

        canvas.save();
        canvas.scale(getWidth() / 240f, getHeight() / 280f); // desenha em coordenadas do relógio
        paint(canvas, clip.f[frameIndex], fr, p);
        if (top != null) canvas.drawBitmap(top, null, new RectF(0, 0, 240, 280), p);
        canvas.restore();
    }

    /** Último centro, abertura e número de dedos vistos no toque. */
    private float lastX, lastY, lastSpread;
    private int lastCount;

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!gestures || clip == null) return false;
        int n = e.getPointerCount(), act = e.getActionMasked();
        // Keeps the parent from taking over the gesture until the fingers lift.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(act != MotionEvent.ACTION_UP && act != MotionEvent.ACTION_CANCEL);

        // Quando um dedo sai, o centro e a abertura contam só os dedos que ficam.
        int skip = act == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;

        float sx = 0, sy = 0;
        int kept = 0;
        for (int i = 0; i < n; i++) if (i != skip) { sx += e.getX(i); sy += e.getY(i); kept++; }
        // Uses the centre of the fingers and their mean distance from it. A change in that spread
        // between events gives the pinch factor.
        float cx = sx / kept, cy = sy / kept, spread = 0;
        for (int i = 0; i < n; i++) if (i != skip)
            spread += Math.hypot(e.getX(i) - cx, e.getY(i) - cy);
        spread /= kept;

        // One factor serves both axes, which matches the drawing only when the view keeps the
        // 240:280 shape.
        float sx240 = 240f / getWidth();

        if (clock != null) {
            // Moves apply only when the finger count is unchanged, so a finger landing or leaving
            // causes no jump. A spread of 10 px or less is not used as a divisor.
            if (act == MotionEvent.ACTION_MOVE && kept == lastCount) {
                float dx = (cx - lastX) * sx240, dy = (cy - lastY) * sx240, factor = 1f;
                if (kept > 1 && lastSpread > 10) factor = spread / lastSpread;
                clock.by(dx, dy, factor);
            }
            lastX = cx; lastY = cy; lastSpread = spread; lastCount = kept;
            return true;
        }

        if (act == MotionEvent.ACTION_MOVE && kept == lastCount) {
            if (kept > 1 && lastSpread > 10) {
                // Zoom stays between 1 and 5.
                float z = Math.max(1f, Math.min(5f, fr.zoom * spread / lastSpread));
                float k = z / fr.zoom;
                // Mantém parado o ponto sob o centro dos dedos, em coordenadas do relógio.
                float ax = cx * sx240 - 120, ay = cy * sx240 - 140;
                fr.ox = ax - (ax - fr.ox) * k;
                fr.oy = ay - (ay - fr.oy) * k;
                fr.zoom = z;
            }
            fr.ox += (cx - lastX) * sx240;
            fr.oy += (cy - lastY) * sx240;
            // The first frame sets the limits for every frame.
            clamp(clip.f[0], fr);
            invalidate();
            if (changed != null) changed.run();
        }
        lastX = cx; lastY = cy; lastSpread = spread; lastCount = kept;
        return true;
    }
}
