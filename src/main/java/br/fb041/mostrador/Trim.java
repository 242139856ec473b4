/*
 * A video-range picker view that draws a strip of thumbnails and an orange start/end selection
 * over it, with the unselected parts dimmed. The positions a and b live in the same units as total
 * and map to pixels through x and t, which leave a 12 dp margin on each side. A drag first picks a
 * start handle, an end handle or the whole range, then rewrites a and/or b. After every change,
 * fix clamps the range to the video and to the MIN–MAX length. The moved callback runs on each
 * update and done runs when the finger lifts or the gesture is cancelled.
 */
package br.fb041.mostrador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** Trecho do vídeo: duas alças (início e fim) sobre a tira de miniaturas.
 *  Tocar perto de uma alça pega a mais próxima; tocar no meio do trecho
 *  move o trecho inteiro. Fora do trecho a tira fica escurecida. */
final class Trim extends View {

    /**
     * Length bounds for the range, in the same units as total; fix enforces them.
     */
    static final long MIN = 500, MAX = 10_000;

    /**
     * total starts at 1 so the divisions in x and t never divide by zero before set is called.
     */
    long total = 1, a, b;
    /** a tira de miniaturas, desenhada atrás do trecho escolhido */
    Bitmap[] strip;
    /**
     * Both are optional and are checked for null before being run.
     */
    Runnable moved, done;

    /**
     * The range and finger position at ACTION_DOWN, the fixed origin for a whole-range drag.
     */
    private long ga, gb;
    private float gx;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float density;
    /**
     * 1 is the start handle, 2 the end handle, 3 the whole range, chosen on ACTION_DOWN.
     */
    private int grab;

    Trim(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        setContentDescription("Trecho do vídeo. Arraste as alças para escolher início e fim");
    }

    void set(long total, long a, long b) {
        // fix(0) has no branch of its own, so it behaves like moving the start: when correcting, b
        // is adjusted.
        this.total = Math.max(1, total); this.a = a; this.b = b;
        fix(0); invalidate();
    }

    /**
     * Linear map within the padded width; with width 1000, density 2 and total 20000, x(10000) =
     * 24 + 952·0.5 = 500.
     */
    float x(long ms) {
        float pad = 12 * density;
        return pad + (getWidth() - 2 * pad) * ms / total;
    }

    /**
     * Inverse of x; touches in the margin give values below 0 or above total, which fix clamps
     * later.
     */
    long t(float x) {
        float pad = 12 * density;
        return Math.round((x - pad) / (getWidth() - 2 * pad) * total);
    }

    /** mantém MIN ≤ duração ≤ MAX e o trecho dentro do vídeo.
     *  @param grab a alça movida: 1 (início), 2 (fim) ou 3 (trecho inteiro) */
    void fix(int grab) {
        // For a video shorter than MIN or MAX, the bounds shrink to total, so the range can still
        // fit.
        long longest = Math.min(total, MAX);
        long shortest = Math.min(MIN, total);
        // A whole-range drag keeps its length and only slides back inside [0, total].
        if (grab == 3) {
            long len = b - a;
            a = Math.max(0, Math.min(total - len, a));
            b = a + len;
            return;
        }
        a = Math.max(0, Math.min(a, total - shortest));
        b = Math.max(shortest, Math.min(b, total));
        // The handle not being dragged gives way; with grab 2, b=20000 and total 30000 while
        // a=1000, the MAX check sets a=10000.
        if (b - a < shortest) {
            if (grab == 2) a = Math.max(0, b - shortest);
            else b = Math.min(total, a + shortest);
        }
        if (b - a > longest) {
            if (grab == 2) a = b - longest;
            else b = a + longest;
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        float pad = 12 * density, ins = 4 * density;
        float top = ins, bottom = getHeight() - ins;
        float radius = 8 * density;
        RectF bounds = new RectF(pad, top, getWidth() - pad, bottom);
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawColor(0xFF161B20);
        if (this.strip != null) {
            // cada miniatura cobre a sua célula sem ser esticada (centrada e cortada)
            float cell = bounds.width() / this.strip.length;
            for (int i = 0; i < this.strip.length; i++) {
                Bitmap b = this.strip[i];
                if (b == null) continue;
                // Cover fit: a 160×90 frame in an 80-pixel-high cell 100 wide scales to about 142
                // wide, centred, and the clip crops about 21 from each side.
                float w = Math.max(cell, b.getWidth() * bounds.height() / b.getHeight());
                canvas.save();
                canvas.clipRect(pad + cell * i, top, pad + cell * (i + 1), bottom);
                canvas.drawBitmap(b, null,
                        new RectF(pad + cell * i + (cell - w) / 2, top,
                                pad + cell * i + (cell + w) / 2, bottom), paint);
                canvas.restore();
            }
        }
        paint.setColor(0xB0000000);                 // fora do trecho: escurece
        canvas.drawRect(pad, top, x(a), bottom, paint);
        canvas.drawRect(x(b), top, getWidth() - pad, bottom, paint);
        // Restoring drops the rounded clip, so the outline and handles can reach the full view
        // height.
        canvas.restore();
        paint.setColor(0xFFFF8A24); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        canvas.drawRoundRect(new RectF(x(a), top + 1.5f * density,
                x(b), bottom - 1.5f * density), 4 * density, 4 * density, paint);
        paint.setStyle(Paint.Style.FILL);
        for (float x : new float[]{x(a), x(b)}) {
            canvas.drawRoundRect(new RectF(x - 6 * density, 0,
                    x + 6 * density, getHeight()), 4 * density, 4 * density, paint);
            // The colour is set back to orange after the mark because the next handle is drawn
            // with the same paint.
            paint.setColor(0xFF1A0F03);             // traço central da alça
            canvas.drawRoundRect(new RectF(x - density, getHeight() / 2f - 8 * density,
                    x + density, getHeight() / 2f + 8 * density), density, density, paint);
            paint.setColor(0xFFFF8A24);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // perto de uma alça: pega a mais próxima; no meio do trecho: move tudo
                getParent().requestDisallowInterceptTouchEvent(true);
                // Distances to both handles; on a tie the start handle wins.
                float dS = Math.abs(x - x(a)), dE = Math.abs(x - x(b));
                float near = Math.min(dS, dE);
                if (near < density * 24) {
                    grab = dS <= dE ? 1 : 2;
                } else if (x > x(a) && x < x(b)) {
                    grab = 3;
                } else {
                    grab = dS < dE ? 1 : 2;
                }
                gx = x; ga = a; gb = b;
                if (grab != 3) {
                    // A handle jumps to the finger at once rather than waiting for a move.
                    if (grab == 1) a = t(x);
                    else b = t(x);
                    fix(grab); changed();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Measured from the down position, not the last event, so clamping at an edge
                // causes no drift.
                long d = t(x) - t(gx);
                if (grab == 3) {
                    a = ga + d; b = gb + d;
                } else if (grab == 1) {
                    a = t(x);
                } else {
                    b = t(x);
                }
                fix(grab); changed(); break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Undoes the request made on ACTION_DOWN that the parent not intercept this
                // gesture.
                getParent().requestDisallowInterceptTouchEvent(false);
                if (done != null) done.run(); break;
            }
            // Other actions, such as a second pointer, are not consumed.
            default: return false;
        }
        return true;
    }

    /**
     * Redraws, then tells the listener about the new range.
     */
    void changed() {
        invalidate();
        if (moved != null) moved.run();
    }
}
