import javax.microedition.lcdui.Graphics;

public abstract class SpriteScreen extends GameCanvas2
{

	protected abstract void draw(Graphics g) throws Exception;

	protected abstract void enter() throws Exception;

	protected abstract void leave() throws Exception;

	protected abstract void tick() throws Exception;

	protected abstract void popupClosed() throws Exception;
        
        protected static boolean fullRedraw = true;

        protected static final void reset()
        {
            fullRedraw = true;
            requestRedraw();

        }
    
	/**
	 * Only the first caller while no pop-up is open sets the layout. Later calls do nothing
	 * until overlay is cleared.
	 */
	final protected void setLayout(short text, short leftKey, short rightKey, short leftResult, short rightResult)
	{
		if (overlay == null)
		{
			overlay = this;
			overlayRunning = true;

			menuState = layoutText(text, makeRect(22, 47, 154, 161), 1, 4, true);
			// 1 when neither soft key has a label, 0 otherwise
			int noKeys = (leftKey == -1 && rightKey == -1) ? 1 : 0;
			// With a soft key label, the box grows by one font line plus 2 pixels, and the centre
			// moves down by half of that.
			int offset = (noKeys != 0) ? 0 : (getFontAscent(0) + 2);

			// Shift binds looser than +, so this is the midpoint of menuState[5] and menuState[7];
			// 20 and 100 give 60.
			menuVars[0] = (short) (menuState[7] + menuState[5] >> 1);
			menuVars[2] = (short) (menuState[7] - menuState[5] + 4);

			menuVars[1] = (short) ((menuState[8] + menuState[6] >> 1) + offset / 2);
			menuVars[3] = (short) (menuState[8] - menuState[6] + 4 + offset);

			menuVars[4] = leftKey;
			menuVars[5] = rightKey;
			menuVars[6] = leftResult;
			menuVars[7] = rightResult;
			menuVars[8] = 0;
			menuVars[9] = 0;
			// This is -1 when a soft key has a label, and -2 when neither has, which closes the pop-up
			// with leftResult once it has grown.
			menuVars[10] = (short) (-1 - noKeys);
		}
	}
}
