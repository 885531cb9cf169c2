-- Auth provider for the stand-in server: accounts are the rows of users.tsv, the PLAIN password the client sends is
-- the MD5 hex of what the user typed and is compared with the row's md5pw (read again at each login).
local new_sasl = require "util.sasl".new;
local data = module:require "liaoliao";

local provider = {};

function provider.test_password(username, password)
	local u = data.user(username);
	return u ~= nil and u.md5pw == password;
end

function provider.user_exists(username)
	return data.user(username) ~= nil;
end

function provider.get_sasl_handler()
	return new_sasl(module.host, {
		plain_test = function (_, username, password) return provider.test_password(username, password), true; end;
	});
end

module:provides("auth", provider);
