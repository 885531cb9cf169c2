-- The app's own account extensions on im.chat.example: the initial-password state IQ (urn:liaoliao:pwdstate), the OA
-- token message after the first available presence, and vCards (vcard-temp) filled from users.tsv at server start.
local st = require "util.stanza";
local data = module:require "liaoliao";

module:hook("iq-get/host/urn:liaoliao:pwdstate:query", function (event)
	local origin, stanza = event.origin, event.stanza;
	local u = data.user(origin.username);
	origin.send(st.reply(stanza):tag("query", { xmlns = "urn:liaoliao:pwdstate", initial = u and u.initial or "0" }));
	return true;
end);

module:hook("presence/initial", function (event)
	local origin = event.origin;
	local u = data.user(origin.username);
	if not u then return; end
	origin.send(st.message({ from = module.host, to = origin.full_jid, type = "chat" })
		:tag("tokenExt", { xmlns = "http://jabber.org/protocol/tokenExt#update" }):text_tag("tokenExt", data.token(u)));
end);

module:hook_global("server-started", function ()
	local vcards = module:open_store("vcard");
	for _, u in ipairs(data.users()) do
		local v = st.stanza("vCard", { xmlns = "vcard-temp" });
		local function field(name, value) if value ~= "" then v:text_tag(name, value); end end
		field("FN", u.name); field("NICKNAME", u.name);
		if u.email ~= "" then v:tag("EMAIL"):tag("INTERNET"):up():text_tag("USERID", u.email):up(); end
		if u.mobile ~= "" then v:tag("TEL"):tag("WORK"):up():tag("CELL"):up():text_tag("NUMBER", u.mobile):up(); end
		if u.officephone ~= "" then
			v:tag("TEL"):tag("WORK"):up():tag("VOICE"):up():text_tag("NUMBER", u.officephone):up();
		end
		field("USER_GENDER", u.sex); field("NOTE", u.note); field("URL", u.avatar);
		vcards:set(u.account, st.preserialize(v));
	end
end);

-- A second login with the same resource replaces the first with a plain <conflict/> stream error: Prosody's own
-- adds a <text/> after it, which Smack 3.2.1 takes as the error's condition.
module:hook("pre-resource-bind", function (event)
	local user = prosody.hosts[module.host].sessions[event.session.username];
	local old = user and event.resource and user.sessions[event.resource];
	if old then old:close({ condition = "conflict" }); end
end);
