/*
 * Keeps imported faces in a "biblioteca" folder in app-private storage. Each face is three files
 * named after its internal name: the .bin package, a .png thumbnail and .json metadata. save
 * writes all three through write's temp-then-rename step, and load rebuilds an Item only when the
 * .bin exists and the JSON parses. delete renames the files with a .del suffix so restore can undo
 * it, while drop removes them outright. sync and installed change only the onWatch flag and
 * rewrite the .json.
 */
package br.fb041.mostrador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Mostradores guardados no próprio aparelho. */
final class Library {
    final File dir;

    Library(Context c) {
        dir = new File(c.getFilesDir(), "biblioteca");
        dir.mkdirs();
        // Pending deletions are purged each time a Library is built, so a .del file from an
        // earlier instance can no longer be restored.
        for (File f : files()) if (f.getName().endsWith(".del")) f.delete();
    }

    File[] files() {
        File[] f = dir.listFiles();
        // listFiles returns null when the folder can't be listed, so callers get an empty array
        // instead.
        return f == null ? new File[0] : f;
    }

    List<Item> list() {
        List<Item> items = new ArrayList<>();
        for (File f : files()) {
            String name = f.getName();
            // Only .json names are considered, and the face name is the file name minus ".json";
            // renamed .del files never match.
            if (!name.endsWith(".json")) continue;
            Item item = load(name.substring(0, name.length() - 5));
            if (item != null) items.add(item);
        }
        // Items are sorted newest first by created; a missing created reads as 0 and sorts last.
        Collections.sort(items, (a, b) -> Long.compare(b.created(), a.created()));
        return items;
    }

    Item load(String name) {
        try {
            Item item = new Item();
            item.name = name;
            item.bin = new File(dir, name + ".bin");
            item.png = new File(dir, name + ".png");
            // A missing .bin hides the item even if its metadata exists, while a missing .png only
            // leaves thumb null because decodeFile returns null.
            if (!item.bin.exists()) return null;
            item.meta = new JSONObject(new String(Main.read(new FileInputStream(new File(dir, name + ".json"))), Face.UTF8));
            item.thumb = BitmapFactory.decodeFile(item.png.getPath());
            return item;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    Item save(Face face, JSONObject source) throws IOException {
        try {
            source.put("name", face.name);
            // An existing created value is kept, so saving again does not move the face in the
            // list.
            if (!source.has("created")) source.put("created", System.currentTimeMillis());
            // kb is rounded to the nearest kilobyte; for example, 1536 bytes gives (1536 + 512) /
            // 1024 = 2.
            source.put("kb", (face.data.length + 512) / 1024);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        // The .json is written last, so list can't show a new face before its .bin and .png exist.
        write(new File(dir, face.name + ".bin"), face.data);
        Bitmap b = Bitmap.createBitmap(face.preview, face.pw, face.ph, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        write(new File(dir, face.name + ".png"), png.toByteArray());
        write(new File(dir, face.name + ".json"), source.toString().getBytes(Face.UTF8));
        return load(face.name);
    }

    void put(Item item) {
        try {
            // Write errors are ignored, so the in-memory meta can differ from what is on disk.
            write(new File(dir, item.name + ".json"), item.meta.toString().getBytes(Face.UTF8));
        } catch (IOException ignored) {
        }
    }

    static void write(File file, byte[] data) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // Data goes to name.tmp first, so an interrupted write never touches the target file; a
        // failed rename is reported as lack of space.
        if (!temp.renameTo(file)) throw new IOException("Sem espaço no celular");
    }

    void delete(Item item) {
        for (String suffix : new String[]{".bin", ".png", ".json"})
            new File(dir, item.name + suffix).renameTo(new File(dir, item.name + suffix + ".del"));
    }

    void drop(Item item) {
        for (String suffix : new String[]{".bin", ".png", ".json"})
            new File(dir, item.name + suffix).delete();
    }

    void restore(Item item) {
        for (String suffix : new String[]{".bin", ".png", ".json"})
            new File(dir, item.name + suffix + ".del").renameTo(new File(dir, item.name + suffix));
    }

    /**
     * Atualiza a marca “no relógio” usando a lista lida do aparelho.
     */
    void sync(Collection<String> watch) {
        // list rereads every item from disk, and only items whose onWatch flag differs from the
        // watch's list are rewritten.
        for (Item item : list()) {
            boolean on = watch.contains(item.name);
            if (on == item.onWatch()) continue;
            try {
                item.meta.put("onWatch", on);
            } catch (JSONException ignored) {
            }
            put(item);
        }
    }

    /** Marca o mostrador como presente no relógio. */
    void installed(String name) {
        Item item = load(name);
        if (item == null) return;
        try {
            item.meta.put("onWatch", true);
        } catch (JSONException ignored) {
        }
        put(item);
    }

    static final class Item {
        String name;
        JSONObject meta;
        Bitmap thumb;
        File bin, png;
        long created() { return meta.optLong("created"); }
        boolean onWatch() { return meta.optBoolean("onWatch"); }
        String source() { return meta.optString("source", null); }
    }
}
