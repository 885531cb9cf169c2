/*
 * Parses a vdisk extension into a VDisk, reading child elements until the closing x tag.
 */
package org.jivesoftware.smackx.provider;

import android.util.Log;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.VDisk;
import org.xmlpull.v1.XmlPullParser;

public class VDiskProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		Log.e("VDiskProvider","parseExtension 0");
		VDisk  vdisk= new VDisk();
		boolean done = false;
		while (!done) {
			// nextText reads a child's text and leaves the parser on that child's end tag;
			// children with other names are stepped over.
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if(parser.getName().equals("id"))
				{
					vdisk.setPacketID(parser.nextText());
				}
				if(parser.getName().equals("groupid"))
				{
					vdisk.setGroupid(parser.nextText());
				}
				if(parser.getName().equals("mime"))
				{
					vdisk.setMime(parser.nextText());
				}
				if(parser.getName().equals("host"))
				{
					vdisk.setHost(parser.nextText());
				}
				if(parser.getName().equals("name"))
				{
					vdisk.setName(parser.nextText());
				}
				
				if(parser.getName().equals("port"))
				{
					vdisk.setPort(parser.nextText());
				}
				// error, request and result are flags set by mere presence, and if both request
				// and result appear the later one wins. For example, a host child with text h, a
				// port child with text p and an empty request child give host h, port p and
				// request true.
				if(parser.getName().equals("error"))
				{
					vdisk.setError(true);
				}
				if(parser.getName().equals("request"))
				{
					vdisk.setRequest(true);
				}
				if(parser.getName().equals("result"))
				{
					vdisk.setRequest(false);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("x")) {
					done = true;
				}
			}
		}
		

		return vdisk;
	}

}
