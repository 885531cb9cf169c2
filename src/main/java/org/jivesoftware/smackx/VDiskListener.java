package org.jivesoftware.smackx;

import org.jivesoftware.smackx.packet.VDisk;

/**
 * An interface that allows for implementing classes to listen for VDisk  events. 
 * 
 */
public interface VDiskListener

{

   /**
    * Exactly one of these three is called for each incoming VDisk extension, picked by its error
    * and request flags.
    */
   public void requestListener(final String from, String packetID, final VDisk vdisk);
   public void resultListener(final String from,  String packetID,final VDisk vdisk);
   public void errorListener(final String from,  String packetID,final VDisk vdisk);
    
}
