/*
 * Runs the in-level play of a side-scrolling fighting game as one screen whose state is all
 * static. loadLevel unpacks a level's tile map and object records into a tile grid, an x-sorted
 * spriteList of scenery and an x-sorted unitList of units and interactive sprites, then prerenders
 * the visible tiles into a ring-shaped back buffer. Each tick, while state is -3, checks win and
 * timeout rules, pairs every unit near the player with its closest opponent, applies pickups and
 * doors, and advances each unit through updateUnit, applyMove, moveUnit and tryAttack before
 * moving the camera. draw paints tiles, scenery, units in y order, bars, effects and HUD.
 * popupClosed acts on the chosen popup entry, including parking and restoring per-door unit lists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends SpriteScreen {

	private static GameScreen	instance			= null;
	
	/**
	 * difficulty shifts damage in tryAttack. turnCount counts new rounds on level 0 and type-27
	 * pickups. pendingLevel is the level loadLevel loads next, or -1 to use GameCanvas.level.
	 * activeSlot and savedLevel pick the unitLists slot used when moving through doors on levels
	 * 2, 8, 9 and 10, with -1 meaning no slot.
	 */
	protected static int		difficulty			= 1, turnCount = 0, currentLevel = 0, pendingLevel = -1,
								activeSlot = 0, savedLevel = -1;

	/**
	 * Doors numbered below doorCount lead to another level. The door numbered doorCount ends the
	 * level, and bonusCount must reach doorCount for a win.
	 */
	protected static int		doorCount			= 6;
	
	/**
	 * scrollOffset holds the camera tile per axis, then the ring start per axis. actionPriority is
	 * setAction's priority per action, and actionDelay the first frame delay.
	 */
	private static byte			scrollOffset[]	= new byte[4], tileRowCache[] = new byte[23],
								actionPriority[] 		= {0, 0, 2, 4, 1, 3, 3, 3},
								actionDelay[] 			= {2, 2, 2, 3, 2, 2, 2, 2};

	/**
	 * Map size in 16 px tiles, read from the level header.
	 */
	private static int			mapWidth 			= 0, mapHeight= 0;
	
	/**
	 * Index 0 is x and index 1 is y. mapLeft and mapRight bound where units may stand, in pixels.
	 * minScrollX and maxScrollX bound cameraPos. playerUnit and enemyUnit are unit arrays that are
	 * also held in unitList. visibleRange holds inclusive first and last indices: 0-1 for unitList
	 * and 2-3 for spriteList. cameraPos eases toward cameraTarget.
	 */
	private static short 		mapRight[] 			= new short[2], mapLeft[] = new short[2], 
								maxScrollX[] 		= new short[2], minScrollX[]  = new short[2],
								playerUnit[] 		= null, enemyUnit[] = null, visibleRange[] = null, 
								cameraPos[] 		= new short[2], cameraTarget[] = new short[3];
	
	/**
	 * Carries the blocking rectangle from moveUnit to applyMove within one move. applyMove always
	 * resets it to null afterwards.
	 */
	private static int			pathHint[] 			= null;
	
	/**
	 * tileMap is indexed [row][column] and has one spare row and one spare column. Tile ids below
	 * firstPassableTile block movement. tileOffsetX/Y give each tile id's offset into the tile
	 * image.
	 */
	private static byte			tileMap[][] 		= null, firstPassableTile = 0, 
								tileOffsetX[] 		= null, tileOffsetY[] = null;

	/**
	 * elapsedTime is play time in ms. lastClockTime is elapsedTime at the last timer repaint.
	 * lastFrameTime is the wall clock at the last tick. savedElapsed is elapsedTime carried across
	 * a door.
	 */
	private static long 		elapsedTime 		= 0, lastClockTime = 0, lastFrameTime = 0, savedElapsed = 0;
	
	/**
	 * bonusCount counts pickups of types 20 and 21. savedScore and savedHealth carry the player's
	 * score and health across a door.
	 */
	private static int  		bonusCount 			= 0, savedScore = 0, savedHealth = 0;
	
	/**
	 * doorTargets maps a door's number to its target level; savedPlayerIndex holds the player's index
	 * in each saved list.
	 */
	protected static short 		doorTargets[] 		= new short[7], savedPlayerIndex[] = new short[7];
	
	/**
	 * unitLists keeps one unit list per door slot, so an area that is entered again keeps its
	 * units. unitList holds every unit and interactive sprite sorted by x, and each element's [38]
	 * must equal its index.
	 */
	private static Vector 		unitLists[] 		= new Vector[7], unitList = new Vector(20);
	
	/**
	 * spriteList holds scenery sorted by x. drawList is rebuilt each tick with on-screen units
	 * sorted by y. effectList, particleList and textList hold hit flashes, particles and floating
	 * damage numbers; draw ages each of them and removes it when it expires.
	 */
	private static final Vector	spriteList 			= new Vector(20), 
								drawList 		= new Vector(20), effectList = new Vector(5), 
								particleList 		= new Vector(5), textList = new Vector(15);
	
	/**
	 * minX and maxX form the x window 191 px either side of the player, clamped to the map;
	 * computeVisibleRange sets them and moveUnit reuses them. unitCount counts layer-0 units
	 * created, less those of types 7 to 9 that finished dying. doorNumber counts type-22 sprites
	 * created in this load.
	 */
	private static int			minX 				= 0, maxX = 0, unitCount = 0,  doorNumber = 0; 
	
	/**
	 * levelStats holds one 8-value row per level 0 to 10. The columns are: [0] 2 means reaching
	 * the right edge ends the level, [1] player type, [2] start mode (0 left, 1 centre, 2 right),
	 * [3] tile set (image 5 + set), [4] time limit in seconds, [5] starting ammo, [6] top walkable
	 * row in tiles, [7] count of passable tile ids at the end of the set.
	 */
	public static short 		levelStats[] 		= {0, 0, 1, 0, 30, 0, 7, 11, 
			 												 2, 1, 0, 1, -1, 3, 7, 1,
			 												 0, 2, 0, 2, 120, 0, 7, 5,
			 												 1, 3, 0, 3, -120, 5, 6, 3, 
			 												 2, 4, 0, 4, -1, 0, 7, 1,
			 												 2, 5, 0, 5, -1, 2, 5, 4,
			 												 2, 5, 0, 6, -1, 2, 6, 2,
			 												 2, 4, 0, 7, -1, 3, 6, 3,
			 												 1, 2, 0, 2, 120, 0, 7, 5,
			 												 1, 2, 1, 2, 120, 0, 7, 5,
			 												 1, 2, 2, 2, 120, 0, 7, 5},
									
								unitStats[] 		= {2, 12, -1, -1, 100, 63, 8, 0,  
				 												5, 12, 40, 25, 100, 62, 28, 0,  
				 												5, 12, -1, -1, 90, 61, 50, 0, 
				 												5, 12, 45, 25, 100, 66, 62, 0, 
				 												7, 12, 50, 25, 127, 63, 76, 0, 
				 												7, 12, 50, 25, 127, 63, 131, 0, 
				 												3, 12, -1, -1, 80, 60, 18, 0, 
				 												3, 12, 20, 100, 50, -1, 91, 0, 
				 												3, 12, 20, 100, 50, -1, 104, 0, 
				 												3, 12, 25, 100, 50, -1, 118, 0, 
				 												2, 12, -1, -1, 4, 62, 42, 0};
	
	/**
	 * Each row holds 8 pairs (first-frame offset, frame count), one pair per action: 0 walk, 1
	 * idle, 2 melee, 3 dying, 4 hold, 5 jump, 6 ranged, 7 knockback. A negative offset means the
	 * type lacks that action, so updateUnit ignores requests for it. Index 12 is action 6's offset
	 * and is checked for ranged ability.
	 */
	public static byte			unitFrames[][]		= {{0, 4, 4, 1, 4, 4, 8, 2, //0
		 												 -1, 0, -1, 0, -1, 0, 4, 1}, 
		 													
		 												{0, 4, 4, 1, 5, 3, 12, 2, //1
		 												 11, 1, -1, 0, 8, 3, 4, 1}, 
		 													
		 												{0, 4, 4, 1, 4, 2, 9, 3, //2
		 												 -1, 0, 6, 3, -1, 0, 4, 1}, 
		 													
		 												{0, 4, 4, 1, 5, 3, 12, 2, //3
		 												 11, 1, -1, 0, 8, 3, 4, 1}, 
		 												
		 												{0, 4, 4, 1, 5, 5, 13, 2, //4
		 												 -1, 0, -1, 0, 10, 3, 4, 1}, 
		 													
		 												{0, 4, 4, 1, 5, 5, 13, 2, //5
		 												 -1, 0, -1, 0, 10, 3, 4, 1},
		 													
		 												{0, 4, 4, 1, 4, 4, 8, 2, //6
		 												 -1, 0, -1, 0, -1, 0, 4, 1}, 
		 													
		 												{0, 4, 4, 1, 5, 3, 11, 2, //7
		 												 -1, 0, -1, 0, 8, 3, 4, 1}, 
		 												
		 												{0, 4, 4, 1, 5, 3, 12, 2, //8
		 												 -1, 0, -1, 0, 9, 3, 4, 1}, 
		 													
		 												{0, 4, 4, 1, 5, 3, 11, 2, //9
		 												 -1, 0, -1, 0, 8, 3, 4, 1}, 
		 													
		 												{0, 2, 1, 1, 1, 2, 2, 6, //10
		 												 -1, 0, -1, 0, -1, 0, 1, 1}};
	
	/**
	 * Set by the win checks in tick and moveUnit. It chooses the end layout and, on quitting,
	 * whether the score is saved.
	 */
	protected static boolean	levelWon 			= false;
	

	/**
	 * pendingSelection is the popup entry picked, and the result is mostly a new nextState. Entry
	 * 0 reloads the level, 2 quits and saves the score on a win, 4 travels through a chosen door,
	 * 5 marks the main level for the next load, and 7 starts a new round of level 0.
	 */
	protected final void popupClosed() {
		
		switch(pendingSelection) {
			
			case 0:
				loadLevel();
				playSound(2);
				nextState = - 3;
				break;
				
			case 1: nextState = - 6; break;
			case 2:
				
				if(levelWon) {
					
					// Levels 8, 9 and 10 are saved as level 2, and level 7 as level 4. Column 0
					// gets this level's score, including points still counting up; column 1 gets a
					// running total. For example, level 2 scoring 300 after a level-1 total of 500
					// stores 800.
					currentLevel =  (byte)(currentLevel == 2 || currentLevel == 8 || currentLevel == 9 || currentLevel == 10? 2 : currentLevel == 4 || currentLevel == 7 ? 4 : currentLevel);
					GameCanvas.settingValues[currentLevel][0] = (short)(playerUnit[7] + playerUnit[8]);
					GameCanvas.settingValues[currentLevel][1] = (short)(GameCanvas.settingValues[currentLevel][0] + (currentLevel > 0 ? GameCanvas.settingValues[currentLevel - 1][1] : 0));
					
					GameCanvas.saveSettings();
					nextState = 8;
				}
				else nextState = 0;
				
				resetLevelData();
				
				// mainMenu becomes 0 once a level or stage above 0 has been reached, else 1.
				GameCanvas.mainMenu = (byte)(1 - (currentLevel > 0 || GameCanvas.stage > 0 ? 1 : 0));
				GameCanvas.cellTexts[4] = null;
				
				savedLevel = - 1;
				pendingLevel = - 1;
				
				break;
				
			case 3: nextState = - 4; break;
			case 4:
				
				// Door travel happens only when a door set pendingLevel and the level was not won;
				// otherwise this entry goes to state -6 with sound 4.
				if(pendingLevel != - 1 && !levelWon) {
					
					if(currentLevel == 2|| currentLevel == 9 || currentLevel == 10 || currentLevel == 8) { 
						
						// On levels 2, 8, 9 and 10 the current area is parked before loading:
						// elapsed time, health and the score with pending points folded in are
						// kept, and the list goes into the active slot along with the player's
						// index in it.
						savedElapsed = elapsedTime;
						savedScore = (short)(playerUnit[7] + playerUnit[8]);
						savedHealth = playerUnit[25];
						
						for(int i = 0; i < unitList.size(); i++) {
							
							short unit[] = (short[])unitList.elementAt(i);
							
							if(unit[16] == 3) {
								// A unit still dying jumps to its last dying frame with zero
								// delay. Its first updateUnit after the return then marks it dead
								// instead of replaying the animation.
								unit[15] = (short)(unitFrames[unit[10]][(unit[16] << 1) + 1] - 1);
								unit[18] = 0;
							}
						}
						
						unitLists[activeSlot] = unitList;
						savedPlayerIndex[activeSlot] = playerUnit[38];
					}
					
					loadLevel();
					// These are cleared only after loadLevel, because loadLevel reads both.
					savedLevel = - 1;
					pendingLevel = - 1;
					nextState = - 3;
					break;
				}
				
				playSound(4);
				nextState = - 6;
				break;
				
			case 5:
				pendingLevel = (byte)(currentLevel == 2 || currentLevel == 8 || currentLevel == 9 || currentLevel == 10? 2 : currentLevel == 4 || currentLevel == 7 ? 4 : currentLevel);
				nextState = - 5;
				break;
				
			case 6: nextState = - 2; break;
			case 7:
				
				// A new round of level 0 resets the clock. Both units are recreated at the arena
				// centre, 44 px either side, with their health kept and their combined score moved
				// into [7]. Only layer-2 sprites carry over into the new list; the old unit arrays
				// are dropped.
				turnCount++;
				elapsedTime = lastClockTime = 0;
				
				Vector tempList = new Vector();
				textList.removeAllElements();
				
				// The camera is centred on its scroll range, which on level 0 is a single
				// position.
				cameraPos[0] = cameraTarget[0] =  (short)(maxScrollX[0] >> 1); 
				cameraTarget[1] = 156;
				
				int midX = (short)(mapLeft[0] + mapRight[0] >> 1);
				
				short health = playerUnit[25], score = (short)(playerUnit[7] + playerUnit[8]);

				playerUnit = createUnit(GameCanvas.playerType, 1, midX - 44, 156, 0, 0);
				playerUnit[38] = insertSorted(playerUnit, tempList);
				playerUnit[25] = health;
				playerUnit[7] = score;
				
				health = enemyUnit[25];
				score = (short)(enemyUnit[7] + enemyUnit[8]);
				
				enemyUnit = createUnit(6, 0, midX + 44, 156, 0, 1);
				enemyUnit[38] = insertSorted(enemyUnit, tempList);
				enemyUnit[25] = health;
				enemyUnit[7] = score;
				
				for(int i = 0; i < unitList.size(); i++) {
					
					short listElement[] = (short[])unitList.elementAt(i);
					
					if(listElement[14] == 2)
						listElement[38] = insertSorted(listElement, tempList);
				}
				
				unitList = tempList;
				
				playSound(2);
				break;
				
			// The |= keeps fullRedraw set for the rest of this paint while points are pending, so
// the bottom bar repaintsplayer's hit immunity falls by one per tick from 32767, so it lasts practically
			// forever.
			case 8: playerUnit[9] = Short.MAX_VALUE; break;
		}
		
		// Restamping here keeps the time spent in the popup out of elapsedTime.
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Creates the instance on first call; the game state itself is static and shared anyway.
	 */
	public static final SpriteScreen getInstance() {

		return instance == null? (instance = new GameScreen()) : instance;
	}
	
	/**
	 * Advances one frame of play: level rules, end checks, opponent pairing, pickups, unit
	 * updates, camera and the pause key, then a repaint request. End checks return before any unit
	 * moves, so a frame that shows a result layout changes nothing else.
	 */
	protected final void tick() {
		
		// Logic runs only in state -3. elapsedTime grows only here, so paused time is not counted;
		// popupClosed() and enter() restamp lastFrameTime before play resumes.
		if(state != - 3) return;
		
		long temp = System.currentTimeMillis();
		elapsedTime += (temp - lastFrameTime);
		lastFrameTime = temp;
		
		switch(currentLevel) {
			
			case 0:
				
				// Level 0 counts as won only when, after round 3, the player has finished dying
				// while the enemy is below half health. The enemy's health is floored at a
				// quarter: type 6 has a maximum of 80, so it never drops below 20 and must be
				// below 40 for the win.
				levelWon = turnCount > 2 && playerUnit[13] == 1 && enemyUnit[25] < enemyUnit[27] >> 1;
				
				if(enemyUnit[25] < enemyUnit[27] >> 2) {
					enemyUnit[25] =  (short)(enemyUnit[27] >> 2);
					enemyUnit[26] = 0;
				}
				
				break;
				
			case 3:
				
				// While unitCount is under 2, a type-7 unit spawns 22 px inside the right edge on
				// every tick of the first 5 s of each 10 s window. createUnit raises unitCount, so
				// spawning stops once two are counted.
				if(unitCount < 2) {
					
					if(elapsedTime % 10000L < 5000) {
					
						short newComer[] = createUnit(7, 0, mapRight[0] - 22, 166, 0, 1);
						newComer[38] = insertSorted(newComer, unitList);
					}
				}
				
				// Level 3's time column is negative, which makes this a survival check: with -120
				// it holds once 120 s have passed. It takes effect only together with the player
				// having finished dying.
				levelWon = elapsedTime / 1000L + levelStats[(currentLevel << 3) + 4] >= 0 && playerUnit[13] == 1;
				break;
		}
		
		// A player who has finished dying ends the level with a win or loss layout. A positive
		// time limit ends it on timeout while the player still has health; level 0 has its own
		// timeout layout.
		if(playerUnit[13] == 1) {
			
			setLayout((short)(levelWon? 38 : 52), (short)(levelWon? 33 : 35), (short)(levelWon? - 1 : 12), (short)(levelWon? 4 : 5), (short)(levelWon? - 1: 2));
			return;
		} 
		else if(playerUnit[25] > 0 && levelStats[(currentLevel << 3) + 4] > 0 && elapsedTime / 1000L - levelStats[(currentLevel << 3) + 4] >= 0) {
			
			if(currentLevel == 0) 
				setLayout((short)54, (short)33, (short)- 1, (short)7, (short)- 1);
			else
				setLayout((short)52, (short)35, (short)12, (short)5, (short)2);
			
			return;
		}
		
		// drawList is refilled from scratch by the pairing pass below.
		drawList.removeAllElements();
		
		computeVisibleRange(unitList, (byte)0);
		
		short i = visibleRange[0], j = visibleRange[1];
		
		// l is the number of units in the window. nearestUnit stores pairs: the unit at an even
		// index and its chosen opponent, or null, right after it. An empty list gives l = 0,
		// because computeVisibleRange returns 1 and 0.
		short l = (short)(j - i + 1);
		
		short nearestUnit[][] = new short[l << 1][];
		
		for(short nearestSearch = 0; nearestSearch < l; nearestSearch++) {
			
			nearestUnit[nearestSearch << 1] = (short[])unitList.elementAt(nearestSearch + i);
			
			if(nearestUnit[nearestSearch << 1][13] == 1)
				continue;
			
			// Only active units whose footprint meets the camera's view are queued for drawing.
			if(nearestUnit[nearestSearch << 1][12] == 1 && !isEmptyRect(intersectRect(makeRect(nearestUnit[nearestSearch << 1][3], nearestUnit[nearestSearch << 1][4], nearestUnit[nearestSearch << 1][5], nearestUnit[nearestSearch << 1][6]), offsetRect(middleRect, cameraPos[0], 0, null), null)))
				addToDrawList(nearestUnit[nearestSearch << 1]);
			
			// look for the closest opponent in the facing direction first, then behind
			for(int k = nearestUnit[nearestSearch << 1][11] == 0? 1: - 1, m = 0; m < 2 && k != 0; m++) {
				
				// 191 caps the search, and only a strictly closer candidate replaces the current
				// pick. Distance is the larger of the front-edge gap and the depth gap from
				// computeDistance.
				short nearestDistance = 191;
				
				// Walks outward from the unit's own index through the x-sorted list and stays
				// inside the visible index range.
				for(int index = nearestSearch + k + i; i <= index && index <= j; index += k) {
					
					short unit[] = (short[])unitList.elementAt(index);
					
					// A sprite pairs only with the player. A unit pairs with a live unit on the
					// other layer, never with a sprite.
					if(nearestUnit[nearestSearch << 1][14] == 2 && unit == playerUnit || nearestUnit[nearestSearch << 1][14] != 2 && unit[14] != 2 && unit[13] == 0 && nearestUnit[nearestSearch << 1][14] != unit[14]) {
						
						short distance[] = computeDistance(unit, nearestUnit[nearestSearch << 1]);
						short nearest = (short)(distance[2] > distance[3]? distance[2] : distance[3]);
						
						if(nearest < nearestDistance) {
							
							nearestDistance = nearest;
							nearestUnit[(nearestSearch << 1) + 1] = unit;
						}
					}
				}
				
				// If nothing is found in the facing direction, the scan reverses for a second
				// pass; the outer loop allows only two passes.
				if(nearestUnit[(nearestSearch << 1) + 1] == null) {
					
					k = - k;
					continue;
				}
				
				break;
			}
		}
		
		if(state != - 2) {
			
			for(i = 0; i < l; i++) {
				
				if(nearestUnit[i << 1][13] == 1)
					continue;
				
				if(nearestUnit[i << 1][14] == 2) {
					
					// Pickups react only when their nearest unit is the player and the two
					// footprints, each widened by 2 px per side, overlap.
					if(nearestUnit[(i << 1) + 1] == playerUnit && !isEmptyRect(intersectRect(makeRect(nearestUnit[(i << 1) + 1][3] - 2, nearestUnit[(i << 1) + 1][4], nearestUnit[(i << 1) + 1][5] + 2, nearestUnit[(i << 1) + 1][6]), makeRect(nearestUnit[i << 1][3] - 2, nearestUnit[i << 1][4], nearestUnit[i << 1][5] + 2, nearestUnit[i << 1][6]), null))) {
						
						switch(nearestUnit[i << 1][10]) {
							
							case 20:
							case 21:
								// Types 20 and 21 add a bonus and give 25 s back. Both clocks move
								// by the same amount, so at a 120 s limit with 100 s elapsed the
								// timer shows 45 s left again, and the once-per-second repaint
								// timing is unchanged.
								bonusCount++;
								nearestUnit[i << 1][13] = 1;
								elapsedTime -= 25000L;
								lastClockTime -= 25000L;
								break;
								
							case 22:
								
								// A door acts only while the player holds up and the door's [18]
								// is 1. It fires when the player's [41] is -1 and sets it to 1;
								// the next such tick sets it back to -1.
								if(nearestUnit[(i << 1) + 1][30] != 1 || nearestUnit[i << 1][18] != 1)
									break;
								
								if(nearestUnit[(i << 1) + 1][41] == - 1) {
									
									nearestUnit[(i << 1) + 1][41] = 1;
									
									// A type 22 sprite numbered below doorCount leads to the level
									// in its [16] and records its number in savedLevel. Any other
									// ends the level, won only if bonusCount reached
									// doorCount.
									if(nearestUnit[i << 1][19] < doorCount) {
										
										setLayout((short)(58 - (currentLevel == 2? 1 : 0)), (short)28, (short)29, (short)3, (short)- 1);
										
										pendingLevel = nearestUnit[i << 1][16];
										savedLevel = nearestUnit[i << 1][19];
										break;
									}
									
									levelWon = bonusCount > doorCount - 1;
									setLayout(levelWon? (short)38 : (short)42, (short)33, (short)- 1, (short)(levelWon? 4 : - 1), (short)- 1);
									break;
								}
								else nearestUnit[(i << 1) + 1][41] = - 1;
								break;
								
							// [22] adds 5 to melee damage in tryAttack and shows an icon in draw.
							case 26:
								(nearestUnit[(i << 1) + 1])[22]++;
								nearestUnit[i << 1][13] = 1;
								break;
								
							// [23] enables ranged attacks for the player.
							case 24:
								(nearestUnit[(i << 1) + 1])[23] = 1;
								nearestUnit[i << 1][13] = 1;
								break;
								
							// [24] is ammo, capped at 9.
							case 25:
								(nearestUnit[(i << 1) + 1])[24] += (nearestUnit[(i << 1) + 1][24] < 9? 1 : 0);
								nearestUnit[i << 1][13] = 1;
								break;
								
							// Level 4's exit in moveUnit needs turnCount above 2, so these pickups
							// gate it.
							case 27:
								turnCount++;
								nearestUnit[i << 1][13] = 1;
								break;
						}
					}
				}
				else updateUnit(nearestUnit[i << 1], nearestUnit[(i << 1) + 1]);
			}
		}
		
		// Only the x axis is scrolled here.
		scrollCamera(0);
		
		// keysDown[1] opens the pause layout and is cleared, so one press opens it once.
		if(keysDown[1]) {
			
			setLayout((short)40, (short)28, (short)29, (short)1, (short)- 1);
			keysDown[1] = false;
		}
		
		requestRedraw();
	}
	
	/**
	 * Advances one unit by a tick. It applies a queued action, counts down timers, moves the unit,
	 * steps its animation, reads input while walking, idle or holding (keys for the player, simple
	 * rules for others), and tries a hit while striking. other is the opponent paired in tick and
	 * may be null. Slots: [0]-[2] x, y and height; [3]-[6] footprint; [15] frame; [16] action;
	 * [18] frame delay; [25] health; [28] vertical speed; [29] momentum; [30]-[33] up, down, left,
	 * right.
	 */
	private static final void updateUnit(short[] unit, short[] other) {
		
		// A queued action takes effect only if the type has frames for it and it differs from the
		// current one. Leaving melee (2) or ranged (6) starts that attack's cooldown from
		// unitStats.
		if(unit[17] != - 1 && unitFrames[unit[10]][unit[17] << 1] >= 0 && unit[17] != unit[16]) {
			
			switch(unit[16]) {
				
				case 2: unit[20] = unitStats[(unit[10] << 3) + 1]; break;
				case 6: unit[21] = unitStats[(unit[10] << 3) + 3]; break;
			}
			
			unit[16] = unit[17];
			unit[15] = 0;
			// actionDelay gives the delay before the new action's first frame change.
			unit[18] = actionDelay[unit[16]];
			
			// Walking starts on frame 1. Melee gets [19] strikes: 1 for type 2, otherwise 2 or 3.
			// A jump sets vertical speed 6 and turns momentum into a push left or right.
			switch(unit[16]) {
				
				case 0: unit[15]++; break;
				case 2: unit[19] = (short)(unit[10] == 2? 1 : randomRange(2, 3)); break;
				
				case 5:
					
					unit[28] = 6;
					unit[33] = (short)(unit[29] > 0? 1 : 0);
					unit[32] = (short)(unit[29] < 0? 1 : 0);
					break;
					
				// Dying clears the direction flags. Type 10 instead hops with speed 3 in the
				// direction opposite to its facing.
				case 3:
					
					unit[32] = unit[33] = - 1;
					
					if(unit[10] == 10) {
						
						unit[33] = (short)(unit[11] == 1? 1 : 0);
						unit[32] = (short)(unit[11] == 0? 1 : 0);
						unit[28] = 3;
					}
					
					if(unit == playerUnit) {
						vibrate();
						playSound(5);
					}
					else if(unit[10] != 10) playSound(6);
					
					break;
			}
		}
		
		boolean action[] = keysDown;
		
		int x = 0, y = 0;
		
		// Clearing [17] here means a request made later in this tick waits for the next call. Each
		// timer stops at 0, so a [39] of -1 stays -1. Momentum steps one unit toward 0 per tick,
		// so the 50 set by a key press lasts 50 ticks.
		unit[17] = - 1;
		unit[18] -= unit[18] > 0? 1 : 0;
		unit[20] -= unit[20] > 0? 1 : 0;
		unit[21] -= unit[21] > 0? 1 : 0;
		unit[9] -= unit[9] > 0? 1 : 0;
		unit[39] -= unit[39] > 0? 1 : 0;
		unit[29] -= unit[29] > 0? 1 : unit[29] < 0? - 1 : 0;
		
		if(unit[25] <= 0 && unit[16] != 3)
			setAction(unit, (short)3);
		
		// On the ground, overlapping the opponent sets [36] to 4 when this unit is on its left,
		// else 3. The branch below then moves the unit 1 px away instead of its own input.
		if(other != null && unit[2] == 0 && !isEmptyRect(intersectRect(makeRect(unit[3], unit[4], unit[5], unit[6]), makeRect(other[3], other[4], other[5], other[6]), null)))
			unit[36] = (short)((unit[0] < other[0]? 1 : 0) + 3);
		
		// Walking speed is 3 px per tick across and 2 px per tick in depth.
		x = (unit[33] - unit[32]) * 3;
		y = (unit[31] - unit[30]) * 2;
		
		// The unit is airborne while vertical speed or height is nonzero: speed drops by 1 each
		// tick and is added to height. A jump of 6 gives heights 5, 9, 12, 14, 15, 15, 14, 12, 9,
		// 5, 0, landing on the 11th tick, where speed and direction are cleared.
		if(unit[28] != 0 || unit[2] > 0) {
			
			x = (unit[33] - unit[32]) * 3;
			unit[28]--;
			unit[2] += unit[28];
			
			if(unit[2] <= 0) {
				unit[32] = unit[33] = 0;
				unit[28] = unit[2] = 0;
			}
		}
		else {
			
			int facingDelta = (unit[36] != 3? (unit[36] == 4? - 1 : 0) : 1);
			
			if(facingDelta != 0)
				x = facingDelta;
			
			unit[36] = (short)(unit[36] != 3 && unit[36] != 4? unit[36] : 1);
		}
		
		applyMove(unit, x, y);
		
		x = 0;
		
		if(unit[30] == 1 || unit[31] == 1 || unit[32] == 1 || unit[33] == 1)
			x = 1;
		
		// y is reused here as the last frame index of the current action.
		y = unitFrames[unit[10]][(unit[16] << 1) + 1] - 1;
		
		switch(unit[16]) {
			
			case 0:
				
				// Every 2 ticks a walking unit advances its frame cyclically and turns to match
				// the sign of its momentum, so left or right input picks the facing. With no
				// direction flag set, it asks for idle.
				if(unit[18] != 0)
					break;
				
				if(x != 0) {
					
					if(unit[11] == 1 && unit[29] > 0) setFacing(unit, 0);
					else if(unit[11] == 0 && unit[29] < 0) setFacing(unit, 1);
					
					unit[15]++;
					
					if(unit[15] > y) unit[15] = 0;
					if(unit[15] < 0) unit[15] = (short)y;
						
					unit[18] = 2;
				}
				else if(x == 0)
					setAction(unit, (short)1);
				
				break;
				
			case 1:
				if(x != 0) setAction(unit, (short)0);
				break;
				
			case 2:
				
				// Each time the delay runs out with strikes left, the frame toggles. From a rest
				// frame (0, or 0 to 1 for types 4 and 5) it goes to a random strike frame for 1
				// tick; from a strike frame it goes back to rest for 2 ticks and uses up a strike.
				// [35] is cleared each time. Only these ticks reach tryAttack at the end; all
				// others return early.
				if(unit[18] == 0) {
					
					if(unit[19] > 0) {
						
						short firstFrame = (short)(unit[10] == 4 || unit[10] == 5? 1 : 0);
						short attackFrame = (short)(unit[10] != 4 && unit[10] != 5? randomRange(1, y) : randomRange(2, y));
						short recoveryFrame = (short)(unit[10] == 4 || unit[10] == 5? randomRange(0, 1) : 0);
						unit[35] = 0;
						unit[15] = unit[15] > firstFrame? recoveryFrame : attackFrame;
						unit[19] -= unit[15] > firstFrame? 1 : 0;
						unit[18] = (short)(1 + (unit[15] > firstFrame? 1 : 0));
						break;
					}
					
					setAction(unit, (short)1);
				}
				
				return;
				
			case 3:
				
				// Dying steps one frame every 3 ticks. On the last frame the unit is marked dead
				// and inactive but stays in unitList.
				if(unit[18] == 0 && unit[15] < y) {
					unit[18] = 3;
					unit[15]++;
				}
				else if(unit[18] == 0 && unit[15] == y) {
					
					unit[13] = 1;
					unit[12] = 0;
					
					if(unit != playerUnit && unit[10] != 10) {
						
						short[] loot = null;
						
						// Only types 7, 8 and 9 give back their unitCount.
						if(unit[10] == 7 || unit[10] == 8 || unit[10] == 9)
							unitCount--;
						
						// Level 4 always drops type 27. Elsewhere a 1-in-3 roll drops ammo (25) if
						// the player already has ranged attacks, otherwise a random type from 24
						// to 26.
						if(currentLevel == 4)
							loot = createSprite(27, unit[0], unit[1]);
						else if(randomRange(0, 2) == 1)
							loot = createSprite(playerUnit[23] == 1?  25 : randomRange(24, 26), unit[0], unit[1]);
						
						if(loot != null)
							loot[38] = insertSorted(loot, unitList);
					}
				}
				
				break;
				
			// Hold ends as soon as key 13 is released.
			case 4: if(unit[34] == 0) setAction(unit, (short)1); break;
			case 5:
				
				// The jump animation steps one frame every 6 ticks and returns to idle after the
				// last frame.
				if(unit[18] == 0) {
					
					if(unit[15] < y) {
						unit[18] = 6;
						unit[15]++;
					}
					else setAction(unit, (short)1);
				}
				
				break;
				
			case 6:
				
				// Ranged steps one frame every 3 ticks, and the sound plays on reaching frame 1.
				// The final check fires a shot only on frame 1.
				if(unit[18] == 0) {
					
					if(unit[15] < y) {
						
						unit[35] = 0;
						unit[18] = 3;
						unit[15]++;
						
						if(unit[15] == 1) {
							playSound(1);
						}
						
						break;
					}
					
					setAction(unit, (short)1);
				}
				
				return;
				
			// Knockback waits until [39] counts down. It then drives the unit away while [40]
			// shrinks by 1 per tick, then returns to idle with [39] back at -1 so the unit can be
			// knocked back again.
			case 7:
				
				if(unit[39] != 0)
					break;
				
				if(unit[40] != 0) {
					
					if(unit[40] > 0) {
						
						unit[33] = 1;
						unit[30] = unit[31] = unit[32] = 0;
					}
					else {
						
						unit[30] = unit[31] = unit[33] = 0;
						unit[32] = 1;
					}
					
					unit[40] -= sign(unit[40]);
				}
				else {
					
					unit[39] = - 1;
					unit[32] = unit[33] = 0;
					setAction(unit, (short)1);
				}
				
				break;
		}
		
		// A unit with no health reads no input and tries no hit.
		if(unit[25] <= 0) return;
		
		if(unit[16] == 1 || unit[16] == 0 || unit[16] == 4) {
			
			// Input is read only while walking, idle or holding.
			if(unit != playerUnit) {
				
				// Non-player units fill their own input array; the player reads the shared
				// keysDown.
				action = new boolean[15];
				boolean approach = false;
				
				if(other != null) {
					
					short distance[] = computeDistance(other, unit);
					
					// [1] is 1 when the depth ranges meet, [2] is the front-edge gap and [0] is 1
					// on horizontal overlap. When aligned and more than 10 px apart, a
					// ranged-capable unit with ammo shoots on a 1-in-100 roll. When aligned and
					// within 2 px or overlapping, it strikes. Otherwise it approaches.
					if(distance[1] == 1 && distance[2] > 10 && randomRange(0, 99) == 50 && unitFrames[unit[10]][12] >= 0 && unit[23] == 1 && unit[24] > 0) 
						action[7] = true;
					else if (distance[1] == 1 && (distance[2] < 2 || distance[0] == 1)) 
						action[5] = true;
					else {
						
						short target[] = other != null? other : playerUnit;
						
						// hold position while the target attacks face to face
						approach = !(target[16] == 2 && (unit[0] < target[0] && unit[11] == 0 && target[11] == 1 || unit[0] > target[0] && unit[11] == 1 && target[11] == 0));
					}
				}
				
				if(approach) {
					
					short target[] = other != null? other : playerUnit;
					
					// Depth comes first: the unit steps up or down while more than 2 px off and
					// their depth overlap is under 2 px. Only then does it close in sideways,
					// which it skips while facing the target with the footprints already
					// overlapping across.
					int overlap[] = intersectRect(makeRect(unit[3], unit[4], unit[5], unit[6]), makeRect(target[3], target[4], target[5], target[6]), null);
					
					boolean facing = unit[0] < target[0] && unit[11] == 0 && target[11] == 1 || unit[0] > target[0] && unit[11] == 1 && target[11] == 0;
					boolean moveLeft = unit[0] > target[0] && (overlap[0] > overlap[2] || !facing);
					boolean moveRight = target[0] > unit[0] && (overlap[0] > overlap[2] || !facing);
					boolean moveUp = unit[1] - target[1] > 2 && getRectHeight(overlap) < 2;
					boolean moveDown = target[1] - unit[1] > 2 && getRectHeight(overlap) < 2;
					
					if(!moveDown && !moveUp) {
						
						if(moveLeft)
							action[6] = true;
						else if(moveRight)
							action[8] = true;
					}
					else if(moveUp)
						action[4] = true;
					else if(moveDown)
						action[10] = true;
				}
			}
			
			// These flags drive the next tick's movement. Left and right set momentum to -50 or
			// 50. Otherwise the first of these is requested: melee (cooldown 0), ranged (cooldown
			// 0, spends ammo), jump, hold. For the player the consumed key is cleared in the
			// shared keysDown, so one press gives one strike, shot or jump.
			unit[30] = (short)(action[4]? 1 : 0);
			unit[31] = (short)(action[10]? 1 : 0);
			unit[32] = (short)(action[6]? 1 : 0);
			unit[33] = (short)(action[8]? 1 : 0);
			unit[34] = (short)(action[13]? 1 : 0);
			
			if(action[6])
				unit[29] = - 50;
			else if(action[8])
				unit[29] = 50;
			else if(action[5] && unit[20] == 0) {
				
				setAction(unit, (short)2);
				action[5] = false;
			}
			else if(action[7] && unit[21] == 0 && unit[23] == 1 && unit[24] > 0) {
				
				unit[24]--;
				setAction(unit, (short)6);
				action[7] = false;
			}
			else if(action[9]) {
				
				setAction(unit, (short)5);
				action[9] = false;
			}
			else if(action[13]) 
				setAction(unit, (short)4);
		}
		
		// [35] is set by a hit and cleared when the next strike frame starts, so each strike frame
		// hits at most once. A ranged attack tries only on frame 1.
		if(unit[35] == 0 && other != null && (unit[16] == 2 || unit[16] == 6 && unit[15] == 1))
			if(tryAttack(unit, other)) unit[35] = 1;
	}
	
	/**
	 * A request waits in [17] until the next updateUnit applies it. A later request replaces it
	 * only if its actionPriority is not lower, so action 3 (priority 4) is never overridden.
	 * Actions 2 and 6 are accepted only while their cooldown ([20] or [21]) is zero.
	 */
	private static final void setAction(short[] unit, short action) {
		
		if((unit[17] == - 1 || actionPriority[unit[17]] <= actionPriority[action]) && (action == 2 && unit[20] == 0 || action == 6 && unit[21] == 0 || action != 6 && action != 2))
			unit[17] = action;
	}
	
	/**
	 * Recomputes the footprint when the facing changes. The x span comes from the sprite's bounds
	 * for that facing, 2 px narrower on each side; the y span is a 4 px band around [1]. Facing 0
	 * is right and 1 is left.
	 */
	private static final void setFacing(short[] unit, int i) {
		
		if(unit[11] != i) {
			
			unit[11] = (short)i;
			int bounds[] = getStringBounds(unitSprite(unit), i);
			
			unit[3] =  (short)(unit[0] + bounds[0] + 2); //x1
			unit[5] =  (short)(unit[0] + bounds[2] - 2); //x2
			
			unit[4] =  (short)(unit[1] + (2 * -1));
			unit[6] =  (short)(unit[1] + (2));
		}
	}
	
	/**
	 * Binary-searches a list sorted by x for the index range of elements within the x window
	 * around the player, and writes inclusive first and last indices to visibleRange[i] and [i +
	 * 1]. Callers take the count as last - first + 1. One element gives 0 to 0; an empty list
	 * gives 1 and 0, a count of 0.
	 */
	private static final void computeVisibleRange(Vector vector, byte i) {
		
		if(vector.size() == 0) {
			
			visibleRange[i] = 1;
			visibleRange[i + 1] = 0;
			return;
		}
		
		// minX and maxX persist after this call, and moveUnit uses them as the allowed x window.
		minX = (short)Math.max(mapLeft[0], playerUnit[0] - 191); maxX = (short)Math.min(playerUnit[0] + 191, mapRight[0]);
			
		int max = vector.size() - 1;
		short umin = 0, umax = (short)max, umid = 0;
		
		short unit[] = (short[])vector.elementAt(umin), nearestUnit[] = (short[])vector.elementAt(umax);
		
		while(umax - umin > 1) {
			
			umid = (short)(umin + umax >> 1);
			short midUnit[] = (short[])vector.elementAt(umid);
			
			if(midUnit[0] > minX) {
				
				umax = umid;
				nearestUnit = midUnit;
			}
			else {
				
				umin = umid;
				unit = midUnit;
			}
			
			// When the last two probes straddle minX, the lower bound moves up to the element
			// right of minX; the second search does the same for maxX from above.
			if(umax - umin == 1 && unit[0] < minX && minX < nearestUnit[0]) umin = umax;
		}
		
		visibleRange[i] = umin;
		umax = (short)max;
				
		while(umax - umin > 1) {
			
			umid = (short)(umin + umax >> 1);
			short midUnit[] = (short[])vector.elementAt(umid);
			
			if(midUnit[0] < maxX) {
				
				umin = umid;
				unit = midUnit;
			}
			else {
				
				umax = umid;
				nearestUnit = midUnit;
			}
			
			if(umax - umin == 1 && unit[0] < maxX && maxX < nearestUnit[0]) umax = umin;
		}
		
		visibleRange[i + 1] = umax;
	}
	
	/**
	 * Returns four values. [0] is 1 when the footprints overlap across. [1] is 1 when their y
	 * ranges touch or overlap. [2] is the gap between the two front edges (x2 when facing right,
	 * x1 when facing left). [3] is the depth gap, 0 when they overlap. tick uses the larger of [2]
	 * and [3] as the distance.
	 */
	protected final static short[] computeDistance(short[] unit, short[] other) {
		
		short res[] = new short[4];
		res[2] = res[3] = 191;
		
		int otherRect[] = makeRect(other[3], other[4], other[5], other[6]),
			unitRect[] = makeRect(unit[3], unit[4], unit[5], unit[6]),
			penetration[] = intersectRect(otherRect, unitRect, null);
		
		res[2] = (short)Math.abs((unit[11] == 0? unitRect[2] : unitRect[0]) - (other[11] == 0? otherRect[2] : otherRect[0]));
		res[3] = (short)Math.abs(Math.min(getRectHeight(penetration), 0));
		res[0] = (short)(penetration[0] < penetration[2]? 1 : 0);
		res[1] = (short)(penetration[1] > penetration[3]? 1 : 0);
		res[1] = (short)(res[1] == 0? 1 : 0);
		
		return res;
	}
	
	/**
	 * Tests whether unit's current strike lands on other and, on a hit, applies damage and spawns
	 * feedback. It returns false while other is immune ([9] > 0), when the coarse footprint test
	 * fails, when the attacker has no hitting part, or when no part of other meets the hit box. It
	 * returns true on a hit, and also when damage works out to 0 or less, which spends the strike
	 * without effect.
	 */
	private static final boolean tryAttack(short[] unit, short other[]) {	
		
		if(other[9] > 0) return false;
		
		int meleeRange[] = null, charBounds[] = null, x = 0, y = 0;
		
		boolean ranged = unit[16] == 6;
		// A ranged box runs 176 px from the front edge in the facing direction, with 0 to 4 px of
		// random depth slack. A melee box is the attacker's own footprint widened by 1 px.
		x = ranged ? unit[3 + ( unit[11] == 0? 2: 0)] - (unit[11] == 0? 1: 176) : unit[3] - 1;
		y = ranged ? unit[3 + ( unit[11] == 0? 2: 0)] + (unit[11] == 0? 176: 1) : unit[5] + 1;
		
		meleeRange = makeRect(x, ranged? unit[4] - randomRange(0, 4) : unit[4], y, ranged? unit[6] + randomRange(0, 4): unit[6]);
		
		if(!isEmptyRect(intersectRect(makeRect(other[3] - 1, other[4], other[5] + 1, other[6]), meleeRange, null))) {
			
			if(ranged) {
				
				// The ranged hit box is 6x4 px at the target's x, at a random height up to 30 px
				// above the attacker's drawn feet.
				int line = unit[1] - unit[2] - randomRange(0, 30);
				charBounds = makeRect(other[0] - (3), line, other[0] + 3, line + 4);
			}
			else {
				
				// The melee hit box is the first part of the attacker's current sprite whose part
				// id is 233 or more, mirrored when facing left.
				int stringStart = stringStarts[unitSprite(unit)];
				short charIndex;
				
				for(; (charIndex = stringChars[stringStart]) >= 0 && charBounds == null; stringStart++) {
					
					if(charIndex >= 233) {
						
						short charWidth = charWidths[charIndex];
						int leftX = unit[11] == 1 ? unit[0] - (charWidth + (charDX[stringStart] << 1)) : unit[0];
						
						charBounds = offsetRect(makeRect(0, 0, charWidth + 2, charHeights[charIndex]), leftX + charDX[stringStart] - 1, unit[1] + charDY[stringStart] - unit[2], null);
					}
				}
			}
		  
			if(charBounds != null) {
				
				int hitCharBounds[] = null, i = 0;
				// Damage comes from unitStats column 2 for ranged hits, or column 0 for melee plus
				// 5 when [22] is set.
				x = ranged? unitStats[(unit[10] << 3) + 2] : unitStats[(unit[10] << 3) + 0] + (unit[22] == 0? 0: 5);
				
				// difficulty 0 lowers layer 0 damage by 1 and raises layer 1 damage by 1; difficulty
				// 2 does the reverse. Example: type 1 (melee 5) on layer 0 at difficulty 2 deals 6,
				// then randomRange(-1, 1) is added since 6 is above 1.
				if(difficulty != 1 & unit[14] == 0) x += difficulty == 0 ? - 1: 1;
				if(difficulty != 1 & unit[14] == 1) x += difficulty == 0 ? 1: - 1;
				
				if(x <= 0) return true;
				else if(x > 1) {
					y = randomRange( - 1, 1);
					x += y;
				}
				
				int stringStart = stringStarts[unitSprite(other)];
				
				// Scans the target's sprite parts in order. The first one meeting the hit box
				// takes the hit and centres the effects; if none does, it is a miss.
				while(true) {
					
					short charIndex = stringChars[stringStart];
					
					if(charIndex < 0)
						return false;
					
					short charWidth = charWidths[charIndex];
					int leftX = other[11] == 1 ? other[0] - (charWidth + (charDX[stringStart] << 1)) : other[0];
					
					hitCharBounds = intersectRect(charBounds, offsetRect(makeRect(0, 0, charWidth + 2, charHeights[charIndex]), leftX + charDX[stringStart] - 1, other[1] + charDY[stringStart] - other[2], null), null);
					
					if(!isEmptyRect(hitCharBounds))
						break;
					
					stringStart++;
				}
				
				if(ranged) {
					if(other == playerUnit)
						vibrate();
				}
				else playSound(7);
					
				// draw moves the points in [8] into [7] one per frame. [26] holds the damage so
				// the health bar drains gradually.
				other[25] -= x;
				unit[8] += x;
				other[26] = (short)x;
			
				// Knockback starts only for types other than 2 and 10 and only if none is under
				// way. It waits 3 ticks per strike the attacker still has left, then pushes 8
				// steps away from the attacker.
				if(other[10] != 2 && other[10] != 10 && other[39] == - 1) {
					setAction(other, (short)7);
					other[39] = (short)(unit[19] * 3);
					other[40] = (short)(sign(other[0] - unit[0]) * 8);
				}
				
				byte text[] = encodeText(new StringBuffer("-").append(x).toString());
				int textBounds[] = getStringBounds(unitSprite(other), other[11]);
				// The floating text lives 12 frames and rises 2 px per frame in draw; its colour
				// depends on the target's layer.
				int message[] = {other[0], other[1] - other[2] - getRectHeight(textBounds) - 10, 12, measureText(1, text, 0, text.length), other[14] == 1? 255: 16715523};
				
				Vector msgVector = new Vector();
				msgVector.addElement(message);
				msgVector.addElement(text);
				textList.addElement(msgVector);
				
				// The hit flash lasts 4 frames. Each of the 1 to 4 particles flies opposite to the
				// target's facing at a random speed and lives 12 frames.
				int effect[] = {getRectCenterX(hitCharBounds), getRectCenterY(hitCharBounds), 4};
				effectList.addElement(effect);
				
				for(i = 0, x = randomRange(1, 4); i < x; i++) {
					
					short particle[] = {   (short)getRectCenterX(hitCharBounds),   
					(short)getRectCenterY(hitCharBounds),
					
					(short)(other[11] == 0? - randomRange(1, 8) : randomRange(1, 8)),
					(short)(randomRange(1, 5)),
					12,
					other[1]};
					
					particleList.addElement(particle);
				}
				
				return true;	
			}
		}
		
		return false;
	}
	
	/**
	 * Sprite id = the type's first sprite (unitStats column 6) + the action's frame offset + the
	 * current frame. For example, type 1 walking on frame 2 gives 28 + 0 + 2 = 30.
	 */
	private static final short unitSprite(short unit[]) {
		return (short)(unitStats[(unit[10] << 3) + 6] + unitFrames[unit[10]][unit[16] << 1] + unit[15]);
	}
	
	/**
	 * Decides whether unit may move by (i, j): 0 means blocked, otherwise it returns [36], which
	 * is 1 for a plain move. Once [37] is cleared, the moved footprint must stay inside both the
	 * map and the x window and must not touch a blocking tile. A rejection may leave a rectangle
	 * in pathHint for applyMove. While [37] is still 1, only tiles are checked.
	 */
	private static final short moveUnit(short[] unit, int i, int j) {
		
		int mapRect[] = makeRect(mapLeft[0], mapLeft[1], mapRight[0], mapRight[1]),
			unitRect[] = makeRect(unit[3], unit[4], unit[5], unit[6]),
			movedUnitRect[] = offsetRect(unitRect, i, j, null),
			window[] = makeRect(minX, 0, maxX, mapRight[1]),
			inWindow[] = intersectRect(window, unitRect, null),
			movedInWindow[] = intersectRect(window, movedUnitRect, null),
			inMap[] = intersectRect(mapRect, movedUnitRect, null);
		
		boolean insideMap = !isEmptyRect(inMap) && getRectWidth(inMap) == getRectWidth(movedUnitRect) && getRectHeight(inMap) == getRectHeight(movedUnitRect);
		boolean insideWindow = !isEmptyRect(inWindow) && getRectWidth(inWindow) == getRectWidth(unitRect) && getRectHeight(inWindow) == getRectHeight(unitRect);
		boolean movedInside = insideMap && !isEmptyRect(movedInWindow) && getRectWidth(movedInWindow) == getRectWidth(movedUnitRect) && getRectHeight(movedInWindow) == getRectHeight(movedUnitRect);
		
		// On levels whose column 0 is 2, the player reaching the right edge ends the level if
		// unitCount is 0. Level 4 also needs turnCount above 2, and then chains to level 7 instead
		// of winning. Level 6 shows its own layout.
		if(unit ==  playerUnit && levelStats[currentLevel << 3] == 2 && movedUnitRect[2] >= mapRight[0]) {
			
			levelWon = unitCount == 0;
			
			if(levelWon) {
				
				if(currentLevel == 4) {
					
					levelWon = turnCount > 2;
					
					if(levelWon) {
						
						getInstance().setLayout((short)67, (short)33, (short)- 1, (short)3, (short)- 1);
						levelWon = false;
						pendingLevel = 7;
					}
				}
				else getInstance().setLayout((short)(currentLevel == 6? 41 : 38), (short)(currentLevel == 6? - 1 : 33), (short)- 1, (short)4, (short)- 1);
			}
		}
		
		// [37] is cleared the first time the unit's footprint lies wholly inside the window.
		if(insideWindow && unit[37] == 1)
			unit[37] = 0;
		
		if(!movedInside && unit[37] == 0) {
			// The hint is built from the moved footprint and its part inside the window, or is
			// null when the current footprint is outside the window.
			pathHint = isEmptyRect(inWindow) ? null : makeRect(movedUnitRect[2] != movedInWindow[2]? movedInWindow[2]: movedUnitRect[0], movedUnitRect[3] != movedInWindow[3]? movedInWindow[3]: movedUnitRect[1], movedUnitRect[0] != movedInWindow[0]? movedInWindow[0]: movedUnitRect[2], movedUnitRect[1] != movedInWindow[1]? movedInWindow[1]: movedUnitRect[3]);
			return 0;
		}

	    // Clamps the moved footprint to the map's pixel size so tile indices stay inside tileMap.
	    // The spare column covers a right edge equal to the map width.
	    intersectRect(movedUnitRect, makeRect(0, 0, mapRight[0], mapRight[1]), movedUnitRect);
	    
	    // Shifting by 4 turns pixels into 16 px tile indices, and every tile the footprint touches
	    // is tested.
	    int newAreaX1 = movedUnitRect[0] >> 4, newAreaY1 = movedUnitRect[1] >> 4,
	        newAreaX2 = movedUnitRect[2] >> 4, newAreaY2 = movedUnitRect[3] >> 4;

	    for (int y = newAreaY1; y <= newAreaY2; y++) {
	        // A covered tile id below firstPassableTile blocks the move, and its overlap goes to
	        // pathHint for applyMove.
	        for (int x = newAreaX1; x <= newAreaX2; x++) { if (tileMap[y][x] < firstPassableTile) {
	        	intersectRect(makeRect(x << 4, y << 4, x + 1 << 4, y + 1 << 4), movedUnitRect, pathHint);
	            return 0;
	        }
	      }
	    }
	    
	    if (pathHint != null)
	    	intersectRect(pathHint, movedUnitRect, pathHint);
	  
	    return (short) (unit[36] == 1 ? 1 : unit[36]);
	}
	
	/**
	 * Moves unit by (j, k) if moveUnit allows it. A blocked move with a hint nudges the unit away
	 * from the hint's centre by |3 - hint width| across and |2 - hint height| in depth; for
	 * example, 1 px of overlap across gives a 2 px step back. Result 2 mirrors the x step. [36]
	 * returns to 1 after every call.
	 */
	private static final void applyMove(short[] unit, int j, int k) {
		
		int	unitRect[] = makeRect(unit[3], unit[4], unit[5], unit[6]), 
			hintRect[] = null;
		
		switch(moveUnit(unit, j, k)) {
			
			case 0:
				
				if(pathHint != null) {
				 
					hintRect = pathHint;
					shiftUnit(unit, (short)(sign(getRectCenterX(unitRect) - getRectCenterX(hintRect)) * Math.abs((3 - (getRectWidth(hintRect)))) ), (short)(sign(getRectCenterY(unitRect) - getRectCenterY(hintRect)) * Math.abs((2 - (getRectHeight(hintRect)))) ));
				}
				
				break;
				
			case 1: shiftUnit(unit, j, k); break;
			case 2: shiftUnit(unit, - j, k); break;
		}
		
		pathHint = null;
		
		unit[36] = 1;
	}
	
	/**
	 * Restores x order after a move by swapping unit with its left or right neighbour once,
	 * keeping both [38] values equal to their indices. It relies on [38] being current and on a
	 * move passing at most one neighbour.
	 */
	private static final void sortUnit(short[] unit, Vector vector) {
		
		short sortPos = unit[38], unitIndex = (short)Math.max(0, sortPos - 1), 
			  nearestIndex = (short)Math.min(vector.size() - 1, sortPos + 1);
		
		short l[] = (short[])vector.elementAt(unitIndex);
		
		if(unit[0] < l[0]) {
			
			unit[38] = unitIndex;
			l[38] = sortPos;
			
			vector.setElementAt(l, sortPos);
			vector.setElementAt(unit, unitIndex);
		}
		
		l = (short[])vector.elementAt(nearestIndex);
		
		if(l[0] < unit[0]) {
			
			unit[38] = nearestIndex;
			l[38] = sortPos;
			
			vector.setElementAt(l, sortPos);
			vector.setElementAt(unit, nearestIndex);
		}
	}
	
	/**
	 * Moves position and footprint together so they stay consistent, then restores unitList order.
	 */
	private static final void shiftUnit(short[] unit, int x, int y) {
		
		unit[0] += x;
		unit[1] += y;
		unit[3] += x;
		unit[4] += y;
		unit[5] += x;
		unit[6] += y;
		
		sortUnit(unit, unitList);
	}
	
	/**
	 * Moves cameraTarget to keep the player inside a band of the view, then eases cameraPos toward
	 * it. The dead zone is 88 px, or 44 on start-mode-1 levels. With 88 the player is kept 88 px
	 * from the left edge: player x 300 with target 100 gives target 212. With 44 the band is 44 to
	 * 132. The camera steps 6 px while more than 44 px from its target, otherwise 3 px, clamped to
	 * the scroll range.
	 */
	private static final void scrollCamera(int axis) {
		
		int axisSize = 176,
			viewStart = (axis == 0)? 0: 88,
			viewSize = (axis == 0)? 176: 88,
			deadZone = (levelStats[(currentLevel << 3) + 2] == 1? viewSize >> 1: viewSize) >> 1,
			targetDistance = 0,
			dir = 0,
			inc = 0;
		   
		short front = playerUnit[0];
		
		if(front - cameraTarget[axis] > axisSize - deadZone) {
			
			cameraTarget[axis] = (short)(front - (axisSize - deadZone));
			
			if(cameraTarget[axis] < 0) cameraTarget[axis] = 0;
			if(cameraTarget[axis] > maxScrollX[axis]) cameraTarget[axis] = maxScrollX[axis];
		}
		
		if(front - cameraTarget[axis] < viewStart + deadZone) {
			
			cameraTarget[axis] = (short)(front - (deadZone + viewStart));
			
			if(cameraTarget[axis] < 0) cameraTarget[axis] = 0;
			if(cameraTarget[axis] > maxScrollX[axis]) cameraTarget[axis] = maxScrollX[axis];
		}
		
		targetDistance = Math.abs(GameScreen.cameraTarget[axis] - GameScreen.cameraPos[axis]);
		dir = sign(GameScreen.cameraTarget[axis] - GameScreen.cameraPos[axis]);
		inc = 2 + (axis == 0? 1: 0);
		
		cameraPos[axis] += (dir * Math.min(targetDistance, targetDistance > deadZone >> 1? inc << 1: inc));
		cameraPos[axis] = (short)((cameraPos[axis] < minScrollX[axis])? minScrollX[axis] : cameraPos[axis]);
		cameraPos[axis] = (short)((cameraPos[axis] > maxScrollX[axis]) ? maxScrollX[axis] : cameraPos[axis]);
	}
	
	/**
	 * Keeps the back buffer as a ring of 12 tile columns by 11 rows. scrollOffset[axis] is the
	 * camera's tile, scrollOffset[2 + axis] is the slot holding the first column, and tileRowCache
	 * maps slots to map columns (0-11) and rows (12-22). When the camera tile changes, one slot is
	 * redrawn. Moving right, the old first slot takes column camera + 11 and the start advances,
	 * wrapping at 12. Moving left, the start steps back and its slot takes the camera column.
	 */
	private static final void updateTileCache(byte axis) {
		
		byte axisBias = (byte)(axis == 0? 1 : 0),
			 tileCacheSize = (byte)(11 + axisBias),
			 diff = (byte)(12 - axisBias),
			 cameraCoord = (byte)(cameraPos[axis] >> 4),
			 updateCoord = 0,
			 index = 0;
		
		if(cameraCoord != scrollOffset[axis]) { 
			
			if(!(cameraCoord < scrollOffset[axis])) {
				
				index = scrollOffset[2 + axis];
				scrollOffset[2 + axis]++;
				
				if(scrollOffset[2 + axis] > tileCacheSize - 1)
					scrollOffset[2 + axis] = 0;
			
				updateCoord = (byte)(cameraCoord + tileCacheSize - 1);
			}
			else {
				
				updateCoord = cameraCoord;
				scrollOffset[2 + axis]--;
				
				if(scrollOffset[2 + axis] < 0) scrollOffset[2 + axis] = (byte)(tileCacheSize - 1);
				
				index = scrollOffset[2 + axis];
			}
		}
		else return;
		
		// Each tile of that slot is repainted from its cached map coordinates, clipped to its
		// 16x16 cell.
		tileRowCache[index + axis * 12] = updateCoord;
		int posX = 0, posY = 0;
		
		posX = (axis == 0? (index << 4) : posX);
		posY = (axis != 0? (index << 4) : posY);
		
		
		for(byte k = 0; k < diff; k++) {
			
			if(axis == 0) posY = (k << 4);
			else posX = (k << 4);
			
			int tilePosX = (axis == 0? index : k),
				tilePosY = (axis == 0? k : index),
				tileMapX = tileRowCache[tilePosX],
				tileMapY = tileRowCache[tilePosY + 12];
			byte tile = tileMap[tileMapY][tileMapX];
			
			drawImageAligned(backBufferGraphics, 5 + levelStats[(currentLevel << 3) + 3], posX - tileOffsetX[tile], posY - tileOffsetY[tile], 0, makeRect(posX, posY, posX + 16, posY + 16));
		}
		
		scrollOffset[axis] = cameraCoord;
	}
	
	/**
	 * Paints back to front: tile ring, scenery, units in y order with health bars, hit flashes,
	 * damage texts, particles, HUD icons, name, timer and score. Lifetimes of flashes, texts and
	 * particles, the health-bar drain and the score count-up advance here, once per paint.
	 */
	protected final void draw(Graphics graphics) {
		
		if(state == - 2)
			return;
		
		updateTileCache((byte)0);
		
		if(fullRedraw) {
			
			setClipRect(graphics, fullRect);
			graphics.setColor(4);
			graphics.fillRect(0, 0, 176, 208);
		}
		
		// temp is the camera's pixel offset into the ring: slot start × 16 plus the camera's
		// offset within a tile. The 192x176 buffer is drawn four times, 192 and 176 px apart, so
		// the wrap point falls between copies. For example, camera x 40 with start slot 2 gives
		// temp 40 and copies at -40 and 152. 20 px at the top are left for the title bar.
		short temp = (short)(cameraPos[0] % 16 + (scrollOffset[2] << 4)),
			  temp2 = (short)(cameraPos[1] % 16 + (scrollOffset[3] << 4));
		
		int background = backBufferId;
		
		drawImageAligned(graphics, background, - temp, - temp2 + 20, 0, middleRect);
		drawImageAligned(graphics, background, 192 - temp, - temp2 + 20, 0, middleRect);
		drawImageAligned(graphics, background, - temp, 176 - temp2 + 20, 0, middleRect);
		drawImageAligned(graphics, background, 192 - temp, 176 - temp2 + 20, 0, middleRect);
		
		temp = (short)(- cameraPos[0]);
		temp2 = (short)(- cameraPos[1] + 20);
		
		computeVisibleRange(spriteList, (byte) 2);
		int i = visibleRange[2], l = visibleRange[3] - i + 1;
		
		short nearestSprite[][] =  new short[l << 1][];
				
		// On level 1, a random number of 2x2 dots is scattered over the top 48 px of the view on
		// each paint.
		if(currentLevel == 1) {
			
			for(int k = 0; k < randomRange(15, 30); k++) { 
					
				setClipRect(graphics, middleRect);
				
				int starY = randomRange(0, 48);
				graphics.setColor(starY > 16? 14994371 : 14987682);

				graphics.fillRect(randomRange(cameraPos[0], cameraPos[0] + 176) + temp, starY + temp2, 2, 2);
			}
		}
			
		for(int k = 0; k < l; k++) {
			
			nearestSprite[k << 1] = (short[])spriteList.elementAt(k + i);
			nearestSprite[(k << 1) + 1] = null;
			
			// Scenery animates here, once per paint.
			switch(nearestSprite[k << 1][10]) {
				
				case 1:
				case 4:
					
					// Types 1 and 4 bob up and down. A random 0 or 1 builds [28] up to [35], then
					// [29] flips sign. On steps where [28] grew, y moves by ([28] / 2) × [29].
					short j = (short)((nearestSprite[k << 1][29] + randomRange(1, 5)) % 2);
					nearestSprite[k << 1][28] += j;
					
					if(nearestSprite[k << 1][28] > nearestSprite[k << 1][35]) {
						
						nearestSprite[k << 1][29] = (short)( - nearestSprite[k << 1][29]);
						nearestSprite[k << 1][28] = 0;
					}
					
					nearestSprite[k << 1][1] += (nearestSprite[k << 1][28] >> 1) * nearestSprite[k << 1][29] * sign(j);
					break;
					
				case 2: 
				// Types 2 and 3 get a random [12] from 0 to 9 and are drawn only when it is 1, so
				// they flicker.
				case 3: nearestSprite[k << 1][12] = (short)((nearestSprite[k << 1][12] + randomRange(1, 5)) % 10); break;
					
				case 8: 
				case 16: 
					
					nearestSprite[k << 1][28] += (short)((nearestSprite[k << 1][28] + randomRange(1, 2)) % 2);
					
					if(nearestSprite[k << 1][28] > nearestSprite[k << 1][35])
						nearestSprite[k << 1][28] = 0;
					
					break;
			}
			
			if(nearestSprite[k << 1][12] == 1 && ! isEmptyRect(intersectRect(makeRect(nearestSprite[k << 1][3], nearestSprite[k << 1][4], nearestSprite[k << 1][5], nearestSprite[k << 1][6]), offsetRect(middleRect, cameraPos[0] , 0, null), null))) {
				
				// Types 0 and 1 are drawn as a sprite run, with a variant chosen by the sign of
				// [29]; other types are single sprites, with types 8 and 16 offset by their
				// cycling frame.
				if(nearestSprite[k << 1][10] != 1 && nearestSprite[k << 1][10] != 0)
					drawSpriteById(graphics, nearestSprite[k << 1][10] + ((nearestSprite[k << 1][10] == 8 || nearestSprite[k << 1][10] == 16)? nearestSprite[k << 1][28]: 0), nearestSprite[k << 1][0] + temp, nearestSprite[k << 1][1] + temp2, 36, middleRect);
				else drawStringRun(graphics, nearestSprite[k << 1][10] + (1 - (nearestSprite[k << 1][29] > 0? 1: 0)), nearestSprite[k << 1][0] + temp, nearestSprite[k << 1][1] + temp2, 0, 36, middleRect);
			}
		}

		short healthBars = 0;
		
		// Layer-2 sprites in drawList are drawn as one image. Units draw their current frame
		// raised by their height [2], followed by their health bar.
		for(int k = 0; k < drawList.size(); k++) {
			
			short unit[] = (short[])drawList.elementAt(k);
			
			// drawList is ordered by y, so lower-y entries are drawn first and overlapped by
			// later ones.
			if(unit[14] == 2) drawSpriteById(graphics, unit[10], unit[0] + temp, unit[1] + temp2 , 36, middleRect);
			else {
				
				drawStringRun(graphics, unitSprite(unit), unit[0] + temp, unit[1] + temp2 - unit[2], unit[11], - 1, middleRect);
				
				// Enemy bars stack down the top right, one row per layer-0 unit drawn; the
				// player's bar is at the top left. The filled width is (bar width - 2) × (health +
				// [26]) / max; a 40 px bar with max 100, health 60 and 10 still draining fills 26
				// px. The rest is blanked, from the right for the player and from the left for
				// enemies.
				int layer = unit[14] == 1? 1: 0;
				healthBars += 1 - layer;
				
				int aux = (charWidths[28 + layer] - 2) * (unit[25] + unit[26]) / unit[27], verticalPadding = layer == 0? charHeights[28 + layer] * (healthBars - 1): 0;
				unit[26] -= sign(unit[26]);
				
				drawSpriteById(graphics, 28 + layer, layer == 0? 176 - charWidths[28 + layer] : 0, 20 + verticalPadding, 36, fullRect);
				
				graphics.setColor(4);
				graphics.fillRect(layer != 0? aux: (176 - charWidths[28 + layer]) + 2 , 20 - charHeights[28 + layer] + verticalPadding + 1, charWidths[28 + layer] - aux - 2, charHeights[28 + layer] - 2);
				
				// If the player is drawn before any layer-0 unit this frame, the top-right bar
				// slot is cleared; an enemy drawn later repaints it.
				if(healthBars == 0 && layer != 0) {
					
					setClipRect(graphics, titleRect);
					graphics.setColor(4);
					graphics.fillRect(176 - charWidths[28 + layer], 20 - charHeights[28 + layer], charWidths[28 + layer], charHeights[28 + layer]);
				}
			}
		}
		
		int effect[] = null;
		
		for(int k = 0; k < effectList.size(); k++) {
			
			effect = (int[])effectList.elementAt(k);
			drawSpriteById(graphics, 30, effect[0] + temp, effect[1] + temp2, 3, middleRect);
			
			// A flash is removed after 4 paints, and k steps back so the next element is not
			// skipped.
			effect [2]--;
			
			if(effect[2] <= 0)
				effectList.removeElementAt(k--);
		}
		
		for(int k = 0; k < textList.size(); k++) {
			
			Vector msgVector = (Vector)textList.elementAt(k);
			int bounds[] = (int[])msgVector.elementAt(0), 
				textWidth = bounds[3] + 5,
				textHeight = getFontAscent(0) + 5,
				textX = bounds[0] - (textWidth >> 1) + temp,
				textY = bounds[1] + temp2;
			byte text[] = (byte[])msgVector.elementAt(1);
			
			setClipRect(graphics, middleRect);
			graphics.setColor(4);
			graphics.fillRoundRect(textX - 2, textY - 2, textWidth, textHeight, 8, 8);
			

			graphics.setColor(bounds[4]);
			graphics.fillRoundRect(textX - 1, textY - 1, textWidth - 2, textHeight - 2, 8, 8);
			
			// The text shifts 1 px left or right every 2 frames, following bit 1 of its remaining
			// life.
			drawEncodedText(graphics, 0, text, 0, text.length, textX + ((bounds[2] & 2) == 0? 1 : - 1), textY, 0, middleRect);
			bounds[1] -= 2;
			bounds[2]--;
			
			if(bounds[2] <= 0)
				textList.removeElementAt(k--);
		}
		
		for(i = 0; i < particleList.size(); i++) {
			
			short particle[] = (short[])particleList.elementAt(i);
			// A particle moves and gains 1 px/frame of downward speed only while it is at or above
			// the target's y, then rests until its life ends.
			if(particle[1] <= particle[5]) { particle[0] += particle[2]; particle[1] += particle[3]; particle[3]++; }
			
			drawSpriteById(graphics, 30, particle[0] + temp, particle[1] + temp2, 0, middleRect);
			
			particle[4]--;
			
			if(particle[4] <= 0)
				particleList.removeElementAt(i--);
		}
		
		i = 0;
		
		// HUD icons, left to right: melee bonus, ranged ability, then the ammo icon and count,
		// each placed after the ones already shown.
		if(playerUnit[22] == 1)
			drawSpriteById(graphics, 26, i++, 20, 20, middleRect);
		if(playerUnit[23] == 1)
			drawSpriteById(graphics, 24, i++ * charWidths[25], 20, 20, middleRect);
			
		if(playerUnit[24] > 0) {
			drawSpriteById(graphics, 25, i * charWidths[25], 20, 20, middleRect);
			drawText(graphics, 0, new StringBuffer().append(playerUnit[24]).toString(), (i + 1) * charWidths[25] - 1, 20 + (charHeights[25] >> 1), 10, middleRect);
		}

		if(fullRedraw)
			drawStringById(graphics, 0, unitStats[(playerUnit[10] << 3) + 5], 1, 1, 20, titleRect);
		
		// The limit goes in as ms: 30 on level 0 gives 30000, and -1 gives -1000, which means no
		// countdown.
		paintTimer(graphics, levelStats[(currentLevel << 3) + 4] * 1000);

		if(fullRedraw | playerUnit[8] > 0)  {

			// The |= keeps fullRedraw set for the rest of this paint while points are pending, so
			// the bottom bar repaints as the shown score counts up one per frame.
			if(fullRedraw |= playerUnit[8] > 0) {
				
				if(playerUnit[8] > 0) {
					playerUnit[7]++;
					playerUnit[8]--;
				}
				
				setClipRect(graphics, bottomRect);
				graphics.setColor(4);
				graphics.fillRect(0, 0, 176, 208);
			}
			
			drawText(graphics, 0, new StringBuffer().append(playerUnit[7]).toString(), 88, 202, 3, bottomRect);
		}
		
		if(fullRedraw)
		drawStringById(graphics, 0, 53, 175, 207, 40, bottomRect);
		
		fullRedraw = false;
	}
	
	/**
	 * A negative time means no countdown, so elapsed time is shown; otherwise the remaining time
	 * is shown, floored at 00:00. The timer repaints at most once per second unless a full redraw
	 * is pending. For example, limit 120000 and elapsed 45500 show 01:14.
	 */
	private static final void paintTimer(Graphics graphics, long time) {
		
		time = time < 0? elapsedTime: time - elapsedTime ;

		if(elapsedTime - lastClockTime <= 1000L && !fullRedraw)
			return;

		if(!fullRedraw) {
			
			setClipRect(graphics,  makeRect(charWidths[29], 0, 176 - charWidths[28], 20));
			graphics.setColor(4);
			graphics.fillRect(0, 0, 176, 208);
		}
		
		long minutes = time > 0L? time / 60000L : 0L, 
			 seconds = time > 0L ? ((time % 60000L) / 1000L) : 0L;

		lastClockTime = elapsedTime;
		
		drawText(graphics, 0, ":", 88, 10, 3, fullRect);
		drawText(graphics, 0, new StringBuffer().append(minutes < 10L? "0": "").append(minutes).toString(), 88 - 4, 10, 10, fullRect);
		drawText(graphics, 0, new StringBuffer().append(seconds < 10L? "0": "").append(seconds).toString(), 88 + 4, 10, 6, fullRect);
	}
	
	/**
	 * Fills the whole ring after a load: slot starts reset to 0, slot i maps to camera tile + i,
	 * and all 12x11 tiles are drawn. updateTileCache then keeps the ring current one slot at a
	 * time, so cameraPos must be set before this call.
	 */
	private static final void buildTileMap() {
		
		scrollOffset[0] = (byte)(cameraPos[0] >> 4);
		scrollOffset[1] = (byte)(cameraPos[1] >> 4);
		scrollOffset[2] = scrollOffset[3] = 0;
		
		for(int i = 0; i < 12; i++) tileRowCache[i] = (byte)(scrollOffset[0] + i);
		for(int i = 0; i < 11; i++) tileRowCache[12 + i] = (byte)(scrollOffset[1] + i);
		
		for(int k = 0; k < 12; k++) {
			
			int posX = (k << 4);
			
			for(int l = 0; l < 11; l++) {
				
				int posY = (l << 4),
					tilePosY =  l,
					tileMapX = tileRowCache[k],
					tileMapY =  tileRowCache[tilePosY + 12];
				byte tile =  tileMap[tileMapY][tileMapX];
				
				drawImageAligned(backBufferGraphics, 5 + levelStats[(currentLevel << 3) + 3], posX - tileOffsetX[tile], posY - tileOffsetY[tile], 0, makeRect(posX, posY, posX + 16, posY + 16));
			}
		}
	}
	
	/**
	 * Inserts before the first entry with a larger y, so the list stays sorted by y and entries
	 * with equal y keep their arrival order.
	 */
	private static final void addToDrawList(short[] unit) {
		
		if(drawList.size() > 0)

			for(int i = 0; i < drawList.size(); i++) {
				
				short listed[] = (short[])drawList.elementAt(i);
				
				if(unit[1] < listed[1]) { drawList.insertElementAt(unit, i); return; }
			}
		
		drawList.addElement(unit);
	}
	
	/**
	 * Inserts by x before the first element with a larger x, so after any equal ones, and returns
	 * the index, which callers store in [38]. Every later element's [38] is bumped to match its
	 * new index. Appending returns size - 1.
	 */
	private static final short insertSorted(short[] unit, Vector vector) {
		
		if(vector.size() > 0) {
			
			for(short sortPos = 0; sortPos < vector.size(); sortPos++) {
				
				short unitAux[] = (short[])vector.elementAt(sortPos);
				
				if(unit[0] < unitAux[0]) {
					vector.insertElementAt(unit, sortPos);
					
					for(int j = sortPos + 1; j < vector.size(); j++) {
						
						short nextUnit[] = (short[])vector.elementAt(j);
						nextUnit[38]++;
					}
					
					return sortPos;
				}
			}
		}
		
		vector.addElement(unit);
		return (short)(vector.size() - 1);
	}
	
	/**
	 * Sets the layout for each non-play state on entry; other states keep theirs.
	 */
	protected final void enter() {		
		
		switch(state) {
			
			case -6: setLayout((short)(levelWon? 41 : 12), (short)- 1, (short)- 1, (short)2, (short)- 1); break;
			case -5: setLayout((short)- 1, (short)- 1, (short)- 1, (short)6, (short)- 1); break;
			case -4: setLayout((short)41, (short)- 1, (short)- 1, (short)4, (short)- 1); break;
			case -2: lastFrameTime = System.currentTimeMillis(); setLayout((short)41, (short)- 1, (short)- 1, (short)0, (short)- 1); break;
		}
	}

	protected final void leave() {
	}
	
	/**
	 * Drops the per-level lists, arrays and counters. unitList is replaced rather than cleared, so
	 * a list parked in unitLists stays intact; unitLists, doorTargets, savedPlayerIndex and the
	 * saved values also survive.
	 */
	private static final void resetLevelData() {

		spriteList.removeAllElements();
		drawList.removeAllElements();
		textList.removeAllElements();
		effectList.removeAllElements();
		
		unitList 			= new Vector(); 
		enemyUnit 			= null;
		playerUnit 			= null;
		tileMap 			= null;
		visibleRange 		= new short[4];
		cameraPos 			= new short[2];
		cameraTarget 		= new short[3];
		
		// Releases the level images from index 5 up to, but not including, the last one; the tile
		// images at 5 + tile set are among them.
		for(int i = 5; i < images.length - 1; i++)
			images[i] = null;
		
		turnCount = unitCount = doorNumber = 0;
		elapsedTime = lastClockTime = 0;
		
		levelWon = false;
	}
	
	/**
	 * Builds a level from packData: [0] holds the per-level maps, [1] the object records, [2] the
	 * per-tile-set offset tables. It reads pendingLevel and savedLevel, so callers must set them
	 * before calling and clear them afterwards.
	 */
	protected final static void loadLevel() {
		
		resetLevelData();
		
		difficulty = GameCanvas.difficulty;
		currentLevel = pendingLevel != - 1? pendingLevel : GameCanvas.level;
		GameCanvas.playerType = (byte)levelStats[(currentLevel << 3) + 1];
		
		try {
			
			// Map header: width and then height as big-endian 16-bit values, followed by width ×
			// height tile ids, row by row.
			mapWidth = (byte)((packData[0][currentLevel][0] & 255) << 8 |  packData[0][currentLevel][1] & 255);
			mapHeight = (byte)((packData[0][currentLevel][2] & 255) << 8 | packData[0][currentLevel][3] & 255);
			
			// Level 0 is a 176 px arena centred in the map, so its scroll range is a single point.
			// Level 3 stops scrolling 88 px before the right end. mapLeft[1] is the top walkable y
			// at 16 px per row of column 6; the bottom is 176, and the y axis never scrolls.
			minScrollX[0] = mapLeft[0] = (short)(currentLevel == 0? ((mapWidth << 4) >> 1) - 88 : 0);  
			mapRight[0] =  (short)(currentLevel == 0? ((mapWidth << 4) >> 1) + 88 : mapWidth << 4);
			maxScrollX[0] = (short)(currentLevel == 3? mapRight[0] - 176 - 88 : mapRight[0] - 176);
			
			minScrollX[1] = 0;
			mapLeft[1] = (short)(16 * levelStats[(currentLevel << 3) + 6]);
			mapRight[1] = 176;
			maxScrollX[1] = (short)(mapRight[1] - 176);
			
			short tileSet = levelStats[(currentLevel << 3) + 3];
			
			tileMap = new byte[mapHeight + 1][mapWidth + 1];
			
			for(int k = 0; k < mapHeight; k++) System.arraycopy(packData[0][currentLevel], 4 + mapWidth * k, tileMap[k], 0, mapWidth);
		
			// Tile-set table: a count, then that many x offsets, then that many y offsets.
			int size =  packData[2][tileSet][0];
			byte tileLayer[] = packData[2][tileSet];
			System.arraycopy(tileLayer, 1, tileOffsetX = new byte[size], 0, size);
			System.arraycopy(tileLayer, 1 + size, tileOffsetY = new byte[size], 0, size);
			// The last levelStats column 7 ids are passable. Example: 20 tiles with column 7 equal
			// to 11 gives firstPassableTile 9, so ids 0 to 8 block.
			firstPassableTile = (byte)(tileOffsetX.length - levelStats[(currentLevel << 3) + 7]);

			// On first arrival at level 2, 8, 9 or 10 (no slot being restored), bonuses and slots
			// are reset. Slot 0 shares the new unitList filled below. Doors 1 to 5 get random
			// targets from 8 to 10, and targets 0 and 6 are level 2.
			if((currentLevel == 2 || currentLevel == 9 || currentLevel == 10 || currentLevel == 8) && savedLevel == - 1) {
				
				unitLists = new Vector[7];
				bonusCount = savedScore = activeSlot = 0;
				unitLists[0] = unitList;
				doorTargets = new short[7];
				savedPlayerIndex = new short[7];

				doorTargets[0] = 2;
				
				for(int m = 1; m < 6; m++)
					doorTargets[m] = (short)(8 + randomRange(0, 2));
				
				doorTargets[6] = 2;
			}
			
			// Each 6-byte record is id, x, y as signed big-endian shorts. Ids 44 and up create a
			// unit of type id - 44 facing left on layer 0, ids 19 to 43 an interactive sprite in
			// unitList, and lower ids scenery in spriteList. Exceptions while reading or creating
			// a record are swallowed.
			for(int k = 0; k < packData[1][currentLevel].length; ) {
				
				try {
					
					int	idx = (short)((packData[1][currentLevel][k] & 255) << 8 | packData[1][currentLevel][k + 1] & 255),
						x = (short)((packData[1][currentLevel][k + 2] & 255) << 8 | packData[1][currentLevel][k + 3] & 255),
						y = (short)((packData[1][currentLevel][k + 4] & 255) << 8 | packData[1][currentLevel][k + 5] & 255);

					k += 6;
					
					if(idx >= 19) {
						
						short[] unit = (idx >= 44? createUnit(idx - 44, 0, x, y, 0, 1) : createSprite(idx, x, y));
						unit[38] = insertSorted(unit, unitList);
						continue;
					}

					short staticUnit[] = createSprite(idx, x, y);
					staticUnit[38] = insertSorted(staticUnit, spriteList);
				}
				catch (Exception e2){}
			}
		}
		catch (Exception e) {}

		// Start mode 0 puts the player at x 88 with the camera at 0; mode 1 puts the player at the
		// map centre with the camera mid-range; mode 2 puts the player 88 px from the right end
		// with the camera at its maximum. On level 0 the player starts 44 px left of centre and
		// the enemy 44 px right of it.
		short startMode = levelStats[(currentLevel << 3) + 2];
		int size = (short)(startMode == 0 ? 88: (startMode == 1? ((mapLeft[0] + mapRight[0]) >> 1) : mapRight[0] - 88));
		
		cameraPos[0] = cameraTarget[0] = (short)(startMode == 0? 0: (startMode == 1? maxScrollX[0] >> 1:  maxScrollX[0]));
		cameraTarget[1] = 156;
		
		playerUnit 			= createUnit(GameCanvas.playerType, 1, size - (currentLevel == 0? 44 : 0), 156, 0, 0);
		playerUnit[38] 		= insertSorted(playerUnit, unitList);
		
		if(currentLevel == 0) {
			
			enemyUnit 			= createUnit(6, 0, size + 44, 156, 0, 1);
			enemyUnit[38] 		= insertSorted(enemyUnit, unitList);
		}
		
		if(currentLevel ==  2 || currentLevel == 8 || currentLevel == 9 || currentLevel == 10) {
			
			// Returning restores the slot's list and finds the player by the index saved in
			// savedPlayerIndex. The camera is then centred on the player within the scroll range.
			if(savedLevel != - 1) {
				
				// Elapsed time, slot, score and health come from what popupClosed parked. For
				// example, entering level 2's door 3 parks level 2's list in slot 0 and loads
				// doorTargets[3] with savedLevel 3, so slot 3 becomes active.
				elapsedTime = lastClockTime = savedElapsed;
				activeSlot = savedLevel;
				// An empty slot keeps the freshly loaded list, which is parked there when the
				// player next leaves. Leaving through a door numbered 0 parks this slot and loads
				// level 2 with savedLevel 0, restoring level 2's list.
				if(unitLists[activeSlot]!= null) {
					
					unitList = unitLists[activeSlot];
					playerUnit = (short[])unitList.elementAt(savedPlayerIndex[activeSlot]);
				}
				
				playerUnit[7] = (short)savedScore;
				playerUnit[25] = (short)savedHealth;
				
				if(playerUnit[0] - (176 >> 1) < 0)
					cameraPos[0] = cameraTarget[0] = 0;
				else if(playerUnit[0] - (176 >> 1) > maxScrollX[0])
					cameraPos[0] = cameraTarget[0] = maxScrollX[0];
				else cameraPos[0] = cameraTarget[0] = (short)(playerUnit[0] - (176 >> 1));
			}
		}

		// The camera is placed by now, so the ring can be filled.
		buildTileMap();
		System.gc();
	}
	
	/**
	 * Returns a new unit that is not yet in any list; callers insert it and store the index in
	 * [38]. unitStats columns: [0] melee damage, [1] melee cooldown, [2] ranged damage, [3] ranged
	 * cooldown, [4] max health, [5] name string id, [6] first sprite id. Both cooldowns start
	 * full, so a new unit cannot strike for its first 12 ticks.
	 */
	protected final static short[] createUnit(int type, int layer, int posX, int posY, int posZ, int facing) {
		
		short[] unit = new short[42];
		
		unit[0] = (short)posX;
		unit[1] = (short)posY;
		unit[2] = (short)posZ;
		
		unit[10] = (short)type;
		unit[14] = (short)layer;
		// Facing starts at -1, so setFacing below always computes the footprint.
		unit[11] = - 1;
		unit[17] = - 1;
		unit[16] = 1;
		unit[18] = 2;
		unit[12] = 1;
		unit[13] = 0;
		unit[36] = 1;
		unit[37] = 1;
		unit[9] = 0;
		
		setFacing(unit, facing);
		
		unit[27] = unitStats[(unit[10] << 3) + 4];
		unit[25] = unit[27];
		unit[20] = unitStats[(unit[10] << 3) + 1];
		unit[21] = unitStats[(unit[10] << 3) + 3];
		unit[41] = - 1;
		unit[39] = - 1;
		
		// Only layer-0 units add to unitCount.
		if(unit[14] == 0)
			unitCount++;
		
		// A unit gets ranged ability and ammo only when the level grants ammo and its type has
		// ranged frames.
		if(levelStats[(currentLevel << 3) + 5] > 0 && unitFrames[unit[10]][12] >= 0) {
			
			unit[23] = 1;
			unit[24] = levelStats[(currentLevel << 3) + 5];
		}
		
		return unit;
	}
	
	/**
	 * Returns a new layer-2 sprite for scenery or a pickup, not yet in any list. [35] is the limit
	 * for bobbing or frame cycling, and [29] is the bob direction.
	 */
	protected final static short[] createSprite(int type, int posX, int posY) {
		
		short[] sprite = new short[42];
		
		sprite[0] = (short)posX;
		sprite[1] = (short)posY;
		sprite[2] = 0;
		
		sprite[10] = (short)type;
		sprite[14] = 2; //layer
		sprite[11] = - 1; //facing
		sprite[12] = 1; //active
		sprite[13] = 0; //dying
		sprite[37] = 1;
		sprite[36] = 1; 
		sprite[29] = 1; //yspeed
		
		switch(sprite[10]) {

			case 1: 
			case 4: sprite[35] = (short)randomRange(2, 3); break;
			case 8: sprite[35] = 2; break;
			case 16: sprite[35] = 1; break;
			
			case 22:
				doorNumber++;
				
				// On levels whose column 3 is 2, type 22 sprites are numbered in load order on
				// level 2 (0 elsewhere) and take their target level from doorTargets. Those created
				// before doorNumber reaches doorCount start with [12] set to 0.
				if(levelStats[(currentLevel << 3) + 3] == 2) {
					
					sprite[19] = (short)(currentLevel == 2? doorNumber : 0);
					sprite[16] = doorTargets[sprite[19]];
					sprite[12] = (short)(doorNumber < doorCount? 0 : 1);
					sprite[18] = 1;
				}
				
				break;
		}
		
		// The bob or frame counter starts at its limit.
		sprite[28] = sprite[35];
		
		// The footprint spans the sprite's width from x and 2 px above and below y.
		sprite[3] = sprite[0];
		sprite[4] = (short)(sprite[1] + (2 * -1));
		sprite[5] = (short)(sprite[0] + charWidths[sprite[10]]);
		sprite[6] = (short)(sprite[1] + (2));
		
		return sprite;
	}
}
