/*
 * Reads and writes a local contact table that caches friends and their profile fields, using the
 * shared write database from BriteDBHelperHolder. Most methods wrap one query or statement in an
 * RxJava Observable or Single. These do nothing until subscribed, then run on the io scheduler and
 * report a missing database as DatabaseConfig's open-failed error. saveFriends and
 * updateFriendFields are synchronous batch writers that put many rows in one transaction. The
 * sync_id that saveFriends stores is what loadLatestSyncId reads back as the highest value. Most
 * reads keep only rows whose relationship equals the friend code.
 */
package app.cache.user

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.SparseArray
import app.db.BriteDBHelperHolder
import app.db.DatabaseConfig
import app.model.types.RelationType
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.schedulers.Schedulers
import me.zennerel.core.model.search.SearchUserModel
import me.zennerel.core.model.user.Brief
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.userInfo.Friend
import me.zennerel.core.model.userInfo.FriendList

/**
 * Holds no state of its own. Each method either receives a BriteDatabase or looks up
 * holder.writeDb when it runs, so a database that was missing at one call can be present at the
 * next.
 */
object ContactStore {
    /**
     * Overwrites the eight profile columns of the row whose user_id matches contact.userId and
     * leaves note, relationship, sync_id and the call and payment counters as they were. Emits
     * true whenever the statement runs without throwing, including when no row matched and nothing
     * changed.
     */
    fun updateContact(contact: PWUserModel): Observable<Boolean> {
        return Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
            val database = BriteDBHelperHolder.holder.writeDb
            // The lookup sits inside the subscribe block, so it happens at subscription time on
            // the io thread, not when the Observable is built.
            if (database == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                // Leaving the lambda right after onError means no value or completion follows the
                // error.
                return@ObservableOnSubscribe
            }
            try {
                val values = ContentValues()
                values.put("name", contact.name)
                values.put("avatar", contact.avatar)
                values.put("gender", contact.gender)
                values.put("motto", contact.motto)
                values.put("birthday", contact.birthday)
                values.put("call_price", contact.callPrice)
                values.put("province", contact.province)
                values.put("city", contact.city)
                // The id is bound as text through the spread array, and CONFLICT_NONE applies no
                // conflict algorithm to this update.
                database.update("contact", SQLiteDatabase.CONFLICT_NONE, values, "user_id = ?", *arrayOf(contact.userId.toString()))
                emitter.onNext(true)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Lists friend rows as lightweight Brief objects, newest login_time first. A positive limit
     * caps the row count, so a limit of 20 appends " limit 20", while zero or a negative limit
     * returns every friend row.
     */
    fun loadBriefs(limit: Int): Observable<ArrayList<Brief>> {
        return Observable.create(ObservableOnSubscribe<ArrayList<Brief>> { emitter ->
            val database = BriteDBHelperHolder.holder.writeDb
            if (database == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return@ObservableOnSubscribe
            }
            var cursor: Cursor? = null
            try {
                var sql = "select * from contact where relationship = ${RelationType.TYPE_FRIEND.code} order by login_time desc"
                if (limit > 0) sql += " limit $limit"
                cursor = database.query(sql)
                val briefs = arrayListOf<Brief>()
                // An empty result leaves briefs empty, and the subscriber still receives that
                // empty list followed by completion.
                while (cursor!!.moveToNext()) {
                    val brief = Brief()
                    brief.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    brief.name = cursor.getString(cursor.getColumnIndex("name"))
                    brief.note = cursor.getString(cursor.getColumnIndex("note"))
                    brief.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    brief.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    brief.loginTime = cursor.getString(cursor.getColumnIndex("login_time"))
                    briefs.add(brief)
                }
                emitter.onNext(briefs)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                // Closing in finally releases the cursor on both the success and error paths; it
                // is null here only when the query itself threw.
                cursor?.close()
            }
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Looks up one contact by user_id whatever its relationship, so non-friend rows are returned
     * too. When no row matches, it emits a Friend carrying only the defaults its constructor sets
     * instead of an error, so a miss can only be told from a hit by inspecting the fields.
     */
    fun loadFriend(userId: Int): Observable<Friend> {
        return Observable.create(ObservableOnSubscribe<Friend> { emitter ->
            val database = BriteDBHelperHolder.holder.writeDb
            if (database == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return@ObservableOnSubscribe
            }
            var cursor: Cursor? = null
            try {
                cursor = database.query("select * from contact where user_id = ?", userId)
                val friend = Friend()
                // moveToFirst reads only the first match, and any further rows with the same
                // user_id are ignored.
                if (cursor!!.moveToFirst()) {
                    friend.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    friend.syncId = cursor.getLong(cursor.getColumnIndex("sync_id"))
                    friend.name = cursor.getString(cursor.getColumnIndex("name"))
                    friend.note = cursor.getString(cursor.getColumnIndex("note"))
                    friend.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    friend.birthday = cursor.getString(cursor.getColumnIndex("birthday"))
                    friend.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    friend.motto = cursor.getString(cursor.getColumnIndex("motto"))
                    // call_price is read as a string into price here, whereas loadFriendsSorted
                    // reads the same column as an int into callPrice.
                    friend.price = cursor.getString(cursor.getColumnIndex("call_price"))
                    friend.province = cursor.getString(cursor.getColumnIndex("province"))
                    friend.city = cursor.getString(cursor.getColumnIndex("city"))
                    friend.countryCode = cursor.getString(cursor.getColumnIndex("country_code"))
                    friend.loginTime = cursor.getString(cursor.getColumnIndex("login_time"))
                    friend.callDuration = cursor.getInt(cursor.getColumnIndex("call_duration"))
                    friend.moneyPaid = cursor.getInt(cursor.getColumnIndex("money_paid"))
                    friend.relationship = cursor.getInt(cursor.getColumnIndex("relationship"))
                }
                emitter.onNext(friend)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Emits true only when a row with this user_id exists and its relationship equals the friend
     * code; a missing row or any other relationship gives false.
     */
    fun isFriend(userId: Int): Observable<Boolean> {
        return Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
            val database = BriteDBHelperHolder.holder.writeDb
            if (database == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return@ObservableOnSubscribe
            }
            var cursor: Cursor? = null
            try {
                val sql = "select count(*) from contact where user_id = ? and relationship = ${RelationType.TYPE_FRIEND.code}"
                cursor = database.query(sql, userId)
                // count(*) always yields exactly one row, so moveToFirst succeeds even with no
                // matches and getInt(0) is then 0. One matching row gives 1 > 0, which is true.
                emitter.onNext(cursor!!.moveToFirst() && cursor.getInt(0) > 0)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Writes a whole FriendList in one transaction on the database the caller passes in, which is
     * not null-checked here. Runs on the caller's thread. If any insert throws, the exception
     * propagates after the transaction ends without being marked successful, and SQLite rolls the
     * whole batch back.
     */
    fun saveFriends(friendModel: FriendList, database: BriteDatabase) {
        // The transaction is opened before the try, so end() in the finally always has a
        // transaction to close.
        val transaction = database.newTransaction()
        try {
            // One ContentValues is reused for every row, and clear() at the top of each pass drops
            // the previous friend's values before the new ones are put.
            val values = ContentValues()
            for (friend in friendModel.friends) {
                values.clear()
                values.put("user_id", friend.userId)
                // Every row in this batch gets the list's next value as sync_id, not a per-friend
                // value. After saving a list with next = 500, all its rows share 500, and
                // loadLatestSyncId returns 500 until a later batch stores a higher value.
                values.put("sync_id", friendModel.next)
                values.put("name", friend.name)
                values.put("note", friend.note)
                values.put("avatar", friend.avatar)
                values.put("birthday", friend.birthday)
                values.put("gender", friend.gender)
                values.put("call_price", friend.callPrice)
                values.put("motto", friend.motto)
                values.put("country_code", friend.countryCode)
                values.put("province", friend.province)
                values.put("city", friend.city)
                values.put("login_time", friend.loginTime)
                values.put("call_duration", friend.callDuration)
                values.put("money_paid", friend.moneyPaid)
                values.put("relationship", friend.relationship)
                // CONFLICT_REPLACE deletes any row that clashes on a unique or primary key
                // constraint before inserting. A friend whose user_id is already stored is
                // therefore replaced only if the table has such a constraint on user_id.
                database.insert("contact", SQLiteDatabase.CONFLICT_REPLACE, values)
            }
            // markSuccessful() is reached only after every friend in the list went through the loop without
            // throwing. end() runs in the finally whether or not that happened.
            transaction.markSuccessful()
        } finally {
            transaction.end()
        }
    }

    /**
     * Substring search over the name and note of friend rows, newest login first, mapped to the
     * five fields a SearchUserModel holds.
     */
    fun searchUsers(contentString: String): Observable<ArrayList<SearchUserModel>> {
        return Observable.create(ObservableOnSubscribe<ArrayList<SearchUserModel>> { emitter ->
            val database = BriteDBHelperHolder.holder.writeDb
            if (database == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return@ObservableOnSubscribe
            }
            var cursor: Cursor? = null
            try {
                val sql = "select * from contact where relationship = ${RelationType.TYPE_FRIEND.code}" +
                        " and (name like ? or note like ?)" +
                        "order by login_time desc"
                // The input is wrapped in % wildcards and bound as a parameter, so "an" becomes
                // "%an%" and matches "Hannah". An empty string gives "%%", which matches every
                // friend whose name or note is not null. A % or _ in the input also acts as a
                // wildcard, and SQLite's default LIKE ignores case only for ASCII letters.
                val pattern = "%$contentString%"
                // The same pattern is passed twice because the statement has two placeholders, one
                // for name and one for note.
                cursor = database.query(sql, pattern, pattern)
                val list = arrayListOf<SearchUserModel>()
                while (cursor!!.moveToNext()) {
                    val friend = SearchUserModel()
                    friend.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    friend.name = cursor.getString(cursor.getColumnIndex("name"))
                    friend.note = cursor.getString(cursor.getColumnIndex("note"))
                    friend.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    friend.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    list.add(friend)
                }
                emitter.onNext(list)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }).subscribeOn(Schedulers.io())
    }

    // type 3 updates the call duration, 4 the money paid, anything else the login time
    fun updateFriendFields(friendModel: FriendList, type: Int): Int {
        // Returns 0 without starting a transaction when no write database is open. This is the
        // same value the catch gives for a failed update, so callers cannot tell the two cases
        // apart.
        val database = BriteDBHelperHolder.holder.writeDb ?: return 0
        // Opened after the null check, so every path that reaches this line passes through end()
        // in the finally.
        val transaction = database.newTransaction()
        val values = ContentValues()
        try {
            when (type) {
                // An update whose user_id is not in the table matches no row and is silently
                // skipped; only a thrown exception turns the result into 0. An empty friends list
                // commits an empty transaction and still returns 1.
                3 -> for (friend in friendModel.friends) {
                    // Clearing before each put keeps exactly one column in values, so each update
                    // touches only the chosen field.
                    values.clear()
                    values.put("call_duration", friend.callDuration)
                    database.update("contact", SQLiteDatabase.CONFLICT_NONE, values, "user_id=?",
                            *arrayOf(friend.userId.toString()))
                }
                4 -> {
                    for (friend in friendModel.friends) {
                        values.clear()
                        values.put("money_paid", friend.moneyPaid)
                        database.update("contact", SQLiteDatabase.CONFLICT_NONE, values, "user_id=?",
                                *arrayOf(friend.userId.toString()))
                    }
                }
                else -> for (friend in friendModel.friends) {
                    values.clear()
                    values.put("login_time", friend.loginTime)
                    database.update("contact", SQLiteDatabase.CONFLICT_NONE, values, "user_id=?",
                            *arrayOf(friend.userId.toString()))
                }
            }
            transaction.markSuccessful()
        } catch (e: Exception) {
            // Returning from the catch still runs the finally below, so end() is called on both the
            // success and failure paths.
            return 0
        } finally {
            transaction.end()
        }
        // Reached only when no exception occurred, after end() has committed the marked-successful
        // transaction.
        return 1
    }

    /**
     * Sets the note of every row with this user_id and emits true once the statement runs, even
     * when no row matched. Note and id are bound as arguments, so the text is stored as given,
     * including an empty string.
     */
    fun updateNote(userId: Int, note: String): Observable<Boolean> {
        return Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
            val database = BriteDBHelperHolder.holder.writeDb
            if (database == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return@ObservableOnSubscribe
            }
            try {
                database.execute("update contact set note = ? where user_id = ?", note, userId)
                emitter.onNext(true)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Removes the contact row entirely instead of changing its relationship, so a later loadFriend
     * for this id yields a Friend with default fields. Succeeds with true whether or not a row was
     * deleted.
     */
    fun deleteContact(userId: Int): Single<Boolean> {
        return Single.create(SingleOnSubscribe<Boolean> { e ->
            val database = BriteDBHelperHolder.holder.writeDb
            if (database == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@SingleOnSubscribe
            }
            try {
                database.execute("delete from contact where user_id = ?", userId)
                e.onSuccess(true)
            } catch (exception: Exception) {
                e.onError(exception)
            }
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Changing the code to anything but the friend code drops the row from loadBriefs,
     * loadFriends, loadFriendsSorted, isFriend and both searches. loadFriend and loadNotes still
     * return it.
     */
    fun updateRelationship(userId: Int, relationship: Int): Single<Boolean> {
        return Single.create(SingleOnSubscribe<Boolean> { e ->
            val database = BriteDBHelperHolder.holder.writeDb
            if (database == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@SingleOnSubscribe
            }
            try {
                database.execute("update contact set relationship = ? where user_id = ?", relationship, userId)
                e.onSuccess(true)
            } catch (exception: Exception) {
                e.onError(exception)
            }
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Reads the largest sync_id across all contact rows, whatever their relationship, from the
     * database the caller passes in. An empty table yields -1.
     */
    fun loadLatestSyncId(database: BriteDatabase): Observable<Long> {
        return Observable.create(ObservableOnSubscribe<Long> { emitter ->
            var cursor: Cursor? = null
            try {
                cursor = database.query("select sync_id from contact order by sync_id desc limit 1")
                val syncId = if (cursor!!.moveToFirst()) cursor.getLong(0) else -1L
                emitter.onNext(syncId)
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Loads every friend row with all its stored columns, newest login_time first, with no cap on
     * the count.
     */
    fun loadFriends(): Observable<ArrayList<Friend>> {
        return Observable.create(ObservableOnSubscribe<ArrayList<Friend>> { emitter ->
            val database = BriteDBHelperHolder.holder.writeDb
            if (database == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return@ObservableOnSubscribe
            }
            var cursor: Cursor? = null
            try {
                val sql = "select * from contact where relationship = ${RelationType.TYPE_FRIEND.code} order by login_time desc"
                cursor = database.query(sql)
                val list = arrayListOf<Friend>()
                while (cursor!!.moveToNext()) {
                    val friend = Friend()
                    friend.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    friend.syncId = cursor.getLong(cursor.getColumnIndex("sync_id"))
                    friend.name = cursor.getString(cursor.getColumnIndex("name"))
                    friend.note = cursor.getString(cursor.getColumnIndex("note"))
                    friend.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    friend.birthday = cursor.getString(cursor.getColumnIndex("birthday"))
                    friend.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    friend.motto = cursor.getString(cursor.getColumnIndex("motto"))
                    friend.price = cursor.getString(cursor.getColumnIndex("call_price"))
                    friend.countryCode = cursor.getString(cursor.getColumnIndex("country_code"))
                    friend.province = cursor.getString(cursor.getColumnIndex("province"))
                    friend.city = cursor.getString(cursor.getColumnIndex("city"))
                    friend.loginTime = cursor.getString(cursor.getColumnIndex("login_time"))
                    friend.callDuration = cursor.getInt(cursor.getColumnIndex("call_duration"))
                    friend.moneyPaid = cursor.getInt(cursor.getColumnIndex("money_paid"))
                    friend.relationship = cursor.getInt(cursor.getColumnIndex("relationship"))
                    list.add(friend)
                }
                emitter.onNext(list)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Works like loadFriends, except the caller picks the ordering and can cap the list.
     * orderParams is pasted into the SQL text as it stands rather than bound, so it has to be a
     * valid ordering expression for the contact table. For example, "call_duration" with limit 10
     * yields the ten friends with the largest call_duration.
     */
    fun loadFriendsSorted(orderParams: String, limit: Int): Observable<ArrayList<Friend>> {
        return Observable.create(ObservableOnSubscribe<ArrayList<Friend>> { emitter ->
            val database = BriteDBHelperHolder.holder.writeDb
            if (database == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return@ObservableOnSubscribe
            }
            var cursor: Cursor? = null
            try {
                // desc is always appended after orderParams, so the caller's value must not
                // already end in a direction keyword, or the statement will not parse.
                var sql = "select * from contact where relationship = ${RelationType.TYPE_FRIEND.code} order by $orderParams desc"
                if (limit > 0) sql += " limit $limit"
                cursor = database.query(sql)
                val list = arrayListOf<Friend>()
                while (cursor!!.moveToNext()) {
                    val friend = Friend()
                    friend.syncId = cursor.getLong(cursor.getColumnIndex("sync_id"))
                    friend.loginTime = cursor.getString(cursor.getColumnIndex("login_time"))
                    friend.callDuration = cursor.getInt(cursor.getColumnIndex("call_duration"))
                    friend.moneyPaid = cursor.getInt(cursor.getColumnIndex("money_paid"))
                    friend.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    friend.name = cursor.getString(cursor.getColumnIndex("name"))
                    friend.note = cursor.getString(cursor.getColumnIndex("note"))
                    friend.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    friend.birthday = cursor.getString(cursor.getColumnIndex("birthday"))
                    friend.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    friend.motto = cursor.getString(cursor.getColumnIndex("motto"))
                    // This loader fills the int callPrice, while loadFriend, loadFriends and
                    // searchFriends fill the string price from the same column.
                    friend.callPrice = cursor.getInt(cursor.getColumnIndex("call_price"))
                    friend.province = cursor.getString(cursor.getColumnIndex("province"))
                    friend.city = cursor.getString(cursor.getColumnIndex("city"))
                    friend.countryCode = cursor.getString(cursor.getColumnIndex("country_code"))
                    friend.relationship = cursor.getInt(cursor.getColumnIndex("relationship"))
                    list.add(friend)
                }
                emitter.onNext(list)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Fills the caller's SparseArray, mapping user_id to note for every contact row, friend or
     * not. The array is the real result; the emitted true only signals completion. The array is
     * written on the io thread, so it should be read only after success is delivered.
     */
    fun loadNotes(notes: SparseArray<String>): Single<Boolean> {
        return Single.create(SingleOnSubscribe<Boolean> { e ->
            val database = BriteDBHelperHolder.holder.writeDb
            if (database == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@SingleOnSubscribe
            }
            var cursor: Cursor? = null
            try {
                cursor = database.query("select user_id, note from contact")
                while (cursor!!.moveToNext()) {
                    val userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    val note = cursor.getString(cursor.getColumnIndex("note"))
                    // Notes that are null, empty or the literal text "null" are skipped, so those
                    // ids get no entry. put overwrites any entry the array already held for the
                    // same id.
                    if (note != null && note.isNotEmpty() && note != "null") notes.put(userId, note)
                }
                e.onSuccess(true)
            } catch (exception: Exception) {
                e.onError(exception)
            } finally {
                cursor?.close()
            }
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Uses the same query and pattern rules as searchUsers, but maps each match to a full Friend
     * with every column, for callers that need more than the search summary.
     */
    fun searchFriends(contentString: String): Observable<ArrayList<Friend>> {
        return Observable.create(ObservableOnSubscribe<ArrayList<Friend>> { emitter ->
            val database = BriteDBHelperHolder.holder.writeDb
            if (database == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return@ObservableOnSubscribe
            }
            var cursor: Cursor? = null
            try {
                val sql = "select * from contact where relationship = ${RelationType.TYPE_FRIEND.code}" +
                        " and (name like ? or note like ?)" +
                        "order by login_time desc"
                val pattern = "%$contentString%"
                cursor = database.query(sql, pattern, pattern)
                val list = arrayListOf<Friend>()
                // An empty match set still emits an empty list followed by completion, the same as
                // the other list loaders.
                while (cursor!!.moveToNext()) {
                    val friend = Friend()
                    friend.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    friend.syncId = cursor.getLong(cursor.getColumnIndex("sync_id"))
                    friend.name = cursor.getString(cursor.getColumnIndex("name"))
                    friend.note = cursor.getString(cursor.getColumnIndex("note"))
                    friend.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    friend.birthday = cursor.getString(cursor.getColumnIndex("birthday"))
                    friend.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    friend.motto = cursor.getString(cursor.getColumnIndex("motto"))
                    friend.price = cursor.getString(cursor.getColumnIndex("call_price"))
                    friend.countryCode = cursor.getString(cursor.getColumnIndex("country_code"))
                    friend.province = cursor.getString(cursor.getColumnIndex("province"))
                    friend.city = cursor.getString(cursor.getColumnIndex("city"))
                    friend.loginTime = cursor.getString(cursor.getColumnIndex("login_time"))
                    friend.callDuration = cursor.getInt(cursor.getColumnIndex("call_duration"))
                    friend.moneyPaid = cursor.getInt(cursor.getColumnIndex("money_paid"))
                    friend.relationship = cursor.getInt(cursor.getColumnIndex("relationship"))
                    list.add(friend)
                }
                emitter.onNext(list)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }).subscribeOn(Schedulers.io())
    }
}
