/*
 * Drives a Bluetooth game link as a flag-based state machine that a game canvas polls.
 * createConnection picks server or client mode and starts run on a new thread. In server mode run
 * inquires nearby devices, searches each for the application's UUID and, if records are found,
 * sets server_ready so UI draws a selectable list. A GAME_B press in UserInput then starts run
 * again to open the link through BTconnectL2C with the chosen record; in client mode run blocks in
 * BTconnectL2C.WaitConnection instead. getStatusID and getStatusDesc read the shared flags in one
 * fixed priority order, and the discovery callbacks wake the searching thread through wait and
 * notifyAll on this object.
 */
package com.ElvaRex.tools;

import com.ElvaRex.gui.JAFont;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class BTconnection implements Runnable, DiscoveryListener
{
	/**
	 * searchService passes this as its only UUID filter, so only records advertising it come back.
	 */
	public static final UUID uuidSet =
		  new UUID("e89787d0b06211dbabbd0800200c9a66", false); //uuid generato ad hoc per l'applicazione
	public static final boolean NETMODE_SERVER = true; //la bluetooth connection e' in modalita' server
   public static final boolean NETMODE_CLIENT = false;

   /**
    * Status codes returned by getStatusID; each one mirrors one of the boolean flags below.
    */
   private static final int DISCOVERSERVICE       = 0x00;
   private static final int WAITCONNECTION        = 0x01;
   private static final int CONNECTINGTOCLIENT    = 0x02;
   private static final int CONNECTED             = 0x03;
   private static final int CLIENTNOTFOUND        = 0x04;
   private static final int SERVICENOTFOUND       = 0x05;
   private static final int SERVERREADY           = 0x06;

   /**
    * MAX_DISPLAYABLE_NAMES is the number of list rows UI draws at once; freeConnectionSlot
    * subtracts the selected devices from MAX_SERVICE_CONNECTIONS.
    */
   private static final int MAX_DISPLAYABLE_NAMES = 5;
   private static final int MAX_SERVICE_CONNECTIONS = 1;

   // indexes of the localized texts
   private static final int tClientsList          = 78;
   private static final int tConnect              = 79;
   private static final int tTotal                = 80;
   private static final int tTotalLeft            = 81;
   private static final int tDiscoveringService   = 82;
   private static final int tWaitingConnection    = 83;
   private static final int tConnecting           = 84;
   private static final int tConnected            = 85;
   private static final int tNoClientsFound       = 86;
   private static final int tNoGameFound          = 87;
   private static final int tServerReady          = 88;

	private BTconnectL2C connection =null;
	private ServiceRecord[] services =null;
   private String[] device_names = null;
   private boolean[] device_select = null;
	private boolean server;
	/**
	 * Written by the worker thread started from run and read by the polling caller, hence
	 * volatile.
	 */
	private volatile boolean connected;
   private boolean connection_lost;
   private boolean discover_service;
   private boolean client_wait_connection;
   private boolean connect_to_client;
   private boolean client_not_found;
   private boolean service_not_found;
   private boolean server_ready;

   private Vector discoveredDevices = new Vector();
   /**
    * dsInd is the index of the first visible row and dsPos the highlighted one; UserInput keeps
    * dsInd <= dsPos < dsInd + MAX_DISPLAYABLE_NAMES.
    */
   private int dsInd;
   private int dsPos;
   /**
    * Collects the service records of every device queried in one searchService call.
    */
   private ServiceRecord[] theRecord =null;
   private int transactionID=-1;
   /**
    * Set by inquiryCompleted or serviceSearchCompleted and tested in the wait loops while holding
    * this object's monitor.
    */
   private boolean search_done=false;

	public BTconnection()
	{
        initialize();
	}

   /**
    * Resets every mode flag, the connection and the list state, but leaves discoveredDevices and
    * theRecord, which the next search clears itself; the constructor and closeAllConnections both
    * call it, so the object can be reused through createConnection.
    */
   public void initialize ()
   {
	   server = false;
      discover_service = false;
      client_wait_connection = false;
      connect_to_client = false;
      client_not_found = false;
      server_ready = false;
      service_not_found = false;
      connected = false;
      connection_lost = false;
		connection =null;
		services =null;
      device_names = null;
      device_select = null;
      dsPos = 0;
      dsInd = 0;
   }

	/**
	 * Needs the connection that run creates, so it is meant to be called once isConnected is true.
	 */
	public byte[] getMessage()
	{
		return connection.getMessage();
	}

	public void sendMessage(byte[] data)
	{
		connection.queueMessage(data);
	}

	/**
	 * The connection is closed before initialize, because initialize drops the reference to it.
	 */
	public void closeAllConnections()
	{
		connection.closeAllConnections();
        initialize ();
	}

	public boolean connectionIsLost()
	{
		return connection_lost;
	}

	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * connection_lost is set only on a true to false transition; setting false while already false
	 * leaves it unchanged.
	 */
	public void setConnected(boolean val)
	{
		if(connected && !val)connection_lost=true;//connection lost
		if (!server) client_wait_connection = false;//client finally connected
      connected=val;
	}

	/**
	 * Builds device_names and device_select in parallel with services and preselects the first
	 * entry; a name that cannot be read stays null. With no services it returns the previous
	 * device_names.
	 */
	public String[] getFriendlyNames()
	{
      if (services != null && services.length>0)
      {
         device_names = new String[services.length];
         device_select = new boolean [services.length];
         device_select[0] = true;
         for (int i=0; i < services.length; i++)
         {
            try
            {
               device_names[i] = services[i].getHostDevice().getFriendlyName(true);
            } catch (Exception e) { e.printStackTrace (); }
         }
      }
      return device_names;
	}

   /**
    * TYPE true (server) runs device and service discovery, TYPE false (client) waits for an
    * incoming connection; every call starts a new thread on run.
    */
   public void createConnection (boolean TYPE)
   {
      server = TYPE;
      if (server == NETMODE_SERVER) discover_service = true;
	   else client_wait_connection = true;
      new Thread (this).start();
   }

   /**
    * When several flags are set the first match wins, e.g. connected with server_ready still set
    * reports CONNECTED; -1 means no flag is set, as right after initialize.
    */
   public int getStatusID ()
   {
      if (discover_service) return DISCOVERSERVICE;
      if (client_wait_connection) return WAITCONNECTION;
      if (connect_to_client) return CONNECTINGTOCLIENT;
      if (connected) return CONNECTED;
      if (client_not_found) return CLIENTNOTFOUND;
      if (service_not_found) return SERVICENOTFOUND;
      if (server_ready) return SERVERREADY;
      return -1;
   }

   public String getStatusDesc ()
   {
      if (discover_service) return Utils.getStringFromVect(tDiscoveringService);
      if (client_wait_connection) return Utils.getStringFromVect(tWaitingConnection);
      if (connect_to_client) return Utils.getStringFromVect(tConnecting);
      if (connected) return Utils.getStringFromVect(tConnected);
      if (client_not_found) return Utils.getStringFromVect(tNoClientsFound);
      if (service_not_found) return Utils.getStringFromVect(tNoGameFound);
      if (server_ready) return Utils.getStringFromVect(tServerReady);
      return "";
   }

   public boolean isServer()
   {
	   return server;
   }

   public boolean isClient()
   {
	   return !isServer();
   }

   /**
    * Checks are exclusive in this order: START when the list is shown, FIRE to cancel a client
    * wait, FIRE to clear a failed search, then UP/DOWN list movement. The result is always -1.
    */
   public int UserInput (int keyStatus, int keyBuffer)
   {
      if (server_ready && (keyStatus & GameCanvas.GAME_B_PRESSED) != 0)
      {
         //user hit START: launch connection
         connect_to_client = true;
         new Thread (this).start();
      } else if (client_wait_connection && (keyStatus & GameCanvas.FIRE_PRESSED) != 0) {
         //connection canceled!
         connection.cancelAAO();
      } else if ((keyStatus & GameCanvas.FIRE_PRESSED) != 0)
      {
         if (server && (client_not_found || service_not_found))
         {
            //clear the failed search state
            services = null;
            client_not_found = false;
            service_not_found = false;
         } else if (server_ready) { }
      } else if (device_select != null)
      {
         if ((keyStatus & GameCanvas.UP_PRESSED) != 0) //move up selections
         {
            // Example: dsInd 2, dsPos 2, UP gives dsPos 1, which is below dsInd, so dsInd becomes
            // 1 and the window scrolls up one row.
            dsPos = Math.max (0, --dsPos);
            if (dsPos < dsInd) dsInd--;
            selectDevice();
         }
         if ((keyStatus & GameCanvas.DOWN_PRESSED) != 0) //move down selections
         {
            // Example: dsInd 0, dsPos 4, DOWN gives dsPos 5 >= 0 + 5, so dsInd becomes 1 and the
            // window scrolls down one row.
            dsPos = Math.min (++dsPos, device_select.length - 1);
            if (dsPos >= dsInd + MAX_DISPLAYABLE_NAMES) dsInd++;
            selectDevice();
         }
      }
       return -1;
    }

   /**
    * With MAX_SERVICE_CONNECTIONS of 1, one selected device gives 0 free slots and none selected
    * gives 1.
    */
   private int freeConnectionSlot ()
   {
      int c = 0;
      for (int i=0; i< device_select.length; i++)
      {
         if (device_select[i]) c++;
      }
      if (c == MAX_SERVICE_CONNECTIONS) return 0;
      return MAX_SERVICE_CONNECTIONS - c;
   }

   /**
    * Keeps exactly one device selected, the highlighted one, like a radio group.
    */
   private void selectDevice ()
   {
      for (int i=0; i< device_select.length; i++)
      {
         if (i == dsPos) device_select [i] = true;
         else device_select[i] = false;
      }
   }

   /**
    * Draws a grey disc, then an inner disc inset by 2 pixels on each side, white when selected and
    * darker grey when not.
    */
   private void drawCheckRadius (Graphics g, int x, int y, int dia, boolean select)
   {
      g.setColor (0xaaaaaa);
      g.fillArc (x,y,dia,dia,0,360);
      if (!select)
         g.setColor (0x888888);
      else
         g.setColor (0xffffffff);
      g.fillArc (x+2, y+2, dia-4, dia-4, 0, 360);
   }

   private void drawCheckBox (Graphics g, int x, int y, int dia, boolean select)
   {
      g.setColor (0xaaaaaa);
      g.fillRect (x,y,dia,dia);
      if (!select)
         g.setColor (0x888888);
      else
         g.setColor (0xffffffff);
      g.fillRect (x+2, y+2, dia-4, dia-4);
   }

   /**
    * Toggled at the end of every UI call so the highlight underline is drawn on alternate frames
    * and blinks.
    */
   private boolean intermit = false;
   public void UI (Graphics g, JAFont fonts)
   {
      int width = g.getClipWidth();
      int height = g.getClipHeight();

      // Every status except SERVERREADY is shown as a single centered line of text.
      if (getStatusID() == DISCOVERSERVICE || getStatusID() == WAITCONNECTION || getStatusID() == CLIENTNOTFOUND
         || getStatusID() == SERVICENOTFOUND || getStatusID() == CONNECTINGTOCLIENT || getStatusID() == CONNECTED)
      {
         fonts.drawString(g, getStatusDesc(),  (width - fonts.stringWidth(getStatusDesc())) / 2, (height - fonts.getHeight()) / 2);
         if (getStatusID () == WAITCONNECTION)
         {
            //show stop text
            fonts.drawString(g, "stop",  (width - fonts.stringWidth("stop")) / 2, height - fonts.getHeight());
         }
      } else if (server_ready) //display when service is ready
      {
         // Layout: header at y 1, list box two rows lower holding MAX_DISPLAYABLE_NAMES rows of fh
         // pixels, totals six rows below the list start, i.e. one row under the box.
         int fh = fonts.getHeight() + 5; //font height
         int borderX = 4;
         int aY = 1; //cursor y position

         //header
         fonts.drawString(g, Utils.getStringFromVect(tClientsList),  (width - fonts.stringWidth(Utils.getStringFromVect(tClientsList))) / 2, aY);
         aY += fh*2;


         //background
         g.setColor (0x000066);
         g.fillRoundRect (0,aY - 4, width, MAX_DISPLAYABLE_NAMES*fh + 8,10,10);
         g.setColor (0xffffffff);
         g.drawRoundRect (0,aY - 4, width - 1, MAX_DISPLAYABLE_NAMES*fh + 7,10,10);
         // Only the rows inside the visible window, dsInd to dsInd + 4, are drawn, stopping early
         // for shorter lists.
         for (int i = dsInd; i < dsInd + MAX_DISPLAYABLE_NAMES && i<device_names.length; i++)
         {
            int ind = i - dsInd;
            fonts.drawString(g, device_names[i], borderX,aY + fh *ind);
            drawCheckRadius (g, width -borderX -fh, aY + fh *ind + 2, fh - 4, device_select[i]);
            if(dsPos == i && intermit)
            {
               //draw option selected
               g.setColor (0xffffffff);
               g.drawLine (borderX,aY + fh *ind + fh , width - borderX -4, aY + fh *ind + fh);
            }
         }
         String t1 = Utils.getStringFromVect(tTotal)+String.valueOf (device_names.length);
         String t2 = Utils.getStringFromVect(tTotalLeft)+String.valueOf (freeConnectionSlot ());
         aY += fh*6 ;
         fonts.drawString(g, t1, borderX, aY);
         fonts.drawString(g, t2, borderX, aY + fh);
         fonts.drawString(g, Utils.getStringFromVect(tConnect), width - fonts.stringWidth(Utils.getStringFromVect(tConnect)), height - fonts.getHeight());
      }
      intermit = !intermit;
   }

   /**
    * One entry point for three jobs, chosen by the flag set before the thread was started;
    * discovery is tested first.
    */
   public void run ()
	{
      if(discover_service)
      {
         // A device search that finds nothing gives client_not_found, and devices without matching
         // records give service_not_found; either way discover_service is cleared at the end.
         inquireDevices();
         if (getDevicesNumber() > 0)
         {
            services = searchService();
            if (services != null && services.length > 0)
            {
               device_names = getFriendlyNames();
               server_ready = true;
            } else service_not_found = true;
         } else client_not_found = true;
         discover_service = false;
      } else if (client_wait_connection) //client
      {
         connection = new BTconnectL2C(this, null, null);
         connection.WaitConnection();
         connected=!connection.cancel_aao; //not when "stop" cancelled the wait
      } else if(connect_to_client)
      {
         // The server hands the found records and the current selection to BTconnectL2C and
         // reports connected as soon as it is constructed.
         connection = new BTconnectL2C(this, services, device_select);
         connect_to_client = false;
         server_ready = false;
         connected=true;
      }
	}


   /**
    * Blocks the calling thread until inquiryCompleted runs; if the stack throws
    * BluetoothStateException the list stays empty and run reports client_not_found.
    */
   public void inquireDevices()
   {
	   discoveredDevices.removeAllElements(); //a new search starts empty
	   try
	   {
		   LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		   synchronized(this)
          {
	  		   search_done=false;
           LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
	  		   // The loop re-checks search_done after each wake-up, so it leaves only once the
	  		   // callback has set it.
	  		   while(!search_done){ //wait for search to be done
				   try
               {
					   wait();
				   } catch (InterruptedException ie){ie.printStackTrace();}
			   }
		   }
	   }catch (BluetoothStateException bse){bse.printStackTrace();}
   }

   /**
    * Called by the discovery agent for each device found during startInquiry.
    */
   public void deviceDiscovered(RemoteDevice dev, DeviceClass cod)
      {
         // accept phones (major class 0x200) and major class value 4
         if(cod.getMajorDeviceClass()==0x200 || cod.getMajorDeviceClass()==4)
         discoveredDevices.addElement(dev); //add device to list

      }

   /**
    * Signals the thread blocked in inquireDevices; notifyAll needs the monitor, hence the
    * synchronized block.
    */
   public void inquiryCompleted(int discType)
   {
      search_done=true;
      synchronized(this)
      {
         this.notifyAll();
      }
   }

    public int getDevicesNumber ()
    {
    	if(discoveredDevices!=null)
    		return discoveredDevices.size();

    	return 0;
    }

   	/**
   	 * Queries the devices one at a time, each search waiting for serviceSearchCompleted before the
   	 * next starts; a null attrSet requests only the default attributes. The result is null when no
   	 * device reported a matching record.
   	 */
   	public ServiceRecord [] searchService()
   	{
   	   int [] attrSet=null;
   	   theRecord=null; //no record of an earlier search
   	   try
   	   {
   	      LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);

          for(int i=0;i<discoveredDevices.size();i++) //search all devices for suitable services
   		  {
         	synchronized(this)
            {
	   			search_done=false;
		   		transactionID=LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(
				   attrSet,new UUID[]{uuidSet},(RemoteDevice)discoveredDevices.elementAt(i),this);
		   		while(!search_done){ //wait for search to be done
               try { wait(); } catch (Exception e){e.printStackTrace();}
  				}
			}
   		  }
   	   }
   	   catch(Exception e)
   	   {
   	      e.printStackTrace();
   	   }
   	   return theRecord;
   	}

   /**
    * May be called several times in one search; records are appended, e.g. 2 kept plus 1 new gives
    * an array of 3 with the new one last.
    */
   public void servicesDiscovered(int id, ServiceRecord[] serviceRecord)
      {
         //keep the records of the devices searched before this one
         ServiceRecord[] all = new ServiceRecord[(theRecord == null ? 0 : theRecord.length) + serviceRecord.length];
         if (theRecord != null) System.arraycopy(theRecord, 0, all, 0, theRecord.length);
         System.arraycopy(serviceRecord, 0, all, all.length - serviceRecord.length, serviceRecord.length);
         theRecord=all;
      }

      /**
       * Ends the wait in searchService for the current device whatever the response code, so a
       * failed search simply adds no records.
       */
      public void serviceSearchCompleted(int id, int responseCode)
      {
         transactionID=-1;
         search_done=true;
         synchronized(this) { this.notifyAll(); }
      }

}
