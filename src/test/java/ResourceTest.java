/*
 * Loads the game's real texts, sounds, hero animations and image archives, and draws with the
 * GraphicsUtil helpers. Each test starts with Harness.game, which boots the headless device the
 * resource and image calls need. Archive reading is checked twice: through the game's own
 * ResourceReader, and through a second copy of that class defined by a class loader whose streams
 * deliver one byte per read or skip. The two copies must return identical bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Texts, sounds, hero animations, the archives and the drawing helpers the screens use. */
public class ResourceTest {

    /**
     * Seventeen names, one per hero id 1-17. Each name gives the animation file "/ani_" plus the
     * name.
     */
    static final String[] HEROES = {"mengde", "wenyuan", "yuanrang", "zhongkang", "zhongda", "xuande", "yunchang",
            "yide", "kongming", "zilong", "zhongmou", "gongjin", "gongfu", "xiaoqiao", "zijing", "fengxian", "diaochan"};

    /**
     * A text that split cleanly gives at least one line. No line may keep a carriage return, a
     * "!!" or a '['.
     */
    static void assertClean(String[] lines) {
        assertTrue(lines.length > 0);
        for (String line : lines) {
            assertFalse(line, line.indexOf('\r') >= 0 || line.indexOf("!!") >= 0 || line.indexOf('[') >= 0);
        }
    }

    @Test
    public void textsSplitIntoTheirSectionsAndLinesWithNothingLost() throws Exception {
        GameCanvas game = Harness.game();
        game.initLevelData((byte) 0);
        game.loadText((byte) 2);
        assertClean(game.explainLines);
        assertClean(game.saveLines);
        assertClean(game.controlLines);
        assertClean(game.skillLines);
        game.loadText((byte) 1);
        assertClean(game.clewLines);
        game.loadText((byte) 3);
        assertClean(game.aboutLines);
        // The last line must still end with its final character, so the split cannot drop the last
        // character of a line.
        assertTrue("the line's last character stays", game.aboutLines[game.aboutLines.length - 1].endsWith("。"));
        game.loadText((byte) 4);
        String opening = game.storyLines[0];
        game.storyDone = true;
        // With storyDone set, loading story text 4 again must give a different opening line.
        // freeText then drops the lines.
        game.loadText((byte) 4);
        assertFalse(opening.equals(game.storyLines[0]));
        game.freeText((byte) 4);
        assertNull(game.storyLines);

        game.loadSkillInfo(16);
        assertTrue(game.skillInfo.startsWith("貂蝉"));
        assertEquals("", game.manager.resources.readLine("info_skill.bmt", 17));
        String dialog = game.manager.resources.readText("info_dialog.bmt");
        assertEquals("下次不会了。", GraphicsUtil.between(dialog, "[17-6]", "\n", 1));
        assertArrayEquals("a plain line break keeps the line's last character", new String[] {"ab", "cd"},
                GraphicsUtil.wrapText("ab\ncd", GraphicsUtil.font, 200));
        assertEquals("b", GraphicsUtil.between("a|b|c", "|", "|", 0));
    }

    /**
     * Each music makes a player when sound is on. This machine has no audio line, so a sound
     * effect's player cannot be made: the game prints that and goes on without it.
     */
    @Test
    public void eachMusicMakesAPlayerWhenSoundIsOn() throws Exception {
        GameCanvas game = Harness.game();
        game.playMusic((byte) 1);
        // soundEnabled is still off, so no player is made.
        assertNull("sound off", game.player);
        game.soundEnabled = true;
        for (byte id = 1; id <= 3; id++) {
            game.playMusic(id);
            assertNotNull(game.player);
            assertEquals(id, game.musicId);
        }
        game.stopMusic();
        assertNull(game.player);
        assertEquals(0, game.musicId);
    }

    @Test
    public void heroAnimationsPlayAnActionThenReturnToIdle() throws Exception {
        Harness.game();
        Graphics screen = Image.createImage(240, 320).getGraphics();
        for (String hero : HEROES) {
            Unit unit = new Unit();
            unit.loadAnim(Image.createImage(24, 24), "/ani_" + hero);
            unit.setMirrored(true);
            unit.active = true;
            unit.setOffset(200, 200);
            for (byte action = 1; action <= 6; action++) {
                unit.setAction(action);
                unit.draw(screen);
            }
        }
        Unit unit = new Unit();
        unit.loadAnim(Image.createImage(24, 24), "/ani_mengde");
        unit.setAction((byte) 4);
        // Action 4 plays frames 6,7 four times over, a list of 8, so the last index is 7.
        assertEquals(7, unit.getLastFrame());
        // Each tick raises the step by one. On the eighth the step is 8, which is more than 7, so
        // setAction(1) switches to the two-frame idle list with last index 1.
        for (int t = 0; t < 8; t++) unit.tick();
        assertEquals("idle again", 1, unit.getLastFrame());
        unit.deactivate();
        assertFalse(unit.active);
    }

    /**
     * A ResourceReader whose archives come as a jar's stream may give them: one byte per read or
     * skip.
     */
    static Class<?> readerOnShortReads() throws Exception {
        // Only ResourceReader is defined in this loader, from its own class-file bytes. All other
        // classes still come from the parent, so the GameCanvas and Harness classes stay shared.
        ClassLoader loader = new ClassLoader(ResourceTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("ResourceReader")) return super.loadClass(name, resolve);
                // A second defineClass for the same name in one loader throws a LinkageError, so a
                // class already defined is returned as it is.
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                try {
                    InputStream in = getParent().getResourceAsStream("ResourceReader.class");
                    byte[] code = new byte[in.available()];
                    new DataInputStream(in).readFully(code);
                    return defineClass(name, code, 0, code.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    // A bulk read returns at most one byte and a skip passes over at most one. A
                    // reader that takes one call's result as the whole request would lose its
                    // place in the archive.
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 1));
                    }

                    public long skip(long n) throws IOException {
                        return super.skip(Math.min(n, 1));
                    }
                };
            }
        };
        return loader.loadClass("ResourceReader");
    }

    @Test
    public void archiveEntriesAreReadInOrderAsImagesOfTheirSizes() throws Exception {
        GameCanvas game = Harness.game();
        ResourceReader reader = game.manager.resources;
        // One open stream is read entry by entry. Each name must be one that lies later in the
        // archive, and a name that is never found gives null.
        DataInputStream in = reader.open("res_ui.bmi");
        String[] cardScreen = {"card_body", "card_npc", "card_value", "ui_board1", "ui_board2", "ui_cursor1",
                "ui_dialog_arrow", "ui_dialog_bottom", "ui_dialog_top", "ui_lord", "ui_menu", "ui_number", "ui_skill", "ui_word1"};
        Image body = null;
        for (String name : cardScreen) {
            byte[] data = reader.readEntry(in, name + ".png");
            Image image = Image.createImage(data, 0, data.length);
            if (body == null) body = image;
        }
        assertNull(reader.readEntry(in, "missing.png"));
        reader.close(in);
        // card_body, the first entry of the list, is 168x39.
        assertEquals(168, body.getWidth());
        assertEquals(39, body.getHeight());
        String[] archives = {"res_cover.bmi", "res_effect.bmi", "res_else.bmi", "res_map.bmi", "res_role.bmi", "res_select.bmi"};
        String[] last = {"cover_text", "effect_number", "else_word_result", "map4_side", "role_zilong_face", "select_mode_word"};
        for (int i = 0; i < archives.length; i++) {
            byte[] data = reader.loadEntry(archives[i], last[i] + ".png");
            assertNotNull(archives[i], Image.createImage(data, 0, data.length));
        }
        byte[] head = reader.loadEntry("res_else.bmi", "else_head_wei.png");
        assertEquals(240, Image.createImage(head, 0, head.length).getWidth());
        Class<?> shortReads = readerOnShortReads();
        Object slow = shortReads.newInstance();
        // The short-read copy must give byte for byte what the normal reader gives for the same
        // entry.
        assertArrayEquals(head, (byte[]) shortReads.getMethod("loadEntry", String.class, String.class).invoke(slow,
                "res_else.bmi", "else_head_wei.png"));
        in = (DataInputStream) shortReads.getMethod("open", String.class).invoke(slow, "res_ui.bmi");
        Method readEntry = shortReads.getMethod("readEntry", DataInputStream.class, String.class);
        // Reading card_body and then ui_number on one stream makes the slow reader pass over every
        // entry in between one byte at a time. The result must still match the normal reader.
        readEntry.invoke(slow, in, "card_body.png");
        assertArrayEquals(reader.loadEntry("res_ui.bmi", "ui_number.png"), (byte[]) readEntry.invoke(slow, in, "ui_number.png"));
        assertNotNull(GraphicsUtil.loadImage("logo_m"));
    }

    @Test
    public void mirroredClipsShowTheCellCountedInTheMirroredImage() throws Exception {
        Harness.game();
        int[] strip = new int[20 * 10];
        // A 20x10 strip of two 10x10 cells, red on the left and blue on the right.
        for (int i = 0; i < strip.length; i++) strip[i] = i % 20 < 10 ? 0xFFFF0000 : 0xFF0000FF;
        Image cells = Image.createRGBImage(strip, 20, 10, true);
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        // With transform 8192, the cell at (0,0) drawn at (30,40) must show the blue half at
        // (35,45). The pixel at (45,45) lies past the 10-pixel clip, so it keeps a new mutable
        // image's white.
        GraphicsUtil.drawImageClippedTransformed(g, cells, 30, 40, 0, 0, 10, 10, 8192);
        GraphicsUtil.drawSpriteCell(g, cells, 60, 40, 10, 10, 0);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 35, 45, 1, 1);
        assertEquals("mirrored cell 0 is the blue one", 0xFF0000FF, pixel[0]);
        screen.getRGB(pixel, 0, 1, 45, 45, 1, 1);
        assertEquals("clipped to one cell", 0xFFFFFFFF, pixel[0]);
        screen.getRGB(pixel, 0, 1, 65, 45, 1, 1);
        // drawSpriteCell with cell 0 takes the strip unchanged, so its left red cell shows.
        assertEquals(0xFFFF0000, pixel[0]);
    }
}
