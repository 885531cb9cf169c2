/*
 * Routes group-file (vdisk) messages between an XMPP connection and registered VDiskListener
 * objects, and builds outgoing vdisk messages. The constructor registers a packet listener
 * filtered on the x element in the jabber:x:vdisk namespace. Each matching packet is read as a
 * Message, its VDisk extension is logged and passed to fireVDiskEventRequestListeners, which picks
 * errorListener, requestListener or resultListener for each listener. sendResultNotification and
 * sendErrorNotification send replies carrying a caller-given packet ID, and destroy, also run from
 * finalize, unhooks the packet listener.
 */
package org.jivesoftware.smackx;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.VDisk;

public class VDiskManager {
	private Connection con;
	/**
	 * Guarded by synchronizing on the list itself; add skips an instance already present, so each
	 * listener is called at most once per packet.
	 */
	private List<VDiskListener> VDiskEventListeners = new ArrayList<VDiskListener>();
	private PacketFilter packetFilter = new PacketExtensionFilter("x","jabber:x:vdisk");
	private PacketListener packetListener;

	public VDiskManager(Connection con) {
		this.con = con;
		init();
	}

	/**
	 * Attaches a VDisk extension with group, host, port and request flag to a message the caller
	 * owns; nothing is sent here.
	 */
	public static void addNotificationsRequests(Message message, String groupid,
			String host, String port, boolean request) {
		VDisk vdisk = new VDisk();
		vdisk.setGroupid(groupid);
		vdisk.setHost(host);
		vdisk.setPort(port);
		vdisk.setRequest(request);
		message.addExtension(vdisk);
	}
//收发群文件的处理
	public void addVDiskEventListener(final VDiskListener vdiskEventListener)

    {

        synchronized (VDiskEventListeners)

        {

            if (!VDiskEventListeners.contains(vdiskEventListener))

            {

                VDiskEventListeners.add(vdiskEventListener);

            }

        }

    }

 

	 public void removeVDiskEventListener(final VDiskListener vdiskEventListener)

	    {

	        synchronized (VDiskEventListeners)

	        {

	            VDiskEventListeners.remove(vdiskEventListener);

	        }

	    }
	 
	private void fireVDiskEventRequestListeners(final String from, String packetID,final VDisk vdisk)

    {

        VDiskListener[] listeners;

        synchronized (VDiskEventListeners)

        {

            // Copying to an array under the lock lets callbacks run unlocked, so a listener may
            // add or remove listeners without disturbing this loop.
            listeners = new VDiskListener[VDiskEventListeners.size()];

            VDiskEventListeners.toArray(listeners);

        }

 

        // The try wraps the whole loop, so an exception from one listener is printed and the
        // listeners after it are not called for this packet.
        try

        {

            for (int i = 0; i < listeners.length; ++i)

            {
            	// Error takes precedence over the request flag; a VDisk with neither flag set goes
            	// to resultListener.
            	if (vdisk.GetError())
            	{
            		listeners[i].errorListener(from, packetID,vdisk);
            	}
            	else if (vdisk.GetRequest()) {
            		listeners[i].requestListener(from, packetID,vdisk);
            		                    
				}else {
					listeners[i].resultListener(from, packetID,vdisk);
				}

              

            }

        }

        catch (Exception e)

        {

            e.printStackTrace();

        }
}

	private void init() {
		packetListener = new PacketListener()

		{

			public void processPacket(final Packet packet)

			{
				final Message message = (Message) packet;
				final VDisk vdisk = (VDisk) message.getExtension("x","jabber:x:vdisk");
				Log.e("VDiskManager","processPacket vdisk.getGroupid="+vdisk.getGroupid());
				Log.e("VDiskManager","processPacket vdisk.getHost="+vdisk.getHost());
				Log.e("VDiskManager","processPacket vdisk.getPort="+vdisk.getPort());
				Log.e("VDiskManager","processPacket vdisk.getrequest="+vdisk.GetRequest());

				  fireVDiskEventRequestListeners(message.getFrom(), message.getPacketID(),vdisk);

		}};
		// init runs from the constructor, so con must be non-null when the manager is built.
		con.addPacketListener(packetListener, packetFilter);
		
		
	}
	
	public void sendResultNotification(String to,String packetID) 

    {

        final Message msg = new Message(to);

        msg.setType(Message.Type.vdisk);
        msg.setPacketID(packetID);
        final VDisk vdisk = new VDisk();
        vdisk.setRequest(false);
        msg.addExtension(vdisk);

 

        con.sendPacket(msg);

 

    }
	
public void sendErrorNotification(String to,String packetID) 

    {

        final Message msg = new Message(to);
        msg.setPacketID(packetID);
        msg.setType(Message.Type.vdisk);
        
        final VDisk vdisk = new VDisk();
        vdisk.setError(true);

     
         msg.addExtension(vdisk);

         

 

        con.sendPacket(msg);

 

    }

public void destroy()
{
    if (con != null)
    {
        con.removePacketListener(packetListener);
    }
}

protected void finalize() throws Throwable
{

    destroy();

    super.finalize();

}
}
