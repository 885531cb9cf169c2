/*
 * Opens the app's SQLite database through ORMLite and creates a table for each model class on
 * first open. When an older schema version is opened, it clears the "RosterInit" preferences and
 * rebuilds only the contact and group tables, keeping the rest. DAOs are created lazily, one per
 * entity, and cached in fields, so repeated getter calls return the same RuntimeExceptionDao,
 * which turns SQL errors into runtime exceptions.
 */
package cn.com.elrotor.mobile.liaoliao.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.com.elrotor.mobile.liaoliao.asmack.model.Contact;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ContactVCard;
import cn.com.elrotor.mobile.liaoliao.asmack.model.Department;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ImGroupNote;
import cn.com.elrotor.mobile.liaoliao.asmack.model.ImGroups;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MessageItem;
import cn.com.elrotor.mobile.liaoliao.asmack.model.MucUser;
import cn.com.elrotor.mobile.liaoliao.asmack.model.User;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    private RuntimeExceptionDao<Contact, Integer> contactsDao;
    private RuntimeExceptionDao<Department, Integer> departmentDao;
    private RuntimeExceptionDao<ContactVCard, Integer> contactVCardDao;
    private RuntimeExceptionDao<ImGroups, Integer> imGroupsDao;
    private RuntimeExceptionDao<ContactVCard, Integer> vcardDao;
    private RuntimeExceptionDao<ImGroupNote, Integer> imGroupNoteDao;
    private RuntimeExceptionDao<MucUser, Integer> mucUserDao;
    private RuntimeExceptionDao<User, Integer> usersDao;

    private RuntimeExceptionDao<MessageItem, Integer> messagesDao;

    private Context context;
    private static final String DB_NAME = "vocimorm";
    /**
     * Opening a database stored with a lower version than this makes the platform call onUpgrade.
     */
    private static final int DB_VERSION = 5;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Kept only so onUpgrade can reach the shared preferences.
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // Contact and ImGroups use plain createTable, which fails if the table exists, so
            // onUpgrade drops those two before calling onCreate again. The others use
            // createTableIfNotExists, so they survive an upgrade with their rows. An SQLException
            // stops the remaining creates and is only printed.
            TableUtils.createTable(connectionSource, Contact.class);
            TableUtils.createTable(connectionSource, ImGroups.class);
            TableUtils.createTableIfNotExists(connectionSource, User.class);
            TableUtils.createTableIfNotExists(connectionSource, Department.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactVCard.class);
            TableUtils.createTableIfNotExists(connectionSource, MessageItem.class);
            TableUtils.createTableIfNotExists(connectionSource, ImGroupNote.class);
            TableUtils.createTableIfNotExists(connectionSource, MucUser.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        //清除缓存数据，第一次初始化
        if (null != context) {
            // Empties every entry of the "RosterInit" preferences before the contact and group
            // tables are rebuilt empty.
            context.getSharedPreferences("RosterInit", Context.MODE_PRIVATE).edit().clear().commit();
        }
        try {
            // With ignoreErrors set to true, a missing table does not abort the upgrade.
            TableUtils.dropTable(connectionSource, Contact.class, true);
            TableUtils.dropTable(connectionSource, ImGroups.class, true);

            // Rebuilds through the same creation path; tables other than the two dropped keep
            // their data and their old columns.
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public RuntimeExceptionDao<User, Integer> getUserDao() throws SQLException {
        // Created on the first call and then cached; the same pattern holds for every getter
        // below.
        if (null == usersDao)
            usersDao = getRuntimeExceptionDao(User.class);
        return usersDao;
    }

    public RuntimeExceptionDao<Contact, Integer> getContactsDao() throws SQLException {
        if (null == contactsDao)
            contactsDao = getRuntimeExceptionDao(Contact.class);
        return contactsDao;
    }


    public RuntimeExceptionDao<Department, Integer> getDepartmentDao() throws SQLException {
        if (null == departmentDao)
            departmentDao = getRuntimeExceptionDao(Department.class);
        return departmentDao;
    }

    public RuntimeExceptionDao<ContactVCard, Integer> getContactVCardDaoDao() throws SQLException {
        if (null == contactVCardDao)
            contactVCardDao = getRuntimeExceptionDao(ContactVCard.class);
        return contactVCardDao;
    }

    public RuntimeExceptionDao<ImGroups, Integer> getImGroupsDao() throws SQLException {
        if (null == imGroupsDao)
            imGroupsDao = getRuntimeExceptionDao(ImGroups.class);
        return imGroupsDao;
    }

    public RuntimeExceptionDao<MessageItem, Integer> getMessagesDao() throws SQLException {
        if (null == messagesDao)
            messagesDao = getRuntimeExceptionDao(MessageItem.class);
        return messagesDao;
    }

    public RuntimeExceptionDao<ImGroupNote, Integer> getImGroupNoteDao() throws SQLException {
        if (null == imGroupNoteDao)
            imGroupNoteDao = getRuntimeExceptionDao(ImGroupNote.class);
        return imGroupNoteDao;
    }

    public RuntimeExceptionDao<MucUser, Integer> getImMucUserDao() throws SQLException {
        if (null == mucUserDao)
            mucUserDao = getRuntimeExceptionDao(MucUser.class);
        return mucUserDao;
    }
}
