/*
 * Stand-in start for the app: Android is played by Robolectric, so this runs the real Main in
 * Robolectric's sandbox and lets a person drive it from a script, one command a line (README lists
 * them). Run it with: mvn -q test -Dtest=Launcher -Dscript=FILE. The tests drive the app through
 * the same methods.
 */
package br.fb041.mostrador;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    ActivityController<Main> controller;
    Main main;

    /** Runs the script named by -Dscript. */
    @Test public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) return;
        start();
        for (String line : Files.readAllLines(new File(script).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            command(line);
        }
    }

    Launcher start() {
        permission(true);
        bluetooth(true);
        paired(1);
        installs(false);
        // Each start is a new run of the app, which checks for updates once.
        Main.otaChecked = false;
        updates(System.getProperty("updates", "stubs/example/atualizacao"));
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        idle();
        return this;
    }

    /** The watches paired with the phone, each in range with its stand-in. */
    final List<Watch> watches = new ArrayList<>();

    /** Pairs n watches named "Bettdow FB041", "Bettdow FB041 2", ..., beside a pair of earphones. */
    void paired(int n) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>();
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:99");
        shadowOf(other).setName("Fones");
        bonded.add(other);
        watches.clear();
        for (int i = 1; i <= n; i++) {
            Watch watch = new Watch();
            BluetoothDevice d = adapter.getRemoteDevice("00:11:22:33:44:0" + i);
            shadowOf(d).setName("Bettdow FB041" + (i > 1 ? " " + i : ""));
            shadowOf(d).setGattConnectionInterceptor(gatt -> WatchGatt.attach(gatt, watch));
            watches.add(watch);
            bonded.add(d);
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    static UpdateServer server;

    /** Points the app's update setting at the stand-in server serving this folder, or, with "off", at a port where nothing listens. */
    void updates(String folder) {
        try {
            if (folder.equals("off")) {
                try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                    Ota.base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort();
                }
                return;
            }
            if (server == null) server = new UpdateServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.folder = new File(folder);
        Ota.base = server.base();
    }

    /** The setting that lets this app install packages. */
    void installs(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /**
     * Plays the system installer for the last session the app committed: it asks the person to
     * confirm, then reports the answer, each through the app's status intent into onNewIntent.
     */
    void installer(boolean confirm) throws Exception {
        PackageInstaller pi = main.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> all = pi.getMySessions();
        if (all.isEmpty()) throw new AssertionError("nenhuma instalação pedida");
        PackageInstaller.Session session = pi.openSession(all.get(all.size() - 1).getSessionId());
        IntentSender status = ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver");
        if (status == null) throw new AssertionError("instalação não confirmada pelo app");
        Intent ask = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.android.packageinstaller";
        screen.activityInfo.name = "com.android.packageinstaller.PackageInstallerActivity";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(ask, screen);
        if (!report(status, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, ask))) throw new AssertionError("o app não abriu a confirmação do instalador");
        report(status, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                confirm ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED));
    }

    /** Whether the app opened a screen of another app on the way. */
    boolean report(IntentSender status, Intent result) throws Exception {
        status.sendIntent(main, 0, result, null, null);
        idle();
        boolean opened = false;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            // Robolectric's own notice at commit carries no status; only the installer's answers go on.
            if (Ota.ACTION.equals(i.getAction()) && i.hasExtra(PackageInstaller.EXTRA_STATUS)) controller.newIntent(i);
            else opened |= !Ota.ACTION.equals(i.getAction());
        idle();
        return opened;
    }

    /** Grants or takes back the permission to reach nearby devices. */
    void permission(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Answers the permission request the app made, as the person would in the system's dialog. */
    void answer(boolean allow) {
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        if (asked == null) throw new AssertionError("nenhuma permissão pedida");
        permission(allow);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Delivered as the system does, through the Activity's result dispatch, which also ends the
        // request in progress.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data);
        idle();
    }

    void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        String[] a = arg.split("\\s+");
        // A view's name may hold spaces: the numbers are the last words.
        int n = a.length;
        String name = String.join(" ", Arrays.copyOf(a, Math.max(1, n - (w[0].equals("drag") ? 4 : 1))));
        switch (w[0]) {
            case "tap": tap(arg); break;
            case "pick": pick(new File(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 10); break;
            case "drag": drag(name, f(a[n - 4]), f(a[n - 3]), f(a[n - 2]), f(a[n - 1])); break;
            case "pinch": pinch(name, f(a[n - 1])); break;
            case "seek": seek(name, Integer.parseInt(a[n - 1])); break;
            case "choose": choose(arg); break;
            case "paired": paired(Integer.parseInt(a[0])); break;
            case "bluetooth": bluetooth(arg.equals("on")); break;
            case "permission": permission(arg.equals("on")); break;
            case "answer": answer(arg.equals("allow")); break;
            case "updates": updates(arg); break;
            case "installs": installs(arg.equals("on")); break;
            case "installer": installer(arg.equals("ok")); break;
            case "back": main.onBackPressed(); idle(); break;
            case "wait": wait(Integer.parseInt(a[0])); break;
            case "idle": idle(); break;
            case "text": for (String t : texts()) System.out.println(t); break;
            case "shot": shot(new File(arg)); break;
            default: throw new IllegalArgumentException("comando desconhecido: " + w[0]);
        }
    }

    static float f(String s) { return Float.parseFloat(s); }

    /** Runs the main looper, moving its clock on, until the app's worker threads are done. */
    void idle() {
        long until = System.currentTimeMillis() + 180_000;
        int quiet = 0;
        while (quiet < 50 && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (workers()) {
                quiet = 0;
                try { Thread.sleep(5); } catch (InterruptedException e) { return; }
            } else quiet++;
        }
    }

    /** Lets ms of the app's clock pass. */
    void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    /** Threads alive before the app started are not the app's workers. */
    final java.util.Set<Thread> before = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());

    boolean workers() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getName().startsWith("Thread-") && !before.contains(t)) return true;
        return false;
    }

    View root() {
        return main.getWindow().getDecorView();
    }

    /** Every shown view under v, in order. */
    static void views(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    List<View> all() {
        List<View> out = new ArrayList<>();
        views(root(), out);
        return out;
    }

    /**
     * The shown view whose text or description is s, the last drawn (topmost) of them, or else the
     * first that contains it.
     */
    View find(String s) {
        View near = null, same = null;
        for (View v : all()) {
            String t = v instanceof TextView ? ((TextView) v).getText().toString() : "";
            String d = v.getContentDescription() == null ? "" : v.getContentDescription().toString();
            if (t.equals(s) || d.equals(s)) same = v;
            if (near == null && (t.contains(s) || d.contains(s))) near = v;
        }
        if (same != null) return same;
        if (near == null) throw new AssertionError("não achei na tela: " + s + "\n" + texts());
        return near;
    }

    void tap(String s) {
        View v = find(s);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Answers the last picker the app opened with this file; a folder of PNG frames is a video at fps. */
    void pick(File file, int fps) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        if (asked == null) throw new AssertionError("nenhum seletor aberto");
        Uri uri = Uri.fromFile(file.getAbsoluteFile());
        if (file.isDirectory()) video(uri, file, fps);
        shadowOf(main).receiveResult(asked.intent, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Registers the frames with Robolectric's retriever at every whole millisecond. */
    void video(Uri uri, File dir, int fps) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".png"));
        Arrays.sort(files);
        Bitmap[] frames = new Bitmap[files.length];
        for (int i = 0; i < files.length; i++) frames[i] = BitmapFactory.decodeFile(files[i].getPath());
        long total = files.length * 1000L / fps;
        DataSource ds = DataSource.toDataSource(main, uri);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + total);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        for (long ms = 0; ms <= total; ms++)
            ShadowMediaMetadataRetriever.addFrame(ds, ms * 1000, frames[(int) Math.min(files.length - 1, ms * fps / 1000)]);
    }

    /** Drags one finger across the view, from and to points given as fractions of its size. */
    void drag(String s, float x0, float y0, float x1, float y1) {
        View v = find(s);
        long t = SystemClock.uptimeMillis();
        float w = v.getWidth(), h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    (x0 + (x1 - x0) * i / 10) * w, (y0 + (y1 - y0) * i / 10) * h, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
        idle();
    }

    /** Two fingers about the view's centre, spread apart by factor. */
    void pinch(String s, float factor) {
        View v = find(s);
        long t = SystemClock.uptimeMillis();
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f, r = v.getWidth() / 8f;
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        for (int i = 0; i <= 10; i++) {
            float d = r * (1 + (factor - 1) * i / 10);
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = cx - d; a.y = cy; b.x = cx + d; b.y = cy;
            int act = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, act, 2, pp,
                    new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, cx, cy, 0));
        idle();
    }

    /** Moves a slider as a finger would: by its description, or the first one below a label. */
    void seek(String s, int value) {
        SeekBar bar = null;
        boolean below = false;
        for (View v : all()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(s)) below = true;
            if (v instanceof SeekBar && (below || s.contentEquals(String.valueOf(v.getContentDescription())))) {
                bar = (SeekBar) v;
                break;
            }
        }
        if (bar == null) throw new AssertionError("não achei o controle: " + s);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(value);
        l.onProgressChanged(bar, value, true);
        l.onStopTrackingTouch(bar);
        idle();
    }

    /** Picks an item of the open list dialog, or cancels it with "-". */
    void choose(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (item.equals("-")) d.cancel();
        else shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
        idle();
    }

    /** The texts on screen, one a line. */
    List<String> texts() {
        List<String> out = new ArrayList<>();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            out.add("[" + shadowOf(d).getTitle() + "]");
            for (CharSequence c : shadowOf(d).getItems()) out.add("[" + c + "]");
        }
        for (View v : all()) if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        return out;
    }

    String screen() { return String.join("\n", texts()); }

    /** Saves the window as a PNG. */
    void shot(File file) throws Exception {
        View v = root();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("tela salva em " + file);
    }
}
