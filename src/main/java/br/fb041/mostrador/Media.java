/*
 * A picked photo or video, opened from its Uri. A photo is decoded once through BitmapFactory and
 * gives a one-frame clip. A video is read through MediaMetadataRetriever: total is its length in
 * ms, strip makes the trim bar's thumbnails and clip reads the frames of the trimmed range, one
 * every stepMs, plus up to fade frames past the end that Main blends into the first ones so the
 * loop closes smoothly.
 */
package br.fb041.mostrador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Foto ou vídeo escolhido, lido pelo Uri. */
final class Media {
    /** Um quadro a cada STEP ms; os quadros guardados cobrem no máximo SIDE x SIDE * 7 / 6. */
    static final int STEP = 100, FADE = 8, SIDE = 480;

    /** Recebe o andamento da leitura; devolve false para desistir. */
    interface Progress { boolean at(int pct); }

    /** Quadros lidos: os n primeiros formam o loop, os fade seguintes servem só à emenda. */
    static final class Clip {
        Bitmap[] f;
        int n, stepMs, fade;
        long from;
        int len;
    }

    final Context context;
    final Uri uri;
    final boolean video;
    final long total;
    final Bitmap photo;

    Media(Context context, Uri uri) throws Exception {
        this.context = context;
        this.uri = uri;
        photo = decode(context, uri);
        if (photo != null) {
            video = false;
            total = 0;
            return;
        }
        MediaMetadataRetriever r = retriever();
        try {
            String ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (ms == null || !"yes".equals(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)))
                throw new Exception("não é uma foto nem um vídeo");
            total = Long.parseLong(ms);
            if (total <= 0) throw new Exception("o vídeo está vazio");
            video = true;
        } finally {
            r.release();
        }
    }

    MediaMetadataRetriever retriever() throws Exception {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(context, uri);
        } catch (RuntimeException e) {
            r.release();
            throw new Exception("não é uma foto nem um vídeo");
        }
        return r;
    }

    /** Lê a foto reduzindo na leitura as muito grandes; null quando não é imagem. */
    static Bitmap decode(Context context, Uri uri) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, o);
        } catch (IOException e) {
            // A video given as a folder, or a stream the resolver can't open, is no photo.
            return null;
        }
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (o.outWidth / (o.inSampleSize * 2) >= SIDE && o.outHeight / (o.inSampleSize * 2) >= SIDE * 7 / 6)
            o.inSampleSize *= 2;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, o);
        }
    }

    /** Reduz o quadro para no máximo cobrir SIDE x SIDE * 7 / 6, sem esticar. */
    static Bitmap fit(Bitmap b, float height) {
        float s = height > 0 ? height / b.getHeight()
                : Math.min(1f, Math.max((float) SIDE / b.getWidth(), SIDE * 7f / 6 / b.getHeight()));
        if (s >= 1f && height <= 0) return b;
        return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * s)), Math.max(1, Math.round(b.getHeight() * s)), true);
    }

    /** count miniaturas de heightPx de altura, espalhadas pelo vídeo todo. */
    Bitmap[] strip(int count, int heightPx) {
        Bitmap[] out = new Bitmap[count];
        try {
            MediaMetadataRetriever r = retriever();
            try {
                for (int i = 0; i < count; i++) {
                    Bitmap b = r.getFrameAtTime((total * i / count) * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                    if (b != null) out[i] = fit(b, heightPx);
                }
            } finally {
                r.release();
            }
        } catch (Exception ignored) { }
        return out;
    }

    /** Lê o trecho [from, from + len); smooth acrescenta os quadros seguintes para a emenda. */
    Clip clip(long from, int len, boolean smooth, Progress progress) throws Exception {
        Clip c = new Clip();
        c.from = from;
        c.len = len;
        c.stepMs = STEP;
        if (!video) {
            c.f = new Bitmap[] {photo};
            c.n = 1;
            return c;
        }
        c.n = Math.max(1, len / STEP);
        // The extra frames must still fall inside the video and never outnumber a third of the loop.
        c.fade = smooth ? (int) Math.max(0, Math.min(Math.min(FADE, c.n / 3), (total - from - (long) c.n * STEP) / STEP)) : 0;
        c.f = new Bitmap[c.n + c.fade];
        MediaMetadataRetriever r = retriever();
        try {
            for (int i = 0; i < c.f.length; i++) {
                Bitmap b = r.getFrameAtTime((from + (long) i * STEP) * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                if (b == null) throw new Exception("não consegui ler o quadro em " + Main.time(from + (long) i * STEP));
                c.f[i] = fit(b, 0);
                if (!progress.at((i + 1) * 100 / c.f.length)) return null;
            }
        } finally {
            r.release();
        }
        return c;
    }
}
