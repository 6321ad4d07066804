/*
 * Starting with no settings store, selects row 5 of menu 1 and checks that the settings were saved
 * and the midlet destroyed.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception
    {
        Phone.home();
        GameCanvas2.deleteStore("SETTINGS");
        GameCanvas.cellLayout[1][1] = 5;
        Phone.press(Phone.SELECT);
        Phone.frames(12);
        assertTrue(GameCanvas2.storeExists("SETTINGS"));
        assertTrue(Midlet.destroyed);
    }
}
