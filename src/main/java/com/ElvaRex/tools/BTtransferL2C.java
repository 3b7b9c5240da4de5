/*
 * Moves byte packets over one L2CAP connection with two threads: the constructor starts a reader,
 * which starts a writer and then appends received packets to the owner's in_data vector, while the
 * writer sends and removes the head of the owner's out_data vector. Both loops poll with
 * Thread.yield and stop once aborting is set. An exception in either loop calls close, which acts
 * only on its first call, closes the connection and notifier and, unless brute, reports the loss
 * through owner.setConnected(false).
 */
package com.ElvaRex.tools;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;

public class BTtransferL2C
{
   /**
    * Each received packet is stored in a new array of this size.
    */
   private final static int MTU_PACKETS = 5;

	private Thread readerThread = null;
	private Thread writerThread = null;

	private L2CAPConnection l2capConnection = null;
	private L2CAPConnectionNotifier l2capNotifier = null;
	private BTconnectL2C owner = null;
	private BTreader reader = null;
	public String BTaddress = "";
	private boolean aborting = false;

	public BTtransferL2C(L2CAPConnection connection, L2CAPConnectionNotifier notifier, BTconnectL2C owner)
	{	
		this.owner = owner;
		l2capConnection = connection;
		l2capNotifier = notifier;
		aborting = false;

		reader = new BTreader();
		readerThread = new Thread(reader);
		synchronized(readerThread)
		{
	      	readerThread.start();
	   	}
	}

	public void setBTAddress(String bta)
	{
		BTaddress = bta;
	}

	public void close(String reason)
   {
      close(reason, false);	
   }

	/**
	 * Later calls return at once because aborting is already set; brute closes without telling the
	 * owner the connection dropped.
	 */
	public void close(String reason, boolean brute)
	{
		if (aborting)
		{
			return;	
		} else { synchronized (this) { aborting = true; } }

		// wakes anyone waiting on the output queue
		synchronized (owner.out_data) { owner.out_data.notify(); }

		if (l2capConnection != null)  
		{
			try 
			{	
				l2capConnection.close();
				l2capConnection = null; 
			} catch (Exception e) 
			{ 	e.printStackTrace();	}
		}

		if (!brute) 
		{
		   owner.setConnected(false);
		}

		if (l2capNotifier != null) 
		{
			try
			{ 
			   l2capNotifier.close();
			   l2capNotifier = null; 
			} catch (Exception e) 
			{ 	e.printStackTrace();	}
		}
	}

	private class BTreader implements Runnable
	{
		public BTreader()	
		{}

		public void run()
		{
			try
			{
            writerThread = new Thread(new BTwriter());
            writerThread.start();
			} catch (Exception e) { e.printStackTrace();}

			// Only the thread stored in readerThread keeps looping.
			while(!aborting && (Thread.currentThread() == readerThread))
         {
				try 
				{
					while((!aborting) && (l2capConnection != null) && (!l2capConnection.ready()))
					{
						Thread.yield();
					}

					int mtuLength = l2capConnection.getReceiveMTU();
					if (mtuLength > 0) 
					{
						// A fresh buffer per packet keeps entries already queued in in_data from
						// being overwritten.
						byte buffer[] = new byte[MTU_PACKETS];
 						l2capConnection.receive(buffer);
                  owner.in_data.addElement(buffer);
					} 
				} catch (Exception e) {  close("Lost reader l2c connection "+e); }
			}
		}
	}

	private class BTwriter implements Runnable
	{
		public BTwriter()	
		{ }

		public void run()
		{
			while(!aborting && (Thread.currentThread() == writerThread))
			{
				try
				{
					while (!aborting && owner.out_data.isEmpty())
					{
                  Thread.yield();
					}
					// The packet is removed only after send returns, so a failed send leaves it at
					// the head of the queue.
					byte [] b = (byte[])owner.out_data.elementAt (0);
					l2capConnection.send(b);
					owner.out_data.removeElementAt (0);
				} catch (Exception e) {  close("Lost write l2c connection " + e.toString()); }
			}
		}
	}
}
