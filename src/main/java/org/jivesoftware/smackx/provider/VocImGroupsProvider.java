/*
 * Parses a bookmark storage element into VocImGroups, with one Group per conference child;
 * parseExtension reuses parsePrivateData so both provider interfaces share one parse path.
 */
package org.jivesoftware.smackx.provider;

import android.util.Log;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.packet.VocImGroups;
import org.xmlpull.v1.XmlPullParser;

public class VocImGroupsProvider implements PrivateDataProvider, PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		return (VocImGroups) parsePrivateData(parser);
	}


	

	public PrivateData parsePrivateData(XmlPullParser parser) throws Exception {
		Log.e("VDiskProvider","parseExtension 0");
		
		VocImGroups groups = new VocImGroups();
		boolean done = false;
		VocImGroups.Group group = null;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				// Attributes are read at the start tag; any that is absent comes back null from
				// getAttributeValue.
				if(parser.getName().equals("conference")){
					group = groups.new Group();
					group.name = parser.getAttributeValue("", "name");
					group.jid = parser.getAttributeValue("","jid");
					group.autojoin = parser.getAttributeValue("","autojoin");
					group.type = parser.getAttributeValue("","type");
					group.note = parser.getAttributeValue("","note");
				}
				if(parser.getName().equals("request")){
					groups.setRequest(true);
				}
				if(parser.getName().equals("error")){
					groups.setError(true);
				}
				
			} else if (eventType == XmlPullParser.END_TAG) {
				// The group is added at its end tag, which the pull parser also reports for an
				// empty conference element. For example, one conference with name a and jid b plus
				// an empty request child yields one group a, b with its other fields null and
				// request true.
				if(parser.getName().equals("conference")&& group!=null){
					groups.addGroups(group);
				}
				if (parser.getName().equals("storage")) {
					done = true;
				}
			}
		}
		return groups;
	
	}

}
