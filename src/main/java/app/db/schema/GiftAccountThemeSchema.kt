/*
 * Creates the account, gift and red_theme tables when the SQLite database is first created,
 * through a SupportSQLiteOpenHelper callback that hands its version to the base class. onCreate
 * calls one builder per table. Each builder runs a single CREATE TABLE IF NOT EXISTS, so calling
 * it when the table already exists changes nothing.
 */
package app.db.schema

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.db.SupportSQLiteOpenHelper

/**
 * @name GiftAccountThemeSchema
 * @descroption 礼物、账户、红包主题表
 */
class GiftAccountThemeSchema(version: Int) : SupportSQLiteOpenHelper.Callback(version) {

    override fun onUpgrade(sqLiteDatabase: SupportSQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    override fun onCreate(sqLiteDatabase: SupportSQLiteDatabase?) {
        // The account table built here is the one AccountRepository reads and writes.
        createAccountTable(sqLiteDatabase)
        createGiftTable(sqLiteDatabase)
        createRedThemeTable(sqLiteDatabase)
    }


    /**
     * 礼物
     */
    fun createGiftTable(sqLiteDatabase: SupportSQLiteDatabase?) {
        // gift_id INTEGER PRIMARY KEY makes the gift id the rowid itself. SQLite stores VARCHAR
        // columns as text and does not enforce the declared lengths.
        val sql = "CREATE TABLE IF NOT EXISTS gift " +
                "(" +
                "gift_id INTEGER PRIMARY KEY, " +
                "gift_name VARCHAR(30), " +
                "gift_style INTEGER, " +
                "gift_image_path VARCHAR(100), " +
                "gift_version INTEGER, " +
                "gift_json_path VARCHAR(100)" +
                ");"

        // With a null database the statement is skipped, and no error is raised.
        sqLiteDatabase?.execSQL(sql)
    }

    /**
     * 账户表
     */
    fun createAccountTable(sqLiteDatabase: SupportSQLiteDatabase?) {
        // _id AUTOINCREMENT never reuses a value, so newer rows always get larger ids, which the
        // repository's order by _id desc depends on. user_id has no unique constraint, so
        // SaveAccount deletes the old row before inserting. login_state and both show_ flags hold
        // 0 or 1.
        val sql = "CREATE TABLE IF NOT EXISTS account " +
                "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "user_id INTEGER, " +
                "name VARCHAR(50), " +
                "avatar VARCHAR(100), " +
                "login_account VARCHAR(50), " +
                "phone_code VARCHAR(20), " +
                "login_state INTEGER, " +
                "show_in_login_list INTEGER, " +
                "show_in_account_list INTEGER" +
                ");"

        sqLiteDatabase?.execSQL(sql)
    }

    /**
     * 红包主题表
     */
    fun createRedThemeTable(sqLiteDatabase: SupportSQLiteDatabase?) {
        // red_id is the rowid key. The four image path columns are plain text.
        val sql = "CREATE TABLE IF NOT EXISTS red_theme " +
                "(" +
                "red_id INTEGER PRIMARY KEY, " +
                "red_name VARCHAR(30), " +
                "red_version INTEGER, " +
                "red_color VARCHAR(30), " +
                "red_top_image_path VARCHAR(100), " +
                "red_bottom_image_path VARCHAR(100), " +
                "red_open_image_path VARCHAR(100), " +
                "red_result_image_path VARCHAR(100)" +
                ");"

        sqLiteDatabase?.execSQL(sql)
    }
}
