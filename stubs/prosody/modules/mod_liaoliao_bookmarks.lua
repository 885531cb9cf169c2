-- Group list for the app: a jabber:iq:private get of storage:bookmarks is answered with one conference per room of
-- the MUC component where the user is owner, admin or member (type and note from groups.tsv, "other" for rooms made by
-- the app).
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local data = module:require "liaoliao";
local muc_host = "conference." .. module.host;

module:hook("iq/self/jabber:iq:private:query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local tag = stanza.tags[1].tags[1];
	if stanza.attr.type ~= "get" or not tag or tag.name ~= "storage" or tag.attr.xmlns ~= "storage:bookmarks" then
		return;
	end
	local types, notes, me = {}, {}, origin.username .. "@" .. module.host;
	for _, g in ipairs(data.groups()) do types[g.room] = g.type; notes[g.room] = g.note ~= "" and g.note or nil; end
	local storage = st.stanza("storage", { xmlns = "storage:bookmarks" });
	for room in prosody.hosts[muc_host].modules.muc.all_rooms() do
		local affiliation, node = room:get_affiliation(me), jid_split(room.jid);
		if affiliation == "owner" or affiliation == "admin" or affiliation == "member" then
			storage:tag("conference", { name = room:get_name() or node, jid = room.jid, autojoin = "true",
				type = types[node] or "other", note = notes[node] }):up();
		end
	end
	origin.send(st.reply(stanza):query("jabber:iq:private"):add_child(storage));
	return true;
end, 1);
