import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the jobs rest on: text encoding and layout, page markers, key groups and combos,
 * record stores and the sound player.
 */
public class RulesTest
{
    @Test
    public void textEncodesByTheGlyphMaps() throws Exception
    {
        Phone.toMenu();
        assertArrayEquals(new byte[] {1, 0, -1, 10 + 25, 36 + 1, -2, 62 + 2, -3, 0},
            GameCanvas2.encodeText("10 Zb\n.\t\u20ac"));
    }

    @Test
    public void layoutWrapsAtSpacesBreaksLongWordsAndCentresShortTexts() throws Exception
    {
        Phone.toMenu();
        int[] page = GameCanvas2.layoutText(70, GameCanvas2.contentRect, 1, 4, true);
        int width = 172 - 10, lines = 0;
        for (int r = page[15]; r < page[15] + 3 * page[1]; r += 3)
        {
            if (page[r] == page[r + 1])
                continue;
            lines++;
            assertTrue(page[r + 2] <= width);
            // A line ends at the end of the text or before the space it broke at.
            int end = page[r + 1];
            assertTrue(end == GameCanvas2.textOffsets[71] || GameCanvas2.textData[end] == -1);
        }
        assertTrue(lines > 1);
        // A word wider than the line breaks before the glyph that does not fit.
        page = GameCanvas2.layoutText(37, GameCanvas2.makeRect(0, 0, 40, 200), 1, 4, true);
        int first = page[15] + 3 * ((page[4] - 2) >> 1);
        assertEquals(4, page[first + 1] - page[first]);
        assertEquals(2, page[first + 4] - page[first + 3]);
        // A glyph a line gives more lines than the first array holds.
        page = GameCanvas2.layoutText(39, GameCanvas2.makeRect(0, 0, 20, 200), 1, 4, true);
        assertTrue(page[1] > 140);
        // A short text gets blank lines above and below, so it sits in the middle.
        page = GameCanvas2.layoutText(41, GameCanvas2.makeRect(22, 47, 154, 161), 1, 4, true);
        assertEquals(6, page[4]);
        assertEquals(0, page[page[15] + 4]);
        assertEquals(GameCanvas2.textOffsets[41], page[page[15] + 6]);
        assertEquals(0, page[10]);
    }

    @Test
    public void markersEmbedPartsAndCompositesWithALineForEachRowTheyCover() throws Exception
    {
        Phone.toMenu();
        int[] page = GameCanvas2.layoutText(43, GameCanvas2.contentRect, 1, 4, true);
        int parts = 0, composite = 0;
        byte s = GameCanvas2.encodeText("S")[0], f = GameCanvas2.encodeText("F")[0], l = GameCanvas2.encodeText("L")[0];
        for (int r = page[15]; r < page[15] + 3 * page[1]; r += 3)
        {
            if (page[r] != -1)
                continue;
            int packed = page[r + 1];
            assertEquals(l, packed >> 24 & 0xFF);
            if ((packed & 0xFF) == s)
                parts++;
            else
            {
                assertEquals(f, packed & 0xFF);
                assertEquals(32, packed >> 8 & 0xFF);
                // The label digit: text 59 + 3 over the composite.
                assertEquals(3, packed >> 16 & 0xFF);
                assertEquals(17 * composite++, page[r + 2]);
            }
        }
        // Five 12 px parts take a line each; the 32 px fighter takes two.
        assertEquals(5, parts);
        assertEquals(2, composite);
    }

    @Test
    public void keysCountForTheirGroupsAndOnlyTheLatestIsHeld() throws Exception
    {
        Phone.home();
        assertTrue(GameCanvas2.isKeyInGroup((byte)Phone.UP, (byte)4));
        assertTrue(GameCanvas2.isKeyInGroup((byte)'2', (byte)4));
        assertTrue(!GameCanvas2.isKeyInGroup((byte)'2', (byte)10));
        Phone.canvas.keyPressed(Phone.LEFT);
        Phone.canvas.keyPressed('6');
        assertTrue(GameCanvas2.keysDown[8] && !GameCanvas2.keysDown[6]);
        Phone.canvas.keyReleased(Phone.LEFT);
        assertTrue(GameCanvas2.keysDown[8]);
        Phone.canvas.keyReleased(Phone.RIGHT);
        assertTrue(!GameCanvas2.keysDown[8]);
        // A code counts only in its own state, and a pause of a second drops what was typed.
        Phone.keys("26684683");
        assertTrue(GameCanvas2.overlay == null);
        GameCanvas.cellLayout[GameCanvas.mainMenu][1] = (short)(GameCanvas.cellTexts[GameCanvas.mainMenu].length / 2 - 2);
        Phone.press(Phone.SELECT);
        Phone.until(9, 40);
        Phone.keys("2668");
        GameCanvas2.lastKeyTime -= 1500;
        Phone.frames(1);
        Phone.keys("4683");
        assertTrue(GameCanvas2.overlay == null);
        Phone.keys("26684683");
        assertEquals(56, GameCanvas2.menuState[0]);
    }

    @Test
    public void settingsAndHighScoresRoundTripThroughTheirStores() throws Exception
    {
        Phone.home();
        GameCanvas.difficulty = 2;
        GameCanvas.stage = 3;
        GameCanvas.settingValues[5][1] = 1234;
        GameCanvas2.setVibrationEnabled(false);
        GameCanvas.saveSettings();
        GameCanvas.difficulty = 1;
        GameCanvas.stage = 0;
        GameCanvas.settingValues[5][1] = 0;
        GameCanvas2.setVibrationEnabled(true);
        GameCanvas.loadSettings();
        assertEquals(2, GameCanvas.difficulty);
        assertEquals(3, GameCanvas.stage);
        assertEquals(1234, GameCanvas.settingValues[5][1]);
        assertTrue(!GameCanvas2.isVibrationEnabled());
        GameCanvas2.setVibrationEnabled(true);
        // A result between saved rows pushes the lower rows down and drops the last.
        GameCanvas.highlightRow = -1;
        java.lang.reflect.Method save = GameCanvas.class.getDeclaredMethod("saveHighScores");
        save.setAccessible(true);
        save.invoke(null);
        for (int i = 0; i < 10; i++)
            GameCanvas.scores[i] = (short)(90 - 10 * i);
        save.invoke(null);
        GameCanvas.scores[0] = 0;
        GameCanvas.level = 6;
        GameCanvas.settingValues[6][1] = 75;
        GameCanvas2.nextState = 8;
        Phone.until(8, 40);
        Phone.press(Phone.SELECT);
        Phone.until(2, 40);
        assertEquals(2, GameCanvas.highlightRow);
        Phone.keys("555");
        Phone.press(Phone.SOFT2);
        Phone.until(1, 60);
        GameCanvas.loadHighScores();
        assertEquals(90, GameCanvas.scores[0]);
        assertEquals(75, GameCanvas.scores[2]);
        assertEquals(70, GameCanvas.scores[3]);
        assertEquals(10, GameCanvas.scores[9]);
        int name = GameCanvas2.getTextEntry(37).length;
        assertEquals(2 * name + 3, GameCanvas.scoreOffsets[3]);
    }

    @Test
    public void everySoundLoadsKeepsItsCooldownAndAMissingPlayerPlaysNothing() throws Exception
    {
        Phone.home();
        // Every slot the game plays is loaded; where MicroEmulator has no AMR player the clip
        // loads as nothing and plays as nothing.
        for (int i = 0; i < 8; i++)
            GameCanvas2.playSound(i);
        new SoundPlayer("/snd5.amr", -1, 0, 4).play();
        Object[] sounds = (Object[])Phone.field(GameCanvas2.class, "sounds", null);
        com.nokia.mid.sound.Sound low = (com.nokia.mid.sound.Sound)Phone.field(SoundPlayer.class, "sound", sounds[1]);
        Thread.sleep(400);
        GameCanvas2.playSound(0);
        low.stop();
        // Within 300 ms of a clip nothing interrupts it; after them any clip may.
        GameCanvas2.playSound(1);
        assertEquals(0, low.getState());
        Thread.sleep(400);
        GameCanvas2.playSound(1);
        assertEquals(com.nokia.mid.sound.Sound.SOUND_PLAYING, low.getState());
    }
}
