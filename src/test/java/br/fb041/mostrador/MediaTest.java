/*
 * Calls Media.clip directly on the example photo and video and checks the frame counts it picks.
 */
package br.fb041.mostrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Media's rules: a photo is one frame, a video's clip reads the trimmed range plus the fade frames. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Test public void photoIsOneFrameWhateverTheTrim() throws Exception {
        Launcher app = new Launcher().start();
        Media m = new Media(app.main, Uri.fromFile(HomeTest.PHOTO.getAbsoluteFile()));
        assertFalse(m.video);
        // A photo returns before fade is worked out, so trim and smooth have no effect.
        Media.Clip c = m.clip(500, 2000, true, p -> true);
        assertEquals(1, c.n);
        assertEquals(0, c.fade);
    }

    @Test public void videoClipKeepsTrimAndFadeInsideTheVideo() throws Exception {
        Launcher app = new Launcher().start();
        Uri uri = Uri.fromFile(HomeTest.VIDEO.getAbsoluteFile());
        app.video(uri, HomeTest.VIDEO, 10);
        Media m = new Media(app.main, uri);
        Media.Clip c = m.clip(500, 1200, true, p -> true);
        assertEquals(12, c.n);
        // 1200 ms gives 12 frames; fade is the least of 8, 12 / 3 = 4 and (3000 - 500 - 1200) /
        // 100 = 13, so 4.
        assertEquals(4, c.fade);
        assertEquals(16, c.f.length);
        // Five frames from 2500 reach 3000, leaving no room past the end.
        assertEquals(0, m.clip(2500, 500, true, p -> true).fade);
        assertEquals(0, m.clip(0, 1200, false, p -> true).fade);
        // Progress reaches 50 at frame 15, as 15 * 100 / 30 = 50, so the callback refuses and clip
        // returns null.
        assertNull(m.clip(0, 3000, false, p -> p < 50));
    }
}
