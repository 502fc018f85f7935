// Engine parts (MediaResources, SpriteSheet) and the game's data, checked through the running MIDlet.
package SETT;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every test shares one MIDlet booted once; tests that stop the frame loop with halt() restart it
 * with showNotify() in a finally block, so later tests find frames running.
 */
public class EngineTest {
    /**
     * The game's canvas returned by GameHost.start(); tests call its key, paint and show/hide
     * methods directly as the host would.
     */
    static ScreenCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = GameHost.start();
        // Boot ends on the main menu, so the frame-timing test starts from a screen that keeps
        // redrawing.
        GameHost.toMainMenu();
    }

    @Test
    public void gameFramesRunOnTheBaseLoopAndPaintShowsThem() throws Exception {
        // Boot got from gameState 0 through its screens on the loop; frames keep coming and paint shows the last one.
        int t = MediaResources.tickCount;
        long start = System.currentTimeMillis();
        // The bounds allow 50 to about 143 ms per frame; at 14 frames a second, 14 frames take
        // about 1000 ms.
        GameHost.frames(14);
        long ms = System.currentTimeMillis() - start;
        assertTrue("about 14 frames a second, not " + ms + " ms for 14", ms > 700 && ms < 2000);
        assertTrue(MediaResources.tickCount > t && MediaResources.gameState > 0);
        // Paints into an offscreen 240x320 image and counts pixels that differ from the top-left
        // one; more than 1000 such pixels means a real screen and not a single fill colour.
        Image shot = Image.createImage(240, 320);
        canvas.paint(shot.getGraphics());
        int[] px = new int[240 * 320];
        shot.getRGB(px, 0, 240, 0, 0, 240, 320);
        int other = 0;
        for (int p : px) other += p != px[0] ? 1 : 0;
        assertTrue("the game's screen is drawn", other > 1000);
    }

    @Test
    public void keysGiveTheirIdsHeldAndJustPressedAndResumeFlagsOneFrame() throws Exception {
        // The loop is stopped first so that no frame consumes or clears key state between a press
        // and the check.
        halt();
        // Pairs of {key code, key id}: the digits run on from 6, so NUM0 is 6, NUM3 is 9 and NUM9
        // is 15, and the soft keys -7 and -6 come last as 18 and 19.
        int[][] ids = {{-1, 1}, {-2, 2}, {-3, 3}, {-4, 4}, {-5, 5}, {Canvas.KEY_NUM0, 6}, {Canvas.KEY_NUM9, 15},
            {Canvas.KEY_STAR, 16}, {Canvas.KEY_POUND, 17}, {-7, 18}, {-6, 19}};
        for (int[] k : ids) {
            canvas.keyPressed(k[0]);
            // heldIds() puts a space before each held id, so " 5" means that id 5 and no other is
            // down.
            assertEquals("code " + k[0], " " + k[1], heldIds());
            canvas.keyReleased(k[0]);
            assertEquals("", heldIds());
        }
        int t = MediaResources.tickCount;
        Thread.sleep(150);
        // While hidden, tickCount must stand still; showNotify() below is what starts frames
        // again.
        assertEquals("no frames while hidden", t, MediaResources.tickCount);
        assertEquals(1, framesAfter(() -> canvas.showNotify(), () -> MediaResources.resetRequested));
        // Key 3 (id 9) means nothing on the menu or the loaded-level prompt.
        assertEquals(1, framesAfter(() -> {
            // Releasing first clears any held state, so the press that follows is a fresh one and
            // "just pressed" is set for exactly one frame.
            canvas.keyReleased(Canvas.KEY_NUM3);
            canvas.keyPressed(Canvas.KEY_NUM3);
        }, () -> MediaResources.isKeyPressed(9) && MediaResources.pollKey() == 9));
        // Held state follows the key events at once, without waiting for a frame.
        assertTrue(MediaResources.isKeyDown(9));
        canvas.keyReleased(Canvas.KEY_NUM3);
        assertFalse(MediaResources.isKeyDown(9));
        // Press and release both happen before the next frame, yet the key still reads as down in
        // exactly one frame.
        assertEquals("a tap between frames still counts", 1, framesAfter(() -> {
            canvas.keyPressed(Canvas.KEY_NUM3);
            canvas.keyReleased(Canvas.KEY_NUM3);
        }, () -> MediaResources.isKeyDown(9)));
    }

    @Test
    public void integerMaths() {
        // The values straddle 2^31 and 2^40, where a narrower type or a float estimate could be
        // off by one; the check is the floor definition, e.g. 15 gives 3 because 9 <= 15 < 16.
        for (long n : new long[] {0, 1, 15, 16, (1L << 31) + 5, 3000000000L, (1L << 40) - 1, 1L << 40, 5000000000000L}) {
            long r = MediaResources.isqrt(n);
            assertTrue("isqrt " + n, r * r <= n && (r + 1) * (r + 1) > n);
        }
        // Sines are scaled so that 1.0 is 256: sin(210) is -0.5, giving -128, and 450 wraps to 90.
        assertEquals(256, MediaResources.sin(90));
        assertEquals(-256, MediaResources.sin(-90));
        assertEquals(-128, MediaResources.sin(210));
        assertEquals(256, MediaResources.sin(450));
        // wrapAngle folds any angle into 0..359: -1 gives 359 and -720 gives 0.
        assertEquals(359, MediaResources.wrapAngle(-1));
        assertEquals(0, MediaResources.wrapAngle(-720));
        assertEquals(-256, MediaResources.cosine(128));
        int seen = 0;
        for (int i = 0; i < 300; i++) {
            int v = MediaResources.random(-1, 1);
            assertTrue(v >= -1 && v <= 1);
            // Each result v in -1..1 sets bit v+1, so seeing -1, 0 and 1 all at least once gives
            // 1|2|4 = 7 and shows that both bounds are inclusive.
            seen |= 1 << (v + 1);
        }
        assertEquals("both ends and the middle", 7, seen);
    }

    @Test
    public void byteHelpersAndArchiveReaderFollowTheDataFiles() throws Exception {
        // Archive reads happen with the loop stopped so the game's own loads do not share the open
        // archive.
        halt();
        try {
            MediaResources.openArchive("/SETT/2");
            byte[] bar = MediaResources.readEntry(0); // sheet 0: 1 colour FF303030, 10 frames, frame 0 20x8 at (-10,-4)
            // Offsets inside entry 0 of /SETT/2: an int at 2, a short frame count at 6, and a
            // signed short at 12 whose value here is negative.
            assertEquals(0xFF303030, MediaResources.readInt(bar, 2));
            assertEquals(10, MediaResources.readShort(bar, 6));
            assertEquals(-10, MediaResources.readShort(bar, 12));
            // Changing the returned array must not change what the next read of the same entry
            // returns.
            bar[0]++;
            assertEquals("a fresh copy each time", 0, MediaResources.readEntry(0)[0]);
            // /SETT/2 holds entries 0..19, so -1 and 20 are both out of range and give null.
            assertNull(MediaResources.readEntry(-1));
            assertNull(MediaResources.readEntry(20));
            MediaResources.loadTables("/SETT/2", 7, 8);
            assertNotNull("the archive stays open", MediaResources.readEntry(19));
            // Entry 7 lists the entry numbers of the tables and entry 8 gives each one's
            // dimension; every table entry begins with a short holding its element count, so a
            // count of n means a short[] of n when the dimension is 1 and a short[][] of n rows
            // otherwise.
            byte[] list = MediaResources.readEntry(7), dims = MediaResources.readEntry(8);
            for (int j = 0; j < list.length; j++) {
                Object t = MediaResources.readTable(list[j]);
                int n = MediaResources.readShort(MediaResources.readEntry(list[j]), 0);
                assertEquals("table " + list[j], n, dims[j] == 1 ? ((short[]) t).length : ((short[][]) t).length);
            }
            byte[] b = new byte[6];
            // The put helpers return the offset just after what they wrote: 1 + 2 = 3 for a short
            // and 2 + 4 = 6 for an int; the values carry the sign bit to check that it survives
            // the round trip.
            assertEquals(3, MediaResources.putShort(b, 1, (short) -2));
            assertEquals(-2, MediaResources.readShort(b, 1));
            assertEquals(6, MediaResources.putInt(b, 2, 0x80000001));
            assertEquals(0x80000001, MediaResources.readInt(b, 2));
        } finally {
            MediaResources.closeArchive();
            canvas.showNotify();
        }
    }

    @Test
    public void framesAnimationsAndBoundsDrawAtTheAnchorWithMirrorFlags() throws Exception {
        // Frame 0: 4x3 at (-1,-3); frame 1: 2x2 at (3,0). Anim 0: frame 0 moved (5,-2); anim 1: 2 + 3 ticks; anim 2: 2 ticks, then hold.
        SpriteSheet s = new SpriteSheet();
        s.load(new byte[] {0, 1, 0, 0, -1, -1, 2, 0, 4, 0, 3, 0, -1, -1, -3, -1, 2, 0, 2, 0, 3, 0, 0, 0,
            3, 0, 1, 0, 0, 5, -2, 2, 0, 2, 0, 0, 1, 3, 0, 0, 2, 0, 2, 0, 0, 1, 0, 0, 0}, 0);
        halt();
        try {
            Image img = Image.createImage(40, 40);
            // Each expected box is frame 0 (4x3 at (-1,-3)) placed at (20,20) under a flag: with
            // flag 0 it is 19..23 by 17..20; flag 1 mirrors x to 17..21; flag 2 mirrors y to
            // 20..23; flag 3 does both.
            int[][] expect = {{19, 17, 23, 20}, {17, 17, 21, 20}, {19, 20, 23, 23}, {17, 20, 21, 23}};
            int[] r = new int[4];
            for (int flags = 0; flags < 4; flags++) {
                final int f = flags;
                s.getModuleBounds(r, 0, 20, 20, f);
                assertArrayEquals("frame flags " + f, expect[f], r);
                // Each computed bound must match the pixels the draw actually changed.
                assertArrayEquals(r, drawn(img, () -> s.drawFrame(0, 20, 20, f)));
                s.getFrameBounds(r, 0, 0, 20, 20, f);
                assertArrayEquals("step flags " + f, r, drawn(img, () -> s.drawFrame(0, 0, 20, 20, f)));
            }
            // After the last pass with flags 3, the (5,-2) step is mirrored to (-5,2), moving the
            // anchor to (15,22); frame 0, mirrored both ways at that point, fills 12..16 by
            // 22..25.
            assertArrayEquals(new int[] {12, 22, 16, 25}, r);
            String steps = "";
            // A left edge of 19 means frame 0 was drawn, and any other edge means frame 1 (its
            // left edge is 23). Animation 1 loops every 5 ticks, so 5 maps back to 0 and 7 to 2;
            // animation 2 stays on frame 1 from tick 2 on, even at 100.
            for (int time : new int[] {0, 1, 2, 4, 5, 7}) steps += drawn(img, () -> s.drawTimed(1, time, 20, 20, 0))[0] == 19 ? 0 : 1;
            for (int time : new int[] {0, 1, 2, 7, 100}) steps += drawn(img, () -> s.drawTimed(2, time, 20, 20, 0))[0] == 19 ? 0 : 1;
            assertEquals("a loop of 2 + 3 ticks, then 2 ticks and a hold", "001101" + "00111", steps);
        } finally {
            canvas.showNotify();
        }
    }

    @Test
    public void textWrapsIntoLinesAndDrawsAtItsAnchor() throws Exception {
        halt();
        try {
            SpriteSheet font = ScreenCanvas.sprites[4];
            font.setStyle(0);
            byte[] text = "aaa bbb ccc\ndd".getBytes();
            // With no width given, laying out "aaa" sets viewWidth, which the next call uses as
            // its line width; the offsets 0 3 6 7 show that this width holds three 'a's, so seven
            // of them break 3 + 3 + 1.
            font.setText(text, 0, 3, 17, -1, -1);
            font.setText("aaaaaaa".getBytes(), 0, 7, 17, SpriteSheet.viewWidth, -1);
            assertEquals("a word wider than the line is cut", "0 3 6 7", lines());
            // viewWidth is now the width of "aaa bbb", so the full text breaks after "aaa bbb "
            // (offset 8, the space included), after "ccc\n" (offset 12) and at its end (offset
            // 14).
            font.setText(text, 0, 7, 17, -1, -1);
            int width = SpriteSheet.viewWidth;
            font.setText(text, 0, text.length, Graphics.HCENTER | Graphics.TOP, width, -1);
            assertEquals("at the last space that fits and at \\n", "0 8 12 14", lines());
            // A width that is passed in is kept as viewWidth.
            assertEquals(width, SpriteSheet.viewWidth);
            Image img = Image.createImage(240, 100);
            int[] box = drawn(img, () -> font.draw(120, 10, 0, SpriteSheet.textLength));
            // Drawn centred at x = 120 with HCENTER, left + right should come within 3 px of 240.
            assertTrue("centred", Math.abs(box[0] + box[2] - 240) <= 3 && box[1] >= 10);
            // More than two line steps tall means three lines; the bottom must stay within
            // viewHeight of the top anchor at y = 10.
            assertTrue("three lines", box[3] - box[1] > 2 * (font.lineHeight + font.lineGap) && box[3] <= 10 + SpriteSheet.viewHeight);
            font.setText(text, 0, text.length, Graphics.RIGHT | Graphics.BOTTOM, width, -1);
            box = drawn(img, () -> font.draw(200, 90, 0, SpriteSheet.textLength));
            // With RIGHT | BOTTOM at (200,90), the drawn box ends at or just before x = 200 and y
            // = 90.
            assertTrue("right and bottom", box[2] <= 201 && box[2] >= 196 && box[3] <= 91 && box[1] >= 90 - SpriteSheet.viewHeight);
        } finally {
            canvas.showNotify();
        }
    }

    @Test
    public void everyArchiveHasItsEntriesAndEverySheetSlotParses() throws Exception {
        String[] packs = {"/SETT/2", "/SETT/3", "/SETT/4", "/SETT/5", "/SETT/6", "/SETT/7", "/SETT/8", "/SETT/9", "/SETT/10"};
        // Entry counts per archive, in the same order; /SETT/9 holds 12 groups of 7.
        int[] counts = {20, 13, 10, 14, 15, 2, 7, 12 * 7, 28};
        // Game sheet slots start at 6; the sprite archives /SETT/3 to /SETT/8 add 13+10+14+15+2+7
        // = 61, ending at 67.
        int slot = 6;
        int[] r = new int[4];
        halt();
        try {
            for (int p = 0; p < packs.length; p++) {
                MediaResources.openArchive(packs[p]);
                assertNotNull(packs[p], MediaResources.readEntry(counts[p] - 1));
                assertNull(packs[p], MediaResources.readEntry(counts[p]));
                // Only archives 1 to 6 of this list are parsed as sprite sheets.
                for (int e = 0; p >= 1 && p <= 6 && e < counts[p]; e++, slot++) {
                    SpriteSheet s = new SpriteSheet();
                    s.load(MediaResources.readEntry(e), 0);
                    // animStart has one entry more than there are animations, so a + 1 < length
                    // visits each animation once; taking its bounds walks every frame it uses.
                    for (int a = 0; a + 1 < s.animStart.length; a++) s.getAnimationBounds(r, a, 0, 0, 0);
                }
            }
            assertEquals(67, slot);
            MediaResources.load("/SETT/11");
            // /SETT/11 holds 28 data items, each typed as WAV audio.
            for (int i = 0; i < 28; i++) {
                assertNotNull(MediaResources.getData(i));
                assertEquals("audio/x-wav", MediaResources.contentType(MediaResources.currentType));
            }
            assertNull(MediaResources.getData(28));
            // Preloaded entries end at 153; WAV data begins with the "RIFF" header, hence the 'R'.
            assertEquals('R', MediaResources.readPreloaded(153)[0]);
            assertNull(MediaResources.readPreloaded(154));
        } finally {
            MediaResources.closeArchive();
            canvas.showNotify();
        }
    }

    @Test
    public void everyLevelLoadsThroughTheGame() throws Exception {
        // The game's own loader (selectLevel, then loadGameStep frame by frame).
        Method select = ScreenCanvas.class.getDeclaredMethod("selectLevel", int.class);
        select.setAccessible(true);
        for (int level = 0; level < 12; level++) {
            halt();
            // Selecting happens with the loop stopped, so the first frame after showNotify()
            // already sees the new level.
            select.invoke(null, level);
            canvas.showNotify();
            // Load step 12 in state 4 means the loader has finished; each level may take up to 80
            // s here.
            GameHost.waitFor("level " + level, 80000, () -> ScreenCanvas.loadStep >= 12 && MediaResources.gameState == 4);
            GameHost.frames(3);
            assertTrue("level " + level + " objects", ScreenCanvas.actorCount > 0);
        }
    }

    /** Hides the canvas as the host does and waits until the frame loop has stopped. */
    private static void halt() throws Exception {
        // Waits until tickCount stays the same across a 120 ms sleep, which is longer than a
        // frame.
        canvas.hideNotify();
        int t;
        do {
            t = MediaResources.tickCount;
            Thread.sleep(120);
        } while (t != MediaResources.tickCount);
    }

    /**
     * Does act, then counts the frames, out of the next 6, in which the check held when sampled.
     * A count of 0 can be a sample missed under load, so that is tried again.
     */
    private static int framesAfter(Runnable act, GameHost.Check check) throws Exception {
        int count = 0;
        for (int tries = 0; count == 0 && tries < 3; tries++) {
            act.run();
            count = framesWhere(6, check);
        }
        return count;
    }

    private static int framesWhere(int n, GameHost.Check check) throws Exception {
        // Samples each frame at most once: last records the tick already counted, and tickCount is
        // read again after the check so that a check that straddled a frame change is not counted.
        int end = MediaResources.tickCount + n, last = -1, count = 0;
        for (int t; (t = MediaResources.tickCount) < end; Thread.sleep(1)) {
            if (t != last && check.holds() && t == MediaResources.tickCount) {
                count++;
                last = t;
            }
        }
        return count;
    }

    private static String heldIds() {
        String s = "";
        // Ids 1..31 cover every id the key table above uses.
        for (int id = 1; id < 32; id++) s += MediaResources.isKeyDown(id) ? " " + id : "";
        return s;
    }

    private static String lines() {
        String s = "";
        for (int i = 0; i <= SpriteSheet.lineCount; i++) s += (i > 0 ? " " : "") + SpriteSheet.lineOffsets[i];
        return s;
    }

    /** Draws into the cleared image and returns the box {left, top, right, bottom} of what was drawn. */
    private static int[] drawn(Image img, Runnable draw) {
        int w = img.getWidth(), h = img.getHeight();
        Graphics g = img.getGraphics();
        // A white fill first, so any pixel that is not white after the draw belongs to it.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        SpriteSheet.setGraphics(g);
        draw.run();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        // The box starts inverted as {w, h, 0, 0}, so drawing nothing leaves left > right; right
        // and bottom are exclusive, hence the + 1.
        int[] box = {w, h, 0, 0};
        for (int i = 0; i < px.length; i++) {
            // Alpha is masked off so that only the colour decides.
            if ((px[i] & 0xFFFFFF) != 0xFFFFFF) {
                box[0] = Math.min(box[0], i % w);
                box[1] = Math.min(box[1], i / w);
                box[2] = Math.max(box[2], i % w + 1);
                box[3] = Math.max(box[3], i / w + 1);
            }
        }
        return box;
    }
}
