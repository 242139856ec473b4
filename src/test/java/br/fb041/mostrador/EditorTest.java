/*
 * Drives the editor through Launcher after picking the example photo, and checks what each control
 * writes into Main's state. photo() is the shared start for every test here, and LibraryTest
 * reuses it too. Each test taps, drags or seeks a view by its on-screen label. It then reads the
 * result back from app.main, its look() and its prefs. Style choice, colour for one layer or all,
 * clock scale and position, and Create are covered in turn.
 */
package br.fb041.mostrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The editor's style row, colours, digital clock controls and Create, with the shipped styles. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Accessibility label of the preview, which drag and pinch use to find the view; LibraryTest
     * reuses it.
     */
    static final String STAGE = "Prévia. Arraste para mover e use dois dedos para ampliar";

    static Launcher photo() throws Exception {
        Launcher app = new Launcher().start();
        app.tap("Escolher foto ou vídeo");
        app.pick(HomeTest.PHOTO, 0);
        return app;
    }

    @Test public void everyStyleOpensAndIsKept() throws Exception {
        Launcher app = photo();
        // After each tap the editor must still be open, the index must be kept both in Main and in
        // the "estilo" preference, and the clock size slider must show exactly when digital(i) is
        // true.
        for (int i = app.main.styles.length - 1; i >= 0; i--) {
            app.tap("Estilo " + app.main.styles[i][1]);
            assertEquals(1, app.main.screen);
            assertEquals(i, app.main.style);
            assertEquals(i, app.main.prefs.getInt("estilo", -1));
            assertEquals(app.main.digital(i), app.screen().contains("Tamanho do relógio"));
        }
    }

    @Test public void coloursTintOneLayerOrAll() throws Exception {
        Launcher app = photo();
        app.tap("Cor de Hora");
        assertEquals(0, app.main.part);
        app.tap("Cor Azul");
        // Index 10 of COLORS is what "Cor Azul" applies; while "Cor de Hora" is selected only
        // layer 0 takes it, so layer 1 keeps 0.
        int blue = Main.COLORS[10];
        assertEquals(blue, app.main.look().color[0]);
        assertEquals(0, app.main.look().color[1]);
        app.seek("Tom livre", 200);
        assertEquals(200, Main.hue(app.main.look().color[0]), 1);
        assertEquals(200, ((SeekBar) app.find("Tom livre")).getProgress(), 1);
        assertTrue(app.screen(), app.screen().contains("Tom livre"));
        app.tap("Cor de Tudo");
        app.tap("Cor Vermelho");
        for (int c : app.main.look().color) assertEquals(Main.COLORS[14], c);
    }

    @Test public void clockSizeMoveCentreAndReset() throws Exception {
        Launcher app = photo();
        app.seek("Tamanho do relógio", 100);
        assertEquals(1.5f, app.main.look().scale, 0.001f);
        assertTrue(app.screen().contains("Tamanho do relógio  ·  150%"));
        app.tap("Centralizar");
        // Centralizar moves the box's centre to (120, 140): a box of {44, 84, 196, 192} has its
        // centre at (120, 138), so dx becomes 0 and dy 2.
        int[] box = app.main.box(app.main.style);
        assertEquals(Math.round(120 - (box[0] + box[2]) / 2f), app.main.look().dx);
        assertEquals(Math.round(140 - (box[1] + box[3]) / 2f), app.main.look().dy);
        app.tap("Mover relógio");
        int dx = app.main.look().dx;
        app.drag(STAGE, 0.5f, 0.5f, 0.4f, 0.5f);
        assertTrue(app.main.look().dx < dx);
        app.tap("Posição original");
        assertEquals(1f, app.main.look().scale, 0);
        assertEquals(0, app.main.look().dx);
        assertEquals(0, app.main.look().dy);
    }

    @Test public void createSavesTheFaceAndOpensInstall() throws Exception {
        Launcher app = photo();
        app.tap("Estilo Rio");
        app.tap("Criar mostrador");
        assertEquals(2, app.main.screen);
        assertEquals(1, app.main.lib.list().size());
        assertTrue(app.main.lib.list().get(0).name.startsWith("BTD_rio_"));
        assertTrue(app.screen(), app.screen().contains("Foto"));
        app.main.onBackPressed();
        app.idle();
        assertTrue(app.screen().contains("Salvar alterações"));
    }
}
