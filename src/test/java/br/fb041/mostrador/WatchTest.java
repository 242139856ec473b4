package br.fb041.mostrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Installing, replacing, reading and deleting over Bluetooth, with the watch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /** Creates a face from the photo and installs it; returns its name. */
    static String install(Launcher app) throws Exception {
        app.tap("Criar mostrador");
        return send(app);
    }

    /** Connects, checks and sends the face on the install page. */
    static String send(Launcher app) {
        // The name is read before sending because the tests then look for that exact name among
        // the watch's dials.
        String name = app.main.face.name;
        app.tap("Conectar e verificar");
        assertTrue(app.screen(), app.screen().contains("Relógio compatível: modelo 2055, versão 1.0.11."));
        app.tap("Instalar no relógio");
        return name;
    }

    @Test public void createdFaceIsInstalled() throws Exception {
        Launcher app = EditorTest.photo();
        String name = install(app);
        assertTrue(app.screen(), app.screen().contains("Instalado e ativo no relógio."));
        // The bar ends equal to the face's byte length, so every byte of the upload was counted.
        assertEquals(app.main.face.data.length, app.main.bar.getProgress());
        assertNotNull(app.watches.get(0).dial(name));
        assertEquals(name, app.watches.get(0).current);
        assertTrue(app.main.lib.load(name).onWatch());
    }

    @Test public void binFileOpensAndInstalls() throws Exception {
        File bin = File.createTempFile("pronto", ".bin");
        // Writes a face file built by Studio to a temp file, so opening and installing it skip the
        // editor.
        Files.write(bin.toPath(), Studio.build(StudioTest.kit(), "BTD_neon_pronto", StudioTest.frames(1, false), 100,
                new int[156 * 184], new Studio.Look(), null).data);
        Launcher app = new Launcher().start();
        app.tap("Abrir mostrador pronto (.bin)");
        // A file that is not a face is refused first, leaving the picker button ready for the
        // second try.
        app.pick(new File("stubs/example/texto.txt"), 0);
        assertTrue(app.screen(), app.screen().contains("Não abri esse arquivo: "));
        app.tap("Abrir mostrador pronto (.bin)");
        app.pick(bin, 0);
        assertEquals(2, app.main.screen);
        assertEquals("Arquivo .bin", app.main.lib.load("BTD_neon_pronto").meta.optString("styleName"));
        app.tap("Conectar e verificar");
        app.tap("Instalar no relógio");
        assertNotNull(app.watches.get(0).dial("BTD_neon_pronto"));
    }

    @Test public void newVersionSwapsOutTheOld() throws Exception {
        Launcher app = EditorTest.photo();
        String old = install(app);
        app.tap("Voltar e ajustar");
        app.tap("Cor Rosa");
        app.tap("Salvar alterações");
        assertTrue(app.screen().contains("É a versão nova de um mostrador do relógio"));
        String name = send(app);
        assertTrue(app.screen(), app.screen().contains("Atualizado. A versão nova está no relógio e a antiga foi apagada."));
        assertNull(app.watches.get(0).dial(old));
        old = name;
        // Two backs return to the library list, where the installed face shows with ", no
        // relógio".
        app.main.onBackPressed();
        app.main.onBackPressed();
        app.idle();
        app.tap(", no relógio");
        app.tap("Editar");
        app.tap("Cor Azul");
        app.tap("Salvar alterações");
        assertTrue(app.screen().contains("É a versão nova de um mostrador do relógio"));
        name = send(app);
        assertTrue(app.screen(), app.screen().contains("Atualizado. A versão nova está no relógio e a antiga foi apagada."));
        assertNull(app.watches.get(0).dial(old));
        assertNotNull(app.watches.get(0).dial(name));
        // Both edits replaced the face rather than adding one, so the library holds one face.
        assertEquals(1, app.main.lib.list().size());
    }

    @Test public void watchIsReadAndAFaceDeleted() throws Exception {
        Launcher app = EditorTest.photo();
        String name = install(app);
        app.watches.get(0).current = "Classico";
        app.main.onBackPressed();
        app.main.onBackPressed();
        app.idle();
        app.tap("Meu relógio");
        app.tap("Ler o relógio");
        // Three of ten slots: the two built-in faces plus the one installed.
        assertTrue(app.screen(), app.screen().contains("Bettdow FB041 (2055)\nSistema\nKriki OS 1.0.11\nMostradores\n3 de 10 espaços"));
        app.tap("Apagar do relógio: Neon");
        app.tap("Apagar");
        // Free space after deleting: 8 MiB total minus 1 MiB system minus the built-ins rounded up
        // to 64 KiB blocks (327680 + 262144 bytes) is 6750208 bytes, about 6,4 MB.
        assertTrue(app.screen(), app.screen().contains("Mostrador apagado. Espaço livre agora: 6,4 MB."));
        assertNull(app.watches.get(0).dial(name));
        assertFalse(app.main.lib.load(name).onWatch());
        // Only built-in faces are left, and no delete button is expected for them.
        assertFalse(app.screen().contains("Apagar"));
    }

    @Test public void bluetoothErrorsAndChooser() throws Exception {
        Launcher app = new Launcher().start();
        app.tap("Meu relógio");
        app.permission(false);
        app.tap("Ler o relógio");
        app.answer(false);
        assertTrue(app.screen().contains("Sem a permissão de dispositivos próximos não consigo falar com o relógio."));
        app.tap("Ler o relógio");
        app.answer(true);
        assertTrue(app.screen(), app.screen().contains("Lido agora. Nada foi gravado."));
        app.main.onBackPressed();
        app.tap("Meu relógio");
        app.bluetooth(false);
        app.tap("Ler o relógio");
        assertTrue(app.screen().contains("Ligue o Bluetooth e tente de novo."));
        app.bluetooth(true);
        // With zero watches only the earphones stay paired, so no watch is found.
        app.paired(0);
        app.tap("Ler o relógio");
        assertTrue(app.screen().contains("Não achei um Bettdow FB041 nos dispositivos pareados."));
        app.paired(2);
        // Giving the second watch 12 slots makes "2 de 12" prove that the chosen watch was the one
        // read.
        app.watches.get(1).slots = 12;
        app.tap("Ler o relógio");
        app.choose("Bettdow FB041 2");
        assertTrue(app.screen(), app.screen().contains("Lido agora. Nada foi gravado.") && app.screen().contains("2 de 12 espaços"));
    }

    @Test public void silentWatchTimesOutAndUncheckedVersionIsRefused() throws Exception {
        Launcher app = new Launcher().start();
        app.tap("Meu relógio");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice away = adapter.getRemoteDevice("00:11:22:33:44:07");
        shadowOf(away).setName("Bettdow FB041");
        shadowOf(adapter).setBondedDevices(Collections.singleton(away));
        app.tap("Ler o relógio");
        app.wait(25000);
        assertTrue(app.screen(), app.screen().contains("O relógio parou de responder.\n\nNada foi gravado no relógio."));
        app.paired(1);
        app.watches.get(0).version[2] = 12;
        app.tap("Ler o relógio");
        assertTrue(app.screen(), app.screen().contains("Versão 1.0.12 ainda não verificada. Só aceito a 1.0.11."));
    }
}
