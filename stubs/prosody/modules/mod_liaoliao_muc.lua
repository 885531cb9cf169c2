-- The app's group rooms on the MUC component: rooms made from groups.tsv at server start (persistent, members-only,
-- first listed member owner, the rest members), messages of type groupfile/groupvoice passed to every occupant like
-- groupchat with the type unchanged, and on a presence holding <needUpdateUsers>1</needUpdateUsers> one presence
-- per affiliated member (online or not) and nothing else: it is no join, so the room sends no history again.
local st = require "util.stanza";
local jid_bare, jid_split = require "util.jid".bare, require "util.jid".split;
local data = module:require "liaoliao";
local muc = module:depends "muc";
local user_host = module.host:gsub("^[^.]+%.", "");
local affiliated = { owner = true, admin = true, member = true };

module:hook_global("server-started", function ()
	for _, g in ipairs(data.groups()) do
		local jid = g.room .. "@" .. module.host;
		local room = muc.get_room_from_jid(jid) or muc.create_room(jid);
		room:set_name(g.name); room:set_persistent(true); room:set_members_only(true); room:set_whois("anyone");
		local i = 0;
		for account in g.members:gmatch("[^,]+") do
			i = i + 1;
			room:set_affiliation(true, account .. "@" .. user_host, i == 1 and "owner" or "member");
		end
		room:save(true);
	end
end);

-- Smack 3.2.1 keeps only the last <status/> of a muc#user x, and MultiUserChat.create waits for 201: a new room's
-- self-presence to a user of the host carries its 201 last. The hosts start in no fixed order: hooked once the user
-- host is up.
local function hook_user_host()
	module:context(user_host):hook("presence/full", function (event)
		local x, created = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
		if not x then return; end
		x:maptags(function (tag)
			if tag.name ~= "status" or tag.attr.code ~= "201" then return tag; end
			created = tag;
		end);
		if created then x:add_direct_child(created); end
	end, 1);
end
if prosody.hosts[user_host] then
	hook_user_host();
else
	module:hook_global("host-activated", function (host) if host == user_host then hook_user_host(); end end);
end

module:hook("message/bare", function (event)
	local t = event.stanza.attr.type;
	if t ~= "groupfile" and t ~= "groupvoice" then return; end
	local room = muc.get_room_from_jid(jid_bare(event.stanza.attr.to));
	if room then return room:handle_groupchat_to_room(event.origin, event.stanza); end
end, -1);

module:hook("presence/full", function (event)
	local stanza = event.stanza;
	local x = stanza:get_child("x", "http://jabber.org/protocol/muc");
	if not x or x:get_child_text("needUpdateUsers") ~= "1" or stanza.attr.type then return; end
	local room = muc.get_room_from_jid(jid_bare(stanza.attr.to));
	if not room or room._data.destroyed then return; end
	local from = stanza.attr.from;
	if not affiliated[room:get_affiliation(from)] then return true; end
	local roles = {};
	for _, occupant in room:each_occupant() do roles[occupant.bare_jid] = occupant.role; end
	for member, affiliation in room:each_affiliation() do
		if affiliated[affiliation] then
			module:send(st.presence({ from = room.jid .. "/" .. jid_split(member), to = from })
				:tag("x", { xmlns = "http://jabber.org/protocol/muc#user" })
				:tag("item", { affiliation = affiliation, role = roles[member] or "none", jid = member }));
		end
	end
	return true;
end, -1);
