import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode once per test JVM and then runs its
 * frames itself: the game's canvas is put behind a blank screen, so the emulator's own loop stops,
 * and each frame is a call of the canvas's paint on an off-screen image.
 */
public class Phone
{
    public static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static GameCanvas2 canvas;

    static Graphics screen;

    static Image image;

    static synchronized void start() throws Exception
    {
        if (canvas != null)
            return;
        Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
        canvas = GameCanvas2.getInstance();
        Display display = Display.getDisplay(Midlet.instance);
        display.setCurrent(new Canvas()
        {
            protected void paint(Graphics g)
            {
            }
        });
        // Waits until the emulator has finished the frames it had queued.
        final Object done = new Object();
        synchronized (done)
        {
            display.callSerially(new Runnable()
            {
                public void run()
                {
                    synchronized (done)
                    {
                        done.notify();
                    }
                }
            });
            done.wait(5000);
        }
        Thread.sleep(200);
        image = Image.createImage(176, 208);
        screen = image.getGraphics();
    }

    static void frames(int n)
    {
        for (int i = 0; i < n; i++)
            canvas.paint(screen);
    }

    /** Runs frames until the state is reached, or fails after the given count. */
    static void until(int state, int n)
    {
        for (int i = 0; i < n && !(GameCanvas2.state == state && GameCanvas2.nextState == -1 && GameCanvas2.overlay == null); i++)
            frames(1);
        if (GameCanvas2.state != state)
            throw new AssertionError("state " + GameCanvas2.state + ", not " + state);
    }

    /** Runs frames until the open pop-up closes by itself or a frame limit. */
    static void settle()
    {
        for (int i = 0; i < 40 && (GameCanvas2.overlay != null || GameCanvas2.nextState != -1); i++)
            frames(1);
    }

    /** Answers an open pop-up with a soft key once it has grown. */
    static void answer(int key)
    {
        frames(6);
        press(key);
        settle();
    }

    static void press(int key)
    {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    static void keys(String digits)
    {
        for (int i = 0; i < digits.length(); i++)
            press(digits.charAt(i));
    }

    /** Brings the game back to the main menu from wherever a test left it. */
    static void home() throws Exception
    {
        toMenu();
        GameCanvas2.overlay = null;
        GameScreen.pendingLevel = GameScreen.savedLevel = -1;
        for (int i = 0; i < GameCanvas2.keysDown.length; i++)
            GameCanvas2.keysDown[i] = false;
        GameCanvas2.nextState = 0;
        until(0, 50);
        frames(2);
    }

    /** Opens a row of the main menu without progress and runs to the state it leads to. */
    static void open(int row, int state) throws Exception
    {
        GameCanvas.mainMenu = 1;
        home();
        GameCanvas.cellLayout[1][1] = (short)row;
        press(SELECT);
        until(state, 40);
    }

    /** The player falls: no health, no protection. */
    static void fall() throws Exception
    {
        player()[9] = 0;
        player()[25] = 0;
        frames(30);
    }

    /** Starts a new game, then plays the given level from its intro. */
    static void play(int level) throws Exception
    {
        home();
        GameCanvas.cellLayout[GameCanvas.mainMenu][1] = (short)(1 - GameCanvas.mainMenu);
        press(SELECT);
        until(7, 50);
        GameCanvas.level = (short)level;
        press(SELECT);
        until(-3, 100);
    }

    /** A field of the game that it keeps to itself. */
    static Object field(Class type, String name, Object of) throws Exception
    {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    static Object get(String name) throws Exception
    {
        return field(GameScreen.class, name, null);
    }

    static void set(String name, long value) throws Exception
    {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        if (field.getType() == int.class)
            field.setInt(null, (int)value);
        else
            field.setLong(null, value);
    }

    static short[] player() throws Exception
    {
        return (short[])get("playerUnit");
    }

    /** The fighters and items of the level, player included, sorted by x. */
    static java.util.Vector units() throws Exception
    {
        return (java.util.Vector)get("unitList");
    }

    /** The first live unit of the given type, or null. */
    static short[] unit(int type) throws Exception
    {
        for (int i = 0; i < units().size(); i++)
        {
            short[] unit = (short[])units().elementAt(i);
            if (unit[10] == type && unit[13] == 0)
                return unit;
        }
        return null;
    }

    /** Holds the direction keys until the player stands within a step of the place, going across first. */
    static void walkTo(int x, int y) throws Exception
    {
        for (int i = 0; i < 600; i++)
        {
            short[] player = player();
            int key = player[0] - x > 2 ? LEFT : x - player[0] > 2 ? RIGHT : player[1] - y > 1 ? UP : y - player[1] > 1 ? DOWN : 0;
            if (key == 0)
                break;
            canvas.keyPressed(key);
            frames(1);
            canvas.keyReleased(key);
            if (GameCanvas2.overlay != null)
                break;
        }
    }

    /** Adds an item of the given type to the level at the place. */
    static void drop(int type, int x, int y) throws Exception
    {
        short[] item = GameScreen.createSprite(type, x, y);
        java.lang.reflect.Method insert = GameScreen.class.getDeclaredMethod("insertSorted", short[].class, java.util.Vector.class);
        insert.setAccessible(true);
        item[38] = ((Short)insert.invoke(null, item, units())).shortValue();
    }

    static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Starts the MIDlet and runs it to the main menu, past the splash's wait. */
    static void toMenu() throws Exception
    {
        start();
        if (GameCanvas2.state != -1 && GameCanvas2.state != -8 && GameCanvas2.state != -7)
            return;
        frames(1);
        GameCanvas2.stateChangeTime = System.currentTimeMillis() - 3000;
        until(0, 100);
        settle();
    }
}
