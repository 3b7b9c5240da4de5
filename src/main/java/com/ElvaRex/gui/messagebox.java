package com.ElvaRex.gui;

import ValreNix.JAgamecanvas;

import com.ElvaRex.tools.Utils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Text box that wraps a message into rows and shows them as pages or as a one-row scroll, with an
 * optional speaker icon and name panel below it.
 */
public class messagebox
{
  private String	talkName = null; 
  private Image		talkIcon = null;
  private int		talkFrames = 0; 
  private	int			talkFrame = 0; 

  
public int boxLeft;
  public int boxTop;
  public int boxW;
  public int boxH;
  
  private int borderH;
  private int borderU;
  private int borderD;
  private int numWords;
  private	int   numLines;
  private int maxlines;
  private int numpages;
  private int curPage;           	// current page in multiline messages
  private int	curDotNum = 0;	  // number of waiting dots currently shown
  
  private boolean hide;
 
  private int arcW;
  private int arcH; 
  private int style;
  private boolean textshadow;
  private boolean boxshadow; 
  private boolean boxrounded;
  private int boxshadow_dist;
  private int textshadow_dist; 	
 
  
  private Vector rows = new Vector();
  private Vector words = new Vector();
 
  /**
   * Static: every box shares one timeout, and each constructor clears it.
   */
  private static long startTime;
  private static long timer;
  
  
  // box style specials
  private static boolean sys_nobox;
  /**
   * Static like sys_nobox, so all boxes share both flags and each constructor resets them from its
   * own style.
   */
  private static boolean sys_noscroll;
  
// The text should have a shadow
  public static final int MB_TEXT_SHADOWED	=	8192;
  public static	final	int	MB_BOX_ROUNDED		=	4096;
// The box should have a shadow
  public static	final	int	MB_BOX_SHADOWED		=	256;
// disable scrolling, the command keys page forward and close the box on the last page
  public static	final	int	MB_INPUT_NOSCROLL	=	512;
// The messagebox should have NO box 
  public static	final	int	MB_SYSTEM_NOBOX		=	2048;

  
  
  public messagebox(String Text, int left, int top, int boxw, int boxh, int bordH, int bordU, int bordD,int style) 
  {
	this(Text,left,top,boxw,boxh,bordH,bordU,bordD,style,null,0,0,null);
  }
  
  JAFont fonts = null;
  
  public messagebox(String Text,int left,int top,int boxw,int boxh,int bordH,int bordU,int bordD, int style, String ti, int tf, int nf,String tn)
  {
	  fonts = JAgamecanvas.smallfonts;
	    textshadow_dist = 2;
	    boxshadow_dist = 4;
		this.boxLeft = left;
		this.boxTop = top;
		this.boxW = boxw;
		this.boxH = boxh;
		// Each border gets 3 extra pixels of padding.
		this.borderH = bordH + 3;
		this.borderU = bordU + 3;
		this.borderD = bordD + 3;
		this.curPage = 0; // start with page 0 here !
		this.arcW = 14;
		this.arcH = 10;
		
		sys_nobox = false;
		
		sys_noscroll = false;
		
		
		this.textshadow = false;
		this.boxshadow = false;
		this.boxrounded = false; 

		this.style = style;
		if((style & MB_TEXT_SHADOWED) > 0)
			this.textshadow = true;
		if((style & MB_BOX_ROUNDED) > 0)
			this.boxrounded = true;
		if((style & MB_BOX_SHADOWED) > 0)
			this.boxshadow = true;
		if((style & MB_INPUT_NOSCROLL) > 0)
			this.sys_noscroll = true;
		if((style & MB_SYSTEM_NOBOX) > 0)
			this.sys_nobox = true;
		
		//--------------
		// compose the text words into rows
		this.maxlines = (boxH - (borderU+borderD)) / fonts.getHeight();
		// Keep at least one row, even when the box is shorter than one text line.
		if(maxlines == 0)maxlines++;
		rows.setSize(0);
		
	    compose(Text);
	    
	    if(sys_noscroll) {
	    	// No-scroll mode counts whole pages: 10 rows at 4 per page gives 3 pages.
	    	this.numpages = this.numLines / this.maxlines;
		    if (this.numLines % maxlines > 0)
		    	this.numpages ++;
	    }else {
	    	// Scroll mode counts first-row positions: 10 rows with 4 visible gives 7 positions, 0
	    	// to 6.
	    	this.numpages = this.numLines + 1 - this.maxlines;
	    	if (this.numpages <= 0)
	    		this.numpages = 1;
	    }
	    
		hide = false;
		timer = 0;
		startTime = 0;

		if(ti!=null && ti!="" ){
			this.talkIcon = Utils.createImage(ti);
			this.talkFrame	= tf;
			this.talkFrames = nf;
			this.talkName	= tn;
		}
	};
	
	/**
	 * Stops at the last page; in no-scroll mode, paging past it closes the box.
	 */
	public void nextPage() {
		this.curPage ++;
	    if (this.curPage >= this.numpages) {
	    	this.curPage = this.numpages - 1;
	    	if( this.sys_noscroll) {
	    		// close box
	    		this.Close();
	    	}
	    }
	}

	/**
	 * Stops at 0.
	 */
	public void prevPage() 
	{
		this.curPage --;
		if (this.curPage <= 0)
	    	this.curPage = 0;
	}
	
	// this one returns only the words (without Formatzeichen) to be written. 
	private String clearString (String s) {
		 StringBuffer sb = new StringBuffer();
		 
		 for(int i=0;i<s.length();i++)
		 {
			 // '|' marks a forced line break and is never drawn.
			 if(s.charAt(i) != '|')
				 sb.append(s.charAt(i));
			 }
		 return sb.toString();
	}
	
	/**
	 * Splits Text into words, then fills rows up to the inner width, breaking early after every
	 * '|'.
	 */
	private void compose( String Text )
  {
		
		
	    words.setSize(0);
	    int o = 0;	// words and offset to start in text
	    int index = 0;
	    // first make words out of the text: gather each word with it's
	    // formattings (special characters) into the source-words vector
	    while (o != -1) {
	    	// Each word keeps its trailing space; trim() removes it when the row is stored.
	    	o = Text.indexOf(" " , index);	// find next word space
	    	String a;
	    	if (o != -1) {
	    		a = Text.substring(index,o + 1);
	    	}else {
	    		a = Text.substring(index);
	    	}
	    	
	    	int	off = 0;
		    int	ind = 0;
		    while(off != -1)
		    {
		      // Split again after each '|' so the mark ends its piece: "Hi|there " gives "Hi|" and
		      // "there ".
		      off = a.indexOf("|",ind);
		      if(off != -1)
		        words.addElement(a.substring(ind,off+1));
		      else
		        words.addElement(a.substring(ind));
		      ind = off+1;
		    }
		    index = o+1;
	    }
		    
	    this.numWords = words.size();
	    
		StringBuffer	sb = new StringBuffer();
		StringBuffer	sb2 = new StringBuffer();
		
		// Rows use the box width minus both side borders.
		int boundH = this.boxW - this.borderH * 2;
		
		// build row entries
		for (int i = 0; i < words.size(); i++) {
			String a = (String)words.elementAt(i);
			// clear the formatting characters if still existing
			String ex = clearString(a);
			// now add new word to display buffer sb and get size
			int k = 0, j = 0;
			
			// k is the width of the row so far and j that of the new word; the row is stored once
			// together they reach boundH.
			if (sb.toString().length() > 0)
				k = fonts.stringWidth (sb.toString());
			if(ex.length() > 0)
				j = fonts.stringWidth(ex);
			
			// check width of assumed new string
			if (k + j  >= boundH) {	// yes: limit reached, produce new line 
				rows.addElement(sb.toString().trim()); // store old string
				sb.setLength(0); 		// clear buffer
			}
			
			sb.append (ex);
			
			// check for newline character
			if (a.indexOf("|",0) != -1) {
				// A '|' anywhere in the piece ends the row after the word.
				rows.addElement(sb.toString().trim()); // store old string
				sb.setLength(0); 		// clear buffer
			}
	    } // for
	    if(sb.length() > 0)
	    	rows.addElement(sb.toString().trim()); // get the last words stored...
	    
	    this.numLines = rows.size(); // got linecount	    
  }
	
	public void setTimeout(int seconds)
	{
	  // Stored in milliseconds.
	  timer = seconds * 1000;
	  startTime = System.currentTimeMillis();
	}
	
	private void handleTimer()
	{
	  // 0 means no timeout is running.
	  if(timer <= 0)
	    return;

	  if((System.currentTimeMillis() - startTime) >= timer)
	  {
	    timer = 0;
	    this.Close();
	  }
	}

	
	/**
	 * Returns true once the box is hidden and false while it is still shown.
	 */
	public boolean paint(Graphics g) 
	{
	//***
	//** Paint the frame
	//*
	
	  boolean	retval = false;
	  
	  if(hide == true)
	    return true;

	  handleTimer();

	  int cW = boxW;
	  int cH = boxH;

	  int box_backcolor = 0x9B0000; 
	  int box_shadowcolor = 0x440000;
	  int box_bordercolor = 0xFFCC00;
	  
	  //---------------------------------------------------------
	  // box style
	  //
	  if(this.sys_nobox != true)
	  {
	    // Shadow first, then background, then border, so each layer covers the one before.
	    if(this.boxshadow)
	    {
	      //
	      // box shadow---------------------------------
	      //
	      g.setColor(box_shadowcolor);
	      if(this.boxrounded)
	        g.fillRoundRect(this.boxLeft + this.boxshadow_dist, this.boxTop + this.boxshadow_dist, cW, cH, this.arcW, this.arcH);
	      else
	        g.fillRect(this.boxLeft + this.boxshadow_dist, this.boxTop + this.boxshadow_dist, cW, cH);
	    }
	    
	    //-----------------------------------------------------------
	    g.setColor(box_backcolor);
	    if(this.boxrounded)
	      g.fillRoundRect(this.boxLeft, this.boxTop, cW, cH, this.arcW, this.arcH);
	    else
	      g.fillRect(this.boxLeft, this.boxTop, cW, cH);

	    //-----------------------------------------------------------
	    g.setColor(box_bordercolor);
	    // drawRect covers width + 1 pixels, so 1 is subtracted to stay inside the filled area.
	    if(this.boxrounded)
	      g.drawRoundRect(this.boxLeft, this.boxTop, cW - 1, cH - 1, this.arcW, this.arcH);
	    else
	      g.drawRect(this.boxLeft, this.boxTop, cW - 1, cH - 1);
	  }
	  
	  
	  
	  //-----------------------------------------------------------
	  int howlines = numLines;
	  if(howlines > this.maxlines)howlines = this.maxlines;

	  // calc linesize
	  int fh = fonts.getHeight();
	  
	  // In no-scroll mode curPage counts pages of maxlines rows; in scroll mode it is the first
	  // visible row.
	  int startpage = 0;
	  if(sys_noscroll)
		  startpage = curPage * maxlines;
	  else
		  startpage = curPage;	  

	  int rowsize = rows.size();
	  
	  // The position of the last drawn row, where the waiting dots are placed.
	  int lastIndex = 0;
	  int lastStringSize = 0;
	  for(int i = 0; i < howlines; i++) 	{
		  // should we draw the current messageline???
		  if (startpage + i < rowsize) {	
			  // display the row on Screen at Position left + border and TOP + momentary row * row height
			  lastIndex = i;
			  fonts.drawString (g, rows.elementAt(startpage + i).toString(),  boxLeft + borderH, boxTop + borderU + fh * i);
			  lastStringSize =  fonts.stringWidth(rows.elementAt(startpage + i).toString()); 
		  }
	  }
	  
	  // Show scrollbar if there is enough text to display
	  if(this.numpages > 1) 
	    {
			if(!sys_noscroll)
			{
		      // Show scrollbar if there is enough text to display
		      g.setColor(0x000099);
		      g.fillRect( boxLeft + boxW - borderH,
		                  boxTop + borderU,
		                  borderH / 2,
		                  boxH - (borderU + borderD));

		      g.setColor(0x000000);
		      g.drawRect( boxLeft+boxW-borderH,
		                  boxTop+borderU,
		                  borderH/2-1,
		                  boxH-(borderU+borderD)-1);

		      // Current scrollbar position
		      int dim = (((boxH - (borderU + borderD)) << 10) / this.numpages);
		      // dim is track height per page with 10 fraction bits: a 50 pixel track and 7 pages
		      // give 7314, so the thumb is 7 pixels and page 6 sits at 42.
		      g.setColor( 0xffffff);
		      g.fillRect( boxLeft + boxW - borderH,
		                  boxTop + borderU + ((this.curPage * dim) >> 10),
		                  borderH / 2,
		                  (dim >> 10));
			} else {
				// Show additional waiter
				// check if we added text above 
				if((startpage + howlines) < this.numLines) {
					
					// Dots show only when rows follow the current page.
					int cs = fonts.stringWidth(".");
				
					for(int i = 0; i < this.curDotNum; i++) {
						fonts.drawString(g, ".",this.boxLeft+this.borderH+ lastStringSize + i *(cs +1) +1, this.boxTop+this.borderU +  (fh)*lastIndex );
					}

					// Cycles 0 to 3 once per paint, so the dot speed follows the paint rate.
					this.curDotNum ++;
					if(this.curDotNum > 3)
						this.curDotNum = 0;
				}
					
			}
	    }
	  
	  //show Dialog Icon
	  if(talkIcon != null)
	  {
		    // The icon is a horizontal strip of talkFrames frames, so talkFrames must be positive
		    // whenever an icon is given.
		    int tW = talkIcon.getWidth() / talkFrames;
		    int tH = talkIcon.getHeight();
		    int tX = boxLeft;
		    // The name panel hangs below the box, starting half an icon height under the bottom
		    // border.
		    int tY = boxTop+boxH - borderD;
		    
	  g.setColor(box_backcolor);
	  g.fillRoundRect(tX,tY+tH/2,boxW,tH+1,arcW,arcH);
	  g.setColor(box_bordercolor);
	  g.drawRoundRect(tX,tY+tH/2,boxW-1,tH-1+1,arcW,arcH);		    		    
	
		if(talkName!=null) {
			fonts.drawString(g, talkName, tX+tW + tW/2,		((tH - fonts.getHeight())/2 + tY+tH/2) +1);
		}

		/// COPY DIMS and show talking character
		g.setClip(tX+this.borderH,tY+tH/2-2,tW,tH);
		// The clip shows one frame, and shifting the strip left by tW * talkFrame brings the
		// chosen frame into it.
		g.drawImage(talkIcon,tX-tW*talkFrame+this.borderH,tY+tH/2-2,(Graphics.TOP | Graphics.LEFT));
	  }	
	  return retval;
	} // end paint()

	/**
	 * FIRE or GAME_A closes the box, or pages forward in no-scroll mode; UP and DOWN scroll only
	 * outside no-scroll mode.
	 */
	public void userinput(int kB)
	{
		// Keys are ignored while a timeout runs, so a timed box closes only through its timer.
		if(timer > 0)
			return;
		
		// command keys
		if(((kB & GameCanvas.FIRE_PRESSED) != 0)
				||((kB & GameCanvas.GAME_A_PRESSED) != 0)
		)
		{
			if(this.sys_noscroll)
			{
				// long story short: It's like pressing another hotkey!
		        this.nextPage();
		    }
		    else // without noscroll-flag, this hotkey simply means
		          this.Close(); // how you say 'NO'.
		}
		else
		if(!sys_noscroll)
		{
	    // up key
	    if((kB & GameCanvas.UP_PRESSED) != 0)
	    {
	    	this.prevPage();
	    }
	    else
	      // down key
	      if((kB & GameCanvas.DOWN_PRESSED) != 0)
	      this.nextPage();	
		} 
	  
	  }
	  public void Close()
	  {
		  hide = true;
	  }
}
