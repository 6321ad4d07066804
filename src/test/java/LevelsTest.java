import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * How levels end and lead on: results, retry, the duel's rounds, level 3's clock, the keys of
 * level 4, the hub's doors, continue, and the high score after the last level.
 */
public class LevelsTest
{
    /** Fells every foe of the level as it comes near, then walks off its right edge. */
    static void clearAndWalkOff() throws Exception
    {
        for (int i = 0; i < Phone.units().size(); i++)
        {
            short[] unit = (short[])Phone.units().elementAt(i);
            if (unit[14] == 0)
                unit[25] = 0;
        }
        walkOff();
    }

    /** Holds right until a pop-up opens at the level's right edge. */
    static void walkOff() throws Exception
    {
        Phone.canvas.keyPressed(Phone.RIGHT);
        for (int i = 0; i < 400 && GameCanvas2.overlay == null; i++)
            Phone.frames(1);
        Phone.canvas.keyReleased(Phone.RIGHT);
    }

    @Test
    public void aClearedLevelLeadsToResultsAndTheNextIntro() throws Exception
    {
        Phone.play(1);
        clearAndWalkOff();
        assertEquals(38, GameCanvas2.menuState[0]);
        Phone.answer(Phone.SOFT1);
        Phone.until(8, 40);
        assertEquals(76, ((int[])MenuTest.field("pageLayout"))[0]);
        assertEquals(GameCanvas.settingValues[1][0] + GameCanvas.settingValues[0][1], GameCanvas.settingValues[1][1]);
        // The next level is already open, so no further one opens.
        GameCanvas.stage = 2;
        Phone.press(Phone.SELECT);
        Phone.until(7, 40);
        assertEquals(2, GameCanvas.level);
        assertEquals(2, GameCanvas.stage);
        assertEquals(70, ((int[])MenuTest.field("pageLayout"))[0]);
    }

    @Test
    public void aFallOffersRetryOrQuit() throws Exception
    {
        Phone.play(5);
        Phone.fall();
        assertEquals(52, GameCanvas2.menuState[0]);
        Phone.answer(Phone.SOFT1);
        Phone.until(-3, 60);
        assertEquals(5, GameScreen.currentLevel);
        assertEquals(127, Phone.player()[25]);
        Phone.fall();
        Phone.answer(Phone.SOFT2);
        Phone.until(0, 60);
    }

    @Test
    public void theDuelRunsInRoundsUntilThePlayerFalls() throws Exception
    {
        Phone.play(0);
        short[] foe = Phone.unit(6);
        Phone.set("elapsedTime", 30000);
        Phone.frames(2);
        assertEquals(54, GameCanvas2.menuState[0]);
        Phone.answer(Phone.SOFT1);
        assertEquals(1, GameScreen.turnCount);
        assertTrue(((Long)Phone.get("elapsedTime")).longValue() < 1000);
        // The foe never falls below a quarter of its health.
        foe = Phone.unit(6);
        foe[25] = 1;
        Phone.frames(2);
        assertEquals(20, foe[25]);
        // After three rounds, falling with the foe under half health wins.
        GameScreen.turnCount = 3;
        Phone.fall();
        assertEquals(38, GameCanvas2.menuState[0]);
    }

    @Test
    public void theThirdLevelSpawnsFoesAndCountsUp() throws Exception
    {
        Phone.play(3);
        Phone.frames(5);
        assertEquals(2, ((Integer)Phone.get("unitCount")).intValue());
        assertTrue(Phone.unit(7) != null);
        // Falling before two minutes loses, after them it wins.
        Phone.set("elapsedTime", 121000);
        Phone.fall();
        assertEquals(38, GameCanvas2.menuState[0]);
    }

    @Test
    public void threeKeysOpenTheWayFromLevelFourToLevelSeven() throws Exception
    {
        Phone.play(4);
        for (int i = 0; i < Phone.units().size(); i++)
            ((short[])Phone.units().elementAt(i))[25] = 1;
        // Unhurt, as the in-play key code makes the player.
        Phone.player()[25] = 127;
        Phone.player()[9] = Short.MAX_VALUE;
        // Each guard drops a key where it falls.
        for (int i = 0; i < 400 && ((Integer)Phone.get("unitCount")).intValue() > 0; i++)
        {
            short[] foe = null, player = Phone.player();
            for (int j = 0; j < Phone.units().size() && foe == null; j++)
            {
                short[] unit = (short[])Phone.units().elementAt(j);
                if (unit[14] == 0 && unit[13] == 0)
                    foe = unit;
            }
            if (player[0] > foe[0] - 8)
                Phone.walkTo(foe[0] - 24, foe[1]);
            else if (foe[0] - player[0] > 15 || Math.abs(foe[1] - player[1]) > 2)
                Phone.walkTo(foe[0] - 12, foe[1]);
            else
                Phone.press('3');
        }
        Phone.frames(10);
        for (short[] key = Phone.unit(27); key != null && GameScreen.turnCount < 3; key = Phone.unit(27))
        {
            Phone.walkTo(key[0] + 4, key[1]);
            Phone.frames(2);
        }
        assertEquals(3, GameScreen.turnCount);
        walkOff();
        assertEquals(67, GameCanvas2.menuState[0]);
        Phone.answer(Phone.SOFT1);
        Phone.until(-3, 60);
        assertEquals(7, GameScreen.currentLevel);
        clearAndWalkOff();
        Phone.answer(Phone.SOFT1);
        Phone.until(8, 40);
        assertEquals(79, ((int[])MenuTest.field("pageLayout"))[0]);
    }

    @Test
    public void hubDoorsLeadToSideStreetsThatKeepTheirState() throws Exception
    {
        Phone.play(2);
        short[] player = Phone.player();
        Phone.walkTo(126, 156);
        Phone.press(Phone.UP);
        assertEquals(57, GameCanvas2.menuState[0]);
        Phone.answer(Phone.SOFT1);
        Phone.until(-3, 60);
        int side = GameScreen.currentLevel;
        assertTrue(side >= 8 && side <= 10);
        // Take the first time bonus, then leave through the door.
        short[] bonus = Phone.unit(20);
        Phone.walkTo(bonus[0] + 4, 156);
        Phone.frames(2);
        assertEquals(1, bonus[13]);
        short[] door = Phone.unit(22);
        Phone.walkTo(door[0] + 6, 156);
        Phone.press(Phone.UP);
        assertEquals(58, GameCanvas2.menuState[0]);
        Phone.answer(Phone.SOFT1);
        Phone.until(-3, 60);
        assertEquals(2, GameScreen.currentLevel);
        player = Phone.player();
        assertTrue(Math.abs(player[0] - 126) < 8);
        // The same door leads back into the same street, its bonus still taken.
        Phone.walkTo(126, 156);
        Phone.press(Phone.UP);
        Phone.answer(Phone.SOFT1);
        Phone.until(-3, 60);
        assertEquals(side, GameScreen.currentLevel);
        assertTrue(Phone.unit(20) == null);
        door = Phone.unit(22);
        Phone.walkTo(door[0] + 6, 156);
        Phone.press(Phone.UP);
        Phone.answer(Phone.SOFT1);
        Phone.until(-3, 60);
        // The sixth door wants six bonuses.
        Phone.walkTo(966, 156);
        Phone.press(Phone.UP);
        assertEquals(42, GameCanvas2.menuState[0]);
        Phone.answer(Phone.SOFT1);
        Phone.set("bonusCount", 6);
        Phone.walkTo(966, 156);
        Phone.press(Phone.UP);
        assertEquals(38, GameCanvas2.menuState[0]);
        Phone.answer(Phone.SOFT1);
        Phone.until(8, 40);
        assertEquals(77, ((int[])MenuTest.field("pageLayout"))[0]);
    }

    @Test
    public void continueOffersEachUnlockedLevelWithItsScore() throws Exception
    {
        Phone.play(0);
        GameScreen.turnCount = 3;
        Phone.unit(6)[25] = 20;
        Phone.player()[8] = 40;
        Phone.fall();
        Phone.answer(Phone.SOFT1);
        Phone.until(8, 40);
        assertEquals(40, GameCanvas.settingValues[0][1]);
        Phone.press(Phone.SELECT);
        Phone.until(7, 40);
        Phone.press(Phone.SELECT);
        Phone.until(-3, 100);
        Phone.press(Phone.SOFT2);
        Phone.answer(Phone.SOFT1);
        Phone.until(0, 40);
        // With progress, the first row of the main menu is Continue.
        assertEquals(0, GameCanvas.mainMenu);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.until(6, 40);
        assertEquals(8, GameCanvas.cellTexts[4].length);
        assertArrayEquals(GameCanvas2.encodeText("40"), GameCanvas.cellTexts[4][3]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.until(7, 40);
        assertEquals(69, ((int[])MenuTest.field("pageLayout"))[0]);
        Phone.press(Phone.SELECT);
        Phone.until(-3, 100);
        assertEquals(1, GameScreen.currentLevel);
    }

    @Test
    public void aHighScoreAfterTheLastLevelTakesANameAndIsShown() throws Exception
    {
        Phone.play(6);
        Phone.player()[8] = 90;
        clearAndWalkOff();
        Phone.settle();
        Phone.until(8, 40);
        assertEquals(81, ((int[])MenuTest.field("pageLayout"))[0]);
        Phone.press(Phone.SELECT);
        Phone.until(2, 40);
        short[] layout = (short[])MenuTest.field("layout");
        // Delete (the last cell) does nothing on an empty name.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals(0, layout[7]);
        // Seven letters: only six are kept.
        Phone.press(Phone.DOWN);
        for (int i = 0; i < 7; i++)
            Phone.press(Phone.SELECT);
        assertEquals(6, layout[7]);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals(5, layout[7]);
        // '#' turns the pages: lower case, digits, upper case. Past the last digit the cursor
        // skips the empty cells to delete.
        Phone.press('#');
        Phone.press('#');
        assertEquals(2, layout[4]);
        byte[] board = (byte[])MenuTest.field("board");
        assertEquals(10 + 4, board.length);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(2, layout[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(6, layout[0]);
        Phone.press('#');
        assertEquals(0, layout[4]);
        Phone.press(Phone.SOFT2);
        Phone.until(1, 60);
        assertEquals(0, GameCanvas.highlightRow);
        assertEquals(5, GameCanvas.scoreOffsets[1]);
        assertTrue(GameCanvas.scores[0] >= 90);
    }
}
