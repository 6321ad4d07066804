import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Menu, high score and name entry screens.
 */
public final class GameCanvas extends SpriteScreen {
	
	private static GameCanvas instance = null;
	
	/** Layout of the current stat text. */
	private static int[] pageLayout=null;
	
	/** Layout state of the current screen. */
	private static short[] layout=null;
	
	/** The name being entered. */
	private static byte[] nameBuffer=null;
	
	/** The characters of the entry keyboard. */
	private static byte[] board=null;
	
	/** Menu entries as pairs of text id and target state. */
	protected static byte[][] menus=null;
	
	/** Text ids of the option values. */
	protected static byte[][] options=null;
	
	/** The settings. */
	protected static short difficulty=1, stage=0, level=stage, playerType=-1, mainMenu=1;
	
	/** The scores table. */
	protected static short[] scoreOffsets=new short[11], scores=new short[10];
	
	/** The score names table. */
	protected static byte[] scoreText=new byte[10*6];
	
	/** Screen data per state: title, soft key labels, transitions and menu index. */
	protected static byte[] menuData=null;
	
	/** Row of the new high score, or -1. */
	protected static byte highlightRow=-1;
	
	/** The saved value pairs. */
	protected static short[][] settingValues=new short[7][2];
	
	/** The text of the menu cells. */
	protected static byte[][][] cellTexts=new byte[5][][];
	
	/** The menu layouts. */
	protected static short[][] cellLayout=new short[5][];
	
	/** Whether the opening sound has been played. */
	private static boolean initialized=false;

	/**
	 * Retrieves the singleton menu screen.
	 *
	 * @return the menu screen instance
	 */
	public static final SpriteScreen getInstance() {
		return (instance==null) ? (instance=new GameCanvas()): instance;
	}
	
	public final void popupClosed() {
		switch (pendingSelection) {
		case 0: loadSettings();
			return;
		case 1: saveSettings();
			return;
		case 2: saveSettings();
			Midlet.instance.destroyApp(false);
			return;
		case 3: saveHighScores();
			return;
		case 4: loadHighScores();
			return;
		case 5: pageLayout=layoutText((state==5)? menus[3][(cellLayout[3][1]<<1)+1]: ((state==9)? 23: ((state==7)? 68+level: 75+level)),contentRect,1,4,true);//create stat text layout
			return;
		case 6: mainMenu=0;
			if (stage==0) stage++;
			saveSettings();
			return;
		case 7: if (mainMenu==0) {
			// Advances stage up to 6 and drops the cached menu 4 cells so enter rebuilds them
			// with more slots.
			stage+=(stage<6)?1:0;
			cellTexts[4]=null;
			saveSettings();
		}
			return;
		}
	}
	
	/**
	 * Copies a loaded text resource.
	 *
	 * @param index the index
	 * @return the byte[]
	 */
	private static final byte[] copyBytes(short index) {
		byte[] result=null;
		// The result is a new array, so later writes into cellTexts leave the array returned by
		// getTextEntry unchanged.
		System.arraycopy(result=getTextEntry(index),0,result=new byte[result.length],0,result.length);
		return result;
	}
	
	/**
	 * Load settings.
	 */
	protected static final void loadSettings() {
		if (storeExists("SETTINGS")) {
			RecordStore store=null;
			try {
				store=RecordStore.openRecordStore("SETTINGS",false);
				// Field order must match saveSettings. Each save deletes the store first, so the
				// single record gets id 1. If a read fails, fields read before the failure keep
				// their new values.
				final DataInputStream istream=new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				difficulty=istream.readShort();
				GameScreen.difficulty=istream.readShort();
				stage=istream.readShort();
				mainMenu=istream.readShort();
				for (int i=0; i<7; i++) {
					for (int j=0; j<2; j++) {
						settingValues[i][j]=istream.readShort();
					}
				}
				// The sound flag is applied before the vibration flag is read, as the record that the
				// constructor saves ends without it.
				final boolean soundOn=istream.readBoolean();
				setSoundOn(soundOn);
				final boolean vibrationOn=istream.readBoolean();
				setVibrationEnabled(vibrationOn);
				if (store!=null) store.closeRecordStore();
				return;
			}
			catch (final Exception error) {
				try {
					if (store!=null) store.closeRecordStore();
				}//close store
				catch (final RecordStoreException uncaught) {
				}
			}
		}
	}
	
	/**
	 * Save settings.
	 */
	protected static final void saveSettings() {
		try {
			final ByteArrayOutputStream bstream=new ByteArrayOutputStream();
			final DataOutputStream ostream=new DataOutputStream(bstream);
			// Deleting first keeps the store at one record, which is read back as id 1.
			deleteStore("SETTINGS");
			final RecordStore store=RecordStore.openRecordStore("SETTINGS",true);
			ostream.writeShort(difficulty);
			ostream.writeShort(GameScreen.difficulty);
			ostream.writeShort(stage);
			ostream.writeShort(mainMenu);
			for (int i=0; i<7; i++) {
				for (int j=0; j<2; j++) {
					ostream.writeShort(settingValues[i][j]);
				}
			}
			ostream.writeBoolean(isSoundOn());
			ostream.writeBoolean(isVibrationEnabled());
			store.addRecord(bstream.toByteArray(),0,bstream.size());
			if (store!=null) store.closeRecordStore();
			return;
		}
		catch (final Exception error) {
		}
	}

	protected final void enter() {
		// Each state owns 6 bytes of menuData, and byte 5 is its menu index or -1. State 0 takes
		// its menu from mainMenu instead, so setting mainMenu to 0 or 1 changes which menu state 0
		// shows.
		final short menu=(state==0)? mainMenu: (short)menuData[5+6*state]; if (menu!=-1) {
			if (cellTexts[menu]==null) {
				// Menu 4 has two columns and 4*(stage+1) entries, while other menus take their
				// count from frames. Example: stage 2 gives 12 entries, which is 3 slots.
				final int curColumns=1+((menu==4)?1:0), columnRows=(menu==4)?((curColumns<<1)*(stage+1)): menus[menu].length;
				cellTexts[menu]=new byte[columnRows][];
				for (int i=0; i<columnRows; i+=2) {
					cellTexts[menu][i]=copyBytes(menus[menu][i]); //construct labels
				}
				switch (menu) {
				case 2: cellTexts[menu][3]=copyBytes(options[1][1-((isSoundOn())?1:0)]); //get text for current settings
					cellTexts[menu][1]=copyBytes(options[0][difficulty]);
					break;
				// Each slot spans four entries: label, padding, label, stored value.
				case 4:	for (int i=0; i<columnRows>>2; i++) {
					cellTexts[menu][(i<<2)+3]=encodeText(""+settingValues[i][1]); //set value and padding for each slot
					cellTexts[menu][(i<<2)+1]=encodeText(" ");
				}
					break;
				}
				// Slots hold: 0 columns, 1 selection, 2 first visible row, 3 row count, 4 text
				// height, 5 visible rows, 6 top y, 7 row pitch, 8 scrollbar flag, 9 highlight run,
				// 10 animation countdown (-1 idle), 11 animation frame, 12 repaint flag.
				cellLayout[menu]=new short[13];
				cellLayout[menu][0]=(short)curColumns; //save scrollbar parameters
				cellLayout[menu][1]=cellLayout[menu][2]=0;
				final int rows=Math.max(contentRect[3]-contentRect[1]>>1,contentRect[3]-contentRect[1]-((getImage(1).getHeight()/4)+6));
				// Two entries per cell, so 4 entries in one column make 2 rows.
				cellLayout[menu][3]=(short)(((cellTexts[menu].length/cellLayout[menu][0])>>1));
				cellLayout[menu][4]=(short)((cellLayout[menu][0]*getFontAscent(0)+3*(cellLayout[menu][0]-1)));
				cellLayout[menu][7]=(short)(cellLayout[menu][4]+3);
				cellLayout[menu][5]=(short)Math.min(rows/cellLayout[menu][7],cellLayout[menu][3]);
				// Centres the visible rows in the available height.
				cellLayout[menu][6]=(short)(contentRect[1]+1+(rows-cellLayout[menu][7]*cellLayout[menu][5]>>1));
				cellLayout[menu][8]=(short)((cellLayout[menu][5]<cellLayout[menu][3])?1:0);
				cellLayout[menu][10]=-1;
				cellLayout[menu][9]=(short)((menu==2)?5:((curColumns==2)?6:4));
			}
			cellLayout[menu][12]=1;
		}
		switch (state) {
		case 1:
			layout=new short[3]; //allocate layout state
			layout[1]=(short)((getFontAscent(0)+2));
			// At most ten rows fit in the 170-pixel list, and row height is then stretched to fill
			// it. Example: ascent 14 gives 16, so ten rows of height 17.
			layout[0]=(short)(Math.min(10,170/layout[1]));
			layout[1]=(short)(170/layout[0]); //create derived layout data
			// Scrolls so the new high score is the bottom visible row, or stays at the top.
			layout[2]=(short)((highlightRow==-1||(highlightRow-layout[0]+1)<0)?0:highlightRow-layout[0]+1); //calc current top of display
			setLayout((short)-1,(short)-1,(short)-1,(short)4,(short)-1);
			break;
		case 2:
			// Slots hold: 0,1 cursor column and row, 2,3 last drawn cursor, 4 keyboard page, 5
			// left x, 6 shown length, 7 entered length, 8 blink timer, 9,10 cell size, 11 field
			// height, 12 rows, 13 columns, 14 spacing, 15 top margin.
			layout=new short[12+4]; //allocate layout state
			layout[9]=(short)(getFontAscent(0)+2);
			layout[15]=28;
			layout[10]=layout[9];
			layout[11]=(short)(getFontAscent(0)+4);
			layout[13]=(short)(176/layout[9]-2);
			layout[5]=(short)(176-layout[9]*(layout[13]-1)-4>>1);
			layout[14]=(short)((164-layout[11]-2-layout[10]*(getTextEntry(4).length/layout[13]+(((layout[13]-getTextEntry(4).length%layout[13]==0)?1:0)+1)-1))/3);
			nameBuffer=new byte[6]; //construct field
			layout[8]=10; //reset cursor timer
			break;
		case 5:
		case 7:
		case 8:
		case 9:
			setLayout((short)41,(short)-1,(short)-1,(short)5,(short)-1);
			break;
		}
	}

	protected final void leave() {
		pageLayout=null; //clear stat text
		layout=null; //clear layout
		if (state==1) {
			nameBuffer=null; //clear name field
			board=null; //clear keyboard
			highlightRow=-1; //clear highlight
		}
	}
	
	protected final void tick() {
		final short menu=(state==0)? mainMenu: (short)menuData[5+6*state]; if (menu!=-1) {
			if (!initialized) {
				initialized=true; //disable event
				playSound(3);
			}
			if (cellLayout[menu][10]>-1) {
				if ((--cellLayout[menu][10])==-1) reset(); //disable animation
			}
			if (keysDown[4]||keysDown[10]) {
				final short selection=cellLayout[menu][1]; //keep track of selection
				if (keysDown[4]) {
					// Moving above the first visible row pulls the offset up with it.
					cellLayout[menu][2]=(short)Math.min(cellLayout[menu][2],cellLayout[menu][1]=(short)Math.max(cellLayout[menu][1]-1,0)); //adjust offset
					keysDown[4]=false;
					cellLayout[menu][12]=1;
				}
				else if (keysDown[10]) {
					// Clamps at the last row and moves the offset only as far as needed to keep
					// the selection visible. Example: with 4 visible rows, selection 5 forces the
					// offset to at least 2.
					cellLayout[menu][2]=(short)Math.max(cellLayout[menu][2],(cellLayout[menu][1]=(short)Math.min(cellLayout[menu][1]+1,cellLayout[menu][3]-1))-(cellLayout[menu][5]-1)); //adjust offset
					keysDown[10]=false;
					cellLayout[menu][12]=1;
				}
				if (selection!=cellLayout[menu][1]) {
					cellLayout[menu][10]=20;
					cellLayout[menu][11]=(short)randomRange(1,3);
				} //if value adjusted then animate
			}
			else if (keysDown[0]||keysDown[7]) {
				Feedback.confirm();
				switch (menu) {
				case 0:
				case 1: nextState=menus[menu][(cellLayout[menu][1]<<1)+1]; //get target state
					break;
				// The sound row shows option 0 while sound is on, hence the inversion. The next
				// value wraps to 0 after the last option.
				case 2: final short selection=(short)((cellLayout[2][1]==1)?(1-((isSoundOn())?1:0)):difficulty),value=safeModulo((selection+1),options[cellLayout[menu][1]].length);
					switch (cellLayout[menu][1]) {
					case 0: difficulty=(byte)value; break;
					case 1: setSoundOn(value==0); break;
					}
					// For row r of a one-column menu the value entry is 2r+1, matching the slots
					// filled in enter.
					cellTexts[menu][(cellLayout[menu][1]+1)*(cellLayout[menu][0]<<1)-1]=copyBytes(options[cellLayout[menu][1]][value]); //get options index
					keysDown[7]=keysDown[0]=false; //reset key states
					break;
				case 4: level=(byte)cellLayout[4][1]; //get slot index
					break;
					default: break;
				}
				cellLayout[menu][12]=1;
			}
			else if (keysDown[1]&&menu==2) {
				setLayout((short)41,(short)-1,(short)-1,(short)1,(short)-1);
			}
		}
		switch (state) {
		case 0:
			// Entering state 7 from here wipes progress and sets mainMenu to 1, which selects menu
			// 1 for state 0.
			if (nextState==7) { //reset progress
				level=0;
				stage=0;
				mainMenu=1;
				for (int i=0; i<7; i++) {
					settingValues[i][1]=0;
				}
				cellTexts[4]=null; //clear slot menu
			}
			break;
		case 1: if (keysDown[0]) { //if pressed first button
			deleteStore("HIGHSCORES"); //delete highscores
			highlightRow=-1; //clear highlight
			setLayout((short)41,(short)-1,(short)-1,(short)3,(short)-1); //set callback
			keysDown[0]=false;
		}
		else if (keysDown[4]) { //if pressed up
			layout[2]-=(layout[2]>0)?1:0; //move cursor up list
		}
		else if (keysDown[10]) { //if pressed down
			// The top row stops advancing once the last visible row is the tenth entry.
			layout[2]+=(10-layout[2]>layout[0])?1:0; //move cursor down list
		}
			if (keysDown[4]||keysDown[10]) { //if moving value
				keysDown[4]=keysDown[10]=false; //reset keys
				reset(); //fire callback
			}
			break;
		// Counts toward zero from 10 or -10 and flips sign at magnitude 1, so the cursor
		// alternates colour every 9 frames.
		case 2: if (Math.abs(layout[8]+= (layout[8]<0)?1:-1)==1) { //if cursor toggle changed
			layout[8]=(short)((layout[8]>0)?-10:10); //reset timer
			requestRedraw(); //request layout adjustment
		}
		if (keysDown[0]|keysDown[7]) { //if pressed fire
			final byte key=board[layout[0]+layout[1]*layout[13]]; //get value selected
			if (key==encodeText("^")[0]) { //if pressed delete button
				// Steps back only while at least one character is shown.
				layout[7]-=(layout[6]>0)?1:0; //step back cursor
			}
			else {
				if (layout[6]<nameBuffer.length) { //if character limit not reached
					nameBuffer[layout[7]++]=key; //set key
				}
			}
			keysDown[7]=keysDown[0]=false; //reset keys
		}
		else if (keysDown[1]) {
			setLayout((short)41,(short)-1,(short)-1,(short)3,(short)-1); //set callback
		}
		else if (keysDown[14]) {
			reset(); //fire callback
			layout[4]=(short)(++layout[4]%3); //rotate keyboard layouts
			keysDown[14]=false; //reset key
		}
		else if (keysDown[6]||keysDown[8]||keysDown[10]||keysDown[4]) { //if moving cursor
			do {	
				layout[0]=(short)((keysDown[6])?((layout[0]>0)?layout[0]-1:layout[13]-1):((keysDown[8])?((layout[0]<layout[13]-1)?layout[0]+1:0):layout[0])); //wrap cursor
				layout[1]=(short)((keysDown[4])?((layout[1]>0)?layout[1]-1:layout[12]-1):((keysDown[10])?((layout[1]<layout[12]-1)?layout[1]+1:0):layout[1])); //wrap cursor
			} while (board[layout[0]+ layout[1]*layout[13]]==-1); //skip empty cells
			keysDown[6]=keysDown[8]=keysDown[10]=keysDown[4]=false; //reset keys					
		} break;
		case 5:
		case 7:
		case 9:
			updateScroll(pageLayout); //process input
			break;
		case 8:
			if (keysDown[0]|keysDown[7]) {
				if (level<6) {
					level++;
					// Keeps stage no lower than level.
					stage+=(stage>=level)?0:1;
					updateScroll(pageLayout);
					break;
				}
				// The table is read first, as it is not loaded before the high scores screen opens.
				loadHighScores();
				highlightRow=-1;
				// Counting down leaves the lowest index whose score does not exceed the new one.
				// With scores stored highest first, that is the top row the result reaches.
				for (byte i=9; i>=0; i--) { //find the highest row the score reaches
					if (scores[i]<=settingValues[6][1]) {
						highlightRow=i;
					}
				}
				// With no qualifying row, play returns to state 0; otherwise it goes to name
				// entry.
				nextState=(highlightRow==-1)?0:2;
			}
			updateScroll(pageLayout); //process input
			break;
		default:
			break;
		}
		if (keysDown[0]|keysDown[7]|keysDown[1]) { //if confirm state selected
			// A handler above may already have set nextState. Otherwise byte 3 of the state's
			// menuData gives the target for fire and byte 4 the target for back.
			nextState=(nextState==-1)?menuData[3+((keysDown[1])?1:0)+6*state]:nextState; //get transition
			keysDown[7]=keysDown[1]=keysDown[0]=false; //reset keys
		}
	}
	
	protected final void draw(final Graphics G) {
		if (fullRedraw) { //if updating
			setClipRect(G,fullRect); //reset clip
			G.setColor(4);
			G.fillRect(0,0,176,(fullRedraw)?208:25);
			if (state==0) {
				drawSpriteById(G,0,88,25,33,fullRect);
			}
			else {
				setClipRect(G,makeRect(0,0,176,25-charHeights[1]));
				G.setColor(16777213);
				G.fillRect(0,0,176,208); //clear overlay
				drawSpriteById(G,1,0,25,36,fullRect);
				drawStringById(G,1,(state==5)? menus[3][cellLayout[3][1]<<1]: ((state==7)? 44+level: menuData[state*6]),88,12,3,fullRect); //draw the title
			}
			drawStringById(G,0,menuData[1+6*state],1,207,36,fullRect); //draw soft key labels
			drawStringById(G,0,menuData[2+6*state],175,207,40,fullRect);
		} //clear screen
		final short menu=(state==0)? mainMenu: (short)menuData[5+6*state];
		if (menu!=-1) {
			// Slot 12 requests a repaint of the menu, and a full repaint also redraws it.
			if (cellLayout[menu][12]==1||fullRedraw) {
				cellLayout[menu][12]=0;
				setClipRect(G,contentRect);
				G.setColor(4);
				G.fillRect(0,0,176,208);
				final short state=(cellLayout[menu][10]==-1)?0:cellLayout[menu][11]; //get transition state
				drawSpriteById(G,31+state,0,contentRect[3]-4,36,fullRect);
				drawStringRun(G,cellLayout[menu][9],(contentRect[0]+contentRect[2])>>1,cellLayout[menu][6]+(cellLayout[menu][1]-cellLayout[menu][2])*cellLayout[menu][7]+(cellLayout[menu][7]>>1)-1,0,0x3,contentRect);
				// i starts at the entries of the first visible row, and each cell consumes a label
				// entry and a value entry.
				for (int i=cellLayout[menu][2]*(cellLayout[menu][0]<<1), j=0; j<cellLayout[menu][5]; j++) {
					for (int k=0,y=cellLayout[menu][6]+j*cellLayout[menu][7]; k<cellLayout[menu][0]; k++,y+=(cellLayout[menu][4]/cellLayout[menu][0]),i+=2) {
						if (cellTexts[menu][i]!=null) {
							drawEncodedText(G,0,cellTexts[menu][i],0,cellTexts[menu][i].length,(cellTexts[menu][i+1]!=null)?contentRect[0]+8:(contentRect[2]+contentRect[0])>>1,y,(cellTexts[menu][i+1]!=null)?20:17,contentRect);
						}
						if (cellTexts[menu][i+1]!=null) {
							// Shifted 3 pixels left when the scrollbar is shown.
							drawEncodedText(G,0,cellTexts[menu][i+1],0,cellTexts[menu][i+1].length,contentRect[2]-8-((cellLayout[menu][8]==1)?3:0),y,24,contentRect); //draw value	
						}
					}
				}
				if (cellLayout[menu][8]==1) {
					drawScrollBar(G,makeRect(contentRect[2]-2,contentRect[1],contentRect[2],contentRect[1]+Math.max(contentRect[3]-contentRect[1]>>1,contentRect[3]-contentRect[1]-((getImage(1).getHeight()/4)+6))),cellLayout[menu][3],1,cellLayout[menu][1]);
				}
			}
		}
		switch (state) {
		case 1:
			if (fullRedraw) {
				for (int i=0; i<layout[0]; i++) {
					final int y=25+(170-layout[0]*layout[1]>>1)+(layout[1]>>1)+i*layout[1],x=174-((layout[0]<10)?3:0);
					if (highlightRow==i+layout[2]) {
						setClipRect(G,makeRect(0,y-(layout[1]>>1),x,y+(layout[1]>>1)));
						G.setColor(16715523);
						G.fillRect(0,0,176,208);
					} //paint row
					drawText(G,0,""+(i+layout[2]+1)+".",1,y,0x6,fullRect);
					drawEncodedText(G,0,scoreText,scoreOffsets[i+layout[2]],scoreOffsets[i+1+layout[2]],((x-1)>>1)-getFontAscent(0),y,0x3,fullRect);
					drawText(G,0,""+scores[i+layout[2]],x,y,0xa,fullRect);
				}
				drawScrollBar(G,makeRect(173,25,175,195),10,layout[0],layout[2]);
			}
			break;
		case 2:
			if (fullRedraw) {
				final int index=(layout[4]==0)?4:((layout[4]==1)?5:((layout[4]==2)?1:0));
				final byte[] keys=getTextEntry(index);
				layout[12]=(short)(keys.length/layout[13]+(((layout[13]-keys.length%layout[13]==0)?1:0)+1));
				System.arraycopy(keys,0,board=new byte[layout[12]*layout[13]],0,keys.length);
				// Cells past the page text are -1, and cursor movement skips them. The last cell
				// is always the delete key.
				for (int j=keys.length; j<board.length; board[j++] = -1); //mark empty cells
				System.arraycopy(encodeText("^"),0,board,board.length-1,1); //delete key in the last cell
				for (int i=0, j=0, y=(layout[14]<<1)+layout[11]+2+layout[15]; j<layout[12]; j++,y+=layout[10]) {
					for (int x=0;x<layout[13];i++,x++) {
						drawEncodedText(G,0,board,i,i+1,layout[5]+layout[9]*x+1,y,0x3,fullRect); //paint keyboard
					}
				}
				// After a page switch the old cursor can point past the board or at padding, so it
				// resets to the origin.
				if ((layout[0]+layout[1]*layout[13] >= layout[12]*layout[13])||board[layout[0]+layout[1]*layout[13]]==-1) { //if on invalid element
					layout[0]=layout[1]=0; //origin
				}
			}
			if (layout[7]!=layout[6]||fullRedraw) {
				layout[6]=layout[7]; //active buffer length
				setClipRect(G,fullRect);
				G.setColor(4); //clear foreground
				G.fillRect(layout[5]-(layout[9]>>1)-1,layout[14]-1+layout[15],layout[9]*layout[13]+2,layout[11]+2);
				G.setColor(4);
				G.fillRect(layout[5]-(layout[9]>>1),layout[14]+layout[15],layout[9]*layout[13],layout[11]);
				if (layout[7]!=0) drawEncodedText(G,0,nameBuffer,0,layout[7],88,layout[14]+(layout[11]>>1)+layout[15],0x3,fullRect); //draw name
			}
			setClipRect(G,fullRect); //reset clip
			G.setColor((layout[8]>0)?16777213:4);
			final short xoffset=(short)(88+(measureText(0,nameBuffer,0,layout[7])>>1)+1);
			G.drawLine(xoffset,layout[14]+layout[11]-2+layout[15],xoffset,layout[14]+2+layout[15]); //draw cursor turn
			// Erases the previous cursor box in the background colour before drawing the new one.
			if ((layout[2]!=layout[0])|(layout[3]!=layout[1])|fullRedraw) {	
				G.setColor(4);
				G.drawRoundRect(layout[5]+layout[2]*layout[9]-(layout[9]>>1),(layout[14]<<1)+(layout[11]+2)+layout[3]*layout[10]-(layout[10]>>1)+layout[15],layout[9],layout[10],3,3);
				G.setColor(16777213);
				G.drawRoundRect(layout[5]+layout[0]*layout[9]-(layout[9]>>1),(layout[14]<<1)+(layout[11]+2)+layout[1]*layout[10]-(layout[10]>>1)+layout[15],layout[9],layout[10],3,3); //draw cursor
				layout[2]=layout[0]; //update cursor
				layout[3]=layout[1]; //update cursor
			}
			break;
		case 5:
		case 7:
		case 8:
		case 9:
			drawScrollList(G,pageLayout);
			break;
		default:
			break;
		}
		fullRedraw=false; //clear update
	}
	
	/**
	 * Load high scores.
	 */
	protected static final void loadHighScores() {
		if (storeExists("HIGHSCORES")) {
			RecordStore store=null;
			try {
				store=RecordStore.openRecordStore("HIGHSCORES",false);
				// Each row is stored as its end offset (short), its name bytes, then its score,
				// and this must match saveHighScores. Offsets are cumulative, so row i's name
				// spans scoreText[offsets[i]] up to offsets[i+1].
				final DataInputStream istream=new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				scoreOffsets[0]=0;
				for (byte i=0; i<10; i++) {
					scoreOffsets[i+1]=istream.readShort();
					istream.read(scoreText,scoreOffsets[i],scoreOffsets[i+1]-scoreOffsets[i]);
					scores[i]=istream.readShort();
				}
				if (store!=null) store.closeRecordStore();
				return;
			}
			catch (final Exception error) {
				try {
					if (store!=null) store.closeRecordStore();
				}//close store
				catch (final RecordStoreException uncaught) {
				}
			}
		}
		else {
			resetHighScores();
		}
	}
	
	/**
	 * Save high scores.
	 */
	private static final void saveHighScores() {
		if (!storeExists("HIGHSCORES")) {
			resetHighScores();
		}
		try {
			final ByteArrayOutputStream bstream=new ByteArrayOutputStream();
			final DataOutputStream ostream=new DataOutputStream(bstream);
			deleteStore("HIGHSCORES");
			final RecordStore store=RecordStore.openRecordStore("HIGHSCORES",true);
			if (highlightRow!=-1) {
				for (int i=10; i>highlightRow; i--) {
					// Runs from row 10 down so each step reads an offset and score not yet
					// shifted. The row at highlightRow takes the new score, later rows take their
					// predecessor's, and the old last row drops out. Example: highlightRow 2 with
					// a 3-byte name sets offsets[3..10] to old offsets[2..9] plus 3.
					scoreOffsets[i]=(short)(scoreOffsets[i-1]+layout[7]);
					scores[i-1]=(i>highlightRow+1)?scores[i-2]:settingValues[6][1];
				}
				// Uses the shifted offsets, so the length equals old offsets[9] minus old
				// offsets[highlightRow]. Every name from the new row on moves right by the name
				// length, and the old last name is dropped. An overlapping arraycopy behaves as if
				// it went through a temporary copy.
				System.arraycopy(scoreText,scoreOffsets[highlightRow],scoreText,scoreOffsets[highlightRow+1],scoreOffsets[10]-scoreOffsets[highlightRow+1]);
				System.arraycopy(nameBuffer,0,scoreText,scoreOffsets[highlightRow],layout[7]);
			} //adjust scores and names and highlight row
			for (byte i=0; i<10; i++) {
				ostream.writeShort(scoreOffsets[i+1]);
				ostream.write(scoreText,scoreOffsets[i],scoreOffsets[i+1]-scoreOffsets[i]);
				ostream.writeShort(scores[i]);
			}
			store.addRecord(bstream.toByteArray(),0,bstream.size());
			if (store!=null) store.closeRecordStore();
			return;
		}
		catch (final Exception error) {
		}
	}
	
	/**
	 * Reset high scores.
	 */
	private static final void resetHighScores() {
		// Every row gets the same default name from text 37 and a score of zero.
		final byte[] names=getTextEntry(37);
		int nameLength=names.length;
		scoreOffsets[0]=0;
		scoreText[0]=0;
		for (byte i=0; i<10; i++) {
			System.arraycopy(names,0,scoreText,i*nameLength,nameLength);
			scoreOffsets[i+1]=(short)(scoreOffsets[i]+nameLength);
			scores[i]=0;
		}
		if (storeExists("HIGHSCORES")) {
			highlightRow=-1;
		}
	}

	/**
	 * Save settings without the vibration flag.
	 */
	private final void saveSettingsCompact() {
		try {
			final ByteArrayOutputStream bstream=new ByteArrayOutputStream();
			final DataOutputStream ostream=new DataOutputStream(bstream);
			deleteStore("SETTINGS");
			final RecordStore store=RecordStore.openRecordStore("SETTINGS",true);
			ostream.writeShort(difficulty);
			ostream.writeShort(GameScreen.difficulty);
			ostream.writeShort(stage);
			ostream.writeShort(mainMenu);
			for (int i=0; i<7; i++) {
				for (int j=0; j<2; j++) {
					ostream.writeShort(settingValues[i][j]);
				}
			}
			ostream.writeBoolean(isSoundOn());
			store.addRecord(bstream.toByteArray(),0,bstream.size());
			if (store!=null) store.closeRecordStore();
			return;
		}
		catch (final Exception error) {
		}
	}

	/**
	 * Instantiates the menu screen.
	 */
	public GameCanvas() {
		// Constructing overwrites the stored settings with the current static values, leaving out
		// the vibration flag.
		saveSettingsCompact();
	}
}
