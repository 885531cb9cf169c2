/*
 * Keeps the signed-in account in a static User cached in memory and backed by default shared
 * preferences, and wraps ORMLite DAOs for users, departments, contacts, vCards, IM groups, group
 * notes, group members and messages. The constructor obtains every DAO from a new DBHelper, and
 * each method checks its own DAO first, returning null, 0, an empty list or nothing when it is
 * missing. Almost every query adds user_id equal to the static getUser() id, so rows written for
 * one account stay invisible to another, and the cached user must be set or restored before
 * querying. SQLExceptions are printed and turned into a null or default result rather than thrown.
 */
package cn.com.elrotor.mobile.liaoliao.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.com.elrotor.mobile.liaoliao.MyApplication;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ContactVCard;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Department;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ImGroupNote;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ImGroups;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MessageItem;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MucUser;
import cn.com.elrotor.mobile.liaoliao.asmack.model.User;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/***
 * 
 * 使用说明 ：提供各个表格的CRUD
 * 
 * 
 */

public class DBservice {
    /**
     * Process-wide cache of the current account, shared by the static accessors and by the user_id
     * filter of every instance query, so replacing it through setUser changes which rows all
     * DBservice instances see.
     */
    private static User user;

    /**
     * Reads the flag written by saveLogin, defaulting to false when nothing was ever stored.
     */
    public static boolean isLogin() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        boolean islogin = sp.getBoolean("User_login", false);
        return islogin;
    }

    /**
     * commit writes synchronously and returns only after the value is persisted, so an isLogin
     * call made right afterwards sees the new flag.
     */
    public static void saveLogin(boolean login) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("User_login", login);
        editor.commit();
    }

    /**
     * Lazily creates the cached user, then fills only fields that are still empty (or an id of
     * zero or less) from preferences, so values already held in memory always win over stored
     * ones.
     */
    public static User getUser() {
        if (user == null) {
            user = new User();
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        // An id of zero or less counts as unset; with no stored User_id the result is -1, and
        // queries filtered on user_id -1 then match nothing.
        if (user.getId() <= 0) {
            int User_id = sp.getInt("User_id", -1);
            user.setId(User_id);
        }
        if (TextUtils.isEmpty(user.getAccount())) {
            String User_account = sp.getString("User_account", "");
            user.setAccount(User_account);
        }
        if (TextUtils.isEmpty(user.getPassWord())) {
            String User_passWord = sp.getString("User_passWord", "");
            user.setPassWord(User_passWord);
        }
        // When no jid was stored, one is derived from the account plus a fixed host, e.g. account
        // "alice" gives "alice@" followed by that host; this depends on the account having been
        // restored just above.
        if (TextUtils.isEmpty(user.getJid())) {
            String User_jid = sp.getString("User_jid", "");
            if (TextUtils.isEmpty(User_jid)) {
                user.setJid(user.getAccount() + "@im.chat.example");
            } else {
                user.setJid(User_jid);
            }
        }
        // Unlike the other fields, the roster date is overwritten on every call with the value the
        // application instance keeps for this account, whatever the cached user already holds.
        user.setRosterDate(MyApplication.getInstance().GetLatestGetRosterDate(user.getAccount()));
        if (TextUtils.isEmpty(user.getEmail())) {
            String User_email = sp.getString("User_email", "");
            user.setEmail(User_email);
        }

        if (TextUtils.isEmpty(user.getMobile())) {
            String User_mobile = sp.getString("User_mobile", "");
            user.setMobile(User_mobile);
        }
        if (TextUtils.isEmpty(user.getDepartmentPhone())) {
            String User_departmentPhone = sp.getString("User_departmentPhone", "");
            user.setDepartmentPhone(User_departmentPhone);
        }

        if (TextUtils.isEmpty(user.getSex())) {
            String User_sex = sp.getString("User_sex", "");
            user.setSex(User_sex);
        }
        if (TextUtils.isEmpty(user.getNote())) {
            String User_note = sp.getString("User_note", "");
            user.setNote(User_note);
        }
        if (TextUtils.isEmpty(user.getAvatar())) {
            String User_avatar = sp.getString("User_avatar", "");
            user.setAvatar(User_avatar);
        }
        return user;
    }

    /**
     * Replaces the cache and persists every field in one commit, so the values survive a restart
     * and feed the next getUser fallback; u must not be null because its getters are called
     * straight away.
     */
    public static void setUser(User u) {
        user = u;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("User_id", user.getId());
        editor.putString("User_account", user.getAccount());
        editor.putString("User_passWord", user.getPassWord());
        editor.putString("User_jid", user.getJid());
        editor.putString("User_rosterDate", user.getRosterDate());
        editor.putString("User_email", user.getEmail());
        editor.putString("User_mobile", user.getMobile());
        editor.putString("User_departmentPhone", user.getDepartmentPhone());
        editor.putString("User_sex", user.getSex());
        editor.putString("User_note", user.getNote());
        editor.putString("User_avatar", user.getAvatar());
        editor.commit();
    }

    /**
     * Each DBservice owns its own helper; the DAOs below all come from it.
     */
    private DBHelper dbHelper;
    private RuntimeExceptionDao<User, Integer> usersDao;
    private RuntimeExceptionDao<Contact, Integer> contactsDao;
    private RuntimeExceptionDao<Department, Integer> departmentDao;
    private RuntimeExceptionDao<ContactVCard, Integer> contactVCardDao;
    private RuntimeExceptionDao<ImGroups, Integer> imGroupsDao;
    private RuntimeExceptionDao<MessageItem, Integer> messagesDao;
    private RuntimeExceptionDao<ImGroupNote, Integer> imGroupNoteDao;
    private RuntimeExceptionDao<MucUser, Integer> mucUserDao;

    /**
     * All DAO lookups share one try, so an SQLException from one getter leaves that DAO and every
     * one after it null, and their methods then fall back to their null or no-op results.
     */
    public DBservice(Context context) {
        this.dbHelper = new DBHelper(context);
        try {
            this.usersDao = this.dbHelper.getUserDao();
            this.contactsDao = this.dbHelper.getContactsDao();
            this.departmentDao = this.dbHelper.getDepartmentDao();
            this.contactVCardDao = this.dbHelper.getContactVCardDaoDao();

            this.imGroupsDao = this.dbHelper.getImGroupsDao();
            this.messagesDao = this.dbHelper.getMessagesDao();

            this.imGroupNoteDao = this.dbHelper.getImGroupNoteDao();

            this.mucUserDao = this.dbHelper.getImMucUserDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public void destory() {
    }

    /**
     * 用户登录信息
     */
    public User getUser(String account) {
        // Looks up by the account column alone, without the user_id scope used elsewhere, and
        // returns the first match or null when there is none or the DAO is missing.
        User user = null;
        if (this.usersDao == null) {
            return user;
        }
        List<User> users = this.usersDao.queryForEq("account", account);
        if (users.size() > 0) {
            user = users.get(0);
        }
        return user;
    }

    /**
     * create always inserts a new row; use updateUserInfo for an existing one, which ORMLite
     * matches on the entity's id.
     */
    public void saveUserInfo(User user) {
        if (this.usersDao == null) {
            return;
        }
        this.usersDao.create(user);
    }

    public void updateUserInfo(User user) {
        if (this.usersDao == null) {
            return;
        }
        this.usersDao.update(user);
    }

    /**
     * 
     * @param item
     *            用户部门信息
     */
    public void saveRosterGroupItem(Department item) {
        // Inserts without checking for an existing department; findGroupItem then returns only the
        // first of any duplicates.
        if (this.departmentDao == null) {
            return;
        }
        this.departmentDao.create(item);
    }

    /**
     * Matches both the current user's id and the dp_id column, returning the first hit or null on
     * none or on failure.
     */
    public Department findGroupItem(String gid) {
        if (this.departmentDao == null) {
            return null;
        } else {
            QueryBuilder<Department, Integer> builder = this.departmentDao.queryBuilder();
            try {
                builder.where().eq("user_id", getUser().getId()).and().eq("dp_id", gid);
                List<Department> departments = builder.query();
                if (departments != null && departments.size() > 0) {
                    return departments.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void updateGroupItem(Department item) {
        if (this.departmentDao == null) {
            return;
        }
        this.departmentDao.update(item);
    }

    /**
     * Returns null, not an empty list, when the user has no departments, so callers must check for
     * null.
     */
    public ArrayList<Department> findRosterGroups() {
        if (this.departmentDao == null) {
            return null;
        } else {
            QueryBuilder<Department, Integer> builder = this.departmentDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId());
                List<Department> departments = builder.query();
                if (departments != null && departments.size() > 0) {
                    return (ArrayList<Department>) departments;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Results are sorted ascending by sort; unlike the no-argument overload, an empty match is
     * returned as an empty list rather than null.
     */
    public ArrayList<Department> findRosterGroups(String parentid) {
        if (this.departmentDao == null) {
            return null;
        } else {
            QueryBuilder<Department, Integer> builder = this.departmentDao.queryBuilder();
            try {
                builder.orderBy("sort", true).where().eq("user_id", DBservice.getUser().getId()).and()
                        .eq("parent_id", parentid);
                List<Department> departments = builder.query();
                return (ArrayList<Department>) departments;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public ArrayList<Department> searchRosterGroups(String key) {
        if (this.departmentDao == null) {
            return null;
        } else {
            QueryBuilder<Department, Integer> builder = this.departmentDao.queryBuilder();
            try {
                // Where works as a clause stack: the two likes are joined by or(2), then that
                // group and the user_id test by and(2), giving (name LIKE %key% OR pinyin LIKE
                // %key%) AND user_id = current id. For key "ab" a department named "Labs" matches;
                // an empty key produces "%%" and matches every department of the user.
                Where<Department, Integer> where = builder.where();
                where.like("name", "%" + key + "%");
                where.like("pinyin", "%" + key + "%");
                where.or(2);
                where.eq("user_id", DBservice.getUser().getId());
                where.and(2);

                // The list can be empty; null comes back only when the DAO is missing or the query
                // throws.
                List<Department> departments = where.query();
                return (ArrayList<Department>) departments;

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 用户联系人信息
     */
    public Contact findRosterInfo(String name) {
        // First contact of the current user whose username equals name exactly, or null.
        if (this.contactsDao == null) {
            return null;
        } else {
            QueryBuilder<Contact, Integer> builder = this.contactsDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId()).and().eq("username", name);
                List<Contact> contacts = builder.query();
                if (contacts != null && contacts.size() > 0) {
                    return contacts.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Deletes every contact row of the current user with this username, so duplicates inserted by
     * saveRosterInfo are all removed together.
     */
    public void deleteRosterInfo(String name) {
        if (this.contactsDao == null) {
            return;
        }
        DeleteBuilder<Contact, Integer> builder = this.contactsDao.deleteBuilder();
        try {
            builder.where().eq("user_id", DBservice.getUser().getId()).and().eq("username", name);
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always inserts; calling it for a contact that already exists creates a second row for the
     * same username.
     */
    public void saveRosterInfo(Contact ContactInfo) {
        if (this.contactsDao == null) {
            return;
        }
        this.contactsDao.create(ContactInfo);
    }

    /**
     * Each contact is created in its own statement with no transaction; RuntimeExceptionDao turns
     * a failing SQLException into a RuntimeException, which stops the loop and leaves the earlier
     * contacts inserted.
     */
    public void saveRosters(ArrayList<Contact> saves) {
        if (this.contactsDao == null) {
            return;
        }
        for (Contact ContactInfo : saves) {
            this.contactsDao.create(ContactInfo);
        }
    }

    public void updateRosterInfo(Contact ContactInfo) {
        if (this.contactsDao == null) {
            return;
        }
        this.contactsDao.update(ContactInfo);
    }

    /**
     * Updates one by one, each matched on its id, so a contact that was never saved changes no
     * row.
     */
    public void updateRosters(ArrayList<Contact> uploads) {
        if (this.contactsDao == null) {
            return;
        }
        for (Contact ContactInfo : uploads) {
            this.contactsDao.update(ContactInfo);
        }
    }

    /**
     * Unordered list of the current user's contacts; null when there are none.
     */
    public ArrayList<Contact> findRosterList() {
        if (this.contactsDao == null) {
            return null;
        } else {
            QueryBuilder<Contact, Integer> builder = this.contactsDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId());
                List<Contact> contacts = builder.query();
                if (contacts != null && contacts.size() > 0) {
                    return (ArrayList<Contact>) contacts;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Contacts of one department in ascending sort order, or null when the department has none.
     */
    public ArrayList<Contact> findContactByDepartmentId(String departid) {
        if (this.contactsDao == null) {
            return null;
        } else {
            QueryBuilder<Contact, Integer> builder = this.contactsDao.queryBuilder();
            try {
                builder.orderBy("sort", true).where().eq("user_id", DBservice.getUser().getId()).and()
                        .eq("department_id", departid);
                List<Contact> contacts = builder.query();
                if (contacts != null && contacts.size() > 0) {
                    return (ArrayList<Contact>) contacts;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same clause-stack pattern as searchRosterGroups, matching username or pinyin by substring
     * inside the current user's rows; may return an empty list.
     */
    public ArrayList<Contact> searchRosterList(String key) {
        if (this.contactsDao == null) {
            return null;
        } else {
            QueryBuilder<Contact, Integer> builder = this.contactsDao.queryBuilder();
            try {
                Where<Contact, Integer> where = builder.where();
                where.like("username", "%" + key + "%");
                where.like("pinyin", "%" + key + "%");
                where.or(2);
                where.eq("user_id", DBservice.getUser().getId());
                where.and(2);

                List<Contact> contacts = where.query();
                return (ArrayList<Contact>) contacts;

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * All contacts of the current user sorted ascending by pinyin, which gives alphabetical order
     * for list indexing; null when there are none.
     */
    public ArrayList<Contact> getRosterListbypinyin() {
        if (this.contactsDao == null) {
            return null;
        } else {
            QueryBuilder<Contact, Integer> builder = this.contactsDao.queryBuilder();
            try {
                builder.orderBy("pinyin", true).where().eq("user_id", DBservice.getUser().getId());
                List<Contact> contacts = builder.query();
                if (contacts != null && contacts.size() > 0) {
                    return (ArrayList<Contact>) contacts;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Always inserts a new group row; check findImGroupItem first to avoid duplicates.
     */
    public void insertImGroup(ImGroups item) {
        if (this.imGroupsDao == null) {
            return;
        }
        this.imGroupsDao.create(item);
    }

    /**
     * Inserts each group separately; a failure part way leaves the groups before it stored.
     */
    public void insertImGroups(ArrayList<ImGroups> saves) {
        if (this.imGroupsDao == null) {
            return;
        }
        for (ImGroups item : saves) {
            this.imGroupsDao.create(item);
        }
    }

    public void updateImGroup(ImGroups item) {
        if (this.imGroupsDao == null) {
            return;
        }
        this.imGroupsDao.update(item);
    }

    public void updateImGroups(ArrayList<ImGroups> uploads) {
        if (this.imGroupsDao == null) {
            return;
        }
        for (ImGroups item : uploads) {
            this.imGroupsDao.update(item);
        }
    }

    /**
     * Looks up by exact jid within the current user's groups and returns the first match or null.
     */
    public ImGroups findImGroupItem(String jid) {
        if (this.imGroupsDao == null) {
            return null;
        } else {
            QueryBuilder<ImGroups, Integer> builder = this.imGroupsDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId()).and().eq("jid", jid);
                List<ImGroups> imGroups = builder.query();
                if (imGroups != null && imGroups.size() > 0) {
                    return imGroups.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Same as findImGroupItem but matches the name column exactly.
     */
    public ImGroups findImGroupByName(String name) {
        if (this.imGroupsDao == null) {
            return null;
        } else {
            QueryBuilder<ImGroups, Integer> builder = this.imGroupsDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId()).and().eq("name", name);
                List<ImGroups> imGroups = builder.query();
                if (imGroups != null && imGroups.size() > 0) {
                    return imGroups.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The where clause is set first and orderBy added on the same builder afterwards; both end up
     * in one query ordered ascending by sort. Returns null when the user has no groups.
     */
    public ArrayList<ImGroups> findImGroups() {
        if (this.imGroupsDao == null) {
            return null;
        } else {
            QueryBuilder<ImGroups, Integer> builder = this.imGroupsDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId());
                List<ImGroups> imGroups = builder.orderBy("sort", true).query();
                if (imGroups != null && imGroups.size() > 0) {
                    return (ArrayList<ImGroups>) imGroups;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The communicate value is set on the item before the DAO check, so the caller's object is
     * changed even when nothing gets saved. It is the key that the list, paging and count queries
     * below filter on.
     */
    public void saveMsgItem(String communicate, MessageItem item) {
        item.setCommunicate(communicate);
        if (this.messagesDao == null) {
            return;
        }
        this.messagesDao.create(item);
    }

    /**
     * update matches on the item's id, so the item must already have been saved through
     * saveMsgItem.
     */
    public void updataMssageInfo(String communicate, MessageItem item) {
        item.setCommunicate(communicate);
        if (this.messagesDao == null) {
            return;
        }
        this.messagesDao.update(item);
    }

    /**
     * 清空聊天记录
     */
    public void clearUserAllMsg() {
        // Removes the current user's messages under every communicate value at once, not just one
        // conversation.
        if (this.messagesDao == null) {
            return;
        }
        DeleteBuilder<MessageItem, Integer> builder = this.messagesDao.deleteBuilder();
        try {
            builder.where().eq("user_id", DBservice.getUser().getId());
            builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Substring match on body within one communicate value; with no ordering, which of several
     * matching rows comes back first is up to the database.
     */
    public MessageItem findMsgByBody(String communicate, String body) {

        if (this.messagesDao == null) {
            return null;
        } else {
            QueryBuilder<MessageItem, Integer> builder = this.messagesDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId()).and().eq("communicate", communicate)
                        .and().like("body", "%" + body + "%");
                List<MessageItem> messageitems = builder.query();
                if (messageitems != null && messageitems.size() > 0) {
                    return messageitems.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Every message of one conversation with no explicit order; null when there are none.
     */
    public ArrayList<MessageItem> findMessageList(String communicate) {
        if (this.messagesDao == null) {
            return null;
        } else {
            QueryBuilder<MessageItem, Integer> builder = this.messagesDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId()).and().eq("communicate", communicate);
                List<MessageItem> messageitems = builder.query();
                if (messageitems != null && messageitems.size() > 0) {
                    return (ArrayList<MessageItem>) messageitems;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Pages are counted from zero: offset is limit times pagenum, so limit 20 and pagenum 2 skip
     * 40 rows and return rows 41 to 60. No ordering is applied, and a page past the end gives null
     * rather than an empty list.
     */
    public ArrayList<MessageItem> findPageRecordList(String communicate, int limit, int pagenum) {
        if (this.messagesDao == null) {
            return null;
        } else if (this.messagesDao == null) {
            return null;
        } else {
            QueryBuilder<MessageItem, Integer> builder = this.messagesDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId()).and().eq("communicate", communicate);
                List<MessageItem> messageitems = builder.limit(limit).offset(limit * pagenum).query();
                if (messageitems != null && messageitems.size() > 0) {
                    return (ArrayList<MessageItem>) messageitems;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Sorting by id descending and taking one row returns the row with the largest id in this
     * conversation, or null if it has none.
     */
    public MessageItem findLatestMsgRecord(String communicate) {
        if (this.messagesDao == null) {
            return null;
        } else if (this.messagesDao == null) {
            return null;
        } else {
            QueryBuilder<MessageItem, Integer> builder = this.messagesDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId()).and().eq("communicate", communicate);
                List<MessageItem> messageitems = builder.orderBy("id", false).limit(1).query();
                if (messageitems != null && messageitems.size() > 0) {
                    return messageitems.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Raw SQL against the Messages table returns each row as a String array with one column per
     * selected field, so index 0 holds the communicate value.
     */
    public ArrayList<String> findRecordList() {
        if (this.messagesDao == null) {
            return null;
        } else {
            QueryBuilder<MessageItem, Integer> builder = this.messagesDao.queryBuilder();
            GenericRawResults<String[]> results = this.messagesDao
                    .queryRaw("select distinct communicate  from " + "Messages " + "where user_id="
                            + DBservice.getUser().getId());
            try {
                List<String[]> resultArray = results.getResults();

                ArrayList<String> communicates = null;
                if (resultArray != null) {
                    communicates = new ArrayList<String>();
                    for (String[] string : resultArray) {
                        // Empty values and one fixed server-name value are skipped, so the list
                        // holds only the other conversation keys.
                        if (!TextUtils.isEmpty(string[0]) && !string[0].equals("im.chat.example")) {
                            communicates.add(string[0]);
                        }
                    }
                }
                // The result is an empty list, not null, when the user has no messages; null comes
                // only from a missing DAO or a failure.
                return communicates;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Counts by loading every matching row and taking the list size, so the cost grows with
     * conversation length; returns 0 when there are no rows or the query fails.
     */
    public int getMsgTotalNum(String communicate) {
        int total = 0;
        if (this.messagesDao == null) {
            return total;
        }
        QueryBuilder<MessageItem, Integer> builder = this.messagesDao.queryBuilder();
        try {
            builder.where().eq("user_id", DBservice.getUser().getId()).and().eq("communicate", communicate);
            List<MessageItem> messageitems = builder.query();
            if (messageitems != null && messageitems.size() > 0) {
                total = messageitems.size();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * 
     * 获取未读消息数
     */
    public int getUnreadMsgNum(String communicate) {
        // Counts rows of the conversation whose isread column is false by loading them and taking
        // the size; 0 when none or on failure.
        int total = 0;
        if (this.messagesDao == null) {
            return total;
        } else {
            QueryBuilder<MessageItem, Integer> builder = this.messagesDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId()).and().eq("communicate", communicate)
                        .and().eq("isread", false);
                List<MessageItem> messageitems = builder.query();
                if (messageitems != null && messageitems.size() > 0) {
                    total = messageitems.size();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return total;
        }

    }

    /**
     * 
     * 获取communicate
     */

    public ArrayList<String> findCommunicateList() {
        // Starts with an empty list, so callers never get null here, even when the DAO is missing
        // or the query fails.
        ArrayList<String> list = new ArrayList<String>();
        if (this.messagesDao == null) {
            return list;
        }
        QueryBuilder<MessageItem, Integer> builder = this.messagesDao.queryBuilder();
        try {
            // selectColumns plus distinct fetches one MessageItem per distinct communicate value,
            // with only that column filled in on each object.
            builder.selectColumns("communicate").distinct().where().eq("user_id", DBservice.getUser().getId());
            List<MessageItem> messageitems = builder.query();
            if (messageitems != null && messageitems.size() > 0) {
                for (int i = 0; i < messageitems.size(); i++) {
                    list.add(messageitems.get(i).getCommunicate());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Does nothing when the vCard DAO is missing; always inserts otherwise.
     */
    public void insertContactVCard(ContactVCard vcard) {
        if (this.contactVCardDao != null) {
            this.contactVCardDao.create(vcard);
        }
    }

    public void updateContactVCard(ContactVCard vcard) {
        if (this.contactVCardDao != null) {
            this.contactVCardDao.update(vcard);
        }
    }

    /**
     * Matches on contactid alone, without the current user's id, and returns the first vCard found
     * or null.
     */
    public ContactVCard findContactVCard(int contactid) {
        if (this.contactVCardDao != null) {
            QueryBuilder<ContactVCard, Integer> builder = this.contactVCardDao.queryBuilder();
            try {
                builder.distinct().where().eq("contactid", contactid);
                List<ContactVCard> vcards = builder.query();

                if (vcards != null && vcards.size() > 0) {
                    return vcards.get(0);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 
     * 群组个人设置方法ImGroupNote
     */
    public void insertImGroupNote(ImGroupNote item) {
        // Inserts unconditionally; findImGroupNoteByjid later returns only the first row for a
        // jid.
        if (this.imGroupNoteDao == null) {
            return;
        }
        this.imGroupNoteDao.create(item);
    }

    public void updateImGroupNote(ImGroupNote item) {
        if (this.imGroupNoteDao == null) {
            return;
        }
        this.imGroupNoteDao.update(item);
    }

    /**
     * First note of the current user for this jid, or null.
     */
    public ImGroupNote findImGroupNoteByjid(String jid) {

        if (this.imGroupNoteDao == null) {
            return null;
        } else {
            QueryBuilder<ImGroupNote, Integer> builder = this.imGroupNoteDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId()).and().eq("jid", jid);
                List<ImGroupNote> imGroups = builder.query();
                if (imGroups != null && imGroups.size() > 0) {
                    return imGroups.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Acts as an upsert keyed on current user, group id and jid, so repeated calls for the same
     * member keep a single row.
     */
    public void insertImMucUser(MucUser item) {
        if (this.mucUserDao == null) {
            return;
        }

        MucUser mucuser = findImMucUserByGroupIdAndJid(item.getGroupid(), item.getJid());

        // Copies affiliation, group id, jid and role onto the stored row and updates it under its
        // own id; any other fields of the stored row are kept as they were.
        if (mucuser != null) {
            mucuser.setAffiliation(item.getAffiliation());
            mucuser.setGroupid(item.getGroupid());
            mucuser.setJid(item.getJid());
            mucuser.setRole(item.getRole());
            this.mucUserDao.update(mucuser);
        } else {
            // No row matched, so the item is written through createOrUpdate, which inserts it or
            // updates the row with the same id.
            this.mucUserDao.createOrUpdate(item);
        }

    }

    /**
     * 通过id和jid找到这个mucuser
     * 
     * @param gid
     * @param jid
     * @return
     */

    public MucUser findImMucUserByGroupIdAndJid(String gid, String jid) {
        // Matches all three of current user id, groupid and jid; returns the first row or null.
        if (this.mucUserDao == null) {
            return null;
        } else {
            QueryBuilder<MucUser, Integer> builder = this.mucUserDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId()).and().eq("groupid", gid).and().eq("jid",
                        jid);
                List<MucUser> imGroups = builder.query();
                if (imGroups.size() >= 1) {
                    return imGroups.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * 通过群组Id找到mucuserlist
     * 
     * @param gid
     * @return
     */
    public ArrayList<MucUser> findImMucUserListByGroupId(String gid) {

        // All members of one group for the current user; an empty list when the group has none,
        // null only if the DAO is missing or the query fails.
        if (this.mucUserDao == null) {
            return null;
        } else {
            QueryBuilder<MucUser, Integer> builder = this.mucUserDao.queryBuilder();
            try {
                builder.where().eq("user_id", DBservice.getUser().getId()).and().eq("groupid", gid);
                List<MucUser> imGroups = builder.query();
                return (ArrayList<MucUser>) imGroups;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
