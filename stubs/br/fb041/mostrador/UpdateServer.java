/*
 * Stand-in for the update server, which is outside this machine: a small HTTP server on the
 * loopback address and a free port that serves the files of a folder, as Ota asks for them:
 * versao.json and the .apk it names. Where versao.json leaves out "tamanho" or "sha256", they are
 * filled in from the real .apk file; a versao.json that does not parse is served as it is.
 */
package br.fb041.mostrador;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateServer {
    final HttpServer http;
    /** The folder served; null serves nothing. */
    volatile File folder;

    UpdateServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    String base() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    void answer(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring(1);
        File dir = folder, f = dir == null ? null : new File(dir, name);
        byte[] body = f == null || name.contains("/") || !f.isFile() ? null
                : name.equals("versao.json") ? published(f) : Files.readAllBytes(f.toPath());
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
        x.close();
    }

    byte[] published(File f) throws IOException {
        byte[] raw = Files.readAllBytes(f.toPath());
        try {
            JSONObject j = new JSONObject(new String(raw, Face.UTF8));
            File apk = new File(f.getParentFile(), j.optString("apk"));
            if (!apk.isFile()) return raw;
            if (!j.has("tamanho")) j.put("tamanho", apk.length());
            if (!j.has("sha256")) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())))
                    hex.append(String.format("%02x", b));
                j.put("sha256", hex.toString());
            }
            return j.toString().getBytes(Face.UTF8);
        } catch (JSONException | NoSuchAlgorithmException e) {
            return raw;
        }
    }
}
