-- Department/contact sync (urn:liaoliao:roster) from departments.tsv and users.tsv. The set sent last time is kept
-- per requesting account, so a later request (date other than "0") gets only changes, and deletes for what is gone.
local st = require "util.stanza";
local now_s = require "util.time".now;
local data = module:require "liaoliao";
local sent = module:open_store("liaoliao_roster");

local function current()
	local items, order = {}, {};
	for _, d in ipairs(data.departments()) do
		order[#order + 1] = "rostergroup:" .. d.dp_id;
		items[order[#order]] = { type = "rostergroup", gid = d.dp_id, parent_id = d.parent_id, name = d.name,
			pinyin = d.pinyin, sort = d.sort };
	end
	for _, u in ipairs(data.users()) do
		order[#order + 1] = "user:" .. u.account;
		items[order[#order]] = { type = "user", username = u.account, gid = u.dept_id, name = u.name,
			pinyin = u.pinyin, sort = u.sort };
	end
	return items, order;
end

local function same(a, b)
	for k, v in pairs(a) do if b[k] ~= v then return false; end end
	return true;
end

module:hook("iq-get/host/urn:liaoliao:roster:query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local full = stanza.tags[1].attr.date == "0";
	local before, now, order = (not full and sent:get(origin.username)) or {}, current();
	local reply = st.reply(stanza):tag("query", { xmlns = "urn:liaoliao:roster",
		date = string.format("%d", math.floor(now_s() * 1000)) });
	for _, key in ipairs(order) do
		local item = now[key];
		if full or not before[key] or not same(item, before[key]) then
			local attr = { status = "update" };
			for k, v in pairs(item) do attr[k] = v; end
			reply:tag("item", attr):up();
		end
	end
	for key, item in pairs(before) do
		if not now[key] then
			reply:tag("item", { type = item.type, gid = item.type == "rostergroup" and item.gid or nil,
				username = item.username, status = "delete" }):up();
		end
	end
	sent:set(origin.username, now);
	origin.send(reply);
	return true;
end);
