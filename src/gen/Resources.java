/*
 * Generates the binary resource files the game loads and writes them into the folder named by the
 * first argument. main calls one writer per kind of resource. Each writer builds its bytes in
 * memory, through a DataOutputStream where it needs multi-byte values, so those are big-endian,
 * and then passes them to write, which resolves the name against out. The static tables feed the
 * writers: TEXTS goes to texts, UNIT_BASE and UNIT_FRAMES to the composites in chars, and
 * MAP_WIDTH, BAND_TOP and OBJECTS to packs. menus fills MENUS[4] before writing, so running it
 * changes MENUS.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources (see GameCanvas2.loadResources and GameScreen.loadLevel) into the
 * folder given as the only argument. The build runs it before compiling. The art is blank
 * placeholders: each image is one flat colour.
 */
public class Resources
{
    /**
     * Output folder, set by main before any writer runs; write resolves every file name against
     * it.
     */
    static File out;

    // Glyphs: 0..9 digits, 10..35 A..Z, 36..61 a..z, 62..94 the signs in encodeText's order.
    static final String SIGNS = "#*.:?!;,'\"`-_+=/\\([{)]}<>%$@&|~^";

    // The name keyboard's pages end with these seven signs after the letters.
    static final String KEYBOARD_SIGNS = ".-!?'&:";

    /**
     * Glyph count written at the head of each font definition; fonts emits this many x, y and
     * width entries per font.
     */
    static final int GLYPHS = 95;

    // Texts by id; ids 0..5 are the glyph maps, made in main.
    static final String[] TEXTS = new String[83];

    /**
     * Fills ids 6..82; ids 0..5 stay null because texts builds those entries from the glyph tables
     * instead. Every string here may use only space, newline, digits, ASCII letters and SIGNS
     * characters, or glyph throws IllegalArgumentException while texts runs.
     */
    static
    {
        TEXTS[6] = "Continue";
        TEXTS[7] = "New game";
        TEXTS[8] = "High scores";
        TEXTS[9] = "Options";
        TEXTS[10] = "Help";
        TEXTS[11] = "About";
        TEXTS[12] = "Game over";
        TEXTS[13] = "Exit";
        TEXTS[14] = "Select";
        TEXTS[15] = "Back";
        TEXTS[16] = "Reset";
        TEXTS[17] = "Save";
        TEXTS[18] = "Change";
        TEXTS[19] = "Start";
        TEXTS[20] = "Next";
        TEXTS[21] = "Your name";
        TEXTS[22] = "Results";
        TEXTS[23] = "Street fighting on your phone.\n\nVersion 1.0\n\nAll art here is a placeholder: every picture is one flat colour.";
        TEXTS[24] = "Difficulty";
        TEXTS[25] = "Sound";
        TEXTS[26] = "Easy";
        TEXTS[27] = "Normal";
        TEXTS[28] = "Yes";
        TEXTS[29] = "No";
        TEXTS[30] = "Hard";
        TEXTS[31] = "On";
        TEXTS[32] = "Off";
        TEXTS[33] = "OK";
        TEXTS[34] = "Controls";
        TEXTS[35] = "Retry";
        TEXTS[36] = "Items";
        TEXTS[37] = "Player";
        TEXTS[38] = "Level won!";
        TEXTS[39] = "2, 4, 6, 8: move\n3: punch\n5: shoot\n7: jump\n0: guard, while held\nRight soft key: quit\n\nIn the menus 2 and 8 move, 5 or the left soft key selects and the right soft key goes back.\n\nA fallen foe may drop an item. Walk over it to take it.";
        TEXTS[40] = "Quit game?";
        TEXTS[41] = "Please wait";
        TEXTS[42] = "The door needs six time bonuses.";
        // The % sequences go through encode like any other text, so % and the letters and digits
        // after it become ordinary glyph indices in the file.
        TEXTS[43] = "%S24Lx\nGun: lets you shoot.\n%S25Lx\nAmmo: one more shot, up to 9.\n%S26Lx\nPower: harder punches.\n%S20Lx\nTime bonus: 25 s more.\n%S27Lx\nKey: three open the way.\n%F32L3";
        TEXTS[44] = "The duel";
        TEXTS[45] = "Night road";
        TEXTS[46] = "Side streets";
        TEXTS[47] = "Last stand";
        TEXTS[48] = "The keys";
        TEXTS[49] = "Harbour";
        TEXTS[50] = "Rooftops";
        TEXTS[51] = "Score";
        TEXTS[52] = "Level lost";
        TEXTS[53] = "Pause";
        TEXTS[54] = "Round over";
        TEXTS[55] = "Nothing can hurt you now.";
        TEXTS[56] = "Levels unlocked.";
        TEXTS[57] = "Enter the door?";
        TEXTS[58] = "Leave through the door?";
        TEXTS[59] = "Boss";
        TEXTS[60] = "Master";
        TEXTS[61] = "Nova";
        TEXTS[62] = "Jet";
        TEXTS[63] = "Blade";
        TEXTS[64] = "Rook";
        TEXTS[65] = "Vex";
        TEXTS[66] = "Ace";
        TEXTS[67] = "On to the next part!";
        TEXTS[68] = "Face the master in rounds of 30 seconds. Last three rounds and leave him under half health.";
        TEXTS[69] = "Thugs block the road. Beat them all, then walk off to the right.";
        TEXTS[70] = "Doors lead to side streets: press up at a door. Bring six time bonuses to the last door.";
        TEXTS[71] = "They keep coming. Hold out for two minutes.";
        TEXTS[72] = "Beat the three guards, take their keys and go right.";
        TEXTS[73] = "Fight your way through the harbour.";
        TEXTS[74] = "The last fight. Reach the far end of the rooftops.";
        TEXTS[75] = "You won the duel.";
        TEXTS[76] = "The road is clear.";
        TEXTS[77] = "You found the way out.";
        TEXTS[78] = "You held out.";
        TEXTS[79] = "The keys opened the way.";
        TEXTS[80] = "The harbour is yours.";
        TEXTS[81] = "You beat them all!";
        // An empty entry still takes an offset slot in text0.str, with equal start and end
        // offsets.
        TEXTS[82] = "";
    }

    // Per state 0..9: title, left and right soft key texts, target on fire, target on the right
    // key, menu index.
    static final int[] MENU_DATA = {
        -1, 14, -1, -1, -1, 0,
        8, 16, 15, -1, 0, -1,
        21, 14, 17, -1, 1, -1,
        10, 14, 15, 5, 0, 3,
        9, 18, 15, -1, 0, 2,
        -1, -1, 15, -1, 3, -1,
        6, 14, 15, 7, 0, 4,
        -1, 19, 15, -2, 0, -1,
        22, 20, -1, 7, -1, -1,
        11, -1, 15, -1, 0, -1};

    /**
     * Menu contents by menu index, written in this order by menus, each as a length and then one
     * signed byte per value, so -1 and -9 go out as single bytes. Slot 4 stays null until menus
     * fills it, and the write loop reads every slot's length.
     */
    static final int[][] MENUS = {
        {6, 6, 7, 7, 8, 1, 9, 4, 10, 3, 11, 9, 13, -9},
        {7, 7, 8, 1, 9, 4, 10, 3, 11, 9, 13, -9},
        {24, -1, 25, -1},
        {34, 39, 36, 43},
        null,
        {26, 27, 30},
        {31, 32}};

    // Sheet colours, 0..14.
    static final int[] COLOURS = {0x203060, 0xE08020, 0x30A040, 0xF0F0F0, 0xF0E040, 0x705030, 0x303848,
        0x506070, 0x604830, 0x405060, 0x384858, 0x283040, 0x504040, 0xD03030, 0xA02070};

    // GameScreen.unitStats column 6 and unitFrames, for the fighters' frames.
    static final int[] UNIT_BASE = {8, 28, 50, 62, 76, 131, 18, 91, 104, 118, 42};

    /**
     * Per fighter type, eight pairs of first frame and frame count; a first frame of -1 marks an
     * action the type lacks. chars reads pair 2 (indices 4 and 5) for the punch frames and pair 3
     * (6 and 7) for the fall. Type 0 gives pairs (0,4), (4,1), (4,4) and (8,2), so its last frame
     * is 8 + 2 - 1 = 9.
     */
    static final int[][] UNIT_FRAMES = {
        {0, 4, 4, 1, 4, 4, 8, 2, -1, 0, -1, 0, -1, 0, 4, 1},
        {0, 4, 4, 1, 5, 3, 12, 2, 11, 1, -1, 0, 8, 3, 4, 1},
        {0, 4, 4, 1, 4, 2, 9, 3, -1, 0, 6, 3, -1, 0, 4, 1},
        {0, 4, 4, 1, 5, 3, 12, 2, 11, 1, -1, 0, 8, 3, 4, 1},
        {0, 4, 4, 1, 5, 5, 13, 2, -1, 0, -1, 0, 10, 3, 4, 1},
        {0, 4, 4, 1, 5, 5, 13, 2, -1, 0, -1, 0, 10, 3, 4, 1},
        {0, 4, 4, 1, 4, 4, 8, 2, -1, 0, -1, 0, -1, 0, 4, 1},
        {0, 4, 4, 1, 5, 3, 11, 2, -1, 0, -1, 0, 8, 3, 4, 1},
        {0, 4, 4, 1, 5, 3, 12, 2, -1, 0, -1, 0, 9, 3, 4, 1},
        {0, 4, 4, 1, 5, 3, 11, 2, -1, 0, -1, 0, 8, 3, 4, 1},
        {0, 2, 1, 1, 1, 2, 2, 6, -1, 0, -1, 0, -1, 0, 1, 1}};

    // Map width in tiles and walkable band top (levelStats column 6) of levels 0..10.
    static final int[] MAP_WIDTH = {11, 48, 64, 24, 40, 40, 40, 40, 24, 24, 24};

    /**
     * Rows above this one are blocked in packs; level 5's value of 5 leaves rows 5..10 of its 11
     * open.
     */
    static final int[] BAND_TOP = {7, 7, 7, 6, 7, 5, 6, 6, 7, 7, 7};

    // Objects of levels 0..10: id, x, y. Ids 44 + type are fighters.
    static final int[][] OBJECTS = {
        {},
        {51, 320, 156, 52, 440, 150, 53, 560, 160, 1, 150, 90, 2, 260, 108, 8, 380, 108, 5, 500, 108},
        {22, 120, 156, 22, 280, 156, 22, 440, 156, 22, 600, 156, 22, 760, 156, 22, 960, 156},
        {},
        {51, 250, 156, 52, 380, 150, 53, 500, 160},
        {51, 300, 156, 53, 480, 160},
        {52, 280, 150, 53, 420, 160, 51, 560, 156},
        {51, 300, 156, 52, 480, 150},
        {22, 40, 156, 20, 200, 156, 21, 300, 156},
        {22, 150, 156, 20, 60, 156, 21, 300, 156},
        {22, 330, 156, 20, 100, 156, 21, 200, 156}};

    /**
     * args[0] must name the output folder; mkdirs creates it and any missing parents.
     */
    public static void main(String[] args) throws IOException
    {
        out = new File(args[0]);
        out.mkdirs();
        images();
        chars();
        fonts();
        texts();
        menus();
        keys();
        packs();
        sounds();
    }

    /**
     * Writes 0.png to 14.png, one per sizes entry, each filled with the COLOURS value of the same
     * index, so sizes and COLOURS must keep the same length.
     */
    static void images() throws IOException
    {
        int[][] sizes = {{176, 208}, {176, 66}, {256, 192}, {112, 96}, {128, 84}, {64, 48}, {64, 48}, {64, 48},
            {64, 48}, {64, 48}, {64, 48}, {64, 48}, {64, 48}, {300, 48}, {300, 48}};
        for (int i = 0; i < sizes.length; i++)
        {
            // TYPE_INT_RGB has no alpha, so every PNG is opaque.
            BufferedImage image = new BufferedImage(sizes[i][0], sizes[i][1], BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(COLOURS[i]));
            g.fillRect(0, 0, sizes[i][0], sizes[i][1]);
            ImageIO.write(image, "png", new File(out, i + ".png"));
        }
    }

    /**
     * Builds chars.img from two tables: parts, which are rectangles on the sheet images, and
     * composites, which are lists of parts drawn at offsets. Both are written column by column
     * rather than record by record.
     */
    static void chars() throws IOException
    {
        // Parts: sheet, x, y, width, height. Unused ids are empty parts on sheet 14, the highest.
        int n = 234;
        int[][] parts = new int[n][];
        for (int i = 0; i < n; i++)
            parts[i] = new int[] {14, 0, 0, 0, 0};
        parts[0] = new int[] {1, 0, 0, 120, 20};
        parts[1] = new int[] {1, 0, 20, 176, 6};
        // Four 10 px strips below parts 0 and 1; part 34 starts at y 56 and ends at 66, the full
        // height of sheet 1.
        for (int i = 31; i <= 34; i++)
            parts[i] = new int[] {1, 0, 26 + (i - 31) * 10, 176, 10};
        // Sheet 2: scenery, items and HUD in 32 px cells.
        for (int i = 2; i <= 30; i++)
            parts[i] = new int[] {2, (i % 8) * 32, (i / 8) * 32, 16, 16};
        // Runs after the 16 px loop and overwrites parts 19..27 with 12 px squares; the single
        // assignments below then overwrite 22, 28, 29 and 30 again. Reordering these steps changes
        // the final sizes.
        for (int i = 19; i <= 27; i++)
            parts[i] = new int[] {2, (i % 8) * 32, (i / 8) * 32, 12, 12};
        // Cell 22 lies at x (22 % 8) * 32 = 192 and y (22 / 8) * 32 = 64.
        parts[22] = new int[] {2, (22 % 8) * 32, (22 / 8) * 32, 20, 28};
        // y 128 is below the last 32 px cell row used, row 3 at y 96..127, so these bars do not
        // overlap any cell.
        parts[28] = new int[] {2, 0, 128, 60, 3};
        parts[29] = new int[] {2, 64, 128, 60, 3};
        parts[30] = new int[] {2, (30 % 8) * 32, (30 / 8) * 32, 6, 6};
        // Menu highlight bars.
        parts[35] = new int[] {2, 0, 136, 160, 18};
        // Parts 35..37 share one origin and differ only in width and height.
        parts[36] = new int[] {2, 0, 136, 168, 18};
        parts[37] = new int[] {2, 0, 136, 160, 37};
        // Sheet 13: a standing body per fighter type, a fallen body and the weapon.
        for (int t = 0; t < 11; t++)
            parts[43 + t] = new int[] {13, t * 24, 0, 20, 32};
        // The fallen body sits at y 34, below the 32 px standing bodies; the eleven bodies span x
        // 0..260 of the 300 px sheet.
        parts[54] = new int[] {13, 0, 34, 32, 10};
        parts[233] = new int[] {13, 40, 34, 12, 6};

        // Composites: lists of part, dx, dy.
        int[][] composites = new int[146][];
        // Unused composites stay empty, so each still writes just its terminators.
        for (int i = 0; i < composites.length; i++)
            composites[i] = new int[0];
        composites[0] = new int[] {5, -8, -16, 6, -8, -32};
        composites[1] = new int[] {12, -8, -16};
        composites[2] = new int[] {13, -8, -14};
        composites[4] = new int[] {35, 0, 0};
        composites[5] = new int[] {36, 0, 0};
        composites[6] = new int[] {37, 0, 0};
        for (int t = 0; t < 11; t++)
        {
            int[] frames = UNIT_FRAMES[t];
            // last becomes the highest frame index any present action uses.
            int last = 0;
            for (int a = 0; a < 8; a++)
                if (frames[a << 1] >= 0)
                    last = Math.max(last, frames[a << 1] + frames[(a << 1) + 1] - 1);
            // The frame ranges tile ids 8..145 with no overlap. For example, type 5 starts at 131
            // with last frame 14, reaching 145, the final id of the 146.
            for (int f = 0; f <= last; f++)
            {
                // Punch frames of action 2 past its recovery frames hold the weapon in front.
                int firstPunch = frames[4] + (t == 4 || t == 5 ? 2 : 1);
                boolean punch = f >= firstPunch && f < frames[4] + frames[5];
                // Only the final frame of the fall action uses the fallen body: 9 for type 0, from
                // pair (8,2).
                boolean fallen = f == frames[6] + frames[7] - 1;
                // Tested before punch, so a frame in both ranges still shows the fallen body.
                if (fallen)
                    composites[UNIT_BASE[t] + f] = new int[] {54, -16, -10};
                else if (punch)
                    composites[UNIT_BASE[t] + f] = new int[] {43 + t, -10, -32, 233, 6, -22};
                else
                    composites[UNIT_BASE[t] + f] = new int[] {43 + t, -10, -32};
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Layout: part count, one byte of sheet per part, then four columns of shorts (x, y,
        // width, height).
        data.writeShort(n);
        for (int i = 0; i < n; i++)
            data.writeByte(parts[i][0]);
        for (int c = 1; c < 5; c++)
            for (int i = 0; i < n; i++)
                data.writeShort(parts[i][c]);
        data.writeShort(composites.length);
        // m counts entry slots, including one terminator slot per composite, so composite 0 with
        // two parts takes slots 0..2 and composite 1 starts at 3.
        int m = 0;
        for (int i = 0; i < composites.length; i++)
        {
            data.writeShort(m);
            m += composites[i].length / 3 + 1;
        }
        // Total slot count, so the slots of composite i run from its start to the next start.
        data.writeShort(m);
        // Three passes over all composites: part ids as shorts ending in -1, then dx bytes ending
        // in 0, then dy bytes ending in 0. Offsets are written as single bytes, so they must stay
        // within -128..127.
        for (int field = 0; field < 3; field++)
            for (int i = 0; i < composites.length; i++)
            {
                for (int j = 0; j < composites[i].length; j += 3)
                {
                    if (field == 0)
                        data.writeShort(composites[i][j]);
                    else
                        data.writeByte(composites[i][j + field]);
                }
                if (field == 0)
                    data.writeShort(-1);
                else
                    data.writeByte(0);
            }
        write("chars.img", bytes);
    }

    /**
     * Writes fnt0.def and fnt1.def: the glyph count, then one-byte x, y and width columns for a
     * grid of 16 cells per row, then three metrics.
     */
    static void fonts() throws IOException
    {
        // Font 0 has 7 x 16 cells, tall enough that the high-score table scrolls; font 1, for
        // titles, 8 x 14. Sixteen to a row.
        int[][] cells = {{7, 16}, {8, 14}};
        for (int f = 0; f < 2; f++)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte(GLYPHS);
            for (int i = 0; i < GLYPHS; i++)
                data.writeByte((i % 16) * cells[f][0]);
            for (int i = 0; i < GLYPHS; i++)
                data.writeByte((i / 16) * cells[f][1]);
            for (int i = 0; i < GLYPHS; i++)
                data.writeByte(cells[f][0]);
            // Ascent, space width, letter spacing.
            data.writeByte(cells[f][1]);
            data.writeByte(4);
            data.writeByte(1);
            write("fnt" + f + ".def", bytes);
        }
    }

    /**
     * Digits map to 0..9, capitals to 10..35 ('Z' gives 35), small letters to 36..61, and SIGNS
     * characters to 62 plus their position ('#' gives 62). Space and newline get -1 and -2. Any
     * other character, such as an accented letter or a tab, throws.
     */
    static byte glyph(char c)
    {
        if (c == ' ')
            return -1;
        if (c == '\n')
            return -2;
        if (c >= '0' && c <= '9')
            return (byte)(c - '0');
        if (c >= 'A' && c <= 'Z')
            return (byte)(10 + c - 'A');
        if (c >= 'a' && c <= 'z')
            return (byte)(36 + c - 'a');
        int i = SIGNS.indexOf(c);
        if (i < 0)
            throw new IllegalArgumentException("no glyph for " + c);
        return (byte)(62 + i);
    }

    /**
     * Each char becomes one byte, so the result is exactly as long as the text; the first unmapped
     * character ends the call with glyph's exception.
     */
    static byte[] encode(String text)
    {
        byte[] result = new byte[text.length()];
        for (int i = 0; i < result.length; i++)
            result[i] = glyph(text.charAt(i));
        return result;
    }

    /**
     * Writes text0.str: the entry count as a short, a short start offset per entry, the end
     * offset, then all entries back to back.
     */
    static void texts() throws IOException
    {
        byte[][] entries = new byte[TEXTS.length][];
        // Lists the sign glyphs directly, the same indices glyph gives each SIGNS character.
        entries[0] = new byte[SIGNS.length()];
        for (int i = 0; i < SIGNS.length(); i++)
            entries[0][i] = (byte)(62 + i);
        entries[1] = encode("0123456789");
        entries[2] = encode("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        entries[3] = encode("abcdefghijklmnopqrstuvwxyz");
        // The name keyboard's pages, which also stand for the accented letters.
        entries[4] = encode("ABCDEFGHIJKLMNOPQRSTUVWXYZ" + KEYBOARD_SIGNS);
        entries[5] = encode("abcdefghijklmnopqrstuvwxyz" + KEYBOARD_SIGNS);
        // Starts at 6 so the null slots 0..5 of TEXTS are never encoded.
        for (int i = 6; i < TEXTS.length; i++)
            entries[i] = encode(TEXTS[i]);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(entries.length);
        int offset = 0;
        for (int i = 0; i < entries.length; i++)
        {
            // Entry 0 holds the 32 signs and entry 1 the 10 digits, so entry 1 starts at 32 and
            // entry 2 at 42.
            data.writeShort(offset);
            offset += entries[i].length;
        }
        data.writeShort(offset);
        for (int i = 0; i < entries.length; i++)
            data.write(entries[i]);
        write("text0.str", bytes);
    }

    static void menus() throws IOException
    {
        // Each level gets its name text (44 + level) and the Score text (51), each followed by -1.
        // Level 6 gets 50, -1, 51, -1.
        MENUS[4] = new int[4 * 7];
        for (int level = 0; level < 7; level++)
        {
            MENUS[4][level * 4] = 44 + level;
            MENUS[4][level * 4 + 1] = -1;
            MENUS[4][level * 4 + 2] = 51;
            MENUS[4][level * 4 + 3] = -1;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The length goes out as a short and the values as signed bytes; the same pattern follows
        // for each menu.
        data.writeShort(MENU_DATA.length);
        for (int i = 0; i < MENU_DATA.length; i++)
            data.writeByte(MENU_DATA[i]);
        for (int i = 0; i < MENUS.length; i++)
        {
            data.writeShort(MENUS[i].length);
            for (int j = 0; j < MENUS[i].length; j++)
                data.writeByte(MENUS[i][j]);
        }
        write("menu.def", bytes);
    }

    /**
     * Writes s40.key as raw bytes in groups of three: a key code, a second code and a 0. Digits 2,
     * 4, 5, 6 and 8 carry the up, left, fire, right and down codes as their second code.
     * ByteArrayOutputStream.write keeps only the low eight bits, so -6 is stored as 0xFA.
     */
    static void keys() throws IOException
    {
        // MicroEmulator's key codes: soft keys -6, -7; fire -5; up -1, down -2, left -3,
        // right -4; digits 48..57, * 42, # 35.
        int[] groups = {-6, 0, 0, -7, 0, 0, 0, 0, 0, 49, 0, 0, 50, -1, 0, 51, 0, 0, 52, -3, 0, 53, -5, 0,
            54, -4, 0, 55, 0, 0, 56, -2, 0, 57, 0, 0, 42, 0, 0, 48, 0, 0, 35, 0, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < groups.length; i++)
            bytes.write(groups[i]);
        write("s40.key", bytes);
    }

    /**
     * Builds three packs, with one entry per level for maps and objects and one per tile set, and
     * writes each through pack.
     */
    static void packs() throws IOException
    {
        byte[][] maps = new byte[11][];
        byte[][] objects = new byte[11][];
        for (int level = 0; level < 11; level++)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            int width = MAP_WIDTH[level];
            // A map is its width, its height of 11, then rows of one tile byte per column. Level 1
            // takes 4 + 11 * 48 = 532 bytes.
            data.writeShort(width);
            data.writeShort(11);
            // Tile 0 blocks and 11 passes in every tile set. Level 1 has a block inside its band.
            for (int y = 0; y < 11; y++)
                for (int x = 0; x < width; x++)
                {
                    // && binds tighter than ||, so the extra block applies only to level 1, at
                    // columns 12..13 and rows 7..8.
                    boolean block = y < BAND_TOP[level] || level == 1 && (x == 12 || x == 13) && y >= 7 && y <= 8;
                    data.writeByte(block ? 0 : 11);
                }
            maps[level] = bytes.toByteArray();

            bytes = new ByteArrayOutputStream();
            data = new DataOutputStream(bytes);
            // Object triples go out as shorts; levels 0 and 3 have none and get zero-length
            // entries.
            for (int i = 0; i < OBJECTS[level].length; i++)
                data.writeShort(OBJECTS[level][i]);
            objects[level] = bytes.toByteArray();
        }
        // A tile set is a count byte of 12, then twelve x bytes and twelve y bytes; tile 5 sits at
        // (16, 16).
        byte[][] tiles = new byte[8][];
        for (int set = 0; set < 8; set++)
        {
            // Twelve 16 px tiles, four to a row on the set's image.
            tiles[set] = new byte[1 + 24];
            tiles[set][0] = 12;
            for (int i = 0; i < 12; i++)
            {
                tiles[set][1 + i] = (byte)((i % 4) * 16);
                tiles[set][13 + i] = (byte)((i / 4) * 16);
            }
        }
        pack("pack0.res", maps);
        pack("pack1.res", objects);
        pack("pack2.res", tiles);
    }

    /**
     * Same layout as text0.str, but the count and offsets are ints: count, a start offset per
     * entry, the total, then the data. Entry 1 of pack1.res holds 21 values, so it takes 42 bytes.
     */
    static void pack(String name, byte[][] entries) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(entries.length);
        int offset = 0;
        for (int i = 0; i < entries.length; i++)
        {
            data.writeInt(offset);
            offset += entries[i].length;
        }
        data.writeInt(offset);
        for (int i = 0; i < entries.length; i++)
            data.write(entries[i]);
        write(name, bytes);
    }

    /**
     * Writes six AMR files that hold only the header line, and two identical MIDI files.
     */
    static void sounds() throws IOException
    {
        // Silent clips: an AMR header with no frames, and a MIDI file with one empty track.
        String[] amr = {"snd0.amr", "snd1.amr", "snd2.amr", "snd5.amr", "snd6.amr", "snd7.amr"};
        for (int i = 0; i < amr.length; i++)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write("#!AMR\n".getBytes("US-ASCII"));
            write(amr[i], bytes);
        }
        // A standard MIDI header with a 6-byte body (format 0, one track, 96 ticks per quarter),
        // then a 4-byte track: delta time 0 and the end-of-track event FF 2F 00.
        int[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, 0xFF, 0x2F, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < midi.length; i++)
            bytes.write(midi[i]);
        write("snd3.mid", bytes);
        // writeTo leaves the buffer intact, so the same bytes go to both files.
        write("snd4.mid", bytes);
    }

    /**
     * Replaces any existing file of the same name in out.
     */
    static void write(String name, ByteArrayOutputStream bytes) throws IOException
    {
        FileOutputStream file = new FileOutputStream(new File(out, name));
        bytes.writeTo(file);
        file.close();
    }
}
