-- Prosody config for the stand-in of the app's own XMPP server (im.chat.example), run by stubs/servers.sh:
-- STUB_DATA = the data folder copy (users.tsv, departments.tsv, groups.tsv), STUB_TARGET = where runtime files go.
run_as_root = true
daemonize = false
pidfile = ENV_STUB_TARGET .. "/prosody.pid"
data_path = ENV_STUB_TARGET .. "/prosody-data"
certificates = ENV_STUB_TARGET .. "/prosody-data" -- none: no TLS
plugin_paths = { ENV_STUB_ROOT .. "/stubs/prosody/modules" }
liaoliao_data = ENV_STUB_DATA
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false
authentication = "liaoliao"
storage = "internal"
modules_disabled = { "s2s", "s2s_auth_certs" }
log = { info = "*console" }

VirtualHost "im.chat.example"
	modules_enabled = { "saslauth", "c2s", "roster", "presence", "message", "iq", "disco", "private", "vcard",
		"liaoliao_account", "liaoliao_roster", "liaoliao_bookmarks" }

Component "conference.im.chat.example" "muc"
	modules_enabled = { "liaoliao_muc" }
	name = "Rooms"
