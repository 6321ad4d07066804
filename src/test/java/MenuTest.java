import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The jobs that need no level: main menu, options, high scores, help, about.
 */
public class MenuTest
{
    @Test
    public void mainMenuMovesClampsAndSelects() throws Exception
    {
        GameCanvas.mainMenu = 1;
        Phone.home();
        for (int i = 0; i < 8; i++)
            Phone.press(Phone.DOWN);
        assertEquals(5, GameCanvas.cellLayout[1][1]);
        Phone.press('2');
        Phone.press(Phone.UP);
        assertEquals(3, GameCanvas.cellLayout[1][1]);
        for (int i = 0; i < 8; i++)
            Phone.press(Phone.UP);
        assertEquals(0, GameCanvas.cellLayout[1][1]);
        // Row 2 of menu 1 is Options, state 4; its back key leads home.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT1);
        Phone.until(4, 20);
        Phone.press(Phone.SOFT2);
        Phone.until(0, 40);
    }

    @Test
    public void optionsChangeAndAreSaved() throws Exception
    {
        Phone.open(2, 4);
        assertEquals(1, GameCanvas.difficulty);
        Phone.press(Phone.SELECT);
        assertEquals(2, GameCanvas.difficulty);
        Phone.press(Phone.SELECT);
        assertEquals(0, GameCanvas.difficulty);
        assertArrayEquals(GameCanvas2.getTextEntry(26), GameCanvas.cellTexts[2][1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertTrue(!GameCanvas2.isSoundOn());
        assertArrayEquals(GameCanvas2.getTextEntry(32), GameCanvas.cellTexts[2][3]);
        // Back saves them; they load back.
        Phone.press(Phone.SOFT2);
        Phone.until(0, 40);
        GameCanvas.difficulty = 1;
        GameCanvas2.setSoundOn(true);
        GameCanvas.loadSettings();
        assertEquals(0, GameCanvas.difficulty);
        assertTrue(!GameCanvas2.isSoundOn());
        // The record the canvas saves when it is made ends without the vibration flag; its
        // sound flag still loads.
        new GameCanvas();
        GameCanvas2.setSoundOn(true);
        GameCanvas.loadSettings();
        assertTrue(!GameCanvas2.isSoundOn());
        GameCanvas2.setSoundOn(true);
    }

    @Test
    public void highScoresShowDefaultsScrollAndReset() throws Exception
    {
        Phone.open(1, 1);
        byte[] name = GameCanvas2.getTextEntry(37);
        assertEquals(10 * name.length, GameCanvas.scoreOffsets[10]);
        assertEquals(0, GameCanvas.scores[9]);
        // Nine of the ten rows fit, so the table scrolls by one.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        short[] layout = (short[])field("layout");
        assertEquals(9, layout[0]);
        assertEquals(1, layout[2]);
        Phone.press(Phone.UP);
        assertEquals(0, layout[2]);
        // The left key resets the table to the defaults and saves it.
        GameCanvas.scores[0] = 70;
        Phone.press(Phone.SOFT1);
        Phone.settle();
        assertEquals(0, GameCanvas.scores[0]);
        assertTrue(GameCanvas2.storeExists("HIGHSCORES"));
        Phone.press(Phone.SOFT2);
        Phone.until(0, 40);
    }

    @Test
    public void helpOpensATopicsPageAndScrollsIt() throws Exception
    {
        Phone.open(3, 3);
        Phone.press(Phone.SELECT);
        Phone.until(5, 40);
        int[] page = (int[])field("pageLayout");
        assertEquals(39, page[0]);
        assertTrue(page[10] > 0);
        Phone.press(Phone.DOWN);
        Phone.frames(2);
        assertEquals(Math.min(page[3] * (page[4] - 1), page[10]), page[9]);
        Phone.press(Phone.UP);
        Phone.frames(2);
        assertEquals(0, page[9]);
        Phone.press(Phone.SOFT2);
        Phone.until(3, 40);
        // The second topic's page embeds sprites.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.until(5, 40);
        page = (int[])field("pageLayout");
        assertEquals(43, page[0]);
        assertEquals(-1, page[page[15] + 3 * (page[1] - 1)]);
    }

    @Test
    public void aboutPageCodesUnlockLevelsForTheContinueMenu() throws Exception
    {
        Phone.open(4, 9);
        // 2668 4683: progress, stage 1.
        Phone.keys("26684683");
        Phone.answer(Phone.SOFT1);
        assertEquals(0, GameCanvas.mainMenu);
        assertEquals(1, GameCanvas.stage);
        // 639 8527: one more level.
        Phone.keys("6398527");
        Phone.answer(Phone.SOFT1);
        assertEquals(2, GameCanvas.stage);
        assertEquals(9, GameCanvas2.state);
        // Menu 0 now leads to the continue menu, a slot for each unlocked level with its score.
        GameCanvas.settingValues[1][1] = 250;
        Phone.press(Phone.SOFT2);
        Phone.until(0, 40);
        assertEquals(0, GameCanvas.cellLayout[0][1]);
        Phone.press(Phone.SELECT);
        Phone.until(6, 40);
        assertEquals(12, GameCanvas.cellTexts[4].length);
        assertArrayEquals(GameCanvas2.encodeText("250"), GameCanvas.cellTexts[4][7]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.until(7, 40);
        assertEquals(1, GameCanvas.level);
    }

    static Object field(String name) throws Exception
    {
        return Phone.field(GameCanvas.class, name, null);
    }
}
