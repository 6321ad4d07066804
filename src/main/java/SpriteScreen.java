import javax.microedition.lcdui.Graphics;

public abstract class SpriteScreen extends GameCanvas2
{

	protected abstract void paint2(Graphics g) throws Exception;

	protected abstract void update() throws Exception;

	protected abstract void init() throws Exception;

	protected abstract void show() throws Exception;

	protected abstract void hide() throws Exception;
        
        protected static boolean active = true;

        protected static final void reset()
        {
            active = true;
            requestRedraw();

        }
    
	/**
	 * Only the first caller while no pop-up is open sets the layout. Later calls do nothing
	 * until overlay is cleared.
	 */
	final protected void setLayout(short petit, short x, short y, short width, short height)
	{
		if (overlay == null)
		{
			overlay = this;
			overlayRunning = true;

			menuState = layoutText(petit, makeRect(22, 47, 154, 161), 1, 4, true);
			// 1 when no position is given, 0 otherwise
			int noPosition = (x == -1 && y == -1) ? 1 : 0;
			// With a position given, the box grows by one font line plus 2 pixels, and the centre
			// moves down by half of that.
			int offset = (noPosition != 0) ? 0 : (getFontAscent(0) + 2);

			// Shift binds looser than +, so this is the midpoint of menuState[5] and menuState[7];
			// 20 and 100 give 60.
			menuVars[0] = (short) (menuState[7] + menuState[5] >> 1);
			menuVars[2] = (short) (menuState[7] - menuState[5] + 4);

			menuVars[1] = (short) ((menuState[8] + menuState[6] >> 1) + offset / 2);
			menuVars[3] = (short) (menuState[8] - menuState[6] + 4 + offset);

			menuVars[4] = x;
			menuVars[5] = y;
			menuVars[6] = width;
			menuVars[7] = height;
			menuVars[8] = 0;
			menuVars[9] = 0;
			// This is -1 when a position is given and -2 when x and y are both -1.
			menuVars[10] = (short) (-1 - noPosition);
		}
	}
}
