/*
 * Runs the game's front-end screens: a language prompt, a sound prompt, a splash with a load bar,
 * the main, pause, options and network menus, and a high-score table with three-letter name entry.
 * Nearly all state is held in static fields, so `paint` and `userinput` read and write the same
 * flags and must test them in the same order: language, exit confirm, sound prompt, splash,
 * Bluetooth UI, message box, then menu or high scores. High scores live in a flat 30-string array
 * of name, score and level triples, which is persisted to a record store as one comma-terminated
 * string.
 */
package com.ElvaRex.gui;

import ValreNix.JAgamecanvas;
import ValreNix.JAmain;

import com.ElvaRex.custom.media.MMAPI.gamesounds;
import com.ElvaRex.tools.BTconnection;
import com.ElvaRex.tools.Utils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class mainmenu {
	
	//declare variables
	private static Random randNum;
	
	//smartphone records manager
	private static RecordStore Records = null;
	
	//play class instance
	private JAgamecanvas canvas = null;
	private gamesounds GS;
	
	/*Menu items*/
	//declare menu
	private static final int MM_NULL = -1;
	/**
	 * Menu mode IDs. `init` maps each one to the item array it shows, and `comingfrom` holds one
	 * of them so an options or network "exit" item can return to the menu that opened it;
	 * `MM_NULL` means there is no return target.
	 */
	private static final int MM_MAIN 		= 0x0000;
	private static final int MM_PAUSE 		= 0x0001;
	private static final int MM_OPTION 		= 0x0002;
	private static final int MM_NETWORK 	= 0x0003;
	/**
	 * Set by `init`; options item 3 and network item 2 re-run `init` with this mode and pass
	 * `MM_NULL` as the new return target.
	 */
	private static int comingfrom;
	
	private static int width,height;
	
	//custom message box
	private static messagebox message = null;
	
	/**
	 * Points at one of the four item arrays. Its entries are indices passed to
	 * `Utils.getStringFromVect`, not text. `setLevel` and `setSoundStatus` overwrite `optionsMenu`
	 * entries in place, so the visible label changes without a re-init.
	 */
	private static int[] theMenu;

	/*Main Menu*/
	private static final String theCredits = "--PANDORA BRICKS--||--CREDITS--||Game Design| -Paolo Verdi||Main Programming| -Luca Neri||Main Graphics| -Marco Gialli||Add. Graphics| -Sara Blu| -Dario Rosa||Original Music by| -Enzo Viola|||(c)2007 by Acme Games|all rights reserved||";  

	/**
	 * Position in this array is the `menuIdx` that `userinput` dispatches on (0 to 7). `init`
	 * preselects position 2 when a saved game exists.
	 */
	private static final int[] mainMenu = {44,45,46,47,48,49,50,51}; 
											//new game
											//multiplayer
											//continue
											//options
											//quit game
											//highscore
											//credits
											//help

	

	/*Pause Menu*/
	private static final int[] pauseMenu ={
											52,		//options
											53,		//resume
											54		//quit game
											};
	

	
	//vector items
	private static final int[] optionsMenu = {
												67,		//sound
												56,		//level
												57,		//graphics
												59
											 };	//exit
	
	/*Network Menu*/
	private static final int[] networkMenu ={
											60,		//host
											61,		//join
											62		//exit
											};

	
	/**
	 * String-table indices for prompts and toggle labels; `optionsMenu` starts with 67, the same
	 * index as `tOff`.
	 */
	private static final int tAsk4Sound		= 63;
	private static final int tYes = 64;
	private static final int tNo = 65;
	private static final int tOn = 66;
	private static final int tOff = 67;
	
	private static final int tLNormal = 68;
	private static final int tLHard	= 69;
	
	private static final int tLow = 70;
	private static final int tHigh = 71;
	
	private static final int tHighscore 	= 72;
	private static final int tBTUnsupported = 73;
	
	private static final int theHelp		= 74;
	private static final int tConfirmExit	= 75;	
	
	private static final int tLangEng	= 76;
	private static final int tLangIta	= 77;
	
	/**
	 * Ten rows of three strings at offsets `row*3`, `row*3+1` and `row*3+2`. Scores are decimal
	 * strings that `restart` parses with `Integer.parseInt`. These defaults stay wherever
	 * `loadHighscore` finds no stored field.
	 */
	private static String[] highscore = {
										//NAME , SCORE , LEVEL
										"ONE" , "9000" , "N",
										"TWO" , "6000" , "N",
										"SIX" , "5500" , "N",
										"TEN" , "4000" , "N",
										"ACE" , "3500" , "N",
										"TOP" , "3000" , "N",
										"ACM" , "2500" , "N",
										"E!!" , "2000" , "N",
										"-20" , "1500" , "N",
										"07!" , "1000" , "N"
										};
	

	/**
	 * Allocated on first use and kept as a 30-entry snapshot, so `restart` can shift rows down
	 * without overwriting entries it still has to copy.
	 */
	private static String[] tempscore;
	
	/**
	 * `bgImage` is replaced only when `init` receives a non-null name, and `newGame` drops it. The
	 * wave effect and the bg-relative menu layout in `paint` run only while it is set.
	 */
	private static Image bgImage = null,splash=null;
	private static Image arrows=null;
	
	private static int menuIdx, menumode;
	
	private static String gfxPath="",resPath="";
	
	private static String mainBGIMG = "";
	
	/**
	 * -1 means the splash has finished. Otherwise it is the millisecond time the splash began;
	 * `paint` shows the splash and `userinput` ignores menu keys until it is reset to -1.
	 */
	private static long startupTime = -1;
	private static int  off=0;
	private static long flash=0;
	private static int  scroll = 0;

	//highscore management vars
	private static int  score_index = -1;
	/**
	 * Name being typed into the high-score row `score_index`; `charPos` (0 to 2) selects the
	 * letter being edited.
	 */
	private static String myname = "AAA";
	
	//game level
	private static int game_level = 0;
	/**
	 * Per-frame counter for the flashing letter. Traced through `paint`: values 0 to 2 draw the
	 * letter and then increment, values 3 to 5 increment without drawing, and 6 resets to 0. That
	 * gives 3 visible frames out of every 7.
	 */
	private static long blink = 0;
	private static final int blink_time = 3;

	//fontz
	private JAFont fonts = null;
	/**
	 * Copied from the canvas fonts by `init`. The large font draws only the selected menu item;
	 * the small font draws everything else.
	 */
	private JAFont smallfonts = null;

	/** details 
	 * 0 high details
	 * 1 low details
	 * */
	public static byte game_details = 0;
	
	//sound states
	private static boolean got_sstate = false;
	/**
	 * Local copies of the chosen sound settings. `newGame` and the pause-menu resume push them
	 * into `GS`.
	 */
	private static boolean musicstate = false;
	private static boolean soundstate = false;
	
	//highscore flag
	private static boolean show_highscore = false;
	/**
	 * True while the player types a name for a newly inserted high-score row. `paint` then shows
	 * the table, and `userinput` routes digit keys to name entry.
	 */
	private static boolean  add_record = false;
	
	//asking for sounds
	private static boolean ask4sound = true;
	/**
	 * First screen shown; no other input is processed until a digit 1 to 5 picks a language file.
	 */
	private static boolean ask4language = true;
	//manage exit confirm
	private static boolean confirm_exit = false;
	
	/**
	 * 0 means sound off and 1 means on. `setSoundStatus` turns this into `GS` calls and the
	 * `optionsMenu[0]` label.
	 */
	private static int sound_status = 0;
	
	//managing letter selection
	private static int  charPos = 0;
	/**
	 * Letter currently chosen by multi-tap. It is compared with the value from before the key to
	 * detect a change.
	 */
	private static char charSel = 'A';
	
	/**
	 * Set by `newGame` and cleared when `init` opens the main menu. While true, the options level
	 * item cannot change `game_level`, and the Bluetooth auto-start in `userinput` is skipped.
	 */
	public static boolean game_started = false;
	
	/***********************************************************
	 * CONSTRUCTOR
	 * @param String : game gfx path
	 * @param String : resources path
	 * @param String : background image to show as play menu otherwise null
	 * @param int	 : menu mode 
	 * @param int	 : menu to return to
	 */
	public mainmenu(String gfxPath, String res, String BGIMG, int menumode, int comingfrom) {
		//keep _this_ resource path
		resPath = res;
		
		//load highscores
		loadHighscore();
		
		//init the first menu
		init(gfxPath,BGIMG,menumode,comingfrom);
			
		//init startup time
		startupTime = System.currentTimeMillis();
	}
	
	/**
	 * Opens on the main menu with no return target; the canvas is assigned after the delegated
	 * constructor returns.
	 */
	public mainmenu(JAgamecanvas canvas, String gfxPath, String resPath, String BGIMG) {
		this(gfxPath, resPath, BGIMG, MM_MAIN,MM_NULL);//start from main menu
		this.canvas = canvas;
	}
	
	/**
	 * Called after a game ends to reload scores, optionally insert a new score, reset the level to
	 * normal and show the main menu again. `game_level` is read for the row's level letter before
	 * `setLevel(0)` clears it.
	 */
	public void restart(String bgName, String resources, boolean new_record, int score, int game_mode) {

		//load highscores
		loadHighscore();
		
		add_record = new_record;
		score_index = -1;

		//if new score >= parse range
		if(new_record) {
			String cl="";
			if(game_level == 0)
				cl = "N";
			else
				cl = "E";
			
			// Finds the first row whose score is less than or equal to the new one, so a tie ranks
			// above the existing entry. Example: with 9000, 6000 and 5500 in rows 0 to 2, a score
			// of 5800 stops at i=2. A score below all ten leaves `score_index` at -1 and cancels
			// name entry.
			for(int i=0;i<10;i++) {
				if(score >= Integer.parseInt(highscore[1+i*3])) {
					score_index = i;
					break;
				}
			}
			//sort by points 
			if(score_index == -1)
				add_record = false;
			else {
				//not allocated backup score?
				if(tempscore == null)
					tempscore = new String[30];
				//backup			
				for(int i=0;i<30;i++)
					tempscore[i]=highscore[i];
	
				//set new score
				highscore[score_index*3 +1] = String.valueOf(score);
				// Only the score and level of the target row are written now; its name slot is
				// filled with `myname` when FIRE ends name entry.
				highscore[score_index*3 +2] = cl;
	
				//reorganize highscore order
				for(int i=score_index;i<9;i++) {
					// Rows `score_index` to 8 move down one place from the snapshot, so the old
					// row 9 is dropped. With `score_index` 2, old rows 2 to 8 become rows 3 to 9.
					highscore[(i+1)*3 +0] = tempscore[i*3 +0];
					highscore[(i+1)*3 +1] = tempscore[i*3 +1];
					highscore[(i+1)*3 +2] = tempscore[i*3 +2];
				}
				
				myname = "AAA";
			}
		}
		
		mainmenu.setLevel(0);

		//restart menu with new game items
		init(gfxPath,bgName,MM_MAIN,MM_NULL);
	}
	
	
	/**
	 * A null background keeps the current `bgImage`.
	 */
	public void pausemenu() {
		init(gfxPath,null,MM_PAUSE,MM_NULL);
	}
	
	//base initialize class resources
	private void init(String gfxPath, String mainmenuBGIMG, int menumode, int comingfrom) {
		//init local vars
		mainmenu.menumode = menumode;
		mainmenu.gfxPath = gfxPath;
		
		//from settings...
		mainmenu.comingfrom = comingfrom;
		
		//init background image to show on menu
		if(mainmenuBGIMG != null)
			bgImage = Utils.createImage(gfxPath + mainmenuBGIMG);
		
		//load arrows
		if(arrows == null)
			arrows = Utils.createImage("/arrows.png");
		
		//init menu text modes
		switch(menumode) {
		  // Any other mode leaves `theMenu` as it was.
		  case MM_MAIN:
			  theMenu = mainMenu;
			  break;
		  case MM_PAUSE:
			  theMenu = pauseMenu;
			  break;
		  case MM_OPTION:
			  theMenu = optionsMenu;
			  break;
		  case MM_NETWORK:
			  theMenu = networkMenu;
			  break;
		}
		
		//reset selection anyway
		menuIdx = 0;
		// Resets the scroll window together with the selection, so `menuIdx` is always inside the
		// visible range after a menu switch.
		optSel = 0;
		
		//init random seed
		if(randNum==null) {
	        // Created once and shared by all instances; it drives only the random pause between
	        // wave effects.
	        randNum = new Random();
	        randNum.setSeed(System.currentTimeMillis());
		}
		
		//manage sounds
		if(GS != null) {
			// Both branches make the same call, so `GS.managesounds(false, true)` runs whenever
			// either `GS` flag is on, and nothing happens when both are off.
			if(!GS.soundstate) {
				if(GS.musicstate)
					GS.managesounds(false, true);
			}
			else
				GS.managesounds(false, true);
		}
		
		//try getting the current saved state from record store
		got_sstate = true;
		if(menumode == MM_MAIN) {
			// A non-null `loaddata` result means a saved game exists. Item 2 is then preselected
			// and `got_sstate` stays true; otherwise `newGame` later forces a fresh start. In
			// non-main modes `got_sstate` simply stays true.
			Utils.OpenSG("Elvarex_ST");
			if(Utils.loaddata() !=null)
				menuIdx = 2;
			else
				got_sstate = false;
			Utils.CloseSG();
			
			// First wave of the selection effect starts 8 seconds after the main menu opens.
			startWave = System.currentTimeMillis();
			waveTO = 8000;
			
			game_started = false;
		}
		
		fonts = canvas.fonts;
		smallfonts = canvas.smallfonts;
		
		//exec gc
		JAmain.Systemgc();
	}
	
	/**
	 * Keeps `game_level` and the options label in step; `restart` uses this to reset to normal
	 * after every game.
	 */
	public static void setLevel(int level) {
		game_level = level;
		optionsMenu[1] = (level == 0) ? tLNormal : tLHard;
	}
	
	/**
	 * Draws a prompt centred on screen, with the `l` answer at bottom-left, the `r` answer at
	 * bottom-right, and optional extra text two lines below the prompt. In `userinput` the "No"
	 * choices map to `GAME_A` and the "Yes" choices to `GAME_B`.
	 */
	public void askString(Graphics g, String string, String l, String r, String e) {
		//show small question
		smallfonts.drawString(g, string, (width-smallfonts.stringWidth(string))/2 , height/2);
		
		//ask question
		smallfonts.drawString(g, l, 0,height - smallfonts.getHeight() );
		smallfonts.drawString(g, r, width -smallfonts.stringWidth(r),height - smallfonts.getHeight() );
		
		if(e != null)
			smallfonts.drawString(g, e, (width-smallfonts.stringWidth(e))/2 , height/2 + smallfonts.getHeight()*2);
	}
	
	//draw sound/MM loading bar
	private void draw_loadbar(Graphics g) {
		// Bar width is `canvas.loadbar` treated as a percentage of screen width; for example, 240
		// px at 50 gives 120 px. A dark outer bar, a brighter bar inset by 1 px and a 1 px
		// highlight line are layered to give it depth.
		g.setColor(0xdd0000);
		g.fillRoundRect(0, height-12,width*canvas.loadbar/100,10,4,4);
		g.setColor(0xff0000);
		g.fillRoundRect(0+1, height-12+1,width*canvas.loadbar/100-2,10-2,4,4);
		g.setColor(0xffaaaa);
		g.fillRect(0+2, height-12+2,width*canvas.loadbar/100-6,1);
	}
	
	//managing wave effect around menu
	private static long startWave = 0;
	private static long waveTO = 0;
	/**
	 * Wave strength, stepped between 0 and 6 by `paint`.
	 */
	public static int waveRay = 0; //0,1,2,3,4,5,6
	/**
	 * False while `waveRay` is growing, true while it shrinks.
	 */
	private static boolean waveDir = false; //0 -> 1
	
	/**
	 * Flipped on every menu frame, so the scroll arrows are drawn on alternate frames and blink.
	 */
	private static boolean intermit = false;
	
	/**
	 * Order must match the digit mapping in `userinput`: key n loads the language listed at
	 * position n.
	 */
	private static String[] lang = {"English", "Francais","Italiano","Deutch","Espanol"};
	private static final int MM_BASE = 0;

	public void paint(Graphics g,int w,int h) {
		// Stored for later use by `askString`, the load bar and the message boxes built in
		// `userinput`.
		width = w;
		height = h;
		
		//full dark red
		g.setColor(0x9b0000);
		g.fillRect(0, 0, w, h);

		if(ask4language) {
			for(int i=0;i<lang.length;i++) {
				String t = String.valueOf(i+1) + ". " + lang[i];
				// Every line's x is taken from the width of the last entry, so all entries share
				// one left edge. The y values centre the whole block of entries vertically.
				smallfonts.drawString(g, t , (w-smallfonts.stringWidth(String.valueOf(i+1) + ". " + lang[lang.length-1]))/2, (h-smallfonts.getHeight()*lang.length)/2+i*smallfonts.getHeight());
			}
			
			return;
		}
		
		if(confirm_exit) {
			askString(g, Utils.getStringFromVect(tConfirmExit), Utils.getStringFromVect(tNo), Utils.getStringFromVect(tYes), null);
			return;
		}
		
		if(ask4sound) {
			askString(g, Utils.getStringFromVect(tAsk4Sound), Utils.getStringFromVect(tNo), Utils.getStringFromVect(tYes), null);
			return;
		}
		
		// The menu is drawn only after the splash has ended and sound loading is not in progress;
		// otherwise the white splash branch below runs.
		if(startupTime == -1 && !canvas.init_sound)
		{
			//check bluetooth visualization
			if(canvas.BTC != null && 
					canvas.BTC.getStatusID() != -1 && 
					!canvas.BTC.isConnected()) {
				//show bluetooth UI
				g.setClip(0, 0, w, h);
				canvas.BTC.UI(g, smallfonts);
				return;
			}
			
			
			//don't show menu on high score
			if(!show_highscore && !add_record)
			{
				//fade out the wave outside main menu or under a message
				if(menumode != MM_MAIN || message != null) {
					// Away from the main menu, or while a message is open, the wave shrinks one
					// step per frame, and its timer restarts so a new wave cannot begin at once.
					waveRay = waveRay>0?--waveRay:0;
					startWave = System.currentTimeMillis();
				}
				
				//paint message now
				if(message != null) {
					// `message.paint` returns true when the box is finished, which clears it and
					// lets the next frame draw the menu again.
					boolean res = message.paint(g);
					
					if(res)
						message = null;
					
					return;
				}
				
				//Draw menu image
				if(bgImage != null) {

					//manage waves
					if(menumode == MM_MAIN && 
							System.currentTimeMillis()-startWave>waveTO &&
							(System.currentTimeMillis()%4)==0 ) {
						//decend
						if(!waveDir) {
							// After `waveTO` ms, and only on frames whose millisecond clock is
							// divisible by 4, the wave grows to 6 and then holds for 2 s. It then
							// shrinks back to 0 and waits a random 8 to 15 s. Example:
							// `nextInt()%8` = -3 gives abs 3, so the wait is 11000 ms.
							if(waveRay < 6)
								waveRay++;
							else {
								waveDir = true;
								startWave = System.currentTimeMillis();
								waveTO = 2000;
							}
						} else {
							if(waveRay > 0)
								waveRay--;
							else {
								waveDir = false;
								startWave = System.currentTimeMillis();
								waveTO = (Math.abs(randNum.nextInt()%8)+8) * 1000;
							}
						}
					}					
					
					g.drawImage(bgImage, w/2 - (bgImage.getWidth())/2,
							h/2 -  (bgImage.getHeight())/2, 
							Graphics.LEFT | Graphics.TOP);
				}
				
				// Items are right-aligned with a margin of w/16. With a background they start two
				// lines below a third of the height; without one the block is centred, e.g. h=320,
				// fontH=16 and 8 items give startY=96.
				int startX = 0;
				int border =  w/8;
				int fontH  = fonts.getBaselinePosition();
				int startY = h/3 + fontH*2;

				if(bgImage == null)
					startY = (h-fontH*(theMenu.length))/2;

				int x=0,y=0;
				
				// Draws at most `MAX_DISPLAYABLE_OPTIONS` items, starting at the first visible
				// index `optSel`.
				for(int i=optSel; i<(optSel + MAX_DISPLAYABLE_OPTIONS) && i<theMenu.length;i++) 
				{
					int ind = i -optSel;
					y = startY + fontH * ind;

					g.setClip(0,0,w,h);
					if(i != menuIdx) {
						x = w-smallfonts.stringWidth(Utils.getStringFromVect(theMenu[i]))-border/2;
						smallfonts.drawString(g, Utils.getStringFromVect(theMenu[i]), x, y);
					}
					else {
						x = w-fonts.stringWidth(Utils.getStringFromVect(theMenu[i]))-border/2;
						
						// The selected item uses the large font and is shifted left by
						// `frames[waveFrame]` (0 to -4 px), giving a wobble that repeats every 10
						// frames.
						fonts.drawString(g, Utils.getStringFromVect(theMenu[i]), x + frames[waveFrame], y);
					}
				}
				
				//paint arrows?
				if(intermit) {
					// A down arrow appears when items exist below the window, an up arrow when
					// `optSel` > 0. The 8x8 clip picks one cell of `arrows`; drawing the image 8
					// px further left shows its second cell instead.
					if(optSel+MAX_DISPLAYABLE_OPTIONS < theMenu.length) {
						g.setClip(w-smallfonts.stringWidth("W"),startY+MAX_DISPLAYABLE_OPTIONS*fontH,8,8);
						g.drawImage(arrows,w-smallfonts.stringWidth("W"),startY+MAX_DISPLAYABLE_OPTIONS*fontH,Graphics.LEFT|Graphics.TOP);
					}
						
					if(optSel > 0) {
						g.setClip(w-smallfonts.stringWidth("W"),startY-fontH/2,8,8);
						g.drawImage(arrows,w-smallfonts.stringWidth("W")-8,startY-fontH/2,Graphics.LEFT|Graphics.TOP);
					}
				}
				
				//toggle arrows blinking
				intermit = !intermit;
				
				//restore global clip
				g.setClip(0, 0, w, h);

				// Advances the wobble once per menu frame and wraps it at the end of `frames`.
				waveFrame++;
				if(waveFrame >= frames.length)
					waveFrame = 0;
			}
			else {
				//hide blur!
				waveRay = 0;
				
				int fH = smallfonts.getHeight();
			
				// Centres ten rows vertically. `larger` is the width of the three columns plus two
				// 20 px gaps, and it centres the table horizontally; the title sits one line above
				// the first row.
				int htop = (h - (fH*10))/2;
				//center table
				
				int larger = smallfonts.stringWidth("WWW") + smallfonts.stringWidth("000000") + smallfonts.stringWidth("A") + 40;
				int hleft = (w - larger)/2;
				
				smallfonts.drawString(g,Utils.getStringFromVect(tHighscore),(w-smallfonts.stringWidth(Utils.getStringFromVect(tHighscore)))/2 ,htop-(fH+2));
				
				for(int y=0;y<10;y++) {
				//managing name space
					
					//NAME
					if(add_record && score_index == y) {
						
						int posx = 0;
						
						for(int i=0;i<myname.length();i++) {
							if(charPos == i) {
								//flash letter
								
								if(blink < blink_time) {
									smallfonts.drawString(g,String.valueOf(myname.charAt(i)),hleft+posx,htop + y *fH);
									blink+=1;
								}
								else if(blink < blink_time*2)
									blink+=1;
								else
									blink = 0;
							}
							else
								smallfonts.drawString(g,String.valueOf(myname.charAt(i)),hleft+posx,htop + y *fH);
							
							posx += smallfonts.stringWidth(String.valueOf(myname.charAt(i)));
						}
					}
					else
						smallfonts.drawString(g,highscore[y*3 + 0],hleft,htop + y *fH);
					
					//SCORE
					int xp = smallfonts.stringWidth("WWW") + HIGHSCORE_FIELDS_XGAP;
					smallfonts.drawString(g,highscore[y*3 + 1],hleft + xp,htop + y *fH);
					
					//level
					xp += smallfonts.stringWidth("000000") + HIGHSCORE_FIELDS_XGAP;
					smallfonts.drawString(g,highscore[y*3 + 2],hleft + xp,htop + y *fH);
				}
			}
			
		}
		else
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, w, h);
			
			// The splash lasts at least 3.5 s and stays up for as long as `canvas.init_sound` is
			// set.
			if((System.currentTimeMillis() - startupTime ) < 3500 || canvas.init_sound)
			{
				if(splash == null)
					splash  = Utils.createImage(gfxPath + "elvarex.png");
				
				g.drawImage(splash, (w-splash.getWidth())/2, (h-splash.getHeight())/2, Graphics.LEFT|Graphics.TOP);
				//paint bar
				draw_loadbar(g);
			}
			else {
				// Ending the splash sets `startupTime` to -1, which lets `userinput` handle menu
				// keys; the splash image is released.
				startupTime = -1;
				splash = null;
				fonts = canvas.fonts;
			}
		}
	}
	
	/**
	 * A load request is downgraded to a new game when `init` found no saved state. Sound settings
	 * are pushed to `GS` and the menu theme is dropped before the canvas starts play; `GS` must
	 * already have been set by `userinput`. Game mode 0 comes from menu items and 2 from a live
	 * Bluetooth connection.
	 */
	void newGame(boolean load, int game_mode) {
		game_started = true;
		
		//destroy and reset all images/theme
		if(!got_sstate)
			load = false;
		
		
		bgImage = null;
		
		GS.managesounds(musicstate, soundstate);
		GS.destroyTheme();
		
		//start the game on the canvas
		canvas.startNewGame(load,game_mode,game_level);
	}
	
	/**
	 * Writes the static copies later replayed into `GS` by `newGame` and resume.
	 */
	private void managesounds(boolean m,boolean s) {
		this.musicstate = m;
		this.soundstate = s;
	}
	
	/**
	 * Any value other than 0 or 1 changes nothing.
	 */
	private void setSoundStatus() {
		if(sound_status == 0) {
			//reset status
			managesounds(false,false);
			GS.managesounds(false, false);
			//update sound menu item
			optionsMenu[0] = tOff;
		}
		else if(sound_status == 1) {
			//reset status
			managesounds(true,true);
			GS.managesounds(true, true);
			//update sound menu item
			optionsMenu[0] = tOn;
		}	
	}
	
	/**
	 * Multi-tap timeout. It is set to 20 when a letter changes and decremented by each following
	 * call with no change; reaching 0 advances the cursor. While it is non-zero, a key from a
	 * different letter group moves to the next position first.
	 */
	int keyTime = 0;
	
	/**
	 * Handles one key event, checking states in the same priority order that `paint` draws them.
	 */
	public void userinput(int kStates, int kCode) {
		
		//manage language from user input (go out as fast as possible)
		if(ask4language) {
			
			// Other keys are ignored until a language is picked. After a pick the method carries
			// on with the same key event.
			if( kCode == canvas.KEY_NUM1) {
				canvas.strings = Utils.catchLanguage("/eng.lng");
				ask4language = false;
			}
			else if( kCode == canvas.KEY_NUM3) {
				canvas.strings = Utils.catchLanguage("/ita.lng");
				ask4language = false;
			}
			else if( kCode == canvas.KEY_NUM2) {
				canvas.strings = Utils.catchLanguage("/fra.lng");
				ask4language = false;
			}
			else if( kCode == canvas.KEY_NUM4) {
				canvas.strings = Utils.catchLanguage("/ger.lng");
				ask4language = false;
			}
			else if( kCode == canvas.KEY_NUM5) {
				canvas.strings = Utils.catchLanguage("/spa.lng");
				ask4language = false;
			}
			else
				return;
		}
		
		if(confirm_exit) {
			// `GAME_A` cancels. `GAME_B` quits the application from the main menu; from elsewhere
			// it tells a connected peer to quit, leaves the running game and restarts the menu
			// theme when sound is on.
			if((kStates&canvas.GAME_A_PRESSED)!= 0) {
				confirm_exit = false;
			}
			else if((kStates&canvas.GAME_B_PRESSED)!= 0)
			{
				if(menumode == MM_MAIN) {
					confirm_exit = false;
					canvas.quitGame();
				}
				else {
					confirm_exit = false;
					
					//send bluetooth message to act a very fast exit!
					if(canvas.BTC != null && canvas.BTC.isConnected())
						canvas.sendMessage(JAgamecanvas.BT_QUIT);
					
					canvas.exitGame();
					//restart sound if any
					if(sound_status != 0)
						if(GS != null)
							GS.playTheme();
				}
			}
			
			return;
		}
		

		/* set this up regardless high score
		 */
		if(ask4sound)
		{
			// Only one answer is accepted. Setting `init_sound` and restarting `startupTime` shows
			// the splash and load bar while audio is prepared.
			if(!canvas.init_sound)
			{
				//choosed for ask for sounds
				if((kStates&canvas.GAME_A_PRESSED)!= 0 || (kStates&canvas.GAME_B_PRESSED) != 0)
				{
					ask4sound  = false;
					canvas.init_sound = true;
					sound_status = ((kStates&canvas.GAME_A_PRESSED)!= 0)?0:1;
					
					//setup menu label and audio
					setSoundStatus();
						
					startupTime = System.currentTimeMillis();
				}
			}
			
			return;
		}
		
		//ok, now restart music
		if(GS == null) {
			// `GS` is taken from the canvas on the first call past the sound prompt, and the theme
			// starts once here if sound is on.
			GS = canvas.GS;
			if(sound_status != 0)
				if(GS != null)
					GS.playTheme();
		}			
		
		// Menu keys are dropped while the splash is showing.
		if(startupTime != -1)
			return;
		
		//manage exceptions first
		if(message != null)
		{
			message.userinput(kStates);
			return;
		}

		//no input if menu scrolling is up
		if(scroll != 0)
			return;
		
		//don't show menu on high score
		if(!add_record && !show_highscore)
		{
			// While the Bluetooth UI is active before a game, a made connection starts multiplayer
			// at once. Otherwise the key goes to that UI, and -1 means the UI used it.
			if(canvas.BTC != null && 
					canvas.BTC.getStatusID() != -1 && !game_started) {
				//connected? wow, now go immediately in multiplayer
				if(canvas.BTC.isConnected()) {
					
					newGame(false,2);
					return;
				}
				else {
					//try accessing menu
					int i = canvas.BTC.UserInput(kStates,kCode);
					
					//input consumed by the bluetooth UI
					if(i == -1)
						return;
				}
			}
			
			// FIRE acts on `menuIdx` for the current mode. UP/DOWN are still checked afterwards in
			// the same call, even if FIRE switched menus.
			if((kStates&canvas.FIRE_PRESSED)!= 0)
			{
				switch(menumode) {
				case MM_MAIN:
						
					//new game?
					if(menuIdx == 0) {
						newGame(false,0);
					}
					// Without a Bluetooth helper, a message box reports that it is unsupported
					// instead of opening the network menu.
					if(menuIdx == 1) {
						//supported
						if(canvas.BTC != null)
							init(gfxPath,null,MM_NETWORK,menumode);
						else
							message = new messagebox(Utils.getStringFromVect(tBTUnsupported),0,0,width,height,1,1,1,messagebox.MB_SYSTEM_NOBOX);
					}
					if(menuIdx == 2) {
						newGame(true,0);
					}
					if(menuIdx == 3) {
						init(gfxPath,null,MM_OPTION,menumode);
					}
					if(menuIdx == 4) {
						confirm_exit = true;
					}
					if(menuIdx == 5) {
						show_highscore = true;
					}
					if(menuIdx == 6) {
						message = new messagebox(theCredits,0,0,width,height,1,1,1,messagebox.MB_SYSTEM_NOBOX);
					}
					if(menuIdx == 7) {
						message = new messagebox(Utils.getStringFromVect(theHelp),0,0,width,height,1,1,1,messagebox.MB_SYSTEM_NOBOX);
					}
					break;
				// Resume replays the stored sound states, unpauses the canvas and tells a
				// connected peer.
				case MM_PAUSE:
					//options?
					if(menuIdx == 0) {
						init(gfxPath,null,MM_OPTION,menumode);
					}
					//resume?
					else if(menuIdx == 1) {
						//resume sounds
						GS.managesounds(musicstate, soundstate);
			
						canvas.pause(false);
						
						//send message game mode changed
						if(canvas.BTC != null && canvas.BTC.isConnected())
							canvas.sendMessage(JAgamecanvas.BT_PAUSE);
						
					}
					//quit?
					else if(menuIdx == 2) {
						confirm_exit = true;
					}
					break;
				case MM_OPTION:
					
					// Sound toggles between 0 and 1 and is left alone once `GS` has flagged a
					// sound exception.
					if(menuIdx == 0) {
						//manage global music on/off, unless a sound exception occurred
						if(GS != null && !GS.sound_exception) {
							sound_status++ ;
							if(sound_status>1)
								sound_status = 0;				
							
							//setup menu label and audio
							setSoundStatus();
						}
					}
					else if(menuIdx == 1) {
						// The level cycles 0 to 1 to 0 only before a game starts; the label is
						// refreshed either way.
						if(!game_started)
							game_level ++;

						if(game_level>1)
							game_level = 0;
						
						if(game_level == 0)
							optionsMenu[1] = tLNormal;					
						else if(game_level == 1)
							optionsMenu[1] = tLHard;

					}
					else if(menuIdx == 2) {
						// Toggles 0 and 1: a value above 0 becomes 0, otherwise it is incremented
						// to 1.
						game_details =( game_details > 0 )?0:++game_details;
						if(game_details == 0)
							optionsMenu[2] = tHigh;
						else if(game_details == 1)
							optionsMenu[2] = tLow;
					}
					else if(menuIdx == 3) {
						
						
						// Returns to the opener; for example, options opened from pause re-inits
						// `MM_PAUSE`.
						init(gfxPath,null,comingfrom,MM_NULL);
					}
					break;
				case MM_NETWORK:
					if(menuIdx == 0) {
						//try listen
						canvas.BTC.createConnection(BTconnection.NETMODE_CLIENT);
					}else if(menuIdx == 1) {
						//try connect
						canvas.BTC.createConnection(BTconnection.NETMODE_SERVER);
					}else if(menuIdx == 2) {
						init(gfxPath,null,comingfrom,MM_NULL);						
					}
					break;
				}
			}
			
			// The index is clamped to the item range, and the window scrolls by one to keep it
			// visible. Example: with 8 items and `optSel` 0, moving down from 3 to 4 gives 4 >=
			// 0+4, so `optSel` becomes 1 and items 1 to 4 are shown.
			if((kStates&canvas.UP_PRESSED)!= 0)
			{
				menuIdx = Math.max(0, --menuIdx);
				if(menuIdx < optSel) optSel--;
			}
			else if((kStates&canvas.DOWN_PRESSED)!= 0)
			{
				menuIdx = Math.min(theMenu.length-1, ++menuIdx);
				if(menuIdx >= optSel + MAX_DISPLAYABLE_OPTIONS) optSel++;
			}
		}
		else
		{
			//quit high scores
			if((kStates&canvas.FIRE_PRESSED)!= 0)
			{
				if(show_highscore) {
					
					show_highscore = !show_highscore;
				}
				else {
					
					if(add_record)
					{
						// FIRE commits the typed name into the inserted row's name slot, resets
						// the name and saves all rows.
						add_record = false;
						
						highscore[score_index*3] = myname;
					
						myname = "AAA";
						
						saveHighscore();					
					}					
				}
			}
			else 
			{
				// Digit keys cycle letter groups, such as 2 for A/B/C. Example: with "AAA",
				// charPos 0 and 'A', pressing 2 gives 'B' and "BAA". Pressing 3 then, with
				// `keyTime` 20, moves to position 1 and writes 'D', giving "BDA".
				if(add_record) {
					//remember the letter before this key
					char lastChar =charSel;
					
					if( kCode == canvas.KEY_NUM1) {
						if(charSel == '.')
							charSel = '!';
						else if(charSel == '!')
							charSel = '?';
						else if(charSel == '?')
							charSel = '.';
						else
						{
							if(keyTime != 0)
								charPos = Math.min(2, ++charPos);
							charSel = '.';
						}
					}
					else if( kCode == canvas.KEY_NUM2) {
						if(charSel == 'A')
							charSel = 'B';
						else if(charSel == 'B')
							charSel = 'C';
						else if(charSel == 'C')
							charSel = 'A';
						else {
							if(keyTime != 0)
								charPos = Math.min(2, ++charPos);
							charSel = 'A';
						}
					}
					else if( kCode == canvas.KEY_NUM3) {
						if(charSel == 'D')
							charSel = 'E';
						else if(charSel == 'E')					
							charSel = 'F';
						else if(charSel == 'F')					
							charSel = 'D';
						else {
							if(keyTime != 0)
								charPos = Math.min(2, ++charPos);
							charSel = 'D';
						}
					}
					else if( kCode == canvas.KEY_NUM4) {
						if(charSel == 'G')
							charSel = 'H';
						else if(charSel == 'H')					
							charSel = 'I';
						else if(charSel == 'I')					
							charSel = 'G';
						else {
							if(keyTime != 0)
								charPos = Math.min(2, ++charPos);
							charSel = 'G';
						}
					}
					else if( kCode == canvas.KEY_NUM5) {
						if(charSel == 'J')
							charSel = 'K';
						else if(charSel == 'K')					
							charSel = 'L';
						else if(charSel == 'L')					
							charSel = 'J';
						else {
							if(keyTime != 0)
								charPos = Math.min(2, ++charPos);
							charSel = 'J';
						}
					}
					else if( kCode == canvas.KEY_NUM6) {
						if(charSel == 'M')
							charSel = 'N';
						else if(charSel == 'N')					
							charSel = 'O';
						else if(charSel == 'O')					
							charSel = 'M';
						else {
							if(keyTime != 0)
								charPos = Math.min(2, ++charPos);
							charSel = 'M';
						}
					}
					else if( kCode == canvas.KEY_NUM7)
						if(charSel == 'P')
							charSel = 'Q';
						else if(charSel == 'Q')					
							charSel = 'R';
						else if(charSel == 'R')					
							charSel = 'S';
						else if(charSel == 'S')					
							charSel = 'P';
						else {
							if(keyTime != 0)
								charPos = Math.min(2, ++charPos);
							charSel = 'P';
						}
					else if( kCode == canvas.KEY_NUM8)
						if(charSel == 'T')
							charSel = 'U';
						else if(charSel == 'U')					
							charSel = 'V';
						else if(charSel == 'V')					
							charSel = 'T';
						else {
							if(keyTime != 0)
								charPos = Math.min(2, ++charPos);
							charSel = 'T';
						}
					else if( kCode == canvas.KEY_NUM9)
						if(charSel == 'W')
							charSel = 'X';
						else if(charSel == 'X')					
							charSel = 'Y';
						else if(charSel == 'Y')					
							charSel = 'Z';
						else if(charSel == 'Z')					
							charSel = 'W';
						else {
							if(keyTime != 0)
								charPos = Math.min(2, ++charPos);
							charSel = 'W';
						}
					
					//manage name letter pos
					if((kStates&canvas.LEFT_PRESSED)!= 0)
					{
						// Left and right move the cursor and load its existing letter. Setting
						// `lastChar` to that letter stops it being rewritten, and zeroing
						// `keyTime` stops the auto-advance.
						charPos = Math.max(0, --charPos);
						charSel = myname.charAt(charPos);
						lastChar = charSel;
						keyTime = 0;
					}
					else if((kStates&canvas.RIGHT_PRESSED)!= 0)
					{
						charPos = Math.min(2, ++charPos);
						charSel = myname.charAt(charPos);
						lastChar = charSel;
						keyTime = 0;
					}					
					
					//had been change the letter
					if(lastChar != charSel) {
						// Rebuilds the name with the letter at `charPos` replaced and restarts the
						// timeout.
						keyTime = 20;
						try{
							myname = myname.substring(0, charPos)+String.valueOf(charSel)+myname.substring(charPos+1);
						}catch(Exception e) {
							//ignored
						}
					}
					else
					{
						// After 20 further calls with no letter change, the cursor moves to the
						// next position, capped at 2.
						if(keyTime > 0){
							keyTime--;
							if(keyTime == 0) {
								charPos = Math.min(2, ++charPos);
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Splits the stored string on commas into up to 30 fields in array order, stopping at the
	 * first field without a trailing comma. Any fields not reached keep their current values.
	 * Example: "ONE,9000,N," fills entries 0 to 2.
	 */
	private final void loadHighscore() {
		Utils.OpenSG("Elvarex_HS");
		String t = Utils.loaddata();
		Utils.CloseSG();
		
		if(t == "" || t ==null)
			return;
			
		int off = 0;
		int o=0;
		for(int i=0; i<30;i++) {
			o = t.indexOf(",", off);
			if(o ==-1)
				break;
			
			highscore[i] = t.substring(off,o);
			off = o + 1;
		}		
	}
	
	/**
	 * Every field gets a trailing comma, which is what the loader needs to read the last field.
	 */
	public final void saveHighscore() {
		String t = "";
		for(int i=0; i<30;i++) {
			t += highscore[i];
			t += ",";
		}
		
		Utils.OpenSG("Elvarex_HS");
		Utils.savedata(t);
		Utils.CloseSG();
	}
	
	/**
	 * Size of the visible menu window; both the scroll logic in `userinput` and the arrows in
	 * `paint` depend on it.
	 */
	private final static int MAX_DISPLAYABLE_OPTIONS = 4;
	/**
	 * `optSel` is the first visible item index; `waveFrame` indexes `frames`.
	 */
	private static int optSel = 0,waveFrame = 0;
	
	//gap between highscore columns
	private final static int HIGHSCORE_FIELDS_XGAP = 20;
	
	/**
	 * Horizontal offsets for the selected item: out to -4 px and back over 10 frames.
	 */
	private static final int frames[] ={	0,	-1,	-2,	-3,	-4,	-4,	-3,	-2,	-1, 0};
	
}
