/*
 * Callback contract for group bookmark events, one method each for request, result and error.
 */
package org.jivesoftware.smackx;

import org.jivesoftware.smackx.packet.VocImGroups;

public interface VocImGroupsListener {

   public void requestListener(final String from, String packetID, final VocImGroups groups);
   public void resultListener(final String from,  String packetID,final VocImGroups groups);
   public void errorListener(final String from,  String packetID,final VocImGroups groups);
}
