/*
 * Each test drives the game through the shared Phone harness: it starts from home() or play(n),
 * presses keys or runs frames, then checks state codes, slots of the short[] unit arrays, pixels
 * of the off-screen image, or the state kept by the Nokia stubs. All tests share one emulator and
 * the game's static fields, so each one opens with home or play, which clears any pop-up, pending
 * level and held keys. Tests also write unit slots directly to force a case, such as a fall or a
 * shot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play: a new game, fighting, items, pause, sound, vibration and the in-play key code.
 */
public class PlayTest
{
    @Test
    public void newGameShowsTheIntroThenPlaysTheFirstLevelWithItsHud() throws Exception
    {
        // Menu 1 is the menu shown without progress, and home keeps it while returning to state 0.
        GameCanvas.mainMenu = 1;
        Phone.home();
        Phone.press(Phone.SELECT);
        Phone.until(7, 50);
        assertEquals(0, GameCanvas.level);
        assertEquals(68, ((int[])MenuTest.field("pageLayout"))[0]);
        Phone.press(Phone.SELECT);
        // Play runs in state -3, which follows the intro once SELECT is pressed.
        Phone.until(-3, 100);
        // These extra frames draw the HUD into the image before its pixels are read.
        Phone.frames(3);
        assertEquals(0, GameScreen.currentLevel);
        // Slot 10 holds the unit type: the player is type 0, and unit(6) finds the first live unit
        // of type 6.
        assertEquals(0, Phone.player()[10]);
        assertEquals(6, Phone.unit(6)[10]);
        // Health bars (sheet 2): the player's at the left, the foe's at the right; the clock and
        // the score in white glyphs.
        assertEquals(0x30A040, Phone.pixel(30, 19));
        assertEquals(0x30A040, Phone.pixel(150, 19));
        assertEquals(0xF0F0F0, Phone.pixel(88, 10));
        assertEquals(0xF0F0F0, Phone.pixel(88, 200));
    }

    @Test
    public void fightersMoveTheCameraFollowsAndBlockingTilesStopThem() throws Exception
    {
        Phone.play(1);
        // Setting slot 13 takes the type-7 foe out of play, so it cannot block the walk; unit()
        // skips such units.
        Phone.unit(7)[13] = 1;
        short[] player = Phone.player();
        // walkTo moves across before it moves up or down, and stops within 2 px across and 1 px
        // down.
        Phone.walkTo(88, 114);
        assertEquals(114, player[1]);
        // Tiles 12 and 13 of rows 7 and 8 block: the player stops short of x 192.
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.frames(60);
        Phone.canvas.keyReleased(Phone.RIGHT);
        // RIGHT is held for 60 frames, yet the player stays between x 170 and the tiles at 192.
        assertTrue(player[5] < 192 && player[0] > 170);
        assertTrue(((short[])Phone.get("cameraPos"))[0] > 0);
        // Below them the way is free.
        Phone.walkTo(player[0], 156);
        Phone.walkTo(240, 156);
        assertTrue(player[0] >= 238);
    }

    @Test
    public void punchesHurtKnockBackAndFellFoesThatHitBack() throws Exception
    {
        Phone.play(1);
        short[] player = Phone.player(), foe = Phone.unit(7);
        // RIGHT stays held, with no release between frames, until the foe is within 18 px.
        for (int i = 0; i < 200 && foe[0] - player[0] > 18; i++)
        {
            Phone.canvas.keyPressed(Phone.RIGHT);
            Phone.frames(1);
        }
        Phone.canvas.keyReleased(Phone.RIGHT);
        boolean knocked = false;
        // The foe starts at 50; punches go on until that drops, and the loop records knock-back
        // (slot 16 at 7) at any step, because it may be over by the end.
        for (int i = 0; i < 40 && foe[25] == 50; i++)
        {
            Phone.press('3');
            knocked |= foe[16] == 7;
        }
        // The hit shows its damage, scores it and knocks the foe back.
        assertTrue(foe[25] < 50);
        assertTrue(((java.util.Vector)Phone.get("textList")).size() > 0);
        // With the foe at 50 - 12 = 38, for example, slots 7 and 8 of the player together hold 12.
        assertEquals(50 - foe[25], player[7] + player[8]);
        assertTrue(knocked || foe[16] == 7);
        // The foe fights back.
        for (int i = 0; i < 300 && player[25] == 100; i++)
            Phone.frames(1);
        assertTrue(player[25] < 100);
        // At no health it falls and no longer counts.
        foe[25] = 0;
        Phone.frames(20);
        assertEquals(1, foe[13]);
        // Once the foe has fallen, the count reads 2.
        assertEquals(2, ((Integer)Phone.get("unitCount")).intValue());
    }

    @Test
    public void theSecondLevelsFighterJumps() throws Exception
    {
        Phone.play(2);
        short[] player = Phone.player();
        // After '7', slot 16 is 5 and slot 2 rises above 0; within 20 frames slot 2 is back to 0
        // and slot 16 to 1.
        Phone.press('7');
        assertEquals(5, player[16]);
        assertTrue(player[2] > 0);
        Phone.frames(20);
        assertEquals(0, player[2]);
        assertEquals(1, player[16]);
    }

    @Test
    public void guardAndShoot() throws Exception
    {
        Phone.play(1);
        short[] player = Phone.player();
        // While '0' is held, slot 16 stays at 4; on release it returns to 1.
        Phone.canvas.keyPressed('0');
        Phone.frames(3);
        assertEquals(4, player[16]);
        Phone.canvas.keyReleased('0');
        Phone.frames(3);
        assertEquals(1, player[16]);
        // A shot spends ammo and hits the first foe ahead in the row.
        short[] foe = Phone.unit(7);
        // The player first goes to 120 px left of the foe in its row; the second call always takes
        // a step right, since 3 > 2.
        Phone.walkTo(foe[0] - 120, foe[1]);
        Phone.walkTo(player[0] + 3, foe[1]);
        // The fighter starts with 3 in slot 24, and a shot takes one.
        assertEquals(3, player[24]);
        Phone.press('5');
        Phone.frames(10);
        assertEquals(2, player[24]);
        assertTrue(foe[25] < 50);
    }

    @Test
    public void itemsTakeEffect() throws Exception
    {
        Phone.play(4);
        short[] player = Phone.player();
        assertEquals(0, player[23]);
        Phone.frames(30);
        Phone.press('5');
        // At level 4 with nothing in slot 23, '5' leaves slot 16 at 1.
        assertEquals(1, player[16]);
        Phone.drop(24, player[0], player[1]);
        Phone.drop(25, player[0], player[1]);
        Phone.drop(26, player[0], player[1]);
        Phone.drop(27, player[0], player[1]);
        Phone.frames(2);
        // The clock is read after the first four items, so the cut of over 20000 comes from item
        // 20 alone.
        long clock = ((Long)Phone.get("elapsedTime")).longValue();
        Phone.drop(20, player[0], player[1]);
        Phone.frames(2);
        assertEquals(1, player[23]);
        assertEquals(1, player[24]);
        assertEquals(1, player[22]);
        assertEquals(1, GameScreen.turnCount);
        assertTrue(((Long)Phone.get("elapsedTime")).longValue() < clock - 20000);
        // With the gun and a shot of ammo the fighter can shoot.
        Phone.press('5');
        assertEquals(6, player[16]);
        assertEquals(0, player[24]);
    }

    @Test
    public void pauseAsksBeforeQuittingAndWhenHidden() throws Exception
    {
        Phone.play(1);
        // SOFT2 opens pop-up 40; answering it with SOFT2 keeps play in state -3.
        Phone.press(Phone.SOFT2);
        assertEquals(40, GameCanvas2.menuState[0]);
        Phone.answer(Phone.SOFT2);
        Phone.frames(2);
        assertEquals(-3, GameCanvas2.state);
        // Hidden, the canvas drops held keys and pauses play.
        Phone.canvas.keyPressed(Phone.RIGHT);
        // hideNotify clears keysDown[8] for the held RIGHT and opens pop-up 53.
        Phone.canvas.hideNotify();
        assertTrue(!GameCanvas2.keysDown[8]);
        assertEquals(53, GameCanvas2.menuState[0]);
        Phone.answer(Phone.SOFT1);
        assertEquals(-3, GameCanvas2.state);
        Phone.press(Phone.SOFT2);
        // Pause, then SOFT1, quits to the menu in state 0.
        Phone.answer(Phone.SOFT1);
        Phone.until(0, 40);
    }

    @Test
    public void soundsMuteShotsAndFallsVibrateAndTheKeyCodeMakesThePlayerUnhurt() throws Exception
    {
        Phone.play(1);
        // The Sound stub for slot 7 reports SOUND_PLAYING from play until stop, so its state shows
        // whether playSound went through.
        com.nokia.mid.sound.Sound punch = (com.nokia.mid.sound.Sound)Phone.field(SoundPlayer.class, "sound", ((Object[])Phone.field(GameCanvas2.class, "sounds", null))[7]);
        Phone.frames(30);
        // Stopping after 30 frames clears the playing state left by earlier sounds.
        punch.stop();
        GameCanvas2.setSoundOn(false);
        GameCanvas2.playSound(7);
        assertEquals(0, punch.getState());
        GameCanvas2.setSoundOn(true);
        GameCanvas2.playSound(7);
        assertEquals(com.nokia.mid.sound.Sound.SOUND_PLAYING, punch.getState());
        // A foe's shot that hits the player vibrates.
        short[] player = Phone.player(), foe = Phone.unit(7);
        Phone.walkTo(foe[0] - 150, foe[1]);
        for (int i = 0; i < 200 && foe[0] - player[0] > 100; i++)
            Phone.frames(1);
        // After slot 17 of the foe is set to 6, the player's 100 drops within 30 frames.
        foe[17] = 6;
        for (int i = 0; i < 30 && player[25] == 100; i++)
            Phone.frames(1);
        assertTrue(player[25] < 100);
        assertTrue(vibration() > 0);
        // With vibration off, nothing vibrates.
        com.nokia.mid.ui.DeviceControl.stopVibra();
        GameCanvas2.setVibrationEnabled(false);
        GameCanvas2.vibrate();
        assertEquals(0, vibration());
        GameCanvas2.setVibrationEnabled(true);
        // 4666 7825 in play: nothing hurts the player.
        Phone.keys("46667825");
        Phone.answer(Phone.SOFT1);
        // Health goes back to 100 so that any later hit would show.
        player[25] = 100;
        assertTrue(player[9] > 30000);
        foe[17] = 6;
        Phone.frames(20);
        assertEquals(100, player[25]);
        // The fall vibrates.
        player[25] = 0;
        Phone.frames(3);
        assertTrue(vibration() > 0);
    }

    static long vibration() throws Exception
    {
        // vibraUntil is 0 after stopVibra, and the time the duration of startVibra ends otherwise,
        // so a value above 0 means a vibration started.
        return ((Long)Phone.field(com.nokia.mid.ui.DeviceControl.class, "vibraUntil", null)).longValue();
    }
}
