/*
 * MIDlet entry point: the constructor stores this instance and its Display in static fields,
 * startApp shows the GameCanvas2 singleton, and destroyApp raises the static destroyed flag before
 * notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
    public static boolean destroyed = false;
    public static Midlet instance = null;
    private static Display display = null;
    
	public Midlet()
	{
		instance = this;
		// startApp relies on this field, so the constructor must run before startApp.
		display = Display.getDisplay(this);
	}	
        
	protected void destroyApp(boolean unconditional)
        {
            destroyed = true;
            notifyDestroyed();
        }

	protected void pauseApp() {}

	protected void startApp()
        {
            display.setCurrent(GameCanvas2.getInstance());
        }
}
