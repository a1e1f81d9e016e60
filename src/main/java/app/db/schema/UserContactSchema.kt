/*
 * Creates the user, contact, recent player, followees, followers and cluster tables when the
 * database is first created, through SupportSQLiteOpenHelper.Callback with the version handed to
 * the base class. onCreate runs six builders in turn. Each executes one CREATE TABLE IF NOT EXISTS
 * statement, so running it again on an existing table does nothing, and each skips its statement
 * when given a null database.
 */
package app.db.schema

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.db.SupportSQLiteOpenHelper

/**
 * @name UserContactSchema
 * @descroption 用户、联系人、最近玩家、关注、粉丝、群组表
 */
class UserContactSchema(version: Int) : SupportSQLiteOpenHelper.Callback(version) {

    override fun onUpgrade(sqLiteDatabase: SupportSQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * None of the tables refers to another through a foreign key, so the order of these calls does
     * not change the result.
     */
    override fun onCreate(sqLiteDatabase: SupportSQLiteDatabase?) {
        createUserTable(sqLiteDatabase)
        createContactTable(sqLiteDatabase)
        createRecentPlayerTable(sqLiteDatabase)
        createFolloweesTable(sqLiteDatabase)
        createFollowersTable(sqLiteDatabase)
        createClusterTable(sqLiteDatabase)
    }

    /**
     * 群组表
     */
    fun createClusterTable(sqLiteDatabase: SupportSQLiteDatabase?) {
        // room_id is a text primary key, so rows are keyed by a string id rather than the rowid.
        // SQLite rejects a second row with the same room_id under the default conflict rule.
        val sql = "CREATE TABLE IF NOT EXISTS cluster " +
                "(" +
                "room_id VARCHAR(50) PRIMARY KEY, " +
                "name VARCHAR(50), " +
                "icon VARCHAR(50), " +
                "notice VARCHAR(100), " +
                "owner_id INTEGER, " +
                "member_type INTEGER," +
                "member_total INTEGER" +
                ");"

        sqLiteDatabase?.execSQL(sql)
    }

    /**
     * One row per user_id, which is an INTEGER PRIMARY KEY and so the rowid itself.
     */
    fun createUserTable(sqLiteDatabase: SupportSQLiteDatabase?) {
        // level is declared BLOB, so SQLite stores whatever is bound there without converting it
        // to text or a number. VARCHAR sizes such as photos VARCHAR(1024) are not enforced, and
        // longer strings are stored whole.
        val sql = "CREATE TABLE IF NOT EXISTS user " +
                "(" +
                "user_id INTEGER PRIMARY KEY, " +
                "name VARCHAR(50), " +
                "gender INTEGER, " +
                "avatar VARCHAR(100), " +
                "phone_code VARCHAR(20), " +
                "mobile VARCHAR(30), " +
                "birthday VARCHAR(30), " +
                "province VARCHAR(50), " +
                "city VARCHAR(50), " +
                "tags VARCHAR(255), " +
                "medal VARCHAR(255), " +
                "motto VARCHAR(255), " +
                "photos VARCHAR(1024), " +
                "call_price INTEGER, " +
                "balance INTEGER, " +
                "level BLOB, " +
                "call_duration VARCHAR(30), " +
                "state INTEGER, " +
                "sns_type INTEGER, " +
                "verify_state INTEGER, " +
                "call_background VARCHAR(100), " +
                "anony_call_switch INTEGER, " +
                "geo_switch INTEGER, " +
                "followers_total INTEGER, " +
                "constellation VARCHAR(20)" +
                ");"

        // With a null database nothing is created, and no error is raised.
        sqLiteDatabase?.execSQL(sql)
    }

    fun createContactTable(sqLiteDatabase: SupportSQLiteDatabase?) {
        // country_code gets 'CN' only when an insert leaves the column out; an explicit NULL is
        // stored as NULL. sync_id is a separate integer beside the user_id key.
        val sql = "CREATE TABLE IF NOT EXISTS contact " +
                "(" +
                "user_id INTEGER PRIMARY KEY, " +
                "sync_id INTEGER, " +
                "name VARCHAR(50), " +
                "note VARCHAR(50), " +
                "gender INTEGER, " +
                "avatar VARCHAR(100), " +
                "birthday VARCHAR(30), " +
                "country_code VARCHAR(20) DEFAULT 'CN', " +
                "province VARCHAR(50), " +
                "city VARCHAR(50), " +
                "motto VARCHAR(255), " +
                "call_price INTEGER, " +
                "login_time VARCHAR(30), " +
                "call_duration VARCHAR(30), " +
                "money_paid INTEGER, " +
                "relationship INTEGER" +
                ");"

        // The statement is skipped when the database is null.
        sqLiteDatabase?.execSQL(sql)
    }

    fun createFolloweesTable(sqLiteDatabase: SupportSQLiteDatabase?) {
        // followees and the followers table below have the same seven columns, so a row read from
        // one has the same shape as a row from the other.
        val sql = "CREATE TABLE IF NOT EXISTS followees " +
                "(" +
                "user_id INTEGER PRIMARY KEY, " +
                "name VARCHAR(50), " +
                "gender INTEGER, " +
                "avatar VARCHAR(100), " +
                "motto VARCHAR(255), " +
                "relationship INTEGER," +
                "constellation VARCHAR(255)" +
                ");"

        // The statement is skipped when the database is null.
        sqLiteDatabase?.execSQL(sql)
    }

    fun createFollowersTable(sqLiteDatabase: SupportSQLiteDatabase?) {
        // Each followers row is keyed by user_id, so inserting the same user twice conflicts
        // instead of adding a duplicate.
        val sql = "CREATE TABLE IF NOT EXISTS followers " +
                "(" +
                "user_id INTEGER PRIMARY KEY, " +
                "name VARCHAR(50), " +
                "gender INTEGER, " +
                "avatar VARCHAR(100), " +
                "motto VARCHAR(255), " +
                "relationship INTEGER," +
                "constellation VARCHAR(255)" +
                ");"

        // The statement is skipped when the database is null.
        sqLiteDatabase?.execSQL(sql)
    }

    fun createRecentPlayerTable(sqLiteDatabase: SupportSQLiteDatabase?) {
        // The key column here is named userId, not user_id as in the other tables, so queries on
        // this table must use that spelling. update_time is stored as text.
        val sql = "CREATE TABLE IF NOT EXISTS lark_recent_player " +
                "(" +
                "userId INTEGER PRIMARY KEY, " +
                "update_time VARCHAR(30)" +
                ");"

        // The statement is skipped when the database is null.
        sqLiteDatabase?.execSQL(sql)
    }


}
