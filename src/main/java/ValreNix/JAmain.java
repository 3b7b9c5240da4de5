package ValreNix;

import com.ElvaRex.tools.BTconnection;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Standard MIDP compliant MIDlet
 *
 */
public class JAmain extends MIDlet{
    
    /** ValreNix MIDlet instance */
    public static JAmain me;
    /** Standard display of MIDP */
    public static Display display;
    /** Stores if device supports MMAPI  */
    public static boolean mmapienabled;
    /** Default resource path       */
    public static final String RES="/ValreNix/";
    /** graphic files path (240 px phones) */
    public static final String GFX="/JAbrick/240/";
    /** Cache flag */
    public static boolean cacheit = false;

    /** OUT.PAK file size */
    public static int OUTPAK_SIZE = 0;

    /** Temporary variable to store btConnection instance */
    private static BTconnection BTC=null;

   
    /** Temporarily stores the system display canvas */
    public static Displayable sys_display = null;

    /** Main game canvas instance */
    public static JAgamecanvas JA=null;
    
    /**
     * Called automatically at the beginning of the game
     */
    public void startApp() {
        
        // Each startApp after the first returns here, so the setup below runs once per instance.
        if (JAmain.me == this) return; //resumed after pauseApp: the canvas and its game go on
        JAmain.me=this; //MIDlet reference
        com.ElvaRex.tools.Utils.PAK_PATH=GFX+"OUT.PAK"; //OUT.PAK path
        com.ElvaRex.tools.Utils.setClass(this.getClass()); //Assign instance to Utils
        
        // The size is read first because the copy below takes it as the amount to load.
        JAmain.OUTPAK_SIZE = com.ElvaRex.tools.Utils.getFileSize(GFX+"OUT.PAK"); //Cache OUT.PAK file size
        com.ElvaRex.tools.Utils.copyPAK2ram(GFX+"OUT.PAK", JAmain.OUTPAK_SIZE); //Load OUT.PAK contents to memory
        
        try{
            // Without the Bluetooth API this throws, the catch swallows it, and BTC stays null, so
            // the canvas may receive null.
            Class.forName("javax.bluetooth.DiscoveryAgent"); //Test if Bluetooth API is available
            BTC = new BTconnection(); //Create Bluetooth Connection instance if support available
        }catch(Exception e){;};

        // The canvas is created only after OUT.PAK is in memory and the Bluetooth check has
        // settled BTC.
        JA = new JAgamecanvas(this, BTC, GFX, RES); //main game canvas creation

        JAmain.display=Display.getDisplay(this); //MIDP Display acquisition
        JAmain.display.setCurrent(JA); //Show game canvas
    }
    
    
    /**
     * Makes device vibrate for a specified number of milliseconds
     * @param duration  number of milliseconds 
     */
    public void vibrate(int duration) {
        // Failures are ignored, including a null display after destroyApp.
        try{
            JAmain.display.vibrate(duration);
        } catch(Exception e) {;
        }
    }
    
    /**
     * Nothing to do on pause.
     */  
    public void pauseApp() {
    }
    
     /**
     * Called automatically at the end of the game
     */
    public void destroyApp(boolean unconditional) {

        // The display is null if startApp never reached its acquisition.
        if(display!=null) {
            JAmain.display.setCurrent(null); //Release display 
            JAmain.display=null; //Set display NULL
        }
        
        JAmain.me=null; //Release MIDlet instance
        
        JA.destroyJAC(); //Release game canvas resources
        notifyDestroyed(); //Call "midlet destroyed" method of MIDP
    }
    
    /**
     * Asks for memory cleaning
     */
    public static void Systemgc() {
        System.gc();
        try{
            // Pauses the caller 50 ms after the collection request; interruption is ignored.
            Thread.currentThread().sleep(50);
        }catch(Exception e){;};
    }
}
