/*
 * Checks a server for a newer build of this app, downloads the published APK into the cache folder
 * and installs it through a PackageInstaller session. Every request goes through get, which joins
 * base with a relative path. check parses versao.json into an Info, and download uses that Info's
 * apk name, size and hash to fetch and verify the file. Before calling install, allowed should
 * confirm on Android O and later that the app may install packages.
 */
package br.fb041.mostrador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Atualização própria: consulta versao.json no servidor, baixa o APK conferindo
 * tamanho e SHA-256 e instala por sessão do PackageInstaller.
 *
 *   versao.json   {"versionCode": ..., "versionName": "...", "apk": "...",
 *                  "sha256": "...", "tamanho": ..., "notas": "..."}
 */
final class Ota {

    // sem cache e sem seguir redirecionamentos; qualquer resposta que não seja 200 vira erro
    static HttpURLConnection get(String path) throws IOException {
        // The URL is base, a slash and the path, so a path of "versao.json" yields base +
        // "/versao.json".
        HttpURLConnection con = (HttpURLConnection) new URL(base + "/" + path).openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(15000);
        con.setUseCaches(false);
        con.setInstanceFollowRedirects(false);
        // getResponseCode sends the request, so a 3xx answer fails here because redirects are not
        // followed.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int code = con.getResponseCode();
            con.disconnect();
            throw new IOException("servidor respondeu " + code);
        }
        // The caller owns the open connection and must disconnect it, as check and download do in
        // their finally blocks.
        return con;
    }

    static final String ACTION = "br.fb041.mostrador.OTA";
    /**
     * Mutable, and read on every call to get, so changing it redirects all later requests.
     */
    static String base = "https://atualizacoes.example";

    /**
     * Holds the parsed versao.json; size is the exact byte count and sha the lowercase hex digest
     * that download enforces.
     */
    static final class Info {
        int code;
        String name, apk, sha, notes;
        long size;
    }

    // Bloqueia: nunca chamar na thread da interface.
    static Info check() throws IOException {
        HttpURLConnection con = get("versao.json");
        try {
            // The whole body is read into memory before parsing.
            JSONObject j = new JSONObject(new String(Main.read(con.getInputStream()), Face.UTF8));
            Info i = new Info();
            i.code  = j.getInt("versionCode");
            i.name  = j.getString("versionName");
            i.apk   = j.getString("apk");
            // Lowercased because download builds its digest in lowercase hex and compares with
            // equals.
            i.sha   = j.getString("sha256").toLowerCase(Locale.ROOT);
            i.size  = j.getLong("tamanho");
            i.notes = j.optString("notas", "");
            // Campo quebrado ou malformado vira erro antes do download.
            if (!i.apk.matches("[A-Za-z0-9._-]+\\.apk") || !i.sha.matches("[0-9a-f]{64}")
                    || i.size <= 0 || i.size > 100_000_000L) throw new IOException("arquivo de versão inválido");
            // null quando a versão publicada não passa da instalada
            return i.code <= BuildConfig.VERSION_CODE ? null : i;
        } catch (JSONException e) {
            // A missing key or wrong type surfaces as the same IOException as a bad value, so
            // callers handle one exception type.
            throw new IOException("arquivo de versão inválido");
        } finally {
            con.disconnect();
        }
    }

    /**
     * Receives whole percentages from 0 to 100.
     */
    interface Tick { void at(int pct); }

    /**
     * Baixa o APK para a pasta de cache, conferindo tamanho e SHA-256 conforme for
     * escrevendo. Em erro de leitura ou conferência o arquivo é apagado.
     */
    static File download(Context ctx, Info info, Tick tick) throws IOException {
        // The fixed name means each download overwrites the previous one.
        File out = new File(ctx.getCacheDir(), "atualizacao.apk");
        // check limits apk to filename characters ending in .apk, so this stays a single path
        // segment under base.
        HttpURLConnection con = get(info.apk);
        try {
            try (InputStream in = con.getInputStream();
                 OutputStream os = new FileOutputStream(out)) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[65536];
                long lidos = 0;
                int pct = -1, n;
                while ((n = in.read(buf)) > 0) {
                    lidos += n;
                    // Checked before writing, so no more than size bytes ever reach the disk.
                    if (lidos > info.size) throw new IOException("arquivo maior que o esperado");
                    os.write(buf, 0, n);
                    md.update(buf, 0, n);
                    // With size 200000, after the first 65536 bytes p is 6553600 / 200000 = 32;
                    // tick fires only when p changes, so at most 101 times.
                    int p = (int) (lidos * 100 / info.size);
                    if (p != pct) { pct = p; tick.at(p); }
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : md.digest()) hex.append(String.format("%02x", b));
                // A stream that ends early fails here because lidos stays below size.
                if (lidos != info.size || !hex.toString().equals(info.sha))
                    throw new IOException("o arquivo chegou diferente do publicado");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage());
        } catch (IOException e) {
            // Size and hash failures also land here, so the partial file is removed before
            // rethrowing.
            out.delete();
            throw e;
        } finally {
            con.disconnect();
        }
        return out;
    }

    static boolean allowed(Activity ctx) {
        // Below API 26 there is no per-app install permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        if (ctx.getPackageManager().canRequestPackageInstalls()) return true;
        // abre a tela em que o usuário permite a este app instalar pacotes
        try {
            // Still returns false after opening the settings screen, so the call must be repeated
            // once the user grants permission.
            ctx.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + ctx.getPackageName())));
        } catch (ActivityNotFoundException ignored) { }
        return false;
    }

    /**
     * Instala por sessão do PackageInstaller; o resultado volta para Main com ACTION.
     */
    static void install(Activity ctx, File apk) throws IOException {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setAppPackageName(ctx.getPackageName());
        // The session id doubles as the PendingIntent request code, keeping each session's
        // callback distinct.
        int id = pi.createSession(sp);
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream os = s.openWrite("app", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                // fsync makes sure the written bytes are persisted before the stream closes and
                // the session commits.
                s.fsync(os);
            }
            Intent back = new Intent(ctx, Main.class).setAction(ACTION);
            s.commit(PendingIntent.getActivity(ctx, id, back,
                    PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
            ).getIntentSender());
        }
    }
}
