/*
 * Exercises Studio without Android: the look's text form and clamping, the size estimate and the
 * built face. It uses the neon kit from the assets and generated frames of 240 x 280 pixels.
 */
package br.fb041.mostrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

/** Studio's rules under Create: the look's text form and limits, the estimate and the build. */
public class StudioTest {
    static final int[] BOX = {44, 84, 196, 192};

    static Studio.Kit kit() throws Exception {
        return new Studio.Kit(Files.readAllBytes(new File("src/main/assets/neon.pak").toPath()), BOX);
    }

    static int[][] frames(int n, boolean noise) {
        Random r = new Random(n);
        int[][] out = new int[n][240 * 280];
        for (int k = 0; k < n; k++)
            for (int i = 0; i < out[k].length; i++) out[k][i] = 0xFF000000 | (noise ? r.nextInt() : (i % 240 + k * 8) * 0x010101 & 0xFFFFFF);
        return out;
    }

    @Test public void lookSavesLoadsAndFits() {
        Studio.Look look = new Studio.Look(-45747, 3);
        look.scale = 1.2f;
        look.dx = -5;
        // The saved form is the four layer colours, then scale and dx, then the constructor's
        // second argument, comma separated.
        assertEquals("-45747,-45747,-45747,-45747,1.2,-5,3", look.save());
        Studio.Look back = Studio.Look.load(look.save());
        assertEquals(look.save(), back.save());
        // Text with too few or unreadable fields loads as the default look.
        assertEquals("0,0,0,0,1.0,0,0", Studio.Look.load("1,2,x").save());
        back.scale = 9f;
        back.dx = 500;
        back.fit(BOX);
        assertEquals(1.53f, back.scale, 0);
        assertEquals(0, back.dx);
        assertEquals("0,0,0,0,1.0,0,0", new Studio.Look().fit(null).save());
    }

    @Test public void estimateDropsFramesToFit() throws Exception {
        // Three random frames asked to fill 30 must be cut to fewer frames to stay within MAX.
        Studio.Guess guess = Studio.estimate(kit(), frames(3, true), 30, new Studio.Look());
        assertTrue(guess.frames < 30);
        assertTrue(guess.bytes <= Studio.MAX);
    }

    @Test public void buildPhotoAndVideo() throws Exception {
        Studio.Out photo = Studio.build(kit(), "BTD_neon_test", frames(1, false), 100, new int[156 * 184], new Studio.Look(), null);
        assertEquals(1, photo.frames);
        assertEquals("BTD_neon_test", new Face(photo.data).name);
        assertTrue(!new String(Studio.unpack(photo.data).get("file.json"), Face.UTF8).contains("Ani"));
        Studio.Out video = Studio.build(kit(), "BTD_neon_test", frames(6, false), 600, new int[156 * 184], new Studio.Look(), null);
        assertEquals(6, video.frames);
        assertTrue(Studio.unpack(video.data).containsKey("Ani_5_0565.bmp"));
        assertTrue(new String(Studio.unpack(video.data).get("file.json"), Face.UTF8).contains("\"Ani\""));
        assertTrue(video.data.length <= Studio.MAX);
    }
}
