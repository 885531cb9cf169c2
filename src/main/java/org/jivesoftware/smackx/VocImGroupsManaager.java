/*
 * Dispatches group bookmark data arriving on an XMPP connection to registered VocImGroupsListener
 * objects. The constructor registers a packet listener for any packet carrying a storage element
 * in the storage:bookmarks namespace. fireEventListeners then calls errorListener, requestListener
 * or resultListener on a snapshot of the listener list. destroy, also called from finalize,
 * removes that packet listener.
 */
package org.jivesoftware.smackx;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.VocImGroups;

public class VocImGroupsManaager {
	private Connection con;
	/**
	 * Synchronized on itself; duplicates are rejected on add.
	 */
	private List<VocImGroupsListener> eventListeners = new ArrayList<VocImGroupsListener>();
	private PacketFilter packetFilter = new PacketExtensionFilter("storage","storage:bookmarks");
	private PacketListener packetListener;

	public VocImGroupsManaager(Connection con) {
		this.con = con;
		init();
	}
	public void addVocImGroupsListener(final VocImGroupsListener EventListener)

    {

        synchronized (eventListeners)

        {

            if (!eventListeners.contains(EventListener))

            {

                eventListeners.add(EventListener);

            }

        }

    }

 

	 public void removeVocImGroupsListener(final VocImGroupsListener EventListener)

	    {

	        synchronized (eventListeners)

	        {

	            eventListeners.remove(EventListener);

	        }

	    }
	 
	private void fireEventListeners(final String from, String packetID,final VocImGroups groups)

    {

        VocImGroupsListener[] listeners;

        // The snapshot is taken under the lock so callbacks can change the list; an exception from
        // any listener ends the loop for the rest.
        synchronized (eventListeners)

        {

            listeners = new VocImGroupsListener[eventListeners.size()];

            eventListeners.toArray(listeners);

        }

 

        try

        {

            for (int i = 0; i < listeners.length; ++i)

            {
            	// Error wins over request; with neither flag set the data goes to resultListener.
            	if (groups.GetError())
            	{
            		listeners[i].errorListener(from, packetID,groups);
            	}
            	else if (groups.GetRequest()) {
            		listeners[i].requestListener(from, packetID,groups);
				}else {
					listeners[i].resultListener(from, packetID,groups);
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
				// Unlike VDiskManager, the packet is not cast to Message, and the ID passed on
				// comes from the extension object rather than from the packet.
				final VocImGroups groups = (VocImGroups) packet.getExtension("storage","storage:bookmarks");
				  fireEventListeners(packet.getFrom(), groups.getPacketID(),groups);

		}};
		con.addPacketListener(packetListener, packetFilter);
		
		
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
