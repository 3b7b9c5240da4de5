/*
 * Opens Bluetooth L2CAP links in one of two ways, chosen by the constructor. With service records,
 * Server() connects out to each selected record whose host is not already linked and wraps each
 * link in a BTtransferL2C. With null, Client() opens a local connection notifier and starts run()
 * on a new thread, which polls until btc reports a connection or cancelAAO() sets the cancel flag.
 * Received and outgoing byte arrays sit in the public in_data and out_data queues, read through
 * getMessage() and filled by queueMessage().
 */
package com.ElvaRex.tools;

import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

public class BTconnectL2C implements Runnable
{
	//-------------------------------------------------
	//'Private' (Intern) Variabeln
	//-------------------------------------------------
	private static final String	url		= "btl2cap://localhost:";
	/**
	 * These parameters turn off authentication and encryption and set the receive and transmit
	 * MTUs to 48 and 8 bytes.
	 */
	private static final String	parms		= ";master=false;encrypt=false;authenticate=false;name=Pandora;receiveMTU=48;transmitMTU=8";
	private boolean[]  selectedService		= null;
	private ServiceRecord[] serviceRecords	= null;
	private BTtransferL2C[] clientIO= null;
	private BTconnection btc			= null;
	private L2CAPConnection c			= null;
	private L2CAPConnectionNotifier cN	= null;
	/**
	 * Volatile, so a cancelAAO() call from another thread is seen by the polling loop in run().
	 */
	public volatile boolean cancel_aao	= false;
	public Vector in_data = new Vector(5,1);
	public Vector out_data = new Vector(5,1);
	
	
	//-------------------------------------------------
	// Destruktor - Von unserer Seite aus die Verbindung schliessen
	//-------------------------------------------------
	public void closeAllConnections()
	{
		if(clientIO!=null)
		{
	    	// Each open transfer is closed and its slot cleared, then the array is dropped, so a
	    	// second call does nothing.
	    	for(int i=0;i<clientIO.length;i++)
	    	{
	  		  if(clientIO[i] != null)
	  		  {
	  			 clientIO[i].close("close "+i,true);
	  			 clientIO[i] = null;
	  		  }
	    	}
			clientIO = null;
		}
	}

	public void setConnected(boolean state)
	{
		btc.setConnected(state);
	}
	
	//------------------------------------------------------------
	// Message holen
	//------------------------------------------------------------
	public byte[] getMessage()
	{
		// Works as a FIFO queue: the oldest message is removed and returned, and null comes back
		// when nothing is waiting.
		if(in_data.size() > 0) {
			byte[] b = (byte[])in_data.firstElement();
			in_data.removeElementAt(0);
			return b;
		} else
		return null;
	}
	
	
	//-----------------------------------------------------------
	//-----------------------------------------------------------
	public void queueMessage( byte[] data ) {
		// Inserting at size() appends to the end, so queued messages keep their order.
		out_data.insertElementAt (data, out_data.size());
	}

	//-------------------------------------------------
	//Konstruktor fuer Klasse
	//@param sd [ServiceRecord[]] Dienste der Server, null=auf Client warten
	//@param selectedService [boolean] Feld zur Auswahl des Servers
	//-------------------------------------------------
	public BTconnectL2C(BTconnection btc,ServiceRecord[] sd,boolean[] selectedService)
	{
		this.btc = btc;
		// serviceRecords needs at least as many entries as selectedService, because Server()
		// indexes both by the same i.
		if(sd!=null) {
				this.serviceRecords=sd;
				this.selectedService=selectedService;
				Server();
		}
		else
		{
			// The flag is cleared before Client() starts the thread, so run() does not exit at
			// once.
			cancel_aao=false;
			Client();
		}
	}
	
	//-------------------------------------------------
	//Sichtbarkeit setzen
	//@param mode [int] Sichtbarkeitsmodus
	//-------------------------------------------------
	private void discoveryMode(int mode)
	{
	  try
	  {
	    LocalDevice.getLocalDevice().setDiscoverable(mode);
	  }
	  catch(Exception e)
	  {e.printStackTrace();}
	}
	
	//---------------------------------------------------------------
	//Warten auf Clientverbindung durchfuehren !!!
	//---------------------------------------------------------------
	public void Client()
	{
	  try
	  {
	    // The URL is localhost plus the shared UUID plus parms, which yields a notifier for
	    // incoming connections.
	    cN = (L2CAPConnectionNotifier)Connector.open(
	    		url+BTconnection.uuidSet.toString()+
	    		parms);
	    new Thread(this).start();
	  }
	  catch(Exception e)
	  {e.printStackTrace();}
	}
	
	//---------------------------------------------------------------
	//Warten auf Clientverbindung durchfuehren !!!
	//---------------------------------------------------------------
	public void WaitConnection()
	{
	    discoveryMode(DiscoveryAgent.GIAC);
	    try
	    {
	      // Blocks until a peer connects; if it throws, c keeps its previous value and is still
	      // passed on.
	      c=(L2CAPConnection)cN.acceptAndOpen();
	    }      
	    catch(Exception e)
	    {}
	    discoveryMode(DiscoveryAgent.NOT_DISCOVERABLE);
	    // Only one peer is accepted here, so a one-slot array is enough.
	    clientIO=new BTtransferL2C[1];
	    clientIO[0]=new BTtransferL2C(c,
	                                  cN,
	                                  this);
	    
	}
	
	//---------------------------------------------------------------
	//Auf Server verbinden
	//---------------------------------------------------------------
	public void Server()
	{  
	  // Slots match serviceRecords by index; slots that are unselected, skipped or failed stay
	  // null.
	  clientIO=new BTtransferL2C[selectedService.length];
	  for(int i=0;i<clientIO.length;i++)
	  { 
		  
	    if(selectedService[i])//Ausgewaehlt
	    {
	      // Skips a record whose host is already linked, so two services on one device give a
	      // single connection.
	      if(!lookAtDevice(serviceRecords[i].getHostDevice().getBluetoothAddress())) 
	      {
	        String url= serviceRecords[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,false);
	        try
	        {
	          L2CAPConnection c= (L2CAPConnection)Connector.open(url);
	          clientIO[i]=new BTtransferL2C(c,
	                                        null,
	                                        this);
	          // The stored address is what lookAtDevice() compares when later records are checked.
	          clientIO[i].setBTAddress(serviceRecords[i].getHostDevice().getBluetoothAddress());
	        }
		    catch(Exception e)
			  {e.printStackTrace();}     
	      }
	    }
	  }
	}
	
	/**
	 * Scans the filled slots for an exact match of the address string.
	 */
	private boolean lookAtDevice(String bta)
	{
	  for(int i=0;i<clientIO.length;i++)
	  {
	    if(clientIO[i]!=null 
	       && clientIO[i].BTaddress.compareTo(bta)==0)
	      return true;
	  }
	  return false;
	}
	
	//---------------------------------------------------------------
	//Abbrechen des Connectibility Modus
	//---------------------------------------------------------------
	public void cancelAAO()
	{
	  cancel_aao=true;
	}
	
	/**
	 * Busy-waits without sleeping; on cancel it closes the notifier, ignoring errors, sets it to
	 * null and leaves the loop.
	 */
	public void run()
	{
		// Thread for Waiting from server
		while(btc.isConnected()==false)
	    {
	      if(cancel_aao)
	      {
	        try
	        {
	          cN.close();
	          
	        }
	        catch(Exception e)
	        {}
	        cN=null;
	        break;
	      }
	    }
	}



}
