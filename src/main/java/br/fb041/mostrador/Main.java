/*
 * Runs the whole app in one Activity that swaps four screens: home with the saved library, the
 * editor, the install page and the watch reader. Each screen is rebuilt from scratch by page(),
 * and `screen` records which one is showing. A picked photo or video is decoded off the main
 * thread into a Media and then cut into a Clip. That clip is composited with a style overlay and
 * built into a Face, which is saved in the Library and sent over Bluetooth through Link and
 * Session. Background threads post their results through mainHandler and drop them when `job`,
 * `estJob` or `screen` has moved on. Per-style looks persist in SharedPreferences.
 */
package br.fb041.mostrador;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every screen builder, background callback and Bluetooth host below reads and writes the fields
 * of this one instance, so state set by one screen, such as item, media or clip, is still visible
 * to the next.
 */
public final class Main extends Activity {

    /**
     * Palette tones are paired by index with COLOR_NAMES. The first entry, 0, means keep the
     * original art: tinted() returns the source untouched for it, and its swatch is drawn as a
     * sweep gradient. idx() matches tones by exact int equality.
     */
    static final int[] COLORS = {
        0, 0xFFF4F6F8, 0xFFB8C2CC, 0xFFFFD9A0, 0xFFFF8A24,
        0xFFFFD43B, 0xFFC6F432, 0xFF59D499, 0xFF2EE6C8, 0xFF5CD6FF,
        0xFF4D8DFF, 0xFF9B85FF, 0xFFD36BFF, 0xFFFF6B9A, 0xFFFF4D4D
    };
    static final String[] COLOR_NAMES = {
        "Original", "Branco", "Prata", "Creme", "Âmbar",
        "Amarelo", "Lima", "Verde", "Turquesa", "Ciano",
        "Azul", "Roxo", "Magenta", "Rosa", "Vermelho"
    };

    /**
     * Theme colors shared by every view builder: text, secondary text, accent, card fill, success
     * and danger.
     */
    static final int TXT = 0xFFF0F3F5;
    static final int SUB = 0xFF9AA5AD;
    static final int AMB = 0xFFFF8A24;
    static final int CARD = 0xFF161B20;
    static final int OK = 0xFF59D499;
    static final int BAD = 0xFFFF6B6B;

    SharedPreferences prefs;
    Library lib;
    /**
     * Library item being re-edited. When it is non-null, build() replaces it after saving the new
     * face, and the editor button reads as a save rather than a create.
     */
    Library.Item editing;

    FrameLayout root;
    /**
     * Background results compare this value before touching views; stop() and onBackPressed() also
     * branch on it.
     */
    int screen; // 0 inicio, 1 editor, 2 instalação, 3 relógio
    // Cada tarefa lançada numa thread lê esse número ao voltar e desiste se mudou.
    int job;
    Media media;
    /**
     * Source Uri of the current media. build() stores it in the meta as "source" so that Edit can
     * reopen the same file later.
     */
    Uri src;
    /**
     * Large editor preview; it is null outside the editor, and restyle() returns early then.
     */
    Stage stage;
    /**
     * The one floating notice currently attached to root, or null. page() resets it because the
     * old notice belonged to the replaced root.
     */
    View corner;
    TextView est;
    /**
     * Separate counter for size estimates, so a new estimate or a build can discard an older
     * estimate without cancelling a clip load.
     */
    int estJob;
    /**
     * Every thread hands UI work back through this handler; onDestroy() drops all of its pending
     * callbacks.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Decoded frames for the current trim; it is null while a load is running, and both build()
     * and the estimate need it.
     */
    Media.Clip clip;
    int style;
    /**
     * One row per line of styles.txt, split on '|'. Column 0 is the asset prefix, column 1 the
     * display name, and columns 2 to 5, when present, the clock box used by box().
     */
    String[][] styles;
    Bitmap[] tops; // miniaturas
    /**
     * Kits and decoration strips are loaded lazily by kit() and deco() and cached per style index.
     */
    Studio.Kit[] kits;
    Bitmap[] decos; // decoração por estilo
    Stage.Frame frame = new Stage.Frame();
    /**
     * Trim bounds in milliseconds into the media; load() reads them as the start and the length of
     * the clip.
     */
    long from, to;
    boolean smooth = true;

    Trim trim;
    /**
     * Sub-pixel remainders of clock drags, reset each time the editor is rebuilt.
     */
    float mx, my;
    TextView trimLabel;

    LinearLayout swatches;
    /**
     * Selected color target: layers 0 to 3, or 4 to paint all of them.
     */
    int part = 4; // 0..3 camadas, 4 tudo

    Bitmap[] film;

    LinearLayout strip;
    TextView note;

    /**
     * Tinted layer crops keyed "style|part|tone". The whole map is cleared once it holds more than
     * 40 entries.
     */
    final Map<String, Bitmap> layerCache = new HashMap<>();
    /**
     * When true, preview drags move the clock instead of the photo; edit() forces it false for
     * styles without a clock box.
     */
    boolean moveClock;

    ProgressBar bar;

    String erase; // nome a apagar assim que a leitura confirmar
    String erased; // apagado de fato, mostrado depois de reler
    String swapOld; boolean swapSent; // update: nome antigo a apagar depois de instalar o novo
    Face face;
    ImageView pic;
    TextView title, status;
    Button go, back;
    Button make;
    Link link;
    LinearLayout watchInfo;

    static boolean otaChecked; // procura update automaticamente no máximo uma vez por execução
    static final int BG = 0xFF0B0E11;
    static final int INK = 0xFF1A0F03;
    static final int LINE = 0x22FFFFFF;

    /**
     * Loads the style's .pak asset once, together with its clock box (null for styles without
     * one), and caches the kit. A missing asset surfaces as IOException to the caller.
     */
    Studio.Kit kit(int s) throws IOException {
        if (kits[s] == null) {
            kits[s] = new Studio.Kit(read(getAssets().open(styles[s][0] + ".pak")), box(s));
        }
        return kits[s];
    }
    /**
     * Ripple over a rounded fill. The state animator is removed so a press does not animate the
     * elevation.
     */
    Button button(int fill, int ink) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setTextSize(17);
        b.setTextColor(ink);
        b.setStateListAnimator(null);
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x44FFFFFF), box(fill, 16), null));
        return b;
    }
    /**
     * Both helpers wrap the Runnable so callers can pass method references such as this::build.
     */
    Button primary(final String text, final Runnable run) {
        Button b = button(AMB, INK);
        b.setText(text);
        b.setOnClickListener(v -> run.run());
        return b;
    }
    Button secondary(final String text, final Runnable run) {
        Button b = button(CARD, TXT);
        b.setText(text);
        b.setOnClickListener(v -> run.run());
        return b;
    }
    /**
     * w and h are raw layout values: -1 and -2 are MATCH_PARENT and WRAP_CONTENT, anything else is
     * pixels. Only the top margin is converted from dp.
     */
    void put(LinearLayout col, View v, int w, int h, int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.topMargin = dp(top);
        col.addView(v, lp);
    }
    /**
     * Clips the view to a rounded outline; r is in pixels, so callers pass dp() values.
     */
    static void round(View v, final float r) {
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View p, Outline out) {
                out.setRoundRect(0, 0, p.getWidth(), p.getHeight(), r);
            }
        });
        v.setClipToOutline(true);
    }
    /**
     * Style rows and their bundled previews must load before any screen can draw, so a failed
     * asset read is turned into a crash at startup.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        getWindow().getDecorView().setBackgroundColor(BG);

        prefs = getSharedPreferences("ajustes", MODE_PRIVATE);
        lib = new Library(this);

        try {
            // The whole index is trimmed so that a trailing newline does not produce an empty last
            // row.
            String index = new String(read(getAssets().open("styles.txt")), Face.UTF8).trim();
            String[] rows = index.split("\n");
            styles = new String[rows.length][];
            tops = new Bitmap[rows.length];
            kits = new Studio.Kit[rows.length];
            decos = new Bitmap[rows.length];
            for (int i = 0; i < rows.length; i++) {
                // The pipe is escaped because String.split takes a regular expression.
                styles[i] = rows[i].trim().split("\\|");
                InputStream is = getAssets().open(styles[i][0] + "_pv.png");
                tops[i] = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // A saved index outside the table is clamped: with 15 rows, a stored 20 becomes 14 and a
        // negative value becomes 0.
        style = Math.max(0, Math.min(styles.length - 1, prefs.getInt("estilo", 0)));

        // home() runs first so root exists before onNewIntent() may attach an installer notice to
        // it.
        home(null);
        // o resultado do instalador da atualização também pode chegar no intent de abertura
        onNewIntent(getIntent());
    }
    // -- base --

    int dp(float v) {
        // Rounds dp to pixels; for example, density 2.75 turns dp(16) into 44.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
    /**
     * Rounded solid fill with the radius given in dp.
     */
    GradientDrawable box(int fill, int r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(r));
        return g;
    }

    TextView text(int sp, int color) {
        TextView t = new TextView(this);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(dp(3), 1f);
        return t;
    }

    /**
     * Each call builds a new scrolling column inside a new root and sets it as the content view,
     * so view references from the previous screen are detached from then on.
     */
    LinearLayout page() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(24), dp(20), dp(24), dp(24));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(col);

        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        root.setFitsSystemWindows(true);
        root.addView(scroll);
        corner = null;
        setContentView(root);
        return col;
    }

    /**
     * Status card; the polite live region lets screen readers announce text changes.
     */
    TextView card() {
        TextView t = text(16, SUB);
        t.setBackground(box(CARD, 16));
        t.setPadding(dp(18), dp(14), dp(18), dp(14));
        t.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return t;
    }

    TextView label(LinearLayout col, String s) {
        TextView t = text(14, SUB);
        t.setGravity(Gravity.START);
        t.setText(s);
        put(col, t, -1, -2, 14);
        return t;
    }

    // -- telas --

    TextView cornerText() {
        // The first child of the notice is its bold title; download progress is written into it.
        return corner == null ? null : (TextView) ((LinearLayout) corner).getChildAt(0);
    }

    // Aviso flutuante no rodapé, com até dois botões; some sozinho após auto ms se auto > 0.
    void corner(String ttl, String sub, String yes, final Runnable go,
            String no, final Runnable stay, int auto) {
        // Only one notice is kept: the previous one is removed before the new one is built.
        if (corner != null) root.removeView(corner);
        final LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable back = box(0xFF1F252B, 16);
        back.setStroke(dp(1), LINE);
        col.setBackground(back);
        col.setPadding(dp(16), dp(12), dp(8), dp(6));
        col.setElevation(dp(8));
        col.setClickable(true);

        TextView head = text(15, TXT);
        head.setGravity(Gravity.START);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setText(ttl);
        col.addView(head);

        if (sub != null && !sub.isEmpty()) {
            TextView line = text(13, SUB);
            line.setGravity(Gravity.START);
            line.setText(sub);
            line.setMaxLines(2);
            line.setEllipsize(TextUtils.TruncateAt.END);
            line.setPadding(0, dp(2), dp(8), 0);
            col.addView(line);
        }

        LinearLayout opts = new LinearLayout(this);
        opts.setGravity(Gravity.END);
        col.addView(opts, new LinearLayout.LayoutParams(-1, -2));
        // Pass 0 is the dismiss option and pass 1 the confirm option, so the confirm button sits
        // on the right. A null label skips that button.
        for (int i = 0; i < 2; i++) {
            final String text = i == 0 ? no : yes;
            final Runnable run = i == 0 ? stay : go;
            if (text == null) continue;
            Button b = new Button(this, null, android.R.attr.borderlessButtonStyle);
            b.setAllCaps(false);
            b.setTextSize(15);
            b.setTextColor(i == 0 ? SUB : AMB);
            b.setText(text);
            b.setOnClickListener(v -> {
                // The identity check stops a tap on a stale notice from clearing a newer one; the
                // action still runs either way.
                if (corner == col) {
                    root.removeView(col);
                    corner = null;
                }
                if (run != null) run.run();
            });
            opts.addView(b, new LinearLayout.LayoutParams(-2, dp(44)));
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        lp.leftMargin = lp.rightMargin = lp.bottomMargin = dp(14);
        root.addView(col, lp);
        corner = col;
        col.setAlpha(0f);
        col.setTranslationY(dp(20));
        col.animate().alpha(1f).translationY(0f).setDuration(180);
        // Auto-hide also checks identity, and it clears corner at once rather than after the fade,
        // so a notice shown meanwhile is never removed.
        if (auto > 0) mainHandler.postDelayed(() -> {
            if (corner == col) {
                col.animate().alpha(0f).setDuration(200)
                        .withEndAction(() -> root.removeView(col));
                corner = null;
            }
        }, auto);
    }

    /**
     * Raising job makes every pending background result from the editor or a reader give up, and
     * the editor state and any Bluetooth link are dropped here.
     */
    void home(String msg) {
        job++; screen = 0; editing = null;
        stage = null; clip = null; media = null; busy = false; item = null;
        closeLink();
        LinearLayout col = page();

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView brand = text(15, SUB);
        brand.setGravity(Gravity.START);
        brand.setText("Mostrador FB041");
        top.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));

        Button watch = button(CARD, TXT);
        watch.setTextSize(14);
        watch.setText("Meu relógio");
        watch.setPadding(dp(16), 0, dp(16), 0);
        watch.setOnClickListener(v -> watch());
        top.addView(watch, new LinearLayout.LayoutParams(-2, dp(40)));
        put(col, top, -1, -2, 0);

        List<Library.Item> mine = lib.list();
        if (mine.isEmpty()) {
            // estado vazio: três estilos de exemplo, o do meio maior
            LinearLayout hero = new LinearLayout(this);
            hero.setGravity(Gravity.CENTER);
            // Indices of the three sample previews, so styles.txt needs at least eight rows for
            // this empty state.
            int[] novo = {3, 1, 7};
            for (int i = 0; i < 3; i++) {
                ImageView tap = new ImageView(this);
                tap.setBackground(box(i == 1 ? 0xFF23506E : i == 0 ? 0xFF6E4A23 : 0xFF3B2A5C, 18));
                tap.setImageBitmap(tops[novo[i]]);
                tap.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        dp(i == 1 ? 108 : 90), dp(i == 1 ? 126 : 105));
                p.leftMargin = p.rightMargin = dp(5);
                hero.addView(tap, p);
            }
            put(col, hero, -1, -2, 40);

            TextView h = text(26, TXT);
            h.setTypeface(Typeface.DEFAULT_BOLD);
            h.setText("Sua foto ou vídeo no relógio");
            put(col, h, -1, -2, 28);

            note = text(16, SUB);
            String line = msg != null ? msg : "Escolha uma imagem, depois um dos "
                    + styles.length + " estilos. O app converte e envia para o Bettdow FB041.";
            note.setText(line);
            put(col, note, -1, -2, 10);
        } else {
            TextView h = text(24, TXT);
            h.setTypeface(Typeface.DEFAULT_BOLD);
            h.setGravity(Gravity.START);
            h.setText("Meus mostradores");
            put(col, h, -1, -2, 22);

            note = text(14, SUB);
            note.setGravity(Gravity.START);
            note.setText(msg != null ? msg
                    : (mine.size() == 1 ? "1 criado neste celular"
                    : mine.size() + " criados neste celular"));
            put(col, note, -1, -2, 4);

            // Two-column grid: a new row starts at each even index. With 3 items the rows are [0,
            // 1] and [2, spacer]; the spacer keeps the last tile at half width.
            LinearLayout grade = null;
            for (int i = 0; i < mine.size(); i++) {
                if (i % 2 == 0) {
                    grade = new LinearLayout(this);
                    put(col, grade, -1, -2, 12);
                }
                View card = tile(mine.get(i));
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
                if (i % 2 == 1) p.leftMargin = dp(12);
                grade.addView(card, p);
            }
            if (mine.size() % 2 == 1) {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, 1, 1);
                p.leftMargin = dp(12);
                grade.addView(new View(this), p);
            }
        }

        put(col, primary("Escolher foto ou vídeo", this::choose), -1, dp(56), 28);

        // arquivo pronto, para quem já tem um .bin e não quer repassar pela conversão
        put(col, secondary("Abrir mostrador pronto (.bin)", () -> document("*/*", null, 2)), -1, dp(52), 10);

        TextView version = text(13, SUB);
        version.setText("Versão " + BuildConfig.VERSION_NAME + "  ·  Procurar atualização");
        version.setPadding(0, dp(10), 0, dp(10));
        version.setOnClickListener(v -> ota(true));
        put(col, version, -1, -2, 18);
        // The flag is static, so it survives recreation of the Activity in the same process. The
        // automatic check waits 1.2 s and runs only if home is still showing.
        if (!otaChecked) {
            otaChecked = true;
            mainHandler.postDelayed(() -> {
                if (screen == 0) ota(false);
            }, 1200);
        }
    }

    // -- biblioteca --

    View tile(final Library.Item it) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x22FFFFFF), box(CARD, 16), null));
        card.setPadding(dp(10), dp(10), dp(10), dp(10));

        FrameLayout face = new FrameLayout(this);
        ImageView top = new ImageView(this);
        top.setImageBitmap(it.thumb);
        top.setScaleType(ImageView.ScaleType.FIT_XY);
        top.setAdjustViewBounds(true);
        round(top, dp(22));
        face.addView(top, new FrameLayout.LayoutParams(-1, -2));
        if (it.onWatch()) {
            TextView on = text(11, 0xFF06140C);
            on.setText("No relógio");
            on.setTypeface(Typeface.DEFAULT_BOLD);
            on.setBackground(box(OK, 10));
            on.setPadding(dp(8), dp(2), dp(8), dp(3));
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-2, -2,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            p.bottomMargin = dp(8);
            face.addView(on, p);
        }
        card.addView(face, new LinearLayout.LayoutParams(-1, -2));

        TextView name = text(15, TXT);
        name.setGravity(Gravity.START);
        name.setSingleLine(true);
        name.setText(it.meta.optString("styleName", "Mostrador"));
        name.setPadding(dp(2), dp(8), 0, 0);
        card.addView(name);

        TextView sub = text(12, SUB);
        sub.setGravity(Gravity.START);
        sub.setSingleLine(true);
        // More than one frame is labelled as video; a missing "frames" entry counts as one.
        int fr = it.meta.optInt("frames", 1);
        sub.setText(day(it.created()) + "  ·  " + (fr > 1 ? "vídeo" : "foto")
                + "  ·  " + it.meta.optInt("kb") + " KB");
        sub.setPadding(dp(2), 0, 0, dp(2));
        card.addView(sub);
        card.setContentDescription(name.getText() + ", " + sub.getText()
                + (it.onWatch() ? ", no relógio" : ""));
        // Any failure to read the stored file returns to home with the error text.
        card.setOnClickListener(v -> {
            try {
                open(it);
            } catch (Exception e) {
                home("Não abri esse mostrador: " + e.getMessage() + ".");
            }
        });
        return card;
    }

    /**
     * Short day and month in Brazilian Portuguese, with any dots the locale adds to month
     * abbreviations stripped.
     */
    static String day(long ms) {
        return new SimpleDateFormat("d MMM", new Locale("pt", "BR"))
                .format(new Date(ms)).replace(".", "");
    }

    Library.Item item;

    /**
     * Setting media to null makes the install page offer Edit and send Back to home instead of the
     * editor.
     */
    void open(Library.Item it) throws IOException {
        item = it;
        media = null;
        install(new Face(read(new FileInputStream(it.bin))), null);
    }

    /**
     * Opens the system document picker; plus widens the accepted MIME types, and code routes the
     * result in onActivityResult.
     */
    void document(String type, String[] plus, int code) {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType(type);
            if (plus != null) i.putExtra(Intent.EXTRA_MIME_TYPES, plus);
            startActivityForResult(i, code);
        } catch (ActivityNotFoundException e) {
            home("Nenhum gerenciador de arquivos encontrado.");
        }
    }

    // Seletor de fotos do Android 13+; sem ele, o seletor de documentos.
    void choose() {
        // Tries the system photo picker first on API 33 and above, then falls back to the document
        // picker with image and video types; both use request code 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                startActivityForResult(new Intent("android.provider.action.PICK_IMAGES"), 3);
                return;
            } catch (ActivityNotFoundException ignored) {}
        }
        document("*/*", new String[] {"image/*", "video/*"}, 3);
    }

    // conversão em andamento no editor
    boolean busy;

    // saved != null: reabre um mostrador salvo com os ajustes que ele guardou.
    void open(final Uri uri, final JSONObject saved) {
        // home() raises job, and the decode below compares its captured value to it before
        // applying anything.
        home("Abrindo…");
        final int mine = job;
        new Thread(() -> {
            Media made;
            String reason = null;
            try {
                made = new Media(this, uri);
            } catch (Exception e) {
                made = null;
                reason = e.getMessage();
            } catch (OutOfMemoryError e) {
                made = null;
                reason = "arquivo grande demais";
            }
            final Media fine = made;
            final String why = reason;
            mainHandler.post(() -> {
                if (mine != job) return; // já voltou para o início por outro caminho
                if (fine == null) {
                    home(saved != null
                            ? "O arquivo original não está mais disponível. Escolha a foto ou o vídeo de novo."
                            : "Não deu para usar esse arquivo: " + why + ".");
                    return;
                }
                media = fine;
                src = uri;
                frame = new Stage.Frame();
                clip = null;
                film = null;
                from = 0;
                // The default trim is the first 4 s, or the whole media if it is shorter: a 2500
                // ms total gives 0 to 2500.
                to = Math.min(fine.total, 4000);
                smooth = true;
                if (saved != null) {
                    frame.zoom = (float) saved.optDouble("zoom", 1);
                    frame.ox = (float) saved.optDouble("ox", 0);
                    frame.oy = (float) saved.optDouble("oy", 0);
                    frame.dark = saved.optInt("dark", 12);
                    from = saved.optLong("from", 0);
                    to = saved.optLong("to", to);
                    smooth = saved.optBoolean("smooth", true);
                    String s = saved.optString("style");
                    // The style is found by asset name; if none matches, the current style stays
                    // selected.
                    for (int i = 0; i < styles.length; i++) if (styles[i][0].equals(s)) style = i;
                    // The saved look is written into that style's prefs key so that look() reads
                    // it back during editing.
                    prefs.edit().putString("look_" + s, lookOf(saved).save()).apply();
                    // Saved bounds are clamped to the media. With a total of 3000 and a saved
                    // range of 2800 to 5000, to becomes 3000 and from becomes 2500, keeping at
                    // least 500 ms.
                    if (fine.video) {
                        to = Math.min(to, fine.total);
                        from = Math.max(0, Math.min(from, to - 500));
                    }
                }
                // edit() must run first, because load() writes into est and note, which only exist
                // once the editor is built.
                edit();
                load();
                if (fine.video) film();
            });
        }).start();
    }

    /**
     * Reads columns 2 to 5 as left, top, right and bottom. It returns null when the row is too
     * short or right is not greater than left, which marks a style whose clock cannot be moved or
     * resized.
     */
    int[] box(int s) {
        String[] r = styles[s];
        if (r.length < 6) return null;
        int[] b = new int[4];
        for (int i = 0; i < 4; i++) b[i] = Integer.parseInt(r[2 + i]);
        return b[2] > b[0] ? b : null;
    }

    boolean digital(int s) {
        return box(s) != null;
    }

    /**
     * Rebuilds a look from saved meta: base color and dy first, then up to four per-layer colors,
     * with scale defaulting to 1 and dx to 0.
     */
    static Studio.Look lookOf(JSONObject meta) {
        JSONArray array = meta.optJSONArray("colors");
        Studio.Look look = new Studio.Look(meta.optInt("color", 0), meta.optInt("dy", 0));
        if (array != null) {
            for (int i = 0; i < 4 && i < array.length(); i++) look.color[i] = array.optInt(i);
        }
        look.scale = (float) meta.optDouble("scale", 1);
        look.dx = meta.optInt("dx", 0);
        return look;
    }

    /**
     * Uses the saved look string when present, otherwise the separate cor_ and pos_ ints, and
     * always passes the result through fit() with the style's box.
     */
    Studio.Look look(int s) {
        String key = "look_" + styles[s][0];
        String saved = prefs.getString(key, null);
        Studio.Look look = saved != null
                ? Studio.Look.load(saved)
                : new Studio.Look(prefs.getInt("cor_" + styles[s][0], 0),
                        prefs.getInt("pos_" + styles[s][0], 0));
        return look.fit(box(s));
    }

    Studio.Look look() {
        return look(style);
    }

    /**
     * Fits the look to the current style's box before storing it, so later reads see the same
     * adjusted values.
     */
    void keep(Studio.Look look) {
        String style = styles[this.style][0];
        prefs.edit().putString("look_" + style, look.fit(box(this.style)).save()).apply();
    }

    /**
     * The decoration asset holds the four layers stacked vertically, each 240 by 280.
     */
    Bitmap deco(int s) throws IOException {
        if (decos[s] == null) decos[s] = asset(styles[s][0] + "_deco.png");
        return decos[s];
    }

    // Recolore pixel a pixel com Studio.tint; tom 0 mantém o original.
    static Bitmap tinted(Bitmap src, int tone) {
        // For tone 0 the same bitmap object is returned, not a copy.
        if (tone == 0) return src;
        int[] p = pixels(src);
        for (int i = 0; i < p.length; i++) p[i] = Studio.tint(p[i], tone);
        return Bitmap.createBitmap(p, src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Crops layer part from the strip at y = part * 280; part 2, for example, covers rows 560 to
     * 839, so the strip must be at least 1120 pixels tall.
     */
    Bitmap layer(int s, int part, int tone) throws IOException {
        String key = s + "|" + part + "|" + tone;
        Bitmap hit = layerCache.get(key);
        if (hit != null) return hit;
        if (layerCache.size() > 40) layerCache.clear();
        Bitmap strip = deco(s);
        Bitmap one = Bitmap.createBitmap(strip, 0, part * 280, 240, 280);
        one = tinted(one, tone);
        layerCache.put(key, one);
        return one;
    }

    /**
     * Scales about the box center, then shifts by dx and dy. For a box of (40, 60, 200, 140) the
     * center is (120, 100). Styles without a box get the identity matrix.
     */
    Matrix place(int s, Studio.Look look) {
        Matrix m = new Matrix();
        int[] b = box(s);
        if (b == null) return m;
        float cx = (b[0] + b[2]) / 2f;
        float cy = (b[1] + b[3]) / 2f;
        m.postScale(look.scale, look.scale, cx, cy);
        m.postTranslate(look.dx, look.dy);
        return m;
    }
    /**
     * Composes a 240 by 280 frame: the shifted background, then the four tinted layers, each moved
     * and scaled by place().
     */
    Bitmap overlay(int s, Studio.Look look) throws IOException {
        Bitmap ov = asset(styles[s][0] + "_ov.png");
        Bitmap out = Bitmap.createBitmap(240, 280, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        // o fundo desce ou sobe com look.dy; a borda descoberta repete a primeira ou a última linha
        int dy = look.dy;
        c.drawBitmap(ov, null, new RectF(0, dy, 240, dy + 280), p);
        // For example, with dy = 10 the top ten rows are filled by stretching row 0; with dy = -10
        // the bottom ten rows repeat row 279.
        if (dy > 0) c.drawBitmap(ov, new Rect(0, 0, 240, 1), new RectF(0, 0, 240, dy), p);
        if (dy < 0) c.drawBitmap(ov, new Rect(0, 279, 240, 280), new RectF(0, 280 + dy, 240, 280), p);
        Matrix m = place(s, look);
        for (int part = 0; part < 4; part++) {
            c.drawBitmap(layer(s, part, look.color[part]), m, p);
        }
        return out;
    }
    static Bitmap bmp(Studio.Img i) {
        return Bitmap.createBitmap(i.p, i.w, i.h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Renders a still preview: the overlay plus each kit element filled with the sample values,
     * angles and indices below. Elements marked fade are skipped.
     */
    Bitmap face(int s, Studio.Look look) throws IOException {
        Studio.Made made = Studio.make(kit(s), look);
        Bitmap out = overlay(s, look);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (Studio.El w : made.els) {
            if (w.fade) continue;
            if (w.widget.equals("text")) {
                // Types without a sample value show a single zero.
                String val = SAMPLE.containsKey(w.type) ? SAMPLE.get(w.type) : "0";
                List<Studio.Img> seq = new ArrayList<>();
                int total = 0;
                for (char ch : val.toCharArray()) {
                    // Each digit picks its glyph image; characters with no matching image are left
                    // out of both the sequence and the width.
                    Studio.Img g = made.img.get(w.ref + "_" + (ch - '0') + "_8888.png");
                    if (g != null) {
                        seq.add(g);
                        total += g.w;
                    }
                }
                // Right alignment puts the text at x + w - total and left at x; otherwise it is
                // centered. With w = 60 and total = 40, centering adds 10.
                int x = w.x + ("right".equals(w.align) ? w.w - total : "left".equals(w.align) ? 0 : (w.w - total) / 2);
                for (Studio.Img g : seq) {
                    c.drawBitmap(bmp(g), x, w.y, p);
                    x += g.w;
                }
            } else if (w.widget.equals("array")) {
                Integer i = INDEX.get(w.type);
                // The index is capped at the last image: count 5 with the step index 7 gives 4.
                // Types not in INDEX use 5 before the cap.
                String key = w.ref + "_" + Math.min(w.count - 1, i == null ? 5 : i) + "_8888.png";
                Studio.Img g = made.img.get(key);
                if (g != null) c.drawBitmap(bmp(g), w.x, w.y, p);
            } else if (w.widget.equals("icon")) {
                Studio.Img g = made.img.get(w.ref);
                if (g != null) c.drawBitmap(bmp(g), w.x, w.y, p);
            } else if (w.widget.equals("pointer")) {
                Studio.Img g = made.img.get(w.ref);
                Integer a = ROT.get(w.type);
                if (g != null) {
                    c.save();
                    // Hands rotate about (120, 140), the center of the 240 by 280 canvas.
                    c.rotate(a == null ? 0 : a, 120, 140);
                    c.drawBitmap(bmp(g), w.x, w.y, p);
                    c.restore();
                }
            }
        }
        return out;
    }

    // valores de exemplo da prévia, índices dos elementos em lista e ângulos dos ponteiros
    static final Map<String, String> SAMPLE = new HashMap<>();
    static final Map<String, Integer> INDEX = new HashMap<>();
    static final Map<String, Integer> ROT = new HashMap<>();
    static {
        // Flat list of type and value pairs, read two at a time.
        String[] s = {"hour", "10", "min", "09", "day", "15", "step", "6842", "calorie", "312", "battery", "78",
                "heart", "72", "month", "12", "year", "26"};
        for (int i = 0; i < s.length; i += 2) SAMPLE.put(s[i], s[i + 1]);
        INDEX.put("step", 7); INDEX.put("calorie", 6); INDEX.put("batarray", 8); INDEX.put("week", 1);
        ROT.put("hour", 304); ROT.put("min", 54); ROT.put("second", 216);
    }

    /**
     * Falls back to the bundled preview if rendering throws.
     */
    Bitmap top(int s) {
        try { return face(s, look(s)); } catch (IOException | RuntimeException e) { return tops[s]; }
    }

    /**
     * Styles never customised keep the bundled preview, which avoids rendering every style when
     * the editor opens.
     */
    Bitmap thumb(int s) {
        if (!prefs.contains("look_" + styles[s][0]) && prefs.getInt("cor_" + styles[s][0], 0) == 0)
            return tops[s];
        return top(s);
    }

    /**
     * Re-renders the current style and shares the new bitmap with the selected cell in the style
     * strip, which edit() built from the same stage.top.
     */
    void restyle() {
        if (stage == null) return;
        stage.top = top(style);
        stage.invalidate();
        View mini = strip == null ? null : strip.getChildAt(style);
        if (mini != null) ((Stage) ((LinearLayout) mini).getChildAt(0)).top = stage.top;
    }

    // -- editor --
    String info;

    /**
     * Rebuilds the whole editor from the current fields. Most controls change a field and call
     * edit() again instead of patching views, and the clip is reused, so no video is read again.
     */
    void edit() {
        screen = 1;
        busy = false;
        LinearLayout col = page();
        col.setPadding(0, dp(14), 0, dp(20));

        stage = new Stage(this);
        stage.setContentDescription("Prévia. Arraste para mover e use dois dedos para ampliar");
        stage.fr = frame;
        stage.gestures = true;
        stage.play = true;
        stage.top = top(style);
        stage.clip = clip;
        // Photo gestures refresh the style thumbnails and schedule a new size estimate.
        stage.changed = () -> {
            thumbs();
            estimate();
        };
        // The preview has the same 240:280 shape as the watch frame.
        put(col, stage, dp(198), dp(231), 0);
        if (!digital(style)) moveClock = false;
        stage.clock = moveClock ? this::moveClock : null;
        mx = my = 0;

        if (digital(style)) {
            LinearLayout seg = new LinearLayout(this);
            seg.setBackground(box(CARD, 20));
            seg.setPadding(dp(4), dp(4), dp(4), dp(4));
            for (int i = 0; i < 2; i++) {
                // Parsed as (i == 1) == moveClock, so the active segment is the one matching the
                // current drag mode.
                boolean on = i == 1 == moveClock;
                TextView t = text(14, on ? INK : TXT);
                t.setText(i == 0 ? "Mover foto" : "Mover relógio");
                t.setBackground(box(on ? AMB : 0, 16));
                t.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                t.setSelected(on);
                t.setContentDescription(t.getText() + (on ? ", ativo" : ""));
                final boolean clock = i == 1;
                t.setOnClickListener(v -> {
                    if (busy || moveClock == clock) return;
                    moveClock = clock;
                    edit();
                });
                seg.addView(t, new LinearLayout.LayoutParams(dp(128), dp(36)));
            }
            put(col, seg, -2, -2, 10);
        }

        note = text(14, SUB);
        note.setPadding(dp(24), 0, dp(24), 0);
        note.setText(hint());
        put(col, note, -1, -2, 10);

        HorizontalScrollView hscroll = new HorizontalScrollView(this);
        hscroll.setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(this);
        strip.setPadding(dp(18), 0, dp(18), 0);
        hscroll.addView(strip);
        put(col, hscroll, -1, -2, 14);

        for (int i = 0; i < styles.length; i++) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(dp(5), dp(5), dp(5), dp(6));
            cell.setClickable(true);
            cell.setContentDescription("Estilo " + styles[i][1]);

            Stage sample = new Stage(this);
            sample.fr = frame;
            // The selected cell reuses stage.top so that restyle() can update both at once.
            sample.top = i == style ? stage.top : thumb(i);
            sample.clip = clip;
            cell.addView(sample, new LinearLayout.LayoutParams(dp(84), dp(98)));

            TextView cap = text(13, TXT);
            cap.setText(styles[i][1]);
            cap.setSingleLine(true);
            cell.addView(cap, new LinearLayout.LayoutParams(-2, -2));

            final int which = i;
            // Changing style is ignored during a build, saved to prefs, and applied by rebuilding
            // the editor.
            cell.setOnClickListener(v -> {
                if (busy || style == which) return;
                style = which;
                prefs.edit().putInt("estilo", which).apply();
                edit();
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
            p.rightMargin = dp(4);
            strip.addView(cell, p);
        }
        mark();
        // Depois do primeiro layout, rola a fila até o estilo escolhido.
        hscroll.post(() -> {
            View sel = strip.getChildAt(style);
            if (sel != null) hscroll.scrollTo(Math.max(0, sel.getLeft() - dp(80)), 0);
        });

        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setPadding(dp(24), 0, dp(24), 0);
        put(col, side, -1, -2, 4);

        colors(side);

        // The top of the slider is the smaller of 1.8 and the scale that fills 232 by 272 with the
        // box. A 160 by 80 box gives min(1.8, 1.45, 3.4) = 1.45, so the slider runs 0 to 95 with
        // an offset of 50.
        if (digital(style)) {
            Studio.Look look = look();
            int[] box = box(style);
            float min = Math.min(1.8f, Math.min(232f / (box[2] - box[0]), 272f / (box[3] - box[1])));
            TextView size = label(side, "Tamanho do relógio  ·  " + Math.round(look.scale * 100) + "%");
            int base = 50;
            SeekBar seek = seek(Math.round(min * 100) - base,
                    Math.round(look.scale * 100) - base);
            seek.setContentDescription("Tamanho do relógio");
            seek.setOnSeekBarChangeListener(new Slide() {
                @Override void move(int progress) {
                    Studio.Look look = look();
                    // The offset maps progress back to a scale: progress 70 gives 1.2.
                    look.scale = (progress + base) / 100f;
                    keep(look);
                    // look() is read again so the label shows the scale after fit() has applied
                    // its limits.
                    size.setText("Tamanho do relógio  ·  " + Math.round(look().scale * 100) + "%");
                    restyle();
                }
                @Override void done() { estimate(); }
            });
            put(side, seek, -1, dp(40), 0);

            LinearLayout fix = new LinearLayout(this);
            fix.addView(secondary("Centralizar", () -> {
                Studio.Look centered = look();
                // Moves the box center to the frame center (120, 140): box (40, 60, 200, 140)
                // gives dx = 0 and dy = 40.
                centered.dx = Math.round(120 - (box[0] + box[2]) / 2f);
                centered.dy = Math.round(140 - (box[1] + box[3]) / 2f);
                keep(centered);
                restyle();
                estimate();
            }));
            fix.getChildAt(0).setLayoutParams(
                    new LinearLayout.LayoutParams(0, dp(44), 1));
            ((Button) fix.getChildAt(0)).setTextSize(15);
            // Resets scale and offset, then rebuilds so the size slider shows 100% again.
            Button restore = secondary("Posição original", () -> {
                Studio.Look reset = look();
                reset.scale = 1f;
                reset.dx = reset.dy = 0;
                keep(reset);
                edit();
            });
            restore.setTextSize(15);
            LinearLayout.LayoutParams pk = new LinearLayout.LayoutParams(0, dp(44), 1);
            pk.leftMargin = dp(10);
            fix.addView(restore, pk);
            put(side, fix, -1, -2, 4);
        }

        label(side, "Escurecer fundo");
        // Darkening runs from 0 to 70 and redraws the previews live; the size estimate waits until
        // release.
        SeekBar dark = seek(70, frame.dark);
        dark.setOnSeekBarChangeListener(new Slide() {
            @Override void move(int progress) {
                frame.dark = progress;
                stage.invalidate();
                thumbs();
            }
            @Override void done() { estimate(); }
        });
        put(side, dark, -1, dp(40), 0);

        if (media.video) {
            label(side, "Trecho");

            trim = new Trim(this);
            trim.strip = film;
            trim.set(media.total, from, to);
            put(side, trim, -1, dp(56), 6);

            trimLabel = text(14, TXT);
            trimLabel.setGravity(Gravity.START);
            put(side, trimLabel, -1, -2, 6);
            span();
            // Dragging only updates the label; a new clip is read on release, and only when the
            // range differs from the loaded one.
            trim.moved = () -> {
                from = trim.a;
                to = trim.b;
                span();
            };
            trim.done = () -> {
                if (clip == null || from != clip.from || to != clip.from + clip.len) load();
            };

            CheckBox blend = new CheckBox(this);
            blend.setText("Suavizar a emenda do loop");
            blend.setTextSize(16);
            blend.setTextColor(TXT);
            blend.setButtonTintList(ColorStateList.valueOf(AMB));
            blend.setChecked(smooth);
            // Toggling the loop smoothing reads the clip again, since the number of fade frames
            // depends on it.
            blend.setOnCheckedChangeListener((b, on) -> {
                smooth = on;
                load();
            });
            put(side, blend, -1, dp(48), 8);
        }

        est = text(14, SUB);
        est.setGravity(Gravity.START);
        est.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        put(side, est, -1, -2, media.video ? 4 : 14);

        make = primary(editing != null ? "Salvar alterações" : "Criar mostrador", this::build);
        put(side, make, -1, dp(56), 12);
        // Until a clip is loaded the create button stays dimmed and disabled.
        ready(clip != null);
        if (clip != null) estimate();
    }

    /**
     * The hint follows the drag mode; load() also restores it after showing read progress.
     */
    String hint() {
        return moveClock
                ? "Arraste para mover o relógio. Use dois dedos para mudar o tamanho."
                : "Arraste para mover a foto. Use dois dedos para ampliar.";
    }

    // mx/my guardam a fração de pixel que ainda não virou deslocamento inteiro
    void moveClock(float dx, float dy, float scale) {
        Studio.Look look = look();
        // Fractions carry over: mx = 0.4 plus dx = 0.8 gives 1.2, so one pixel moves and 0.2
        // stays. The cast truncates toward zero, so -1.3 moves -1 and keeps -0.3.
        float x = mx + dx, y = my + dy;
        int ix = (int) x, iy = (int) y;
        mx = x - ix;
        my = y - iy;
        look.dx += ix;
        look.dy += iy;
        // Pinch scale multiplies the current scale; keep() then fits the look to the box.
        if (scale != 1f) look.scale *= scale;
        keep(look);
        restyle();
        estimate();
    }
    /**
     * Labels for the four layers, which differ only for the first and last slots between clock
     * types.
     */
    static String[] partNames(boolean digital) {
        return digital ? new String[] {"Hora", "Data", "Dados", "Detalhes"}
                : new String[] {"Ponteiros", "Data", "Dados", "Marcas"};
    }

    // Camadas presentes: pelos elementos do kit e, nas que faltarem, por pixels
    // visíveis na faixa de decoração.
    boolean[] parts(int s) {
        boolean[] has = new boolean[4];
        try {
            // Any kit element marks its layer as present.
            for (Studio.El w : kit(s).els) {
                has[w.part] = true;
            }
            Bitmap set = deco(s);
            for (int part = 0; part < 4; part++) {
                if (has[part]) continue;
                // Layers without elements count as present if any pixel in their crop has an alpha
                // above 8.
                int[] p = new int[240 * 280];
                set.getPixels(p, 0, 240, 0, part * 280, 240, 280);
                for (int px : p) {
                    if (px >>> 24 > 8) {
                        has[part] = true;
                        break;
                    }
                }
            }
        } catch (IOException ignored) {}
        return has;
    }

    /**
     * Builds the color section: a label, one tab per present layer plus "all", the palette
     * swatches and the free hue slider. Each change is saved through paint().
     */
    void colors(LinearLayout side) {
        Studio.Look look = look();
        boolean[] had = parts(style);
        // A layer chosen under another style falls back to "all" if this style lacks it.
        if (part < 4 && !had[part]) part = 4;

        int current = -1;
        boolean split = false;
        // Takes the color of the first present layer in scope and flags split when any other layer
        // in scope differs.
        for (int p = 0; p < 4; p++) {
            if (!had[p] || part != 4 && part != p) continue;
            if (current == -1) current = look.color[p];
            else if (look.color[p] != current) split = true;
        }
        if (current == -1) current = 0;
        label(side, "Cor" + (split ? "  ·  cada parte com a sua" : "  ·  " + name(current)));

        HorizontalScrollView tabs = new HorizontalScrollView(this);
        tabs.setHorizontalScrollBarEnabled(false);
        LinearLayout tabline = new LinearLayout(this);
        tabs.addView(tabline);
        put(side, tabs, -1, -2, 6);
        String[] names = partNames(digital(style));
        // "Tudo" primeiro, depois as camadas presentes
        for (int i = 0; i <= 4; i++) {
            int p = i == 0 ? 4 : i - 1;
            if (p < 4 && !had[p]) continue;
            boolean on = part == p;
            TextView piece = text(14, on ? INK : TXT);
            piece.setText(p == 4 ? "Tudo" : names[p]);
            piece.setPadding(dp(14), 0, dp(14), 0);
            GradientDrawable skin = box(on ? AMB : CARD, 16);
            if (!on) skin.setStroke(dp(1), LINE);
            piece.setBackground(skin);
            piece.setSelected(on);
            piece.setContentDescription("Cor de " + piece.getText() + (on ? ", escolhida" : ""));
            final int which = p;
            piece.setOnClickListener(v -> {
                if (busy || part == which) return;
                part = which;
                edit(); // troca camada sem reler o vídeo
            });
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, dp(34));
            tp.rightMargin = dp(8);
            tabline.addView(piece, tp);
        }

        HorizontalScrollView palette = new HorizontalScrollView(this);
        palette.setHorizontalScrollBarEnabled(false);
        swatches = new LinearLayout(this);
        palette.addView(swatches);
        put(side, palette, -1, -2, 10);
        // -2 matches no swatch, so no ring is drawn when the layers differ; 0 cannot serve here
        // because it is the original tone.
        int shown = split ? -2 : current;
        for (int i = 0; i < COLORS.length; i++) {
            final int tone = COLORS[i];
            View dot = new View(this);
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            if (tone == 0) { g.setColors(new int[] {AMB, 0xFF5CD6FF, 0xFF9B85FF, OK, AMB}); g.setGradientType(GradientDrawable.SWEEP_GRADIENT); }
            else g.setColor(tone);
            boolean on = shown == tone;
            g.setStroke(dp(on ? 3 : 1), on ? TXT : LINE);
            dot.setBackground(g);
            dot.setContentDescription("Cor " + COLOR_NAMES[i] + (on ? ", escolhida" : ""));
            dot.setOnClickListener(v -> {
                if (busy) return;
                // Rebuilding afterwards redraws the selection ring and the label.
                paint(tone);
                edit();
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(36), dp(36));
            p.rightMargin = dp(10);
            swatches.addView(dot, p);
        }
        label(side, "Tom livre");
        SeekBar hue = seek(359, shown != -2 && idx(shown) < 0 ? Math.round(hue(shown)) : 0);
        hue.setContentDescription("Tom livre");
        // The track is a horizontal gradient set as an inset background, and the progress drawable
        // is transparent, so only the thumb moves over the colors.
        GradientDrawable rail = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xFFFF4040, 0xFFFFFF40, 0xFF40FF40, 0xFF40FFFF, 0xFF4040FF, 0xFFFF40FF, 0xFFFF4040});
        rail.setCornerRadius(dp(3));
        hue.setProgressTintList(null);
        hue.setProgressBackgroundTintList(null);
        hue.setProgressDrawable(new ColorDrawable(0));
        hue.setBackground(new InsetDrawable(rail, dp(16), dp(17), dp(16), dp(17)));
        hue.setThumbTintList(ColorStateList.valueOf(TXT));
        hue.setOnSeekBarChangeListener(new Slide() {
            @Override void move(int progress) {
                // Progress is the hue in degrees at fixed saturation 0.72 and full value: progress
                // 200 gives a hue of 200°.
                paint(Color.HSVToColor(new float[] {progress, 0.72f, 1}));
                restyle();
            }
            // On release the editor is rebuilt so the label and swatches reflect the new tone.
            @Override void done() { edit(); }
        });
        put(side, hue, -1, dp(40), 0);
    }
    /**
     * Hue in degrees, 0 to 360, of a packed color.
     */
    static float hue(int tone) {
        float[] hsv = new float[3];
        Color.colorToHSV(tone, hsv);
        return hsv[0];
    }

    // nome da cor da paleta, ou "Tom livre" se não for uma das cores padrão
    static String name(int tone) {
        int i = idx(tone);
        return i >= 0 ? COLOR_NAMES[i] : "Tom livre";
    }

    /**
     * Applies the tone to every layer or to the chosen one, and saves it for the current style.
     */
    void paint(int tone) {
        Studio.Look look = look();
        if (part == 4) Arrays.fill(look.color, tone);
        else look.color[part] = tone;
        keep(look);
    }

    static int idx(int rgb) {
        for (int i = 0; i < COLORS.length; i++) if (COLORS[i] == rgb) return i;
        return -1;
    }

    /**
     * Minutes and seconds with one decimal and a comma: 75300 gives "1:15,3" and 5300 gives
     * "0:05,3", since %04.1f pads to four characters.
     */
    static String time(long ms) {
        return String.format(Locale.ROOT, "%d:%04.1f", ms / 60000, (ms % 60000) / 1000.0)
                .replace('.', ',');
    }

    /**
     * From 1000 to 4000 the label reads 0:01,0 até 0:04,0 followed by 3,0 s.
     */
    void span() {
        trimLabel.setText(time(from) + " até " + time(to) + "   ·   "
                + String.format(Locale.ROOT, "%.1f s", (to - from) / 1000.0).replace('.', ','));
    }

    /**
     * Builds eight thumbnails, 48 dp tall, for the trim bar off the main thread; they are attached
     * only while the same media is still loaded.
     */
    void film() {
        final int mine = job;
        final Media media = this.media;
        new Thread(() -> {
            final Bitmap[] made = media.strip(8, dp(48));
            mainHandler.post(() -> {
                if (mine != job && this.media != media) return;
                film = made;
                if (trim != null && this.media == media) {
                    trim.strip = made;
                    trim.invalidate();
                }
            });
        }).start();
    }

    /**
     * SeekBar needs a positive max, so 0 or less becomes 1.
     */
    SeekBar seek(int max, int now) {
        SeekBar s = new SeekBar(this);
        s.setMax(Math.max(1, max));
        s.setProgress(now);
        s.setProgressTintList(ColorStateList.valueOf(AMB));
        s.setThumbTintList(ColorStateList.valueOf(AMB));
        return s;
    }

    /**
     * Highlights the selected style cell and its caption; it assumes each cell's second child is
     * the caption.
     */
    void mark() {
        for (int i = 0; i < strip.getChildCount(); i++) {
            LinearLayout cell = (LinearLayout) strip.getChildAt(i);
            GradientDrawable g = box(i == style ? CARD : 0, 18);
            if (i == style) g.setStroke(dp(2), AMB);
            cell.setBackground(g);
            ((TextView) cell.getChildAt(1)).setTextColor(i == style ? AMB : TXT);
            cell.setSelected(i == style);
        }
    }

    /**
     * Points every style sample at the newest clip and redraws it.
     */
    void thumbs() {
        if (strip == null) return;
        for (int i = 0; i < strip.getChildCount(); i++) {
            Stage sample = (Stage) ((LinearLayout) strip.getChildAt(i)).getChildAt(0);
            sample.clip = clip;
            sample.invalidate();
        }
    }

    /**
     * A disabled button is also dimmed to 45% opacity.
     */
    void ready(boolean on) {
        make.setEnabled(on);
        make.setAlpha(on ? 1f : 0.45f);
    }

    /**
     * Reads the trimmed clip on a thread. Raising job first makes any older read stop at its next
     * progress callback and discard its result. The fields are captured first so later UI changes
     * cannot alter this read.
     */
    void load() {
        if (busy) return; // a conversão em curso seria descartada
        final int mine = ++job;
        final Media media = this.media;
        final long from = this.from;
        final int len = (int) (to - from);
        final boolean smooth = this.smooth;
        if (media == null) return;

        ready(false);
        est.setText("");
        new Thread(() -> {
            Media.Clip fine = null;
            String reason = null;
            try {
                fine = media.clip(from, len, smooth, pct -> {
                    // false quando outra leitura já começou
                    if (mine != job) return false;
                    mainHandler.post(() -> {
                        if (mine == job && screen == 1) note.setText("Lendo o vídeo… " + pct + "%");
                    });
                    return true;
                });
            } catch (Exception e) {
                reason = e.getMessage();
            } catch (OutOfMemoryError e) {
                reason = "faltou memória no celular";
            }
            final Media.Clip got = fine;
            final String why = reason;
            mainHandler.post(() -> {
                // Results are dropped if another read started or the user left the editor; a
                // failure returns to home.
                if (mine != job || screen != 1) return;
                if (got == null) {
                    home("Algo deu errado: " + why + ".");
                    return;
                }
                // The bounds are stored on the clip so that trim.done can tell whether the range
                // changed.
                got.from = from;
                got.len = len;
                clip = got;
                stage.set(got);
                thumbs();
                ready(true);
                note.setText(hint());
                estimate();
            });
        }).start();
    }

    // Estimativa do tamanho com três quadros de amostra, fora da thread principal.
    final Runnable estRun = () -> {
        // Runs after the debounce; skipped during a build or when there is no clip.
        if (screen != 1) return;
        final Media.Clip clip = this.clip;
        if (clip == null || busy) return;
        // só a tarefa mais nova pode escrever o resultado
        final int mine = ++estJob;
        // The frame is copied and the overlay and kit are prepared on the main thread, so edits
        // made while sampling do not change this estimate.
        final Stage.Frame frame = copy(this.frame);
        final String style = styles[this.style][0];
        final Studio.Look look = look();
        est.setText("Calculando o tamanho…");
        final Bitmap ov;
        final Studio.Kit kit;
        try {
            ov = overlay(this.style, look);
            kit = kit(this.style);
        } catch (IOException e) { return; }
        new Thread(() -> {
            String msg = "";
            try {
                int[][] samples = new int[3][];
                Bitmap out = Bitmap.createBitmap(240, 280, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(out);
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                for (int k = 0; k < 3; k++) {
                    // Samples the first, middle and last frames: with n = 9 these are 0, 4 and 8.
                    Stage.paint(c, clip.f[(clip.n - 1) * k / 2], frame, p);
                    c.drawBitmap(ov, 0, 0, p);
                    samples[k] = pixels(out);
                }
                Studio.Guess g = Studio.estimate(kit, samples, clip.n, look);
                msg = g.frames < clip.n
                        ? "Cabem " + g.frames + " de " + clip.n + " quadros"
                        : g.frames + " quadros";
                msg += "  ·  cerca de " + (g.bytes / 1024) + " KB ("
                        + Math.round(g.bytes * 100.0 / Studio.MAX) + "% do limite)";
                if (g.level >= 24) msg += "\nMuito detalhe: a imagem vai ser simplificada para caber";
            } catch (Exception | OutOfMemoryError ignored) { }
            final String text = msg;
            mainHandler.post(() -> {
                if (mine != estJob || screen != 1 || busy) return;
                est.setText(text);
            });
        }).start();
    };

    /**
     * Debounces estimates to 500 ms after the last change; single-frame clips skip them.
     */
    void estimate() {
        mainHandler.removeCallbacks(estRun);
        if (clip == null || clip.n <= 1 || est == null) return;
        mainHandler.postDelayed(estRun, 500);
    }

    /**
     * Snapshot of the photo framing, so background work does not see later gestures.
     */
    static Stage.Frame copy(Stage.Frame f) {
        Stage.Frame c = new Stage.Frame();
        c.zoom = f.zoom;
        c.ox = f.ox;
        c.oy = f.oy;
        c.dark = f.dark;
        return c;
    }

    /**
     * inScaled = false keeps asset pixels at their stored size whatever the screen density, which
     * the fixed 240 by 280 coordinates rely on.
     */
    Bitmap asset(String file) throws IOException {
        InputStream raw = getAssets().open(file);
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inScaled = false;
            return BitmapFactory.decodeStream(raw, null, o);
        } finally {
            raw.close();
        }
    }

    /**
     * ARGB pixels in row order, one int per pixel.
     */
    static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    void build() {
        if (clip == null || busy) return; // toques repetidos enfileirariam 2 conversões
        busy = true;
        ready(false);
        estJob++; // estimativa em curso vira lixo agora
        // Raising job also makes this build's own result the only one applied, since leaving the
        // editor raises it again.
        final int mine = ++job;
        final Media.Clip clip = this.clip;
        final Stage.Frame frame = copy(this.frame);
        final String style = styles[this.style][0];
        final Studio.Look look = look();
        final Bitmap ov;
        final Studio.Kit kit;
        // The preview bitmap and overlay are rendered here on the main thread, before the worker
        // starts.
        final Bitmap top = top(this.style);
        // Gestures are frozen so the framing cannot change while frames are being rendered.
        stage.gestures = false;
        stage.clock = null;
        note.setText("Convertendo…");
        try {
            ov = overlay(this.style, look);
            kit = kit(this.style);
        } catch (IOException e) {
            busy = false;
            ready(true);
            stage.gestures = true;
            note.setText("Não deu para preparar o estilo.");
            return;
        }
        // Captured now because editing can change before the worker finishes.
        final Library.Item replacing = editing;
        // ajustes guardados com o mostrador, para "Editar" reabrir igual
        final JSONObject meta = new JSONObject();
        try {
            JSONArray colors = new JSONArray();
            for (int v : look.color) colors.put(v);
            meta.put("style", style).put("styleName", styles[this.style][1])
                    .put("colors", colors)
                    .put("scale", look.scale).put("dx", look.dx).put("dy", look.dy)
                    .put("zoom", frame.zoom).put("ox", frame.ox).put("oy", frame.oy)
                    .put("dark", frame.dark).put("smooth", smooth)
                    .put("from", from).put("to", to);
            if (src != null) meta.put("source", src.toString());
        } catch (JSONException ignored) {}
        new Thread(() -> {
            String reason = null;
            Library.Item saved = null;
            Face fine = null;
            Studio.Out out = null;
            try {
                Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                // The clip can hold more frames than n; the extra ones at the end feed the loop
                // fade.
                int src = clip.f.length;
                int[][] got = new int[src][];
                Bitmap rep = Bitmap.createBitmap(240, 280, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(rep);
                for (int k = 0; k < src; k++) {
                    Stage.paint(c, clip.f[k], frame, p);
                    got[k] = pixels(rep);
                }
                // os primeiros quadros se misturam com os quadros extras do fim, suavizando a volta do loop
                int[][] faded = new int[clip.n][];
                for (int k = 0; k < clip.n; k++) {
                    int[] px = got[k];
                    if (k < clip.fade) {
                        int[] prev = got[clip.n + k];
                        // The weight ramps up over the fade: with fade = 3, frames 0, 1 and 2 use
                        // 64, 128 and 192 out of 256 of their own pixel, mixed with frame n + k.
                        int w = (k + 1) * 256 / (clip.fade + 1);
                        px = px.clone();
                        for (int i = 0; i < px.length; i++)
                            px[i] = ((px[i] >> 16 & 255) * w + (prev[i] >> 16 & 255) * (256 - w)
                                    >> 8 << 16)
                                    | 0xFF000000
                                    | ((px[i] >> 8 & 255) * w + (prev[i] >> 8 & 255) * (256 - w)
                                    >> 8 << 8)
                                    | ((px[i] & 255) * w + (prev[i] & 255) * (256 - w) >> 8);
                    }
                    // The overlay is drawn over the blended photo, so the clock art itself is
                    // never blended.
                    rep.setPixels(px, 0, 240, 0, 0, 240, 280);
                    c.drawBitmap(ov, 0, 0, p);
                    faded[k] = pixels(rep);
                }
                // The library thumbnail is the first frame under the full preview, scaled down to
                // 156 by 184.
                Stage.paint(c, clip.f[0], frame, p);
                c.drawBitmap(top, 0, 0, p);
                Bitmap pv = Bitmap.createScaledBitmap(rep, 156, 184, true);
                // nome por estilo e segundo, sem repetir um já usado na biblioteca
                long stamp = System.currentTimeMillis() / 1000;
                // The name is the style plus the current second in base 36. It is bumped until
                // neither a live .json nor a deleted .json.del uses it.
                String name = "BTD_" + style + "_" + Long.toString(stamp, 36);
                while (new File(lib.dir, name + ".json").exists() ||
                        new File(lib.dir, name + ".json.del").exists()) {
                    stamp++;
                    name = "BTD_" + style + "_" + Long.toString(stamp, 36);
                }
                // Total duration is frame count times the frame step in milliseconds.
                out = Studio.build(kit, name, faded, clip.n * clip.stepMs, pixels(pv), look,
                        pct -> mainHandler.post(() -> {
                            if (mine == job && screen == 1) note.setText("Convertendo… " + pct + "%");
                        }));
                fine = new Face(out.data);

                meta.put("frames", out.frames);
                // If the edited item is on the watch, the new one replaces its name; otherwise it
                // inherits whatever that item was already waiting to replace.
                if (replacing != null) {
                    String old = replacing.meta.optString("replaces", "");
                    if (replacing.onWatch()) old = replacing.name;
                    if (!old.isEmpty()) meta.put("replaces", old);
                }
                saved = lib.save(fine, meta);
                // The old item is dropped only after the new one is saved.
                if (replacing != null) lib.drop(replacing);
            } catch (Exception e) {
                reason = e.getMessage();
            } catch (OutOfMemoryError e) {
                reason = "faltou memória no celular";
            }
            final Face got = fine;
            final String why = reason;
            final Library.Item kept = saved;
            final Studio.Out done = out;
            mainHandler.post(() -> {
                if (mine != job || screen != 1) return; // voltou pra biblioteca antes
                busy = false;
                if (got == null) {
                    stage.gestures = true;
                    stage.clock = moveClock ? this::moveClock : null;
                    ready(true);
                    note.setText("Não deu para criar: " + why + ".");
                    return;
                }
                item = kept;
                editing = null;
                // Frame count, plus a note when the detail level reached 24, becomes the install
                // title suffix; a single frame reads as a photo.
                install(got, done.frames > 1 ? done.frames + " quadros"
                        + (done.level >= 24 ? ". Vídeo com muito detalhe: a imagem foi simplificada para caber" : "") : "Foto");
            });
        }).start();
    }

    /**
     * Shows the install page for a face: preview, size, status, progress bar and the connect or
     * install button. Back leads to the editor only when media is loaded.
     */
    void install(Face got, String sticker) {
        closeLink();
        screen = 2;
        job++; // um arquivo ainda abrindo não troca esta página pelo editor
        info = sticker;
        LinearLayout page = page();
        face = got;

        pic = new ImageView(this);
        pic.setContentDescription("Prévia do mostrador");
        round(pic, dp(39));
        pic.setScaleType(ImageView.ScaleType.FIT_XY);
        put(page, pic, dp(204), dp(238), 8);

        title = text(18, TXT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        put(page, title, -1, -2, 16);

        status = card();
        put(page, status, -1, -2, 16);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgressTintList(ColorStateList.valueOf(AMB));
        put(page, bar, -1, dp(8), 14);

        go = primary("", this::press);
        put(page, go, -1, dp(56), 14);

        back = secondary(media != null ? "Voltar e ajustar" : "Voltar ao início", this::onBackPressed);
        put(page, back, -1, dp(52), 10);

        if (item != null) {
            LinearLayout pair = new LinearLayout(this);
            final String path = item.source();
            final Library.Item mine = item;
            // Edit appears only for items opened from the library whose source Uri was saved.
            if (media == null && path != null) {
                Button again = secondary("Editar", () -> {
                    // open() calls home(), which clears editing, so editing must be set after it
                    // for the rebuilt editor to save over this item.
                    open(Uri.parse(path), mine.meta);
                    editing = mine;
                });
                again.setTextSize(15);
                pair.addView(again, new LinearLayout.LayoutParams(0, dp(46), 1));
            }
            // Deleting returns to home with a six-second undo notice that restores the item.
            Button drop = secondary("Apagar do celular", () -> {
                lib.delete(mine);
                home(null);
                corner("Mostrador apagado", "Ele continua no relógio, se já estava lá.",
                        "Desfazer", () -> {
                            lib.restore(mine);
                            home(null);
                        }, null, null, 6000);
            });
            drop.setTextSize(15);
            drop.setTextColor(BAD);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(46), 1);
            if (pair.getChildCount() > 0) p.leftMargin = dp(10);
            pair.addView(drop, p);
            put(page, pair, -1, -2, 10);
        }

        pic.setImageBitmap(Bitmap.createBitmap(got.preview, got.pw, got.ph,
                Bitmap.Config.ARGB_8888));
        // Items opened from the library rebuild the title suffix from their style name and frame
        // count.
        if (info == null && item != null) {
            int frames = item.meta.optInt("frames", 1);
            info = item.meta.optString("styleName", "")
                    + (frames > 1 ? "  ·  " + frames + " quadros" : "");
        }
        // Size is rounded to the nearest KB: 1535 bytes gives 2 KB.
        title.setText(((got.data.length + 512) / 1024) + " KB"
                + (info != null && !info.isEmpty() ? "  ·  " + info : ""));
        idle(item != null && item.onWatch()
                ? "Este mostrador já está no relógio. Para reenviar, apague-o em Meu relógio."
                : "Antes de conectar, force a parada do Fitbeing e deixe o relógio por perto."
                + (old() != null ? "\n\nÉ a versão nova de um mostrador do relógio: depois de instalar, o app apaga a antiga."
                : ""));
    }

    /**
     * Name of the watch face this item should replace, or null when there is none.
     */
    String old() {
        String name = item == null ? null : item.meta.optString("replaces", "");
        return name == null || name.isEmpty() ? null : name;
    }

    /**
     * Reads the whole stream and always closes it. It fails once more than 2 MiB (2097152 bytes)
     * has been read.
     */
    static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = in.read(tmp)) > 0) {
                buf.write(tmp, 0, n);
                if (buf.size() > (2 << 20)) throw new IOException("Arquivo grande demais");
            }
            return buf.toByteArray();
        } finally {
            in.close();
        }
    }

    void say(String s) {
        status.setText(s);
    }

    /**
     * Back to the waiting state: message, connect label, buttons enabled, progress hidden.
     */
    void idle(String s) {
        say(s);
        go.setText("Conectar e verificar");
        enable(true);
        bar.setVisibility(View.INVISIBLE);
    }

    /**
     * Enables and dims both buttons together, so Back cannot leave during a transfer.
     */
    void enable(boolean on) {
        go.setEnabled(on);
        back.setEnabled(on);
        go.setAlpha(on ? 1f : 0.4f);
        back.setAlpha(on ? 1f : 0.4f);
    }

    /**
     * Link callbacks for installing. After ready, the button reads "install", and the next press()
     * takes the link.ready() branch and sends.
     */
    final Link.Host sender = new Link.Host() {
        @Override public void status(String s) { say(s); }
        @Override public void ready(Session s) {
            enable(true);
            go.setText("Instalar no relógio");
            say("Relógio compatível: modelo 2055, versão " + s.firmware + ".\n"
                    + s.installed + " de " + s.slots + " espaços em uso.\n\nNada foi gravado ainda.");
        }
        @Override public void progress(int sent) { bar.setProgress(sent); }
        // Marks the face as installed, then starts a second connection to delete the replaced face
        // if the watch still lists it.
        @Override public void done(Session s) {
            lib.installed(face.name);
            // se a versão antiga ainda está no relógio, apaga numa segunda conexão
            final String old = old();
            if (old != null && s.names.contains(old)) {
                enable(false);
                say("Instalado. Apagando a versão antiga…");
                // The 1.5 s pause comes before swap() reconnects, and the swap runs only if the
                // install page is still showing.
                mainHandler.postDelayed(() -> {
                    if (screen == 2) swap(old);
                }, 1500);
                return;
            }
            // The old face is already gone, so the replacement mark is cleared now.
            if (old != null) forget();
            idle(s.active ? "Instalado e ativo no relógio."
                    : "Instalado. Segure o dedo no mostrador do relógio para escolhê-lo.");
            bar.setVisibility(View.VISIBLE);
        }
        @Override public void failed(String why) { idle(why); }
    };

    // Atualização: apaga a versão antiga depois que a nova já foi instalada.
    final Link.Host swapper = new Link.Host() {
        @Override public void status(String s) { say(s); }
        @Override public void ready(Session s) {
            if (!swapSent) {
                if (!s.names.contains(swapOld)) {
                    closeLink();
                    forget();
                    lib.sync(s.names);
                    idle("Instalado. A versão antiga já não estava no relógio.");
                    return;
                }
                if (!s.deletable(swapOld)) {
                    closeLink();
                    lib.sync(s.names);
                    idle(swapOld.equals(s.current)
                            ? "Instalado. A versão antiga ainda está em uso: escolha a nova no relógio (segure o dedo no mostrador) e apague a antiga em Meu relógio."
                            : "Instalado. Apague a versão antiga em Meu relógio.");
                    return;
                }
                try {
                    // Session.delete may refuse with IllegalArgumentException; its message is
                    // shown after "Instalado".
                    List<byte[]> cmds = s.delete(swapOld);
                    swapSent = true;
                    say("Apagando a versão antiga…");
                    link.push(cmds);
                } catch (IllegalArgumentException e) {
                    closeLink();
                    idle("Instalado. " + e.getMessage() + ".");
                }
            } else {
                closeLink();
                forget();
                lib.sync(s.names);
                idle("Atualizado. A versão nova está no relógio e a antiga foi apagada.");
            }
        }
        @Override public void progress(int sent) {}
        @Override public void done(Session s) {}
        @Override public void failed(String why) { idle(why); }
    };

    /**
     * Reconnects with an empty session to delete swapOld; swapSent starts false so the first ready
     * sends the delete.
     */
    void swap(String swapOld) {
        this.swapOld = swapOld;
        swapSent = false;
        bluetooth(1, dev -> {
            link = new Link(this, swapper);
            link.connect(dev, new Session(null));
        });
    }

    // tira do item a marca da versão antiga que ele substitui
    void forget() {
        // Removes the replacement mark from the current item and saves it.
        if (item == null) return;
        item.meta.remove("replaces");
        lib.put(item);
    }

    /**
     * Two-step flow: the first press connects and verifies; once the link is ready, a press sends
     * the face, with the bar measured in bytes.
     */
    void press() {
        if (link != null && link.ready()) {
            enable(false);
            bar.setMax(face.data.length);
            bar.setProgress(0);
            bar.setVisibility(View.VISIBLE);
            say("Enviando. Não feche o app nem afaste o relógio.");
            link.install();
            return;
        }
        enable(false);
        bluetooth(1, dev -> {
            link = new Link(this, sender);
            link.connect(dev, new Session(face));
        });
    }

    // -- relógio --

    final Link.Host reader = new Link.Host() {
        @Override public void status(String s) { say(s); }
        @Override public void ready(Session s) {
            if (erase != null) {
                String name = erase;
                erase = null;
                try {
                    List<byte[]> cmds = s.delete(name);
                    erased = name;
                    say("Apagando o mostrador…");
                    link.push(cmds);
                } catch (IllegalArgumentException e) {
                    closeLink();
                    enable(true);
                    say(e.getMessage() + ". Nada foi apagado.");
                    show(s);
                }
                return;
            }
            closeLink();
            lib.sync(s.names);
            enable(true);
            go.setText("Ler de novo");
            // erased is set only after the delete was pushed, so this message follows a completed
            // erase.
            say(erased != null ? "Mostrador apagado. Espaço livre agora: " + mb(s.free) + "." : "Lido agora. Nada foi gravado.");
            erased = null;
            show(s);
        }
        @Override public void progress(int sent) {}
        @Override public void done(Session s) {}
        // Clearing both names stops a later read from deleting anything or reporting it as
        // deleted.
        @Override public void failed(String why) { erase = erased = null; enable(true); say(why); }
    };

    /**
     * Watch page. job is raised so that editor work still running discards its results.
     */
    void watch() {
        closeLink();
        screen = 3;
        job++;
        LinearLayout page = page();
        page.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView tag = text(24, TXT);
        tag.setTypeface(Typeface.DEFAULT_BOLD);
        tag.setGravity(Gravity.START);
        tag.setText("Meu relógio");
        put(page, tag, -1, -2, 8);

        status = card();
        status.setText("Lê modelo, versão, espaço e os mostradores instalados. Só consulta: nada é gravado.");
        put(page, status, -1, -2, 16);

        watchInfo = new LinearLayout(this);
        watchInfo.setOrientation(LinearLayout.VERTICAL);
        put(page, watchInfo, -1, -2, 4);

        go = primary("Ler o relógio", this::readWatch);
        put(page, go, -1, dp(56), 20);

        back = secondary("Voltar", this::onBackPressed);
        put(page, back, -1, dp(52), 10);

        // The bar is created but never added to this page.
        bar = new ProgressBar(this);
    }

    /**
     * Request code 4 only tags the permission request; the device callback connects a read-only
     * session.
     */
    void readWatch() {
        erase = null;
        enable(false);
        watchInfo.removeAllViews();
        bluetooth(4, dev -> {
            link = new Link(this, reader);
            link.connect(dev, new Session(null));
        });
    }

    /**
     * Asks first in a notice; only the confirm action records the name and connects, and reader
     * deletes it on ready.
     */
    void erase(final String name, final String sub) {
        corner("Apagar do relógio?", sub, "Apagar", () -> {
            erase = name;
            erased = null;
            enable(false);
            watchInfo.removeAllViews();
            bluetooth(4, dev -> {
                link = new Link(this, reader);
                link.connect(dev, new Session(null));
            });
        }, "Cancelar", null, 0);
    }

    /**
     * Lists the watch's stats and installed faces, matching names to library items and to items
     * waiting to replace them.
     */
    void show(final Session s) {
        watchInfo.removeAllViews();
        row("Modelo", "Bettdow FB041 (" + s.model + ")");
        row("Sistema", "Kriki OS " + s.firmware);
        row("Mostradores", s.installed + " de " + s.slots + " espaços");
        row("Espaço livre", mb(s.free) + " de " + mb(s.total));

        label(watchInfo, "Instalados");
        Map<String, Library.Item> mine = new HashMap<>();
        Map<String, Library.Item> waiting = new HashMap<>();
        for (Library.Item it : lib.list()) {
            mine.put(it.name, it);
            String old = it.meta.optString("replaces", "");
            if (!old.isEmpty()) waiting.put(old, it);
        }
        for (final String name : s.names) {
            Library.Item known = mine.get(name);
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setBackground(box(CARD, 14));
            line.setPadding(dp(10), dp(8), dp(14), dp(8));

            ImageView mini = new ImageView(this);
            mini.setScaleType(ImageView.ScaleType.FIT_XY);
            round(mini, dp(9));
            if (known != null && known.thumb != null) {
                mini.setImageBitmap(known.thumb);
            } else {
                mini.setBackground(box(0xFF232A31, 9));
            }
            line.addView(mini, new LinearLayout.LayoutParams(dp(38), dp(45)));

            TextView info = text(15, TXT);
            info.setGravity(Gravity.START);
            info.setSingleLine(true);
            final Library.Item replaces = waiting.get(name);
            // Labels in order of preference: a known library item, an old version awaiting
            // replacement, a face made by this app elsewhere (BTD_ prefix), or anything else.
            info.setText(known != null
                    ? known.meta.optString("styleName", "Mostrador") + "  ·  " + day(known.created())
                    : replaces != null ? "Versão antiga  ·  " + replaces.meta.optString("styleName", "Mostrador")
                    : name.startsWith("BTD_") ? "Feito em outro celular" : "Do relógio ou do Fitbeing");
            info.setPadding(dp(12), 0, dp(8), 0);
            line.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

            // The face in use gets a badge and cannot be deleted; other faces get a delete button
            // only when the session allows it.
            boolean used = name.equals(s.current);
            if (used) {
                TextView badge = text(12, 0xFF06140C);
                badge.setText("Em uso");
                badge.setTypeface(Typeface.DEFAULT_BOLD);
                badge.setBackground(box(OK, 10));
                badge.setPadding(dp(8), dp(2), dp(8), dp(3));
                line.addView(badge);
            } else if (s.deletable(name)) {
                long[] kind = s.kinds.get(name);
                // The third size entry, when positive, is shown as the space freed.
                final String sub = info.getText() + (kind.length > 2 && kind[2] > 0 ? " · libera " + mb(kind[2]) : "")
                        + (known != null ? ". Continua na biblioteca do celular." : ". Para ter de novo, instale pelo Fitbeing.");
                Button rm = new Button(this, null, android.R.attr.borderlessButtonStyle);
                rm.setAllCaps(false);
                rm.setTextSize(14);
                rm.setTextColor(BAD);
                rm.setText("Apagar");
                rm.setMinWidth(0);
                rm.setMinimumWidth(0);
                rm.setContentDescription("Apagar do relógio: " + info.getText());
                rm.setOnClickListener(v -> erase(name, sub));
                line.addView(rm, new LinearLayout.LayoutParams(-2, dp(40)));
            }
            line.setContentDescription(info.getText() + (name.equals(s.current) ? ", em uso" : ""));
            put(watchInfo, line, -1, -2, 8);
        }
    }

    /**
     * Two-column stat row added to watchInfo.
     */
    void row(String tag, String value) {
        LinearLayout line = new LinearLayout(this);
        TextView a = text(15, SUB);
        a.setGravity(Gravity.START);
        a.setText(tag);
        line.addView(a, new LinearLayout.LayoutParams(0, -2, 1));
        TextView b = text(15, TXT);
        b.setText(value);
        line.addView(b);
        put(watchInfo, line, -1, -2, 10);
    }

    /**
     * From 1 MiB up, one decimal in MB with a comma, so 1572864 gives "1,5 MB"; below that, whole
     * KB.
     */
    static String mb(long n) {
        return n >= 1 << 20
                ? String.format(new Locale("pt", "BR"), "%.1f MB", n / 1048576.0)
                : (n / 1024) + " KB";
    }

    // -- bluetooth --

    interface Use { void with(BluetoothDevice d); }
    Use pending; // ação adiada enquanto o usuário responde à permissão

    /**
     * On API 31 and above the connect permission is needed first; the action is parked in pending
     * until the answer arrives.
     */
    void bluetooth(int code, Use use) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            pending = use;
            requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, code);
            return;
        }
        pick(use);
    }

    /**
     * pending is used at most once; a refusal reports the error on the current screen.
     */
    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        Use waiting = pending;
        if (waiting == null) return;
        pending = null;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            pick(waiting);
            return;
        }
        stop("Sem a permissão de dispositivos próximos não consigo falar com o relógio. "
                + "Libere em Configurações > Apps > Mostrador FB041.");
    }

    /**
     * Shows an error on the install or watch page; other screens ignore it.
     */
    void stop(String msg) {
        if (screen == 2) idle(msg);
        else if (screen == 3) {
            enable(true);
            say(msg);
        }
    }

    /**
     * Considers only bonded devices whose name contains the tag below, ignoring case. One match
     * connects directly; several open a chooser, and cancelling it reports an error.
     */
    void pick(final Use use) {
        try {
            BluetoothManager m = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter ad = m == null ? null : m.getAdapter();
            if (ad == null || !ad.isEnabled()) {
                stop("Ligue o Bluetooth e tente de novo.");
                return;
            }
            List<BluetoothDevice> hit = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (BluetoothDevice d : ad.getBondedDevices()) {
                String n = d.getName();
                if (n != null && n.toLowerCase(Locale.ROOT).contains("fb041")) {
                    hit.add(d);
                    names.add(n);
                }
            }
            if (hit.isEmpty()) {
                stop("Não achei um Bettdow FB041 nos dispositivos pareados. Confira o pareamento no Bluetooth do celular.");
                return;
            }
            if (hit.size() == 1) {
                use.with(hit.get(0));
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("Qual relógio?")
                    .setItems(names.toArray(new String[0]), (d, i) -> use.with(hit.get(i)))
                    .setOnCancelListener(d -> stop("Nenhum relógio escolhido."))
                    .show();
        } catch (SecurityException e) {
            stop("Permissão de Bluetooth negada.");
        }
    }

    // -- atualização --

    void ota(final boolean manual) {
        if (!manual && System.currentTimeMillis() < prefs.getLong("ota_depois", 0)) return;
        if (manual) corner("Procurando atualização…", null, null, null, null, null, 0);
        new Thread(() -> {
            Ota.Info found = null;
            String why = null;
            try {
                found = Ota.check();
            } catch (IOException e) {
                why = e.getMessage();
            }
            final Ota.Info got = found;
            final String reason = why;
            mainHandler.post(() -> {
                // Results arriving after the user left home are dropped.
                if (screen != 0) return; // o usuário já mudou de tela
                if (got != null) offer(got);
                else if (manual) corner(reason == null
                                ? "Você já tem a versão mais nova"
                                : "Não consegui verificar agora",
                        reason == null ? "Versão " + BuildConfig.VERSION_NAME
                                : "Confira a internet e tente de novo.",
                        null, null, "Fechar", null, 4000);
            });
        }).start();
    }

    /**
     * Offers the update; Later postpones automatic checks by one day (86400000 ms).
     */
    void offer(final Ota.Info info) {
        corner("Versão " + info.name + " disponível",
                info.notes.isEmpty() ? mb(info.size) : info.notes,
                "Atualizar", () -> update(info),
                "Depois", () ->
                        prefs.edit().putLong("ota_depois", System.currentTimeMillis() + 86_400_000L).apply(),
                15000);
    }

    /**
     * Without permission to install packages, asks for it and offers a retry. Otherwise it
     * downloads with progress in the notice title and hands the file to the installer.
     */
    void update(final Ota.Info info) {
        if (!Ota.allowed(this)) {
            corner("Permita instalar apps", "Ative para o Mostrador FB041 e toque em Atualizar de novo.",
                    "Atualizar", () -> update(info), "Depois", null, 0);
            return;
        }
        corner("Baixando a versão " + info.name + "…", mb(info.size), null, null, null, null, 0);
        new Thread(() -> {
            String err = null;
            try {
                Ota.install(this, Ota.download(this, info, pct -> mainHandler.post(() -> {
                    TextView s = cornerText();
                    if (s != null) s.setText("Baixando a versão " + info.name + "… " + pct + "%");
                })));
            } catch (IOException | RuntimeException e) {
                err = e.getMessage();
            }
            final String fail = err;
            mainHandler.post(() -> {
                if (fail != null) corner("Não deu para atualizar", fail, "Tentar de novo",
                        () -> update(info), "Fechar", null, 0);
                else {
                    TextView s = cornerText();
                    if (s != null) s.setText("Abrindo o instalador…");
                }
            });
        }).start();
    }

    // O instalador do sistema devolve o resultado da atualização por aqui.
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null || !Ota.ACTION.equals(intent.getAction())) return;
        // -999 stands for no status extra, which matches none of the branches below.
        int state = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        // The installer may need confirmation: its Intent is launched here, and the final result
        // arrives through this method again. Only another app's screen is opened, and with no
        // access granted to this app's files.
        if (state == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent ask = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            ComponentName to = ask == null ? null : ask.resolveActivity(getPackageManager());
            if (to != null && !getPackageName().equals(to.getPackageName())) try {
                ask.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(ask);
            } catch (ActivityNotFoundException ignored) { }
        } else if (state != PackageInstaller.STATUS_SUCCESS && screen == 0) {
            String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            corner("A atualização não foi instalada",
                    state == PackageInstaller.STATUS_FAILURE_ABORTED ? "Cancelada." : detail,
                    null, null, "Fechar", null, 8000);
        }
    }

    // -- retornos --

    @Override protected void onActivityResult(int code, int result, Intent data) {
        // com a conexão ocupada, os retornos são ignorados
        if (result != RESULT_OK || data == null || data.getData() == null
                || link != null && link.busy()) return;
        // Persistable read permission keeps the Uri readable later, so Edit can reopen the source
        // from meta.
        if (code == 3) {
            Uri uri = data.getData();
            try {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (RuntimeException ignored) { }
            open(uri, null);
        }
        if (code == 2) {
            try {
                Face fine = new Face(read(getContentResolver().openInputStream(data.getData())));
                media = null;
                JSONObject meta = new JSONObject();
                try {
                    // A file over 200000 bytes is recorded as two frames, so its tile reads as a
                    // video.
                    meta.put("styleName", "Arquivo .bin").put("frames",
                            // arquivo grande é tratado como vídeo
                            fine.data.length > 200_000 ? 2 : 1);
                } catch (JSONException ignored) {}
                // A face already in the library under the same name is reused instead of saved
                // again.
                Library.Item kept = lib.load(fine.name);
                item = kept != null ? kept : lib.save(fine, meta);
                install(fine, null);
            } catch (Exception e) {
                home("Não abri esse arquivo: " + e.getMessage() + ".");
            }
        }
    }

    // -- ciclo de vida --

    @Override public void onBackPressed() {
        // fora da tela inicial, o aviso de canto fecha antes de qualquer outra coisa
        if (corner != null && screen != 0) {
            root.removeView(corner);
            corner = null;
            return;
        }
        // Leaving is blocked while bytes are being written to the watch.
        if (screen == 2) {
            if (link != null && link.writing()) {
                Toast.makeText(this, "Aguarde o envio terminar", Toast.LENGTH_SHORT).show();
                return;
            }
            closeLink();
            // vindo do editor, volta a ele com o mesmo trecho
            if (media != null && clip != null) {
                // Returning to the editor turns the next save into a replacement of the item just
                // created, reread so that an install since then counts.
                editing = item == null ? null : lib.load(item.name);
                edit();
                return;
            }
            home(null);
            return;
        }
        // Editor and watch page go back to home; home itself lets the system finish the Activity.
        if (screen == 1 || screen == 3) {
            home(null);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Closes and forgets the current link; it is safe to call when there is none.
     */
    void closeLink() {
        if (link != null) link.close();
        link = null;
    }

    /**
     * Cancels all posted UI work before closing the link.
     */
    @Override protected void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        closeLink();
        super.onDestroy();
    }

    /**
     * Listener adapter: move() runs only for user drags, and done() runs when the finger lifts.
     */
    abstract static class Slide implements SeekBar.OnSeekBarChangeListener {
        @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
            if (fromUser) move(progress);
        }
        @Override public void onStartTrackingTouch(SeekBar s) {}
        @Override public void onStopTrackingTouch(SeekBar s) {
            done();
        }
        abstract void move(int progress);
        void done() {}
    }

    /**
     * Click adapter that forwards to tap().
     */
    abstract static class Tap implements View.OnClickListener {
        @Override public void onClick(View v) {
            tap();
        }
        abstract void tap();
    }
}
