package com.ElvaRex.custom.media.MMAPI;

import ValreNix.JAgamecanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Effects occupy FXbuff slots 0 to FXfile.length-1 and themes follow, so theme i is slot
 * FXfile.length+i. One shared currentPlayer means any new sound stops the previous one. Requests
 * go to the polling thread unless noThread is set.
 */
public class gamesounds implements Runnable, PlayerListener {
    
    /* thread that handles sound playback */
    Thread thethread;
    /* if true, thread is not used */
    boolean noThread = false;
    
    /* save theme position */
    long mediaPosition = -1;
    
    /* game canvas */
    JAgamecanvas canvas = null;

    /* theme state, if theme is started or stopped */
    private static boolean themeStarted = false;
    /* playing theme trigger */
    public static boolean playingTheme = false;
    /* enable or disable music support */
    public static boolean musicstate = false;
    /* enable or disable sound support */
    public static boolean soundstate = false;
    /* check if mid ( midi ) is supported */
    public static boolean midsupport = false;
    /* check if amr is supported */
    public static boolean amrsupport = false;
    /* check if mmf is supported */
    public static boolean mmfsupport = false;
    /* check if wav is supported */
    public static boolean wavsupport = false;
    /* current player */
    private static Player currentPlayer = null;
    /* full sound pack path */
    private static String soundPath;
    /* name of sound pack file */
    private static final String SOUNDPAK = "SND.PAK";
    /* index of current theme selected */
    private static int themeIndex = -1;
    /* themes names */
    private static final String[] Themes = {"theme.mid"};
    /* fx sounds names */
    private static final String[] FXfile = {"touch", "bonus", "brickexp", "demonexp", "monsterexp", "death"};
    /* byte[] buffers for theme and fx */    
    private static Vector FXbuff = new Vector();
    /* temporary string for FXType */
    String FXType = "amr";
    /* temporary string for FX mime type */
    String FXMime = "amr";
    /* set if fx is started ( real thread play) */
    boolean started = false;
    /* if true theme is not played even if the state of theme is true */
    boolean forcedestroy = false;
    /* temporary fx index */
    int newTune = -1;
    /* set true if exception occured when one sound is called */
    public static boolean sound_exception = false;
    
    /**
     * Initializes and preloads sounds, plus starts thread.
     * @param Path Full sound pack path
     */
    public gamesounds(String Path, JAgamecanvas gameCanvas) {
        
        canvas = gameCanvas;

        soundPath = Path;
        
        // Both start enabled and are switched off below when no supported format exists.
        musicstate = soundstate = true;
        
        String[] sup = Manager.getSupportedContentTypes(null);
        
        for (int i = 0; i < sup.length; i++) {
            
            // MIDI and WAV match by substring, so any type containing them counts; AMR and MMF
            // need an exact match.
            if (sup[i].indexOf("mid") != -1)
                midsupport = true;
            
            if (sup[i].compareTo("audio/amr") == 0)
                amrsupport = true;
            
            if (sup[i].compareTo("audio/mmf") == 0)
                mmfsupport = true;
            
            if (sup[i].indexOf("wav") != -1)
                wavsupport = true;
        }
        
        // Effect format preference is AMR, then WAV, then MMF; with none, FXType stays "amr" and
        // soundstate is cleared below.
        if (!amrsupport) {
            if (wavsupport) {
                FXType = "wav";
                FXMime = "x-wav";
            }
            else if (mmfsupport) {
                FXType = "mmf";
                FXMime = "mmf";
            }
        }
        
        playingTheme = themeStarted = false;
        
        if (!amrsupport && !wavsupport && !mmfsupport)
            soundstate = false;
        
        
        if (!midsupport)
            musicstate = false;
        
        /**
         * Load sound pack
         */
        preload();
        
        /**
         * Here some exception occured.
         */
        if (sound_exception)
            return;
        
        // After a pack failure both states are false, so no request reaches the thread flags.
        if (thethread == null && !noThread) {
            thethread = new Thread(this);
            thethread.start();
        }
    }
    
        /**
         * Play sound fx. By default it doesn't play in loop mode.
         * @param tuneIndex index of tune to be played
         */
    public void playSoundFX(int tuneIndex) {
        
        /** check if sound is enabled */
        if (!soundstate)
            return;
        
        newTune = tuneIndex;
        
        // Without a thread the effect plays at once on the caller; otherwise the run loop picks it
        // up within about 50 ms.
        if (noThread) {
            
           stopCurrentSoundFX();
           
           createPlayer(0, newTune, FXType, FXMime);
           
          try {
              // If createPlayer failed, currentPlayer is null; the Throwable catch covers that and
              // cleans up.
              currentPlayer.start();
          }catch(Throwable t) { 
            stopCurrentSoundFX();
          }
        }
        else
            started = true;
    }
    
    /**
     * Stop fx sound played.
     */
    public void stopCurrentSoundFX()
    {
        
        // Stop, deallocate and close in that order, then null the reference, so repeated calls are
        // harmless.
        if (currentPlayer != null) {
            try {
                if (currentPlayer.getState() == Player.STARTED)
                    currentPlayer.stop();
                
                currentPlayer.deallocate();
                currentPlayer.close();
                
            } catch(Exception e) {
            }
            currentPlayer = null;
        }
    }
    
    /**
     * Records the theme position and stops it; popMediaTime resumes from there.
     */
    public void pushMediaTime()
    {
        if (playingTheme && musicstate) {
            if(currentPlayer != null) {
                mediaPosition = currentPlayer.getMediaTime();
                destroyTheme();
            }
        }
    }
    
    public void popMediaTime()
    {
        // The theme restarts from the beginning and then seeks, with a 250 ms pause on the caller.
        // mediaPosition is reset either way, so each push pairs with one pop.
        try {
        if (mediaPosition != -1 && musicstate) {
            playTheme();
            currentPlayer.setMediaTime(mediaPosition);
            Thread.currentThread().sleep(250);
        }
        } catch (Exception e) {}
        mediaPosition = -1;
    }

/**
 * Play theme with sound pack indexed
 */
    public void playTheme(int index) {

        // Theme indices up to 2 are skipped while effects are enabled; every index is skipped when
        // music and effects are both off.
        if ((index <= 2 && soundstate) || (!musicstate && !soundstate))
            return;
        
        newTune = -1;
        // With six effects, index 0 gives slot 6.
        themeIndex = index + FXfile.length;
        playingTheme = true;
        // Cleared so the run loop starts the theme on its next pass.
        themeStarted = false;

        if (noThread) {
            playTheme();
        }
    }
    
    public void playTheme() {
        if (currentPlayer != null)
            stopCurrentSoundFX();
        
        createPlayer(0, themeIndex, "mid", "midi");
        try {
            // The looping listener is attached only to slots up to FXfile.length+2.
            if (themeIndex <= FXfile.length + 2)
                currentPlayer.addPlayerListener(this);
            
            currentPlayer.start();
            
        } catch (Exception e) {}
    }
    
        /**
         * Destroy theme.
         */
    public void destroyTheme() {

        // With playingTheme false and themeStarted true, the run loop stops the player on its next
        // pass.
        playingTheme = false;
        themeStarted = true;

        if (noThread) 
            stopCurrentSoundFX();
    }

        /**
         * Return music state
         * @return boolean musicstate
         */
    public boolean getThemeState() {
        return musicstate;
    }

    /**
     * Return sound state
     * @return boolean soundstate
     */
    public boolean getSoundState() {
        return soundstate;
    }
    
    /**
     * Does nothing.
     * @param soundsstate ignored
     */
    public static void setSoundState(boolean soundsstate)
    {
    }
    
    /**
     * Play Ball Impact and Parets Impact.
     */
    public void ballimpact() { this.playSoundFX(0); }
    /**
     * Play Bonus sound.
     */
    public void bonus() { this.playSoundFX(1); }
    /**
     * Play brick explosion.
     */
    public void brickexp() { this.playSoundFX(2); }
    /**
     * Play demon explosion.
     */
    public void demonexp() { this.playSoundFX(3); }
    /**
     * Play monster explosion.
     */
    public void monsterexp() { this.playSoundFX(4); }
    /**
     * Play death sound.
     */
    public void death() { this.playSoundFX(5); }
    /**
     * Set music/sound states
     * @param aMusicstate Music state, true to enable, false to disable
     * @param aSoundsstate Sound state, true to enable, false to disable
     */
    public static void managesounds(boolean aMusicstate, boolean aSoundsstate) {
        musicstate = aMusicstate;
        soundstate = aSoundsstate;
    }

    /**
     * Load sound pack file from resources
     */
    public void preload()
    {
        /* update progress bar */
        canvas.loadbar = 0;
        canvas.flushGraphics();
        
        /**
         * Load sound pack
         */
        try {
            // A failed pack load disables all sound and sets sound_exception; an exception returns
            // without changing the flags.
            if (!com.ElvaRex.tools.Utils.copySoundPack2RAM(soundPath+SOUNDPAK)) {
                musicstate = false;
                soundstate = false;
                sound_exception = true;
                return;
            }
        } catch (Exception e) { return; }
        
            /** resize vector */
            FXbuff.setSize(FXfile.length + Themes.length);
        
            /* progress bar increment per loaded file */
            int step = 100/FXbuff.size();
            
            /* Load sound fx */
            for (int i = 0; i < FXfile.length; i ++ ) {
                byte[] data = com.ElvaRex.tools.Utils.LoadSound(soundPath + FXfile[i] + "." + FXType, soundPath);
                FXbuff.setElementAt(data, i);
                /* update progress bar */
                canvas.loadbar+=step;
                canvas.flushGraphics();
            }
            
            /* Start theme support here */
            themeIndex = FXfile.length;
            
            for (int i = 0; i < Themes.length; i ++) {
                /* Load theme audio file as midi type */
                byte[] data = com.ElvaRex.tools.Utils.LoadSound(soundPath + Themes[i], soundPath);
                FXbuff.setElementAt(data , FXfile.length + i);
                /* update progress bar */
                canvas.loadbar+=step;
                canvas.flushGraphics();
            }

        /* update progress bar */
        canvas.loadbar = 100;
        canvas.flushGraphics();
        
        /**
         * Destroy sound pack
         */
        com.ElvaRex.tools.Utils.destroySoundPak();
    }

    /**
     * Builds and realizes currentPlayer without starting it. Bytes come from slot tuneIndex, or
     * from the effect resource when the slot is empty. Returns false with currentPlayer null on
     * failure.
     */
    public boolean createPlayer(int index, int tuneIndex, String type, String mime)
    {
        InputStream bis = null;
        
        try {
            
            if (FXbuff.size() > 0)
                if (FXbuff.elementAt(tuneIndex) != null) bis = new ByteArrayInputStream((byte[])FXbuff.elementAt(tuneIndex));
            
            if (bis == null)
                bis = this.getClass().getResourceAsStream(soundPath + FXfile[tuneIndex] + "." + type);
            
            currentPlayer = Manager.createPlayer(bis,"audio/"+mime);
            
            // Plays once; theme repetition comes from playerUpdate.
            currentPlayer.setLoopCount(1); //set loop audio, -1 will enable infinite loop
            
        }catch(Exception e) { stopCurrentSoundFX(); return false;}
           
           try {
                currentPlayer.realize();
           }catch (Exception e) { stopCurrentSoundFX(); return false; }
           
           return true;
    }
    
    public void run()
    {
        int ms =50;
        // The loop never exits, so the thread runs for the life of the application.
        while (true) {
            
            long start = System.currentTimeMillis();
            
            /**
             * if Theme trigger is set
             */
            if (playingTheme) {
                /**
                 * check if theme is not started yet
                 */
                if (!themeStarted) {
                    playTheme();
                    themeStarted = true;
                }
            }
            /**
             * otherwise Theme trigger is off.
             */
            else if (themeStarted) {
                stopCurrentSoundFX();
                themeStarted = false;
            }
            
            /**
             * Start fx sound.
             */
            if (started) {
                // Cleared before playing, so several requests within one pass collapse to the last
                // newTune.
                started = false;
                stopCurrentSoundFX();
                createPlayer(0, newTune, FXType, FXMime);
                try {
                  currentPlayer.start();
                }catch(Exception e) { stopCurrentSoundFX(); }
            }

            /* calculate time elapsed */
            long time = System.currentTimeMillis() - start;

            // Sleeps the rest of the 50 ms period; a longer pass skips the sleep.
            if (System.currentTimeMillis() - start < ms) {
                try { Thread.currentThread().sleep(ms-time); }catch(Exception e) {;}
            }
        }
    }

    /**
     * Loops the theme on end or stop. Intentional stops clear playingTheme first, so they are not
     * restarted.
     */
    public void playerUpdate( Player player, String event, Object eventData )
    {
        /* if theme is not playing, exit */
        if (!playingTheme)
            return;
        
		if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED)
		{
			try {
                currentPlayer.start();
				currentPlayer.setMediaTime(0);
				Thread.currentThread().sleep(250);
            } catch (Exception e) {}
		}
    }
}
