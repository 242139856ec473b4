/*
 * Checks the app-update flow in two ways. Through Main, start may offer a newer version, and
 * Atualizar downloads it, compares it and hands the file to the package installer. Directly, it
 * exercises Ota's check and download. Launcher serves a folder made by folder(), and updates()
 * points the app at it; version 7 counts as newer and 6 does not.
 */
package br.fb041.mostrador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update job through Main with the stand-in server, and Ota's check and download rules. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final File APK = new File("stubs/example/atualizacao/mostrador-0.7.apk");

    /** A served folder holding this versao.json and the example apk, or these bytes in its place. */
    static String folder(String json, byte[] apk) throws IOException {
        // A fresh temp folder per call, so each served version and apk stay apart from earlier
        // ones.
        File dir = Files.createTempDirectory("versao").toFile();
        Files.write(new File(dir, "versao.json").toPath(), json.getBytes(Face.UTF8));
        Files.write(new File(dir, "mostrador-0.7.apk").toPath(), apk != null ? apk : Files.readAllBytes(APK.toPath()));
        return dir.getPath();
    }

    static String version(int code) {
        return "{\"versionCode\": " + code + ", \"versionName\": \"0." + code + "\", \"apk\": \"mostrador-0.7.apk\"}";
    }

    @Test public void offerOnceAtStartAndLaterPostpones() {
        Launcher app = new Launcher().start();
        assertTrue(app.screen(), app.screen().contains("Versão 0.7 disponível\nNovos estilos e envio mais rápido."));
        app.tap("Depois");
        // After Depois the offer is gone, and a second start in the same test doesn't show it
        // again, so the choice is kept beyond the activity.
        assertFalse(app.screen().contains("disponível"));
        Launcher again = new Launcher().start();
        assertFalse(again.screen().contains("disponível"));
    }

    @Test public void updateDownloadsChecksAndInstalls() throws Exception {
        Launcher app = new Launcher().start();
        app.tap("Atualizar");
        // Without permission to install apps, Atualizar asks for it instead of downloading.
        assertTrue(app.screen().contains("Permita instalar apps"));
        app.installs(true);
        app.tap("Atualizar");
        assertTrue(app.screen(), app.screen().contains("Abrindo o instalador…"));
        assertArrayEquals(Files.readAllBytes(APK.toPath()),
                Files.readAllBytes(new File(app.main.getCacheDir(), "atualizacao.apk").toPath()));
        app.installer(false);
        assertTrue(app.screen(), app.screen().contains("A atualização não foi instalada\nCancelada."));
        // A status that another app sends opens none of this app's own screens.
        app.controller.newIntent(new Intent(Ota.ACTION).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent(app.main, Main.class)));
        assertNull(shadowOf(app.main).getNextStartedActivity());
        app.tap("Procurar atualização");
        app.tap("Atualizar");
        app.installer(true);
        assertFalse(app.screen().contains("não foi instalada"));
    }

    @Test public void errorsAndNoNewerVersion() throws Exception {
        Launcher app = new Launcher().start();
        app.installs(true);
        String good = folder(version(7), null);
        // published gives the versao.json as the server publishes it; serving it beside other apk
        // bytes makes the check after download fail.
        String published = new String(Launcher.server.published(new File(good, "versao.json")), Face.UTF8);
        app.updates(folder(published, "corrompido".getBytes()));
        app.tap("Procurar atualização");
        app.tap("Atualizar");
        assertTrue(app.screen(), app.screen().contains("Não deu para atualizar\no arquivo chegou diferente do publicado"));
        // A cut-off JSON and an unreachable server give the same message.
        app.updates(folder("{\"versionCode\": 7", null));
        app.tap("Procurar atualização");
        assertTrue(app.screen(), app.screen().contains("Não consegui verificar agora"));
        app.updates("off");
        app.tap("Procurar atualização");
        assertTrue(app.screen().contains("Não consegui verificar agora"));
        app.updates(folder(version(6), null));
        app.tap("Procurar atualização");
        assertTrue(app.screen().contains("Você já tem a versão mais nova"));
        // The updates property is read at start and cleared in finally so later tests don't see
        // it; with version 6 served nothing is offered.
        Launcher quiet = new Launcher();
        System.setProperty("updates", folder(version(6), null));
        try {
            quiet.start();
        } finally {
            System.clearProperty("updates");
        }
        assertFalse(quiet.screen().contains("disponível"));
    }

    /**
     * Ota.check must throw IOException with exactly this message for the given versao.json.
     */
    static void refused(String json, String why) throws Exception {
        new Launcher().updates(folder(json, null));
        try {
            Ota.check();
            fail("aceitou " + json);
        } catch (IOException e) {
            assertEquals(why, e.getMessage());
        }
    }

    @Test public void checkRules() throws Exception {
        refused("[]", "arquivo de versão inválido");
        // An apk path that climbs out with ../ is refused even with a hash and size given.
        refused("{\"versionCode\": 7, \"versionName\": \"0.7\", \"apk\": \"../x.apk\", \"sha256\": \"" + "a".repeat(64) + "\", \"tamanho\": 5}",
                "arquivo de versão inválido");
        // A size of 0 is refused too.
        refused(version(7).replace("}", ", \"tamanho\": 0}"), "arquivo de versão inválido");
        new Launcher().updates(folder(version(6), null));
        assertNull(Ota.check());
        // A path to a folder that doesn't exist gets a 404 from the server, which check reports in
        // its message.
        new Launcher().updates(new File(folder(version(7), null), "nada").getPath());
        try {
            Ota.check();
            fail();
        } catch (IOException e) {
            assertEquals("servidor respondeu 404", e.getMessage());
        }
    }

    @Test public void downloadChecksSizeAndHash() throws Exception {
        Launcher app = new Launcher().start();
        app.updates(folder(version(7), new byte[200_000]));
        Ota.Info info = Ota.check();
        List<Integer> ticks = new ArrayList<>();
        File got = Ota.download(app.main, info, ticks::add);
        assertEquals(200_000, got.length());
        // The progress callback ends on 100 once all 200 000 bytes are in.
        assertEquals(100, (int) ticks.get(ticks.size() - 1));
        info.size = 100_000;
        try {
            Ota.download(app.main, info, p -> { });
            fail();
        } catch (IOException e) {
            assertEquals("arquivo maior que o esperado", e.getMessage());
        }
        // The failed download also removes the file the first one wrote.
        assertFalse(got.exists());
    }
}
