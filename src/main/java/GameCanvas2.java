/*
 * Runs a full-screen canvas as a self-driving frame loop: each paint sleeps briefly, advances a
 * small state machine, then schedules the next paint with repaint. A pending nextState is applied
 * at the start of a frame by releasing the old state, switching, and entering the new scene.
 * Loading runs one resource step per frame while a progress bar is drawn; after that the current
 * scene's tick and draw take over. Static tables read from resource files describe sprites on
 * image sheets, composite sprite strings, bitmap fonts and encoded text, and static helpers draw
 * them through clip rectangles. A popup overlay, word-wrapped scrolling text, key groups with
 * combo detection, sounds, vibration and record-store checks share this static state.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas2 extends FullCanvas
{
    private static GameCanvas2 instance = null;

    /**
     * Scene whose enter, tick, draw and leave the frame loop drives; updateState picks it for
     * states -6..-2 and 0..9 and clears it for -9, while other states keep the previous one.
     */
    private static SpriteScreen currentScene = null;

    /**
     * Requested state, applied by paint at the start of the next frame; -1 means nothing is
     * pending, and the starting -8 makes the first frame switch into the splash state.
     */
    public static int nextState = -8;

    public static int state = -1;

    /**
     * Shared by drawing and loading: drawFrame increments it once per drawn frame in states -7 and
     * -8, and loadResources picks its step from it, so step n runs in the frame after drawFrame
     * moved it to n.
     */
    public static int loadStep = 0;

    /**
     * Frames where this is false skip drawFrame entirely, so scenes repaint only after a request.
     */
    private static boolean needsRedraw = true;

    /**
     * handleKeyCombos drops the key history once more than 1000 ms pass after this time.
     */
    public static long lastKeyTime = Long.MIN_VALUE;

    /**
     * Set when a state is applied; the 2.5 s splash wait is measured from it.
     */
    public static long stateChangeTime = Long.MIN_VALUE;

    /**
     * Key codes in 15 groups of three, read in loading step 8; group g owns entries 3g..3g+2, and
     * a code equal to any of them belongs to that group. Before step 8 every entry is 0.
     */
    public static byte[] keyData = new byte[45];

    /**
     * One flag per key group; handlers clear a flag when they consume it, so a held key acts once.
     */
    public static boolean[] keysDown = new boolean[15];

    /**
     * Group indices of recent presses, four bits each with the newest in the low bits, so the int
     * holds the last eight.
     */
    private static int keyHistory = 0;

    // Triples of (pattern, mask, required state) matched against the recent key history.
    private static int[] comboSequence = { 1217030309, -1, 9, 1753782855, -1, -3, 140224329, 268435455, 9 };

    /**
     * Pending scroll step for the active list: +1 moves toward the start, -1 toward the end;
     * updateScroll decays it by one per frame.
     */
    protected static int scrollSpeed = 0;

    /**
     * Popup result taken from menuVars[6] or [7] when a choice is made; -1 when none was.
     */
    public static short pendingSelection = -1;

    /**
     * Scene told through popupClosed when the popup ends; while set, paint runs only the popup and
     * skips combos, state changes and ticks.
     */
    public static SpriteScreen overlay = null;

    public static boolean overlayRunning = false;

    /**
     * Scroll-list descriptor built by layoutText and shown inside the popup; its element 0 also
     * decides whether the grow animation runs.
     */
    protected static int[] menuState = null;

    /**
     * Popup parameters: [0],[1] centre, [2],[3] full width and height, [4],[5] text ids of the
     * left and right labels, [6],[7] values reported for choices 0 and 1, [8] grow step 0..5, [9]
     * repaint flag, [10] chosen option or -1.
     */
    protected static short[] menuVars = new short[11];

    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Graphics of the 192 by 176 off-screen image created in loading step 1.
     */
    protected static Graphics backBufferGraphics;

    /**
     * Index of that off-screen image in images: one past the highest sheet id in the sprite table.
     */
    protected static short backBufferId;

    /**
     * Image cache indexed by sheet id and filled lazily by getImage; loading step 1 replaces the
     * array, dropping everything cached before, the splash image included.
     */
    protected static Image[] images = new Image[2];

    /**
     * Sprite table from chars.img, indexed by sprite id: image sheet, source x and y on that
     * sheet, width and height.
     */
    public static byte[] charImageIds;

    public static short[] charOffsetX;

    public static short[] charOffsetY;

    public static short[] charWidths;

    public static short[] charHeights;

    /**
     * Composite strings: stringStarts[s] indexes stringChars, which lists the sprite ids of string
     * s up to a negative terminator; charDX and charDY hold each part's offset from the string
     * origin, indexed like stringChars.
     */
    public static short[] stringStarts;

    public static short[] stringChars;

    public static byte[] charDX;

    public static byte[] charDY;

    /**
     * Rectangles are {left, top, right, bottom} with right and bottom exclusive, on the 176 by 208
     * screen; fullRect is the limit every clip is checked against.
     */
    protected static int[] fullRect = makeRect(0, 0, 176, 208);

    protected static int[] titleRect = makeRect(0, 0, 176, 20);

    protected static int[] bottomRect = makeRect(0, 196, 176, 208);

    protected static int[] contentRect = makeRect(2, 25, 174, 195);

    protected static int[] middleRect = makeRect(0, 20, 176, 196);

    /**
     * Bitmap fonts 0 and 1, drawn from image sheets 3 and 4: per glyph code a source x, source y
     * and advance, plus per font an ascent, a space width and a letter spacing subtracted from
     * each advance.
     */
    public static byte[][] fontOffsetX = new byte[2][];

    public static byte[][] fontOffsetY = new byte[2][];

    public static byte[][] fontAdvance = new byte[2][];

    public static byte[] fontAscent = new byte[2];

    public static byte[] fontSpaceWidth = new byte[2];

    public static byte[] fontLetterSpacing = new byte[2];

    /**
     * Entry n spans textData from textOffsets[n] to the next offset, or to the end for the last
     * entry; bytes are glyph codes, with -1 space, -2 newline and -3 tab as encodeText produces
     * them.
     */
    public static short[] textOffsets;

    public static byte[] textData;

    /**
     * encodeText maps '0'..'9', 'A'..'Z' and 'a'..'z' through text entries 1, 2 and 3, using the
     * entry's bytes as a table indexed by the character's distance from the range start.
     */
    protected static char[] charRangeStarts = { 48, 65, 97 };

    protected static char[] charRangeEnds = { 57, 90, 122 };

    protected static byte[] charRangeFonts = { 1, 2, 3 };

    /**
     * Slot 3 is created in the constructor and the other seven in loading step 4.
     */
    private static SoundPlayer[] sounds = new SoundPlayer[8];

    private static byte currentSound = -1;

    protected static boolean vibrationEnabled = true;

    /**
     * Packs 0..2 from loadPack: per pack the offset table and the entries cut from it.
     */
    protected static int[][] packOffsets = new int[3][];

    protected static byte[][][] packData = new byte[3][][];

    /**
     * Creates the canvas on first call and returns the same one afterwards; construction also
     * fills sound slot 3.
     */
    public static GameCanvas2 getInstance()
    {
        return instance == null ? instance = new GameCanvas2() : instance;
    }

    /**
     * Calls SpriteScreen.reset each time the canvas is shown again, as paint also does after a
     * state change or a closed popup.
     */
    protected void showNotify()
    {
        SpriteScreen.reset();
    }

    /**
     * Clears every key flag while hidden, so a key released meanwhile isn't left down; in states
     * below -1 with a scene and no popup, the scene is given layout 53.
     */
    protected void hideNotify()
    {
        for (byte b = 0; b < keysDown.length; b++)
            keysDown[b] = false;
        if (state < -1 && currentScene != null && overlay == null)
            currentScene.setLayout((short)53, (short)33, (short)-1, (short)-1, (short)-1);
    }

    /**
     * The redraw request is ignored in state -8; System.gc runs once the old scene is no longer
     * referenced here.
     */
    public void setScene(SpriteScreen paramSpriteScreen)
    {
        currentScene = paramSpriteScreen;
        requestRedraw();
        System.gc();
    }

    /**
     * Ignored in state -8 so the splash drawn by the first frame stays: a redraw then would take
     * drawFrame's loading branch, since loadStep is already past 0.
     */
    protected static void requestRedraw()
    {
        if (state != -8)
            needsRedraw = true;
    }

    /**
     * Each triple in comboSequence matches when keyHistory masked by its second value equals its
     * first and state equals its third. The first match clears the history and gives GameCanvas or
     * GameScreen a layout chosen by the triple's position. With no match the history is dropped
     * after a second without a press, so a combo must be typed with gaps under 1000 ms.
     */
    protected final void handleKeyCombos()
    {
        for (byte b = 0; b < comboSequence.length; b += 3)
        {
            if ((keyHistory & comboSequence[b + 1]) != comboSequence[b])
                continue;
            if (state != comboSequence[b + 2])
                continue;
            keyHistory = 0;
            // b / 3 turns a triple's array index into its position: 0, 3 and 6 give cases 0, 1 and
            // 2.
            switch (b / 3)
            {
            case 0:
                GameCanvas.getInstance().setLayout((short)56, (short)33, (short)-1, (short)6, (short)-1);
                return;

            case 1:
                GameScreen.getInstance().setLayout((short)55, (short)33, (short)-1, (short)8, (short)-1);
                return;

            case 2:
                GameCanvas.getInstance().setLayout((short)56, (short)33, (short)-1, (short)7, (short)-1);
                return;
            }
        }

        if (System.currentTimeMillis() - lastKeyTime > 1000L)
            keyHistory = 0;
    }

    /**
     * Example: group 2 compares keyData[6], [7] and [8] with the code.
     */
    public static final boolean isKeyInGroup(byte key, byte group)
    {
        int first = group * 3;
        return keyData[first] == key || keyData[first + 1] == key || keyData[first + 2] == key;
    }

    /**
     * The assignment sets each group's flag to whether this key belongs to it, so a press also
     * clears the flags of groups it doesn't match; each matching group index is shifted into
     * keyHistory.
     */
    protected void keyPressed(int paramInt)
    {
        for (byte b = 0; b < keysDown.length; b++)
            if (keysDown[b] = isKeyInGroup((byte)paramInt, b))
                keyHistory = keyHistory << 4 | b & 0xF;
        lastKeyTime = System.currentTimeMillis();
        requestRedraw();
    }

    /**
     * Only groups containing the released key are cleared.
     */
    protected void keyReleased(int paramInt)
    {
        for (byte b = 0; b < keysDown.length; b++)
            if (isKeyInGroup((byte)paramInt, b))
                keysDown[b] = false;
        requestRedraw();
    }

    /**
     * No group flag is set on repeats, so holding a key doesn't repeat an action.
     */
    protected void keyRepeated(int paramInt)
    {
        requestRedraw();
    }

    /**
     * In states -7 and -8 the frame with loadStep 0 shows image 0 full screen and every later one
     * paints the loading screen with a progress bar; the scene's draw follows in every state.
     */
    public final void drawFrame(Graphics paramGraphics, long paramLong)
        throws Exception
    {
        if (state == -7 || state == -8)
        {
            switch (loadStep++)
            {
            case 0:
                setClipRect(paramGraphics, fullRect);
                paramGraphics.drawImage(getImage(0), 0, 0, 0);
                break;

            default:
                setClipRect(paramGraphics, fullRect);
                paramGraphics.setColor(4);
                paramGraphics.fillRect(0, 0, 176, 208);
                // i is the equal gap above sprite 0, between the two sprites and below sprite 31.
                // Example: heights 40 and 50 give i = 39, so sprite 0 spans y 39..79 and sprite
                // 31, bottom-anchored at 169, spans 119..169.
                int i = (208 - charHeights[0] - charHeights[31]) / 3;
                drawSpriteById(paramGraphics, 0, 88, i, 17, fullRect);
                drawSpriteById(paramGraphics, 31, 0, 208 - i, 36, fullRect);
                // The fills cover the screen but the clip limits them: first the strip 200..206 is
                // cleared, then the bar is filled from x -2 to loadStep * 176 / 13 + 2. Example:
                // loadStep 7 gives a right edge of 96; loadStep 13, reached on the last step's
                // frame, fills the full width.
                setClipRect(paramGraphics, makeRect(-3, 200, 179, 206));
                paramGraphics.setColor(4);
                paramGraphics.fillRect(0, 0, 176, 208);
                setClipRect(paramGraphics, makeRect(-2, 201, loadStep * 176 / 13 + 2, 205));
                paramGraphics.setColor(16777213);
                paramGraphics.fillRect(0, 0, 176, 208);
            }
        }

        if (currentScene != null)
            currentScene.draw(paramGraphics);
    }

    /**
     * State -9 gives GameCanvas layout 41 and leaves no scene, -6..-2 select GameScreen, 0..9
     * GameCanvas; any other state keeps the previous scene, and enter is called on whatever scene
     * remains.
     */
    public final void updateState(long paramLong)
        throws Exception
    {
        if (state == -9)
        {
            GameCanvas.getInstance().setLayout((short)41, (short)-1, (short)-1, (short)2, (short)-1);
            setScene(null);
        }
        else if (-6 <= state && state <= -2)
            setScene(GameScreen.getInstance());
        else if (state >= 0 && state <= 9)
            setScene(GameCanvas.getInstance());
        if (currentScene != null)
            currentScene.enter();
    }

    /**
     * Runs while state still holds the old value: leaving states 0..9 drops sheets 0 and 1 from
     * the cache, which getImage reloads on demand, before the scene's leave and a collection pass.
     */
    public final void releaseResources(long paramLong)
        throws Exception
    {
        if (state >= 0 && state <= 9)
        {
            images[1] = null;
            images[0] = null;
        }
        if (currentScene != null)
            currentScene.leave();
        System.gc();
    }

    /**
     * In state -8 this keeps the splash up for at least 2.5 s. In state -7 it runs one step per
     * frame, keyed by loadStep 1..12. In other states it calls the scene's tick every frame.
     */
    protected final void loadResources(long paramLong)
        throws Exception
    {
        // Only steps that open a resource set this, so the close after the switch skips the rest.
        DataInputStream localDataInputStream = null;
        if (state == -8)
        {
            // Once 2500 ms have passed, nextState is set here and paint applies it on the next
            // frame.
            if (paramLong - stateChangeTime >= 2500L)
                nextState = -7;
        }
        else if (state == -7)
        {
            switch (loadStep)
            {
            // chars.img starts with a short count, then count sheet ids as bytes and count shorts
            // each for source x, source y, width and height. This step runs before any
            // loading-screen drawing, which reads charHeights and draws sprites 0 and 31.
            case 1:
                localDataInputStream = openResource("chars.img");

                short count = localDataInputStream.readShort();
                charImageIds = readBytes(localDataInputStream, count);
                charOffsetX = readShorts(localDataInputStream, count);
                charOffsetY = readShorts(localDataInputStream, count);
                charWidths = readShorts(localDataInputStream, count);
                charHeights = readShorts(localDataInputStream, count);

                backBufferId = 0;
                for (int i = 0; i < count; i++)
                    backBufferId = (short)Math.max(backBufferId, charImageIds[i]);
                // backBufferId is one more than the highest sheet id. Example: highest id 6 gives
                // 7, an array of 8, and images[7] as the off-screen buffer.
                backBufferId++;
                
                // Sized for every sheet plus the back buffer; sheets load lazily from here on.
                images = new Image[backBufferId + 1];
                images[backBufferId] = Image.createImage(192, 176);
                backBufferGraphics = getImage(backBufferId).getGraphics();

                // strings
                stringStarts = readShorts(localDataInputStream, localDataInputStream.readShort());
                // The string table follows: a short count of start indices, then a short total of
                // parts and, for that total, sprite ids as shorts and x and y offsets as bytes.
                short cnt2 = localDataInputStream.readShort();
                stringChars = readShorts(localDataInputStream, cnt2);
                charDX = readBytes(localDataInputStream, cnt2);
                charDY = readBytes(localDataInputStream, cnt2);
                break;

            case 2:
                GameCanvas.loadSettings();
                break;

            case 3:
                // menu.def holds a short length and menuData, then five menu blocks and two option
                // blocks, each preceded by its own short length.
                localDataInputStream = openResource("menu.def");
                GameCanvas.menuData = readBytes(localDataInputStream, localDataInputStream.readShort());

                GameCanvas.menus = new byte[5][];
                GameCanvas.options = new byte[2][];

                for (int i = 0; i < 5; i++)
                    GameCanvas.menus[i] = readBytes(localDataInputStream, localDataInputStream.readShort());
                for (int i = 0; i < 2; i++)
                    GameCanvas.options[i] = readBytes(localDataInputStream, localDataInputStream.readShort());
                break;

            case 4:
                // With slot 3 from the constructor, all eight slots exist after this step.
                sounds[0] = new SoundPlayer("/snd0.amr", 710, 0, 3);
                sounds[1] = new SoundPlayer("/snd1.amr", 262, 0, 1);
                sounds[2] = new SoundPlayer("/snd2.amr", 1478, 0, 2);
                sounds[4] = new SoundPlayer("/snd4.mid", 0, 0, 5);
                sounds[5] = new SoundPlayer("/snd5.amr", -1, 0, 4);
                // A foe's fall, as slot 5 is the player's.
                sounds[6] = new SoundPlayer("/snd6.amr", -1, 0, 4);
                sounds[7] = new SoundPlayer("/snd7.amr", 262, 0, 1);
                break;

            case 5:
            case 6:
                // Steps 5 and 6 load fonts 0 and 1, and only when sheet 3 or 4 loads; otherwise
                // that font's arrays stay null. A font file holds an unsigned byte glyph count,
                // that many bytes each of x offsets, y offsets and advances, then ascent, space
                // width and letter spacing.
                int i = loadStep - 5;
                if (getImage(3 + i) != null)
                {
                    localDataInputStream = openResource("fnt" + i + ".def");
                    int glyphCount = localDataInputStream.readUnsignedByte();
                    fontOffsetX[i] = readBytes(localDataInputStream, glyphCount);
                    fontOffsetY[i] = readBytes(localDataInputStream, glyphCount);
                    fontAdvance[i] = readBytes(localDataInputStream, glyphCount);
                    fontAscent[i] = localDataInputStream.readByte();
                    fontSpaceWidth[i] = localDataInputStream.readByte();
                    fontLetterSpacing[i++] = localDataInputStream.readByte();
                }
                break;

            case 7:
                // Offsets come as an unsigned short count of shorts, then textData as an unsigned
                // short length of bytes; encodeText and all text drawing need this step done.
                localDataInputStream = openResource("text0.str");
                textOffsets = readShorts(localDataInputStream, localDataInputStream.readUnsignedShort());
                textData = readBytes(localDataInputStream, localDataInputStream.readUnsignedShort());
                break;

            case 8:
                localDataInputStream = openResource("s40.key");
                // One read fills the 45-byte key table.
                localDataInputStream.read(keyData);
                break;

            case 9:
                // Sheet 2 is loaded ahead of use; getImage reloads sheet 0 if it is drawn later.
                images[0] = null;
                getImage(2);
                break;

            case 10:
                // loadPack logs its own failures, so loading carries on past a pack that fails.
                for (byte b = 0; b < 3; b++)
                    loadPack(b);
                break;

            case 11:
                // A collection pass before step 12 requests state 0, which paint applies on the
                // following frame.
                System.gc();
                break;

            case 12:
                nextState = 0;
                break;
            }
            if (localDataInputStream != null)
                localDataInputStream.close();
            // Returning here keeps scene tick() out of the loading frames.
            requestRedraw();
            return;
        }
        if (currentScene != null)
        {
            currentScene.tick();
        }
    }

    /**
     * Each call sleeps 20 ms in states below -1 and 15 ms otherwise, runs one frame and ends with
     * repaint to schedule the next. Exceptions are swallowed; since loadStep only advances in
     * drawFrame, a loading step that throws runs again next frame.
     */
    protected void paint(Graphics paramGraphics)
    {
        try
        {
            Thread.sleep(state < -1 ? 20 : 15);
        }
        catch (Exception localException1)
        {
        }
        try
        {
            long l = System.currentTimeMillis();
            // While the popup runs, frames only animate and draw it; once updateMenu clears
            // overlayRunning, the next frame calls popupClosed, drops the overlay and resets,
            // leaving the result in pendingSelection.
            if (overlay != null)
            {
                if (overlayRunning)
                {
                    updateMenu();
                    drawMenu(paramGraphics);
                    repaint();
                    return;
                }
                overlay.popupClosed();
                overlay = null;
                SpriteScreen.reset();
                repaint();
                return;
            }
            handleKeyCombos();
            // releaseResources still sees the old state, and nextState is cleared only after
            // updateState, so any value written to it during enter is replaced by -1.
            if (nextState != -1)
            {
                releaseResources(l);
                state = nextState;
                stateChangeTime = l;
                updateState(l);
                nextState = -1;
                SpriteScreen.reset();
            }
            // Loading or the scene's tick runs every frame; drawing follows only after a redraw
            // request.
            loadResources(l);
            if (needsRedraw)
            {
                drawFrame(paramGraphics, l);
                needsRedraw = false;
            }
        }
        catch (Exception localException2)
        {
        }
        repaint();
    }

    /**
     * Names are resolved from the jar root by prefixing "/", and each path is printed to standard
     * output.
     */
    protected static final DataInputStream openResource(String paramString)
    {
        System.out.println("getFile: /" + paramString);

        return new DataInputStream(getInstance().getClass().getResourceAsStream("/" + paramString));
    }

    /**
     * Allocates exactly paramInt bytes and fills them with a single read call.
     */
    protected static byte[] readBytes(DataInputStream paramDataInputStream, int paramInt)
        throws Exception
    {
        byte[] arrayOfByte = new byte[paramInt];
        paramDataInputStream.read(arrayOfByte);
        return arrayOfByte;
    }

    /**
     * Reads big-endian shorts, as DataInputStream defines them; readInts does the same for ints.
     */
    protected static short[] readShorts(DataInputStream paramDataInputStream, int paramInt)
        throws Exception
    {
        short[] arrayOfShort = new short[paramInt];
        for (int b = 0; b < paramInt; b++)
            arrayOfShort[b] = paramDataInputStream.readShort();
        return arrayOfShort;
    }

    protected static int[] readInts(DataInputStream paramDataInputStream, int paramInt)
        throws Exception
    {
        int[] arrayOfInt = new int[paramInt];
        for (int b = 0; b < paramInt; b++)
            arrayOfInt[b] = paramDataInputStream.readInt();
        return arrayOfInt;
    }

    /**
     * While menuState has a text, the popup first grows over five frames, each flagged for
     * repaint. Once menuVars[10] holds a choice the popup stops and reports it; otherwise the list
     * scrolls and key group 0 or 1 records a choice if that side has a label. A choice recorded in
     * one frame is reported in the next.
     */
    protected static final void updateMenu()
    {
        if (menuVars[8] < 5 && menuState[0] != -1)
        {
            menuVars[8]++;
            menuVars[9] = 1;
            requestRedraw();
            return;
        }
        if (menuVars[10] != -1)
        {
            overlayRunning = false;
            // Choices 0 and -2 report menuVars[6], 1 reports menuVars[7], anything else -1.
            pendingSelection = (byte)(menuVars[10] == 0 ? menuVars[6] : menuVars[10] == 1 ? menuVars[7] : menuVars[10] == -2 ? menuVars[6] : (short)-1);
            return;
        }
        updateScroll(menuState);
        if (keysDown[0] && menuVars[4] != -1)
        {
            menuVars[10] = 0;
            keysDown[0] = false;
        }
        else if (keysDown[1] && menuVars[5] != -1)
        {
            menuVars[10] = 1;
            keysDown[1] = false;
        }
    }

    /**
     * Redrawn when updateMenu flagged the frame or a full redraw is pending. Example: width 100 at
     * grow step 3 gives 60, so the box spans centre x -30 to +30, framed by a one-pixel border
     * from the outer rect. While growing the method returns before labels and list; at step 5 the
     * labels go bottom-left and bottom-right, inset 4 pixels.
     */
    protected static final void drawMenu(Graphics paramGraphics)
    {
        int i = 0;
        if (menuVars[9] == 1 || SpriteScreen.fullRedraw)
        {
            int j = 0;
            if (menuVars[8] == 5)
                j = 1;
            // non-zero while the popup is still growing
            i = j ^ 1;
            int k = i == 0 ? menuVars[2] : menuVars[2] * menuVars[8] / 5;
            int m = i == 0 ? menuVars[3] : menuVars[3] * menuVars[8] / 5;
            int n = menuVars[0] - (k >> 1);
            int i1 = menuVars[1] - (m >> 1);
            int[] arrayOfInt1 = makeRect(n - 1, i1 - 1, n + k + 1, i1 + m + 1);
            int[] arrayOfInt2 = makeRect(n, i1, n + k, i1 + m);
            setClipRect(paramGraphics, arrayOfInt1);
            paramGraphics.setColor(16777213);
            paramGraphics.fillRect(arrayOfInt1[0], arrayOfInt1[1], getRectWidth(arrayOfInt1), getRectHeight(arrayOfInt1));
            paramGraphics.setColor(4);
            paramGraphics.fillRect(arrayOfInt2[0], arrayOfInt2[1], getRectWidth(arrayOfInt2), getRectHeight(arrayOfInt2));
            if (i != 0)
                return;
            drawStringById(paramGraphics, 0, menuVars[4], arrayOfInt2[0] + 4, arrayOfInt2[3] - 1, 36, arrayOfInt2);
            drawStringById(paramGraphics, 0, menuVars[5], arrayOfInt2[2] - 4, arrayOfInt2[3] - 1, 40, arrayOfInt2);
            menuVars[9] = 0;
        }
        // drawScrollList skips itself unless its descriptor is dirty or a full redraw is pending,
        // which is why fullRedraw is cleared only after it runs.
        drawScrollList(paramGraphics, menuState);
        SpriteScreen.fullRedraw = false;
    }

    /**
     * Result lies in min..max inclusive; masking the sign bit keeps the remainder non-negative.
     * Example: min 3, max 5 takes the random value modulo 3 and adds 3.
     */
    protected static final int randomRange(int min, int max)
    {
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    /**
     * Loads "/N.png" on first use and caches it; a failed load leaves the slot null and returns
     * null, so the next call tries again.
     */
    protected static final Image getImage(int paramInt)
    {
        if (images[paramInt] == null)
            try
            {
                images[paramInt] = Image.createImage("/" + paramInt + ".png");
            }
        catch (Exception localException)
            {
            }
        return images[paramInt];
    }

    /**
     * Draws a whole image at its anchored position, setting the clip to the area and narrowing it
     * to the image's rectangle; id -1 or an empty clip draws nothing.
     */
    protected static final void drawImageAligned(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int[] paramArrayOfInt)
    {
        if (paramInt1 == -1)
            return;
        Image localImage = getImage(paramInt1);

        if (!setClipRect(paramGraphics, paramArrayOfInt))
            return;

        int i = localImage.getWidth();
        int j = localImage.getHeight();

        int k = paramInt2 + getAlignX(i, paramInt4);
        int m = paramInt3 + getAlignY(j, paramInt4);

        if (!clipToRect(paramGraphics, intersectRect(paramArrayOfInt, makeRect(k, m, k + i, m + j), null)))
            return;
        if ((paramGraphics.getClipWidth() | paramGraphics.getClipWidth()) > 0)
            paramGraphics.drawImage(localImage, k, m, 0);
    }

    /**
     * Looks up the sprite's sheet, source position and size in the chars.img tables; id -1 draws
     * nothing.
     */
    protected static final void drawSpriteById(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int[] paramArrayOfInt)
    {
        if (paramInt1 == -1)
            return;

        drawSprite(paramGraphics, charImageIds[paramInt1], charOffsetX[paramInt1], charOffsetY[paramInt1], charWidths[paramInt1], charHeights[paramInt1], paramInt2, paramInt3, paramInt4, paramArrayOfInt);
    }

    /**
     * Draws the whole sheet shifted so the source rectangle lands on the anchored position, with
     * the clip narrowed to that rectangle within the area. Example: a 16 by 16 sprite at sheet
     * (20, 10) drawn top-left at (50, 60) paints the sheet at (30, 50) through a clip of x 50..66,
     * y 60..76.
     */
    protected static final void drawSprite(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int[] paramArrayOfInt)
    {
        if (!setClipRect(paramGraphics, paramArrayOfInt))
            return;
        int i = paramInt6 + getAlignX(paramInt4, paramInt8);
        int j = paramInt7 + getAlignY(paramInt5, paramInt8);
        if (!clipToRect(paramGraphics, intersectRect(paramArrayOfInt, makeRect(i, j, i + paramInt4, j + paramInt5), null)))
            return;
        paramGraphics.drawImage(getImage(paramInt1), i - paramInt2, j - paramInt3, 0);
    }

    /**
     * paramInt4 == 1 flips the string horizontally and paramInt5 is an anchor, -1 meaning none;
     * the clip is reset to the area for every part because clipToRect narrowed it for the previous
     * one.
     */
    protected static final void drawStringRun(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int[] paramArrayOfInt)
    {
        if (paramInt1 == -1)
            return;

        int[] arrayOfInt = makeRect(0, 0, 0, 0);
        // With an anchor the bounding box is measured and its top-left corner placed on the
        // anchored point, hence the box origin subtracted below; without one the box stays zero
        // and offsets apply from the given point.
        if (paramInt5 != -1)
        {
            arrayOfInt = getStringBounds(paramInt1, paramInt4);
            paramInt2 += getAlignX(getRectWidth(arrayOfInt), paramInt5);
            paramInt3 += getAlignY(getRectHeight(arrayOfInt), paramInt5);
        }

        short s1;
        int i = stringStarts[paramInt1];

        while ((s1 = stringChars[i]) >= 0)
        {
            if (!setClipRect(paramGraphics, paramArrayOfInt))
                return;
            short s2 = charWidths[s1];
            short s3 = charHeights[s1];
            int s4 = 0;
            if (s1 > 42)
                s4 = paramInt4;
            // Flipped, each part mirrors around the origin. Example: origin 100, dx 5, width 10
            // spans 105..115 unflipped; flipped, j = 100 - 20 = 80 and the part spans 85..95.
            int j = (paramInt4 == 1 ? paramInt2 - (s2 + (charDX[i] << 1)) : paramInt2) - arrayOfInt[0];
            // In flipped mode, sprite ids above 42 are drawn from the next sheet (id + 1), with
            // the source x taken from the right edge of their own sheet: sheet width - source x -
            // width.
            int k = s4 == 1 ? j - (getImage(charImageIds[s1]).getWidth() - charOffsetX[s1] - s2) : j - charOffsetX[s1];
            int m = paramInt3 - arrayOfInt[1];
            int n = m - charOffsetY[s1];
            if (clipToRect(paramGraphics, intersectRect(paramArrayOfInt, makeRect(j + charDX[i], m + charDY[i], j + charDX[i] + s2, m + charDY[i] + s3), null)))
                paramGraphics.drawImage(getImage(charImageIds[s1] + s4), k + charDX[i], n + charDY[i], 0);
            i++;
        }
    }

    /**
     * Draws the track and a 10-pixel thumb only when the content (paramInt1) exceeds the visible
     * size (paramInt2). Example: track 170 high, total 300, visible 150, offset 75: the thumb sits
     * 75 * 160 / 150 = 80 below the track top.
     */
    protected static final void drawScrollBar(Graphics paramGraphics, int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3)
    {
        if (paramInt2 < paramInt1)
        {
            setClipRect(paramGraphics, paramArrayOfInt);
            paramGraphics.setColor(0x212021);
            paramGraphics.fillRect(paramArrayOfInt[0], paramArrayOfInt[1], getRectWidth(paramArrayOfInt), getRectHeight(paramArrayOfInt));
            paramGraphics.setColor(0xFFFFFD);
            paramGraphics.fillRect(paramArrayOfInt[0], paramArrayOfInt[1] + paramInt3 * (getRectHeight(paramArrayOfInt) - 10) / (paramInt1 - paramInt2), getRectWidth(paramArrayOfInt), 10);
        }
    }

    /**
     * Reads entry paramInt2 from its offset up to the next entry's offset, in font paramInt1; -1
     * draws nothing.
     */
    protected static final void drawStringById(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int[] paramArrayOfInt)
    {
        if (paramInt2 == -1)
            return;

        drawEncodedText(paramGraphics, paramInt1, textData, textOffsets[paramInt2], textOffsets[(paramInt2 + 1)], paramInt3, paramInt4, paramInt5, paramArrayOfInt);
    }

    /**
     * Encodes the string first, so the text tables and fonts must be loaded.
     */
    protected static final void drawText(Graphics paramGraphics, int paramInt1, String paramString, int paramInt2, int paramInt3, int paramInt4, int[] paramArrayOfInt)
    {
        byte[] arrayOfByte = encodeText(paramString);
        drawEncodedText(paramGraphics, paramInt1, arrayOfByte, 0, arrayOfByte.length, paramInt2, paramInt3, paramInt4, paramArrayOfInt);
    }

    /**
     * The anchor is applied to the measured width and the font ascent, then x moves by each
     * glyph's advance. Negative codes draw nothing but advance by the space width, so a newline
     * doesn't break the line here; layoutText splits lines beforehand.
     */
    protected static final void drawEncodedText(Graphics paramGraphics, int paramInt1, byte[] paramArrayOfByte, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int[] paramArrayOfInt)
    {
        paramInt4 += getAlignX(measureText(paramInt1, paramArrayOfByte, paramInt2, paramInt3), paramInt6);
        paramInt5 += getAlignY(getFontAscent(paramInt1), paramInt6);
        for (int i = paramInt2; i < paramInt3; i++)
            paramInt4 += drawGlyph(paramGraphics, paramInt1, paramArrayOfByte[i], paramInt4, paramInt5, 0, paramArrayOfInt);
    }

    /**
     * Unions the part rectangles of the string, skipping parts whose sprite id is 230..234.
     * Example: parts at dx 0 width 10 and dx 5 width 20 span x 0..25; with paramInt2 == 1 the
     * range mirrors to -25..0.
     */
    protected static int[] getStringBounds(int paramInt1, int paramInt2)
    {
        int i = Integer.MAX_VALUE;
        int j = Integer.MAX_VALUE;
        int k = Integer.MIN_VALUE;
        int m = Integer.MIN_VALUE;
        for (int n = stringStarts[paramInt1]; stringChars[n] >= 0; n++)
        {
            if ((stringChars[n] < 230) || (stringChars[n] > 234))
            {
                i = Math.min(i, charDX[n]);
                j = Math.min(j, charDY[n]);
                k = Math.max(k, charDX[n] + charWidths[stringChars[n]]);
                m = Math.max(m, charDY[n] + charHeights[stringChars[n]]);
            }
        }

        return paramInt2 == 1 ? makeRect(-k, j, -i, m) : makeRect(i, j, k, m);
    }

    /**
     * Bit 0x1 centres and bit 0x8 right-aligns, 0x1 winning when both are set; otherwise left.
     * Example: width 21 centred gives -10.
     */
    protected static final int getAlignX(int size, int anchor)
    {
        if ((anchor & 0x1) == 1)
            return -(size >>> 1);
        if ((anchor & 0x8) == 8)
            return -size;
        return 0;
    }

    /**
     * 0x2 centres and 0x20 bottom-aligns; other bits, such as the 0x10 callers add, leave y
     * unchanged.
     */
    protected static final int getAlignY(int size, int anchor)
    {
        if ((anchor & 0x2) == 2)
            return -(size >>> 1);
        if ((anchor & 0x20) == 32)
            return -size;
        return 0;
    }

    /**
     * Replaces the clip and returns true, or leaves it unchanged and returns false when rect
     * misses the screen or has zero width or height; helpers call this first and then narrow with
     * clipToRect.
     */
    protected static final boolean setClipRect(Graphics g, int[] rect)
    {
        if ((isEmptyRect(intersectRect(rect, fullRect, null))) || (getRectWidth(rect) < 1) || (getRectHeight(rect) < 1))
            return false;
        g.setClip(rect[0], rect[1], getRectWidth(rect), getRectHeight(rect));
        return true;
    }

    /**
     * Intersects with the current clip instead of replacing it, so drawing stays inside both the
     * area and the item's rectangle.
     */
    protected static final boolean clipToRect(Graphics g, int[] rect)
    {
        if ((isEmptyRect(intersectRect(rect, fullRect, null))) || (getRectWidth(rect) < 1) || (getRectHeight(rect) < 1))
            return false;
        g.clipRect(rect[0], rect[1], getRectWidth(rect), getRectHeight(rect));
        return true;
    }

    /**
     * Inverted corners, as intersectRect gives for rectangles that don't overlap, count as empty;
     * zero-size results are left to the width and height checks.
     */
    protected static final boolean isEmptyRect(int[] rect)
    {
        return rect[0] > rect[2] || rect[1] > rect[3];
    }

    protected static final int getRectWidth(int[] rect)
    {
        return rect[2] - rect[0];
    }

    protected static final int getRectHeight(int[] rect)
    {
        return rect[3] - rect[1];
    }

    protected static final int getRectCenterX(int[] rect)
    {
        return rect[2] + rect[0] >> 1;
    }

    protected static final int getRectCenterY(int[] rect)
    {
        return rect[3] + rect[1] >> 1;
    }

    /**
     * Orders the corners. Example: makeRect(10, 5, 2, 8) gives {2, 5, 10, 8}.
     */
    protected static final int[] makeRect(int x1, int y1, int x2, int y2)
    {
        int left = x1 < x2 ? x1 : x2;
        int top = y1 < y2 ? y1 : y2;
        int right = x1 > x2 ? x1 : x2;
        int bottom = y1 > y2 ? y1 : y2;
        return new int[] { left, top, right, bottom };
    }

    /**
     * Writes into result when one is passed; otherwise returns a new array.
     */
    protected static final int[] offsetRect(int[] rect, int dx, int dy, int[] result)
    {
        if (result == null)
            result = new int[4];
        result[0] = rect[0] + dx;
        result[2] = rect[2] + dx;
        result[1] = rect[1] + dy;
        result[3] = rect[3] + dy;
        return result;
    }

    /**
     * Without overlap the corners come out inverted rather than clamped, which isEmptyRect
     * detects.
     */
    protected static int[] intersectRect(int[] a, int[] b, int[] result)
    {
        if (result == null)
            result = new int[4];
        result[0] = Math.max(a[0], b[0]);
        result[1] = Math.max(a[1], b[1]);
        result[2] = Math.min(a[2], b[2]);
        result[3] = Math.min(a[3], b[3]);
        return result;
    }

    protected static final int sign(int value)
    {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /**
     * Gives a remainder in 0..modulus-1 for negative values too. Example: -7 with modulus 5: 7 % 5
     * = 2 and 5 - 2 = 3; for -10 the subtraction gives 5, which maps to 0.
     */
    protected static final short safeModulo(int value, int modulus)
    {
        if (value >= 0)
            return (short)(value % modulus);
        short remainder = (short)(modulus - -value % modulus);
        return (short)(remainder != modulus ? remainder : 0);
    }

    /**
     * Negative codes use the space width. Example: advance 6 with letter spacing 2 gives 6 + 1 - 2
     * = 5.
     */
    protected static final int getCharAdvance(int paramInt1, int paramInt2)
    {
        return (paramInt2 < 0 ? fontSpaceWidth[paramInt1] : fontAdvance[paramInt1][paramInt2]) + 1 - fontLetterSpacing[paramInt1];
    }

    /**
     * Draws from sheet 3 + font, clipped to a cell as wide as the advance and as tall as the
     * ascent, and returns the advance whether or not anything was drawn.
     */
    protected static final int drawGlyph(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int[] paramArrayOfInt)
    {
        if (paramInt2 >= 0)
        {
            paramInt3 += getAlignX(fontAdvance[paramInt1][paramInt2], paramInt5);
            paramInt4 += getAlignY(getFontAscent(paramInt1), paramInt5);
            int i;
            if ((setClipRect(paramGraphics, paramArrayOfInt)) && (clipToRect(paramGraphics, intersectRect(makeRect(i = paramInt3 + getAlignX(fontAdvance[paramInt1][paramInt2], paramInt5), paramInt4, i + fontAdvance[paramInt1][paramInt2], paramInt4 + getFontAscent(paramInt1)), paramArrayOfInt, null))))
                paramGraphics.drawImage(getImage(3 + paramInt1), i - fontOffsetX[paramInt1][paramInt2], paramInt4 - fontOffsetY[paramInt1][paramInt2], 0);
        }
        return getCharAdvance(paramInt1, paramInt2);
    }

    /**
     * Returns a copy of the entry's bytes, or null for a negative id; encodeText uses these copies
     * as lookup tables.
     */
    protected static byte[] getTextEntry(int paramInt)
    {
        if (paramInt < 0)
            return null;
        byte[] arrayOfByte = new byte[getTextLength(paramInt)];
        System.arraycopy(textData, textOffsets[paramInt], arrayOfByte, 0, getTextLength(paramInt));
        return arrayOfByte;
    }

    /**
     * The last entry has no following offset, so it runs to the end of textData.
     */
    protected static final int getTextLength(int paramInt)
    {
        return (paramInt == textOffsets.length - 1 ? textData.length : textOffsets[(paramInt + 1)]) - textOffsets[paramInt];
    }

    /**
     * Sums advances over bytes paramInt2 up to paramInt3 exclusive, matching how far
     * drawEncodedText moves x over the same range.
     */
    protected static final int measureText(int paramInt1, byte[] paramArrayOfByte, int paramInt2, int paramInt3)
    {
        int i = 0;
        for (int j = paramInt2; j < paramInt3; j++)
            i += getCharAdvance(paramInt1, paramArrayOfByte[j]);
        return i;
    }

    protected static final int getFontAscent(int paramInt)
    {
        return fontAscent[paramInt];
    }

    /**
     * Turns each character into one glyph byte: space -1, newline -2, tab -3; letters and digits
     * go through the charRange tables, then the two escaped literals map by position through
     * entries 5 and 4, then punctuation through entry 0. A character found in none stays 0 and
     * draws as glyph 0.
     */
    protected static byte[] encodeText(String paramString)
    {
        byte[] arrayOfByte = new byte[paramString.length()];
        for (int b = 0; b < arrayOfByte.length; b++)
        {
            char c = paramString.charAt(b);
            int j = 0;
            if (c == ' ')
            {
                arrayOfByte[b] = -1;
            }
            else
            {
                if (c == '\n')
                {
                    arrayOfByte[b] = -2;
                    continue;
                }
                if (c != '\t')
                {
                    for (int i = 0; i < charRangeStarts.length; i++)
                    {
                        if ((c < charRangeStarts[i]) || (c > charRangeEnds[i]))
                            continue;
                        arrayOfByte[b] = getTextEntry(charRangeFonts[i])[(c - charRangeStarts[i])];
                        j = 1;
                        break;
                    }

                    // Tried only when no ASCII range matched; position i in the literal selects
                    // byte i of a copy of entry 5.
                    if (j == 0)
                        for (int i = 0; i < "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00b8\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff".length(); i++)
                        {
                            if (c != "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00b8\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff".charAt(i))
                                continue;
                            j = 1;
                            arrayOfByte[b] = getTextEntry(5)[i];
                            break;
                        }

                    // Same lookup for the second literal, through entry 4.
                    if (j == 0)
                        for (int i = 0; i < "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00a8\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df".length(); i++)
                        {
                            if (c != "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00a8\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df".charAt(i))
                                continue;
                            j = 1;
                            arrayOfByte[b] = getTextEntry(4)[i];
                            break;
                        }

                    if ((j != 0))
                        continue;
                    // Last table; position i selects byte i of entry 0.
                    for (int i = 0; i < "#*.:?!;,'\"`-_+=/\\([{)]}<>%$@&|~^".length(); i++)
                    {
                        if (c != "#*.:?!;,'\"`-_+=/\\([{)]}<>%$@&|~^".charAt(i))
                            continue;
                        arrayOfByte[b] = getTextEntry(0)[i];
                        break;
                    }

                    continue;
                }

                // Only a tab reaches this line.
                arrayOfByte[b] = -3;
            }
        }
        return arrayOfByte;
    }

    /**
     * Deletes only a store that can be opened; record-store errors are ignored.
     */
    protected static final void deleteStore(String paramString)
    {
        try
        {
            if (storeExists(paramString))
                RecordStore.deleteRecordStore(paramString);
        }
        catch (RecordStoreException localRecordStoreException)
        {
        }
    }

    /**
     * Opens without creating, so only an existing store gives true; it is closed again, and any
     * exception means false.
     */
    protected static final boolean storeExists(String paramString)
    {
        boolean bool = false;
        try
        {
            RecordStore localRecordStore = RecordStore.openRecordStore(paramString, false);
            bool = true;
            if (localRecordStore != null)
                localRecordStore.closeRecordStore();
        }
        catch (Exception localException)
        {
            bool = false;
        }
        return bool;
    }

    // Word-wraps a text entry into a scroll-list descriptor; line records (start, end, width) begin at index [15].
    protected static int[] layoutText(int paramInt1, int[] paramArrayOfInt, int paramInt2, int paramInt3, boolean paramBoolean)
    {
        // Width leaves 8 pixels of margin and 2 for the scroll bar, height leaves 4. Example:
        // contentRect (2,25)-(174,195) gives width 162 and height 166.
        int i = paramArrayOfInt[2] - paramArrayOfInt[0] - 8 - 2;
        int j = paramArrayOfInt[3] - paramArrayOfInt[1] - 4;

        // Header: [0] text id, [1] line count, [2] widest line, [3] line height, [4] visible
        // lines, [5]-[8] view rect, [9] scroll offset in pixels, [10] largest offset, [11]
        // background colour, [12] line anchor, [13] page-scroll flag, [14] dirty flag, [15] index
        // of the first record; records are triples.
        int[] arrayOfInt = new int[420];
        arrayOfInt[11] = paramInt3;
        arrayOfInt[0] = paramInt1;
        // Since ascent % 1 is 0, the line height is the ascent plus one; ascent 11 gives 12.
        arrayOfInt[3] = (getFontAscent(0) + (1 - getFontAscent(0) % 1));
        arrayOfInt[4] = (j / arrayOfInt[3]);
        arrayOfInt[5] = paramArrayOfInt[0];
        arrayOfInt[7] = paramArrayOfInt[2];

        // The view is trimmed to whole lines and centred in the rect. Example: height 166 at line
        // height 12 gives 13 lines, k = 78 and centre 110, so the view runs from y 32 to 188.
        int k = j / arrayOfInt[3] * arrayOfInt[3] >> 1;
        int m = paramArrayOfInt[1] + paramArrayOfInt[3] >> 1;
        arrayOfInt[6] = (m - k);
        arrayOfInt[8] = (m + k);

        arrayOfInt[12] = paramInt2;
        arrayOfInt[14] = 1;
        arrayOfInt[13] = (paramBoolean ? 1 : 0);
        arrayOfInt[15] = (15 + arrayOfInt[4] + 1);
        if (arrayOfInt[0] != -1)
        {
            // n is the next record slot, i1 the start of the current line, i2 its last space
            // (equal to i1 when none), i3 the byte being read, i4 the width so far and i5 the end
            // of the entry.
            int n = arrayOfInt[15];
            int i1 = textOffsets[arrayOfInt[0]];
            int i2 = i1;
            int i3 = i1;
            int i4 = 0;
            int i5 = textOffsets[arrayOfInt[0]] + getTextLength(arrayOfInt[0]);
            byte b1 = encodeText("%")[0];
            while (i3 < i5)
            {
                // Grows the array by doubling the space after the header, keeping the header and
                // the records already written, once fewer ints are left than the records of one
                // view's height, the most that a glyph or an object that fits the view writes.
                if (n > arrayOfInt.length - 3 * (arrayOfInt[4] + 1))
                {
                    int[] arrayOfInt2 = new int[arrayOfInt[15] + (arrayOfInt.length - arrayOfInt[15] << 1)];
                    System.arraycopy(arrayOfInt, 0, arrayOfInt2, 0, arrayOfInt.length);
                    arrayOfInt = arrayOfInt2;
                }
                byte b2 = textData[i3];
                // A marker is six bytes: "%", a type, two bytes combined as 10 * first + second
                // for the id, then a byte packed into bits 24 (the alignment) and one into bits
                // 16.
                if (b2 == b1)
                {
                    // embedded sprite ("S") or string ("F") reference
                    i3++;
                    int i6 = 10 * textData[(i3 + 1)] + textData[(i3 + 2)];
                    byte b3 = textData[i3];
                    int i7;
                    if (b3 == encodeText("S")[0])
                        i7 = charHeights[i6];
                    else
                    {
                        i7 = 0;
                        if (b3 == encodeText("F")[0])
                            i7 = getRectHeight(getStringBounds(i6, 0));
                    }
                    // One record per line-height slice of the object, holding the slice offset, so
                    // the object reserves that many rows. Example: height 30 at line height 12
                    // writes slices 0, 12 and 24; a fresh line starts after the marker.
                    for (int i8 = 0; i8 <= i7; i8 += arrayOfInt[3])
                    {
                        arrayOfInt[(n++)] = -1;
                        arrayOfInt[(n++)] = (b3 | i6 << 8 | textData[(i3 + 4)] << 16 | textData[(i3 + 3)] << 24);
                        arrayOfInt[(n++)] = i8;
                        arrayOfInt[1] += 1;
                    }
                    i4 = 0;
                    i3 += 5;
                    i1 = i3;
                    i2 = i3;
                    continue;
                }
                switch (b2)
                {
                    // The line ends at the newline, which is not part of the range, and takes the
                    // width so far.
                    case -2:
                        arrayOfInt[(n++)] = i1;
                        arrayOfInt[(n++)] = i3;
                        arrayOfInt[(n++)] = i4;
                        arrayOfInt[1] += 1;
                        arrayOfInt[2] = Math.max(arrayOfInt[2], i4);
                        i4 = 0;
                        i3++;
                        i1 = i3;
                        i2 = i3;
                        continue;
                    // A space only records a break point; its advance is still added below.
                    case -1:
                        i2 = i3;
                        break;
                }

                int i9 = getCharAdvance(0, b2);
                // On overflow the line ends at the last space and reading resumes after it; with
                // no space since the line start it ends before the current byte, which starts the
                // next line. The width is then measured over the recorded range.
                if (i4 + i9 > i)
                {
                    arrayOfInt[(n++)] = i1;
                    if (i2 == i1)
                        arrayOfInt[(n++)] = i3;
                    else
                    {
                        arrayOfInt[(n++)] = i2;
                        i3 = i2 + 1;
                    }
                    int i10 = measureText(0, textData, i1, i2 == i1 ? i3 : i2);
                    arrayOfInt[(n++)] = i10;
                    arrayOfInt[1] += 1;
                    arrayOfInt[2] = Math.max(arrayOfInt[2], i10);
                    i4 = 0;
                    i1 = i3;
                    i2 = i3;
                    continue;
                }
                i4 += i9;
                // The final line is recorded at the end of the entry; an entry ending in a newline
                // or marker adds no empty line.
                if (++i3 == i5)
                {
                    arrayOfInt[(n++)] = i1;
                    arrayOfInt[(n++)] = i3;
                    arrayOfInt[(n++)] = i4;
                    arrayOfInt[1] += 1;
                    arrayOfInt[2] = Math.max(arrayOfInt[2], i4);
                    break;
                }
            }
        }
        // Short texts get blank records before and after, top padding needing at least two free
        // rows. Example: 13 visible rows and 4 lines give 4 top and 5 bottom records, the count
        // becomes 8, and the 13 records fill exactly the rows drawScrollList reads at offset 0.
        int i6 = 0;
        if (arrayOfInt[4] - arrayOfInt[1] - 1 > 0)
            i6 = arrayOfInt[4] - arrayOfInt[1] >> 1;
        if (i6 != 0)
        {
            // pad with empty lines so short texts are centred vertically
            int i7 = 1;
            if (arrayOfInt[4] - arrayOfInt[1] - i6 > 0)
                i7 = arrayOfInt[4] - arrayOfInt[1] - i6;
            // The copied header keeps element 15, so arrayOfInt2[15] already holds the record
            // start; blank records (0, 0, 0) are empty ranges that draw nothing.
            int[] arrayOfInt2 = new int[arrayOfInt[15] + (arrayOfInt[1] + i6 + i7) * 3];
            System.arraycopy(arrayOfInt, 0, arrayOfInt2, 0, arrayOfInt[15]);
            for (int i8 = 0; i8 < i6; i8++)
                for (int i9 = 0; i9 < 3; i9++)
                    arrayOfInt2[(arrayOfInt2[15] + i8 * 3 + i9)] = 0;
            System.arraycopy(arrayOfInt, arrayOfInt[15], arrayOfInt2, arrayOfInt2[15] + i6 * 3, arrayOfInt[1] * 3);
            int i10 = arrayOfInt2[15] + (i6 + arrayOfInt2[1]) * 3;
            for (int i8 = 0; i8 < i7; i8++)
                for (int i9 = 0; i9 < 3; i9++)
                    arrayOfInt2[(i10 + i8 * 3 + i9)] = 0;
            arrayOfInt2[1] += i6;
            arrayOfInt = arrayOfInt2;
        }
        // Largest offset in pixels, 0 when the text fits. Example: 20 lines, 13 visible, line
        // height 12 gives 84.
        arrayOfInt[10] = Math.max(0, (arrayOfInt[1] - arrayOfInt[4]) * arrayOfInt[3]);
        return arrayOfInt;
    }

    /**
     * A pending speed marks the list dirty and decays by one; only at speed 0 is a new press of
     * group 4 or 10 taken and consumed. The step is one line, or visible-1 lines when element 13
     * is 1, clamped to 0..element 10. Example: line height 12, 13 visible, paged: 144. The dirty
     * flag is set on the next call, so the moved view is drawn a frame later.
     */
    protected static final void updateScroll(int[] paramArrayOfInt)
    {
        if (paramArrayOfInt == null)
            return;
        if (scrollSpeed != 0)
        {
            paramArrayOfInt[14] = 1;
            requestRedraw();
            scrollSpeed -= sign(scrollSpeed);
        }
        if (Math.abs(scrollSpeed) <= 0)
        {
            if (keysDown[4])
            {
                scrollSpeed = 1;
                keysDown[4] = false;
            }
            else if (keysDown[10])
            {
                scrollSpeed = -1;
                keysDown[10] = false;
            }
        }

        int i = paramArrayOfInt[3];
        int j = 1;
        if (paramArrayOfInt[13] == 1)
            j = paramArrayOfInt[4] - 1;
        int k = i * j;

        if (scrollSpeed > 0 && paramArrayOfInt[9] > 0)
        {
            int n = paramArrayOfInt[9];
            int m = 0;
            if (scrollSpeed > 0)
                m = k;
            paramArrayOfInt[9] = (short)Math.max(0, n - m);
        }
        if (scrollSpeed < 0 && paramArrayOfInt[9] < paramArrayOfInt[10])
        {
            int m = paramArrayOfInt[10];
            int n = paramArrayOfInt[9];
            int i1 = 0;
            if (scrollSpeed < 0)
                i1 = -k;
            paramArrayOfInt[9] = (short)Math.min(m, n - i1);
        }
    }

    protected static final void drawScrollList(Graphics paramGraphics, int[] paramArrayOfInt)
    {
        if (paramArrayOfInt == null)
            return;
        if ((paramArrayOfInt[14] != 1) && (!SpriteScreen.fullRedraw))
            return;
        if (paramArrayOfInt[0] != -1)
        {
            int[] arrayOfInt = makeRect(paramArrayOfInt[5], paramArrayOfInt[6], paramArrayOfInt[7], paramArrayOfInt[8]);
            setClipRect(paramGraphics, arrayOfInt);

            paramGraphics.setColor(paramArrayOfInt[11]);
            paramGraphics.fillRect(0, 0, 176, 208);
            for (int i = 0; i < paramArrayOfInt[4]; i++)
            {
                int j = paramArrayOfInt[9] / paramArrayOfInt[3] + i;
                j = j * 3 + paramArrayOfInt[15];
                int k = paramArrayOfInt[j];
                int m = paramArrayOfInt[(j + 1)];
                int n = paramArrayOfInt[(j + 2)];
                int i1 = paramArrayOfInt[5] - getAlignX(paramArrayOfInt[7] - paramArrayOfInt[5] - n, paramArrayOfInt[12]);
                int i2 = paramArrayOfInt[6] + i * paramArrayOfInt[3] - paramArrayOfInt[9] % paramArrayOfInt[3] + getAlignY(paramArrayOfInt[3], paramArrayOfInt[12]);
                // Each row of an object draws the whole object, placed by its slice offset, so
                // every visible row lands it at the same y and it still shows when partly
                // scrolled; "L" aligns it to the left edge + 1, "R" to the right edge - 3,
                // anything else centres it.
                if (k == -1)
                {
                    int i3 = m >> 8 & 0xFF;
                    int i4 = m >> 16 & 0xFF;
                    int i5 = m & 0xFF;
                    int i6 = m >> 24 & 0xFF;
                    int i7 = i6 == encodeText("L")[0] ? 4 : i6 == encodeText("R")[0] ? 8 : 1;
                    int i8 = i7 == 4 ? paramArrayOfInt[5] + 1 : i7 == 8 ? paramArrayOfInt[7] - 1 - 2 : paramArrayOfInt[5] + paramArrayOfInt[7] >> 1;
                    int i9 = i2 + 1 - n;
                    if (i5 == encodeText("S")[0])
                        drawSpriteById(paramGraphics, i3, i8, i9, 0x10 | i7, arrayOfInt);
                    else if (i5 == encodeText("F")[0])
                    {
                        drawStringRun(paramGraphics, i3, i8, i9, 0, 0x10 | i7, arrayOfInt);
                        // When the value in bits 16 is below 10, text entry 59 + that value is
                        // drawn centred on the string's box; the half-width shift for left or
                        // right alignment keeps it at the box centre.
                        if (i4 < 10)
                        {
                            int[] i10 = getStringBounds(i3, 0);
                            int i11 = 59 + i4;
                            int i12;
                            if (i7 == 4)
                                i12 = getRectWidth(i10) >> 1;
                            else
                            {
                                i12 = 0;
                                if (i7 == 8)
                                    i12 = -getRectWidth(i10) >> 1;
                            }
                            int i13 = i9 + (getRectHeight(i10) >> 1);
                            drawStringById(paramGraphics, 0, i11, i8 + i12, i13, 0x3, arrayOfInt);
                        }
                    }
                }
                else
                    drawEncodedText(paramGraphics, 0, textData, k, m, i1, i2, 0, arrayOfInt);
            }

            // The bar is 2 pixels wide along the view's right edge; total and visible sizes are
            // given in pixels.
            drawScrollBar(paramGraphics, makeRect(paramArrayOfInt[7] - 2, paramArrayOfInt[6], paramArrayOfInt[7], paramArrayOfInt[8]), paramArrayOfInt[1] * paramArrayOfInt[3], paramArrayOfInt[4] * paramArrayOfInt[3], paramArrayOfInt[9]);
            paramArrayOfInt[14] = 0;
        }
    }

    protected static final boolean isSoundOn()
    {
        return SoundPlayer.isEnabled();
    }

    /**
     * Whatever is playing stops before the setting changes.
     */
    protected static final void setSoundOn(boolean paramBoolean)
    {
        SoundPlayer.stopCurrent();
        SoundPlayer.setEnabled(paramBoolean);
    }

    /**
     * The slot must exist: 3 from the constructor, the others from loading step 4.
     */
    protected static final void playSound(int paramInt)
    {
        currentSound = (byte)paramInt;
        sounds[currentSound].play();
    }

    protected static boolean isVibrationEnabled()
    {
        return vibrationEnabled;
    }

    protected static void setVibrationEnabled(boolean paramBoolean)
    {
        vibrationEnabled = paramBoolean;
    }

    /**
     * When enabled, restarts vibration at level 100 for 150 ms; any exception from the device
     * calls is swallowed.
     */
    protected static void vibrate()
    {
        try
        {
            if (vibrationEnabled)
            {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(100, 150L);
            }
        }
        catch (Exception localException)
        {
        }
    }

    /**
     * A pack holds an int count, count + 1 int offsets, then count entries whose lengths are the
     * offset differences. Example: offsets 0, 10, 25 give entries of 10 and 15 bytes. Ids from 3
     * up are ignored, and a failure is logged with the pack's arrays possibly only partly set.
     */
    public static final void loadPack(int paramInt)
    {
        if (paramInt >= 3)
            return;
        try
        {
            DataInputStream localDataInputStream = openResource("pack" + paramInt + ".res");
            int i = localDataInputStream.readInt();

            System.out.println("pack: " + paramInt + ", _PackTotalNumber: " + i);
            packOffsets[paramInt] = readInts(localDataInputStream, i + 1);
            packData[paramInt] = new byte[i][];
            for (int j = 0; j < i; j++)
                packData[paramInt][j] = readBytes(localDataInputStream, packOffsets[paramInt][(j + 1)] - packOffsets[paramInt][j]);

            localDataInputStream.close();
            return;
        }
        catch (Exception localException)
        {
            System.out.println("pack: " + paramInt + ", e: " + localException.toString());
        }
    }

    /**
     * Slot 3 is filled here, so it exists as soon as the canvas does, before the other slots are
     * made in loading step 4.
     */
    public GameCanvas2()
    {
        sounds[3] = new SoundPlayer("/snd3.mid", 0, 0, 0);
    }
}
