import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startShowsSplashThenLoadingBarThenMainMenu() throws Exception
    {
        Phone.start();
        Phone.frames(1);
        assertEquals(-8, GameCanvas2.state);
        // The splash, sheet 0, fills the screen and stays while the 2.5 s last.
        assertEquals(0x203060, Phone.pixel(88, 100));
        Phone.frames(5);
        assertEquals(-8, GameCanvas2.state);
        GameCanvas2.stateChangeTime -= 2500;
        Phone.frames(8);
        assertEquals(-7, GameCanvas2.state);
        // The bar at the bottom grows one step a frame.
        assertEquals(0xFFFFFD, Phone.pixel(40, 203));
        assertEquals(4, Phone.pixel(170, 203));
        Phone.until(0, 20);
        Phone.settle();
        Phone.frames(2);
        // Without progress state 0 shows menu 1, under the logo (sheet 1).
        assertEquals(1, GameCanvas.mainMenu);
        assertEquals(0xE08020, Phone.pixel(88, 15));
        assertEquals(6, GameCanvas.cellTexts[1].length / 2);
    }
}
