/*
 * Checks the first screen and what picking a file leads to, through Launcher and the example files
 * under stubs/example. A photo gives a one-frame clip. The folder named video gives a clip of its
 * full length, with thumbnails and a trim bar. A text file leaves the home screen up with the
 * reason Media threw.
 */
package br.fb041.mostrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, picking a photo or a video, framing and a file that is neither. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * VIDEO is a folder, not a file; Media.decode returns null when opening it throws IOException,
     * so Media goes on to read it as a video.
     */
    static final File PHOTO = new File("stubs/example/foto.png"), VIDEO = new File("stubs/example/video");

    @Test public void startShowsEmptyHomeWithSamples() {
        Launcher app = new Launcher().start();
        assertEquals(0, app.main.screen);
        assertTrue(app.screen().contains("Sua foto ou vídeo no relógio"));
        assertTrue(app.screen().contains("8 estilos"));
    }

    @Test public void photoOpensEditorAndDragMovesIt() throws Exception {
        Launcher app = new Launcher().start();
        app.tap("Escolher foto ou vídeo");
        app.pick(PHOTO, 0);
        assertEquals(1, app.main.screen);
        assertEquals(1, app.main.clip.n);
        assertTrue(app.main.make.isEnabled());
        assertTrue(app.screen().contains("Criar mostrador"));
        // A two-finger spread of 2 must leave zoom above 1.5, and a rightward drag must raise the
        // horizontal offset ox.
        app.pinch("Prévia. Arraste para mover e use dois dedos para ampliar", 2f);
        assertTrue(app.main.frame.zoom > 1.5f);
        float ox = app.main.frame.ox;
        app.drag("Prévia. Arraste para mover e use dois dedos para ampliar", 0.5f, 0.5f, 0.8f, 0.5f);
        assertTrue(app.main.frame.ox > ox);
        app.seek("Escurecer fundo", 40);
        assertEquals(40, app.main.frame.dark);
    }

    @Test public void videoOpensEditorWithStripTrimAndEstimate() throws Exception {
        Launcher app = new Launcher().start();
        app.tap("Escolher foto ou vídeo");
        app.pick(VIDEO, 10);
        assertEquals(1, app.main.screen);
        assertTrue(app.main.media.video);
        // 30 frames is 3000 ms divided by Media.STEP of 100 ms, and strip[7] being set means at
        // least eight thumbnails were asked for.
        assertEquals(3000, app.main.media.total);
        assertNotNull(app.main.trim.strip[7]);
        assertEquals(30, app.main.clip.n);
        assertTrue(app.screen(), app.screen().contains("0:00,0 até 0:03,0"));
        assertTrue(app.screen(), app.screen().contains("30 quadros  ·  cerca de"));
        app.drag("Trecho do vídeo. Arraste as alças para escolher início e fim", 0.05f, 0.5f, 0.3f, 0.5f);
        assertTrue(app.main.clip.from > 0);
        // The drag moves the start off zero, and the clip read afterwards is rebuilt to span
        // exactly to - from.
        assertEquals(app.main.to - app.main.from, app.main.clip.len);
        app.tap("Suavizar a emenda do loop");
        assertEquals(0, app.main.clip.fade);
        // A toggle while the face is being made leaves the making to end.
        app.find("Criar mostrador").performClick();
        app.find("Suavizar a emenda do loop").performClick();
        app.idle();
        assertEquals(2, app.main.screen);
    }

    @Test public void fileThatIsNoImageShowsWhy() throws Exception {
        Launcher app = new Launcher().start();
        app.tap("Escolher foto ou vídeo");
        app.pick(new File("stubs/example/texto.txt"), 0);
        assertEquals(0, app.main.screen);
        assertTrue(app.screen().contains("Não deu para usar esse arquivo: não é uma foto nem um vídeo."));
    }
}
