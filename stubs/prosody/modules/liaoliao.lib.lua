-- Shared reader of the data folder (tab-separated rows, '#' lines are comments) for the liaoliao stand-in modules.
local md5 = require "util.hashes".md5;
local dir = module:get_option_string("liaoliao_data");

local function rows(file, ...)
	local names, out = { ... }, {};
	local f = io.open(dir .. "/" .. file);
	if not f then return out; end
	for line in f:lines() do
		if line ~= "" and line:sub(1, 1) ~= "#" then
			local row, i = {}, 1;
			for v in (line .. "\t"):gmatch("([^\t]*)\t") do row[names[i] or i] = v; i = i + 1; end
			out[#out + 1] = row;
		end
	end
	f:close();
	return out;
end

local function users()
	return rows("users.tsv", "account", "md5pw", "initial", "name", "dept_id", "pinyin", "sort", "email", "mobile",
		"officephone", "sex", "note", "avatar", "secretpw_md5");
end

local function user(account)
	for _, u in ipairs(users()) do if u.account == account then return u; end end
end

return {
	rows = rows; users = users; user = user;
	departments = function () return rows("departments.tsv", "dp_id", "parent_id", "name", "pinyin", "sort"); end;
	groups = function () return rows("groups.tsv", "room", "name", "type", "members", "note"); end;
	token = function (u) return md5(u.account .. ":" .. u.md5pw, true); end;
};
