/*
 * Covers the saved-face list from both ends. Through the app, a face made in the editor is
 * reopened, changed and saved over itself, or deleted and brought back. Directly on Library, save,
 * sync, delete and restore are checked against the files they write. Items in the home list are
 * tapped by the start of their label, which begins with the style name and a comma.
 */
package br.fb041.mostrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening, editing and deleting saved faces through Main, and Library's rules. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test public void editReopensTheSourceAsSavedAndReplacesTheItem() throws Exception {
        Launcher app = new Launcher().start();
        // Closes the update offer shown at start before going on.
        app.tap("Depois");
        app.tap("Escolher foto ou vídeo");
        app.pick(HomeTest.VIDEO, 10);
        app.drag("Trecho do vídeo. Arraste as alças para escolher início e fim", 0.05f, 0.5f, 0.3f, 0.5f);
        app.tap("Estilo Praia");
        app.tap("Cor Azul");
        app.pinch(EditorTest.STAGE, 2f);
        // Everything Editar must bring back is captured here, before Create: the trim, the zoom
        // and the look's saved text.
        long from = app.main.from, to = app.main.to;
        float zoom = app.main.frame.zoom;
        String look = app.main.look().save();
        app.tap("Criar mostrador");
        String old = app.main.item.name;
        // Two backs lead from the install page through the editor to the home list; idle lets the
        // posted work finish first.
        app.main.onBackPressed();
        app.main.onBackPressed();
        app.idle();
        app.tap("Praia, ");
        assertEquals(2, app.main.screen);
        app.tap("Editar");
        assertEquals(1, app.main.screen);
        assertEquals("praia", app.main.styles[app.main.style][0]);
        assertEquals(look, app.main.look().save());
        assertEquals(from, app.main.from);
        assertEquals(to, app.main.to);
        assertEquals(zoom, app.main.frame.zoom, 0.001f);
        app.tap("Salvar alterações");
        assertEquals(1, app.main.lib.list().size());
        // Saving an edit writes the item under a new name and removes the old one, so the list
        // still holds one item and the old name no longer loads.
        assertNotEquals(old, app.main.lib.list().get(0).name);
        assertNull(app.main.lib.load(old));
    }

    @Test public void deleteFromInstallPageAndUndo() throws Exception {
        Launcher app = EditorTest.photo();
        app.tap("Criar mostrador");
        app.main.onBackPressed();
        app.main.onBackPressed();
        app.idle();
        app.tap("Neon, ");
        app.tap("Apagar do celular");
        assertEquals(0, app.main.screen);
        assertTrue(app.main.lib.list().isEmpty());
        assertTrue(app.screen().contains("Mostrador apagado"));
        app.tap("Desfazer");
        assertEquals(1, app.main.lib.list().size());
        assertTrue(app.screen().contains("Meus mostradores"));
    }

    @Test public void saveLoadDeleteRestoreAndSync() throws Exception {
        Library lib = new Library(RuntimeEnvironment.getApplication());
        Face face = SessionTest.face();
        Library.Item item = lib.save(face, new JSONObject().put("styleName", "Neon"));
        assertEquals("Neon", item.meta.getString("styleName"));
        // kb rounds to the nearest kilobyte: 1500 bytes give (1500 + 512) / 1024 = 1, while 1600
        // give 2.
        assertEquals((face.data.length + 512) / 1024, item.meta.getInt("kb"));
        assertTrue(Arrays.equals(face.data, java.nio.file.Files.readAllBytes(item.bin.toPath())));
        long created = item.meta.getLong("created");
        // Saving again with the item's own meta keeps its created time.
        assertEquals(created, lib.save(face, item.meta).meta.getLong("created"));
        lib.sync(Arrays.asList("BTD_neon_sess"));
        assertTrue(lib.load("BTD_neon_sess").onWatch());
        lib.sync(Arrays.asList("outro"));
        assertFalse(lib.load("BTD_neon_sess").onWatch());
        lib.delete(item);
        assertTrue(lib.list().isEmpty());
        lib.restore(item);
        assertEquals(1, lib.list().size());
        lib.delete(item);
        // A new Library can't undo a delete made through another instance, and its folder is left
        // with no files.
        Library later = new Library(RuntimeEnvironment.getApplication());
        later.restore(item);
        assertTrue(later.list().isEmpty());
        assertTrue(later.dir.list().length == 0);
    }
}
