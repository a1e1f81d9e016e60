/*
 * Keeps the signed-in user's profile in an SQLite table named user, which the replace methods hold
 * to at most one row, and exposes reads and writes over it as RxJava streams. Every public method
 * except isUserActive wraps its work in Observable.create or Single.create with
 * subscribeOn(Schedulers.io()), so nothing touches the database until subscription, and the work
 * then runs on an I/O thread. Each stream first takes the write handle from BriteDBHelperHolder
 * and fails with DatabaseConfig.getOpenFailedError() when it is null. Writers turn a PWUserModel
 * into columns through toContentValues or patch single columns; readers map the first cursor row
 * back, falling back to defaults on an empty table.
 */
package app.cache.user

import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils

import app.db.BriteDBHelperHolder
import app.db.DatabaseConfig

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import me.zennerel.core.model.ImageModel
import me.zennerel.core.model.user.Brief
import me.zennerel.core.model.user.PWUserModel
import me.zennerel.core.model.user.UserAchievement

import timber.log.Timber

import org.json.JSONArray

/**
 * Stateless singleton: all state lives in the user table, so callers may use these methods from
 * any thread, and the order between them only matters through what each one writes or reads.
 */
object UserDao {
    fun replaceUser(model: PWUserModel): Observable<PWUserModel> {
        val observable = Observable.create<PWUserModel> { e ->
            val db = BriteDBHelperHolder.holder.writeDb
            // With no database handle the stream errors out at once and returns, so the
            // transaction below is never opened.
            if (db == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@create
            }
            // The delete and the insert share one transaction, so readers never see an empty table
            // between them.
            val transaction = db.newTransaction()
            try {
                // Clears every existing row, which is how the table is held to a single user.
                val strSQL = String.format("delete from %s", "user")
                db.execute(strSQL)

                // If toContentValues or the insert throws, markSuccessful is skipped and end() in
                // the finally block rolls back the delete as well, leaving the old row intact.
                db.insert("user", 0, toContentValues(model))
                transaction.markSuccessful()
                // The model is emitted before the finally block ends the transaction, so emission
                // happens before the commit.
                e.onNext(model)
                e.onComplete()
            } catch (ex: Exception) {
                e.onError(ex)
            } finally {
                transaction.end()
            }
        }
        return observable.subscribeOn(Schedulers.io())
    }

    /**
     * Same delete-then-insert transaction as replaceUser, but the stream emits true instead of the
     * model.
     */
    fun replaceUserFlag(model: PWUserModel): Observable<Boolean> {
        val observable = Observable.create<Boolean> { e ->
            val db = BriteDBHelperHolder.holder.writeDb
            if (db == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@create
            }
            val transaction = db.newTransaction()
            try {
                val strSQL = String.format("delete from %s", "user")
                db.execute(strSQL)

                db.insert("user", 0, toContentValues(model))
                transaction.markSuccessful()
                e.onNext(true)
                e.onComplete()
            } catch (ex: Exception) {
                e.onError(ex)
            } finally {
                transaction.end()
            }
        }
        return observable.subscribeOn(Schedulers.io())
    }

    fun updateUser(model: PWUserModel): Observable<Boolean> {
        val observable = Observable.create<Boolean> { e ->
            val db = BriteDBHelperHolder.holder.writeDb
            if (db == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@create
            }
            try {
                // A null where clause makes this update every row, and no transaction is used; the
                // returned row count is ignored, so true is emitted even when the table is empty
                // and nothing was written.
                db.update("user", 0, toContentValues(model),
                        null)
                e.onNext(true)
                e.onComplete()
            } catch (ex: Exception) {
                e.onError(ex)
            }
        }
        return observable.subscribeOn(Schedulers.io())
    }

    /**
     * Reads only user_id, gender, avatar and name from the first row; an empty table still emits a
     * Brief with default fields rather than an error.
     */
    fun getBrief(): Observable<Brief> {
        val observable = Observable.create<Brief> { e ->
            val db = BriteDBHelperHolder.holder.writeDb
            if (db == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@create
            }
            val brief = Brief()
            var cursor: Cursor? = null
            try {
                // Any row count is accepted, but only the first row is read, which matches the
                // single-row layout kept by replaceUser.
                cursor = db.query("select * from user")
                if (cursor.moveToFirst()) {
                    brief.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    brief.gender = cursor.getInt(cursor
                            .getColumnIndex("gender"))
                    brief.avatar = cursor.getString(cursor
                            .getColumnIndex("avatar"))
                    brief.name = cursor.getString(cursor
                            .getColumnIndex("name"))
                }
                e.onNext(brief)
                e.onComplete()
            } catch (ex: Exception) {
                e.onError(ex)
            } finally {
                cursor?.close()
            }
        }
        return observable.subscribeOn(Schedulers.io())
    }

    fun updateBalance(balance: Int): Observable<Boolean> {
        val observable = Observable.create<Boolean> { e ->
            val db = BriteDBHelperHolder.holder.writeDb
            if (db == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@create
            }
            try {
                // Has no where clause, so it sets the column on every row; with an empty table
                // nothing changes and true is still emitted.
                db.execute("update user set balance = ?", balance)
                e.onNext(true)
                e.onComplete()
            } catch (ex: Exception) {
                e.onError(ex)
            }
        }
        return observable.subscribeOn(Schedulers.io())
    }

    fun updateCallPrice(callPrice: Int): Observable<Boolean> {
        val observable = Observable.create<Boolean> { e ->
            val db = BriteDBHelperHolder.holder.writeDb
            if (db == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@create
            }
            try {
                // Like updateBalance, this patches call_price on all rows and reports true whether
                // or not a row existed.
                db.execute("update user set call_price = ?", callPrice)
                e.onNext(true)
                e.onComplete()
            } catch (ex: Exception) {
                e.onError(ex)
            }
        }
        return observable.subscribeOn(Schedulers.io())
    }

    fun getBalance(): Observable<Int> {
        val observable = Observable.create<Int> { e ->
            val db = BriteDBHelperHolder.holder.writeDb
            if (db == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@create
            }
            var cursor: Cursor? = null
            try {
                var balance = 0
                cursor = db.query("select balance from user")
                if (cursor.moveToFirst()) {
                    // The column is read as text and parsed, so a NULL balance makes parseInt
                    // throw and the stream errors; an empty table emits the default 0.
                    balance = java.lang.Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex("balance")))
                }
                e.onNext(balance)
                e.onComplete()
            } catch (ex: Exception) {
                e.onError(ex)
            } finally {
                cursor?.close()
            }
        }
        return observable.subscribeOn(Schedulers.io())
    }

    /**
     * Rebuilds the full PWUserModel from the first row, reversing toContentValues column by
     * column; with no row the freshly constructed model is emitted unchanged.
     */
    fun getUser(): Observable<PWUserModel> {
        val observable = Observable.create<PWUserModel> { e ->
            val db = BriteDBHelperHolder.holder.writeDb
            if (db == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@create
            }
            val model = PWUserModel()
            var cursor: Cursor? = null
            try {
                cursor = db.query("select * from user")
                if (cursor.moveToFirst()) {
                    model.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    model.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    model.avatar = cursor
                            .getString(cursor.getColumnIndex("avatar"))
                    model.birthday = cursor.getString(cursor
                            .getColumnIndex("birthday"))
                    model.city = cursor.getString(cursor.getColumnIndex("city"))
                    model.balance = cursor.getInt(cursor
                            .getColumnIndex("balance"))
                    model.callPrice = cursor.getInt(cursor
                            .getColumnIndex("call_price"))
                    model.province = cursor.getString(cursor
                            .getColumnIndex("province"))
                    model.motto = cursor.getString(cursor
                            .getColumnIndex("motto"))
                    model.state = cursor.getInt(cursor.getColumnIndex("state"))
                    model.name = cursor.getString(cursor.getColumnIndex("name"))
                    model.callDuration = cursor.getLong(cursor
                            .getColumnIndex("call_duration"))
                    model.mobile = cursor.getString(cursor
                            .getColumnIndex("mobile"))
                    model.snsType = cursor.getInt(cursor
                            .getColumnIndex("sns_type"))
                    model.verifyState = cursor.getInt(cursor
                            .getColumnIndex("verify_state"))
                    model.callBackground = cursor.getString(cursor
                            .getColumnIndex("call_background"))
                    // The boolean switch is stored as a number, so any positive value reads back
                    // as true and 0 reads as false.
                    model.garroTorSwitch = cursor.getInt(cursor.getColumnIndex(
                            "anony_call_switch")) > 0
                    model.geoSwitch = cursor.getInt(cursor
                            .getColumnIndex("geo_switch"))

                    var tagsStr = cursor.getString(cursor
                            .getColumnIndex("tags"))
                    // TextUtils.isEmpty covers both NULL and "", so tags stays at its default
                    // then; otherwise "a,b" becomes the array ["a", "b"].
                    if (!TextUtils.isEmpty(tagsStr)) {
                        model.tags = tagsStr.split(',').toTypedArray()
                    }

                    // medal holds a JSON array of objects, each turned into a UserAchievement and
                    // appended to model.medal; malformed JSON throws and the stream errors.
                    tagsStr = cursor.getString(cursor
                            .getColumnIndex("medal"))
                    if (!TextUtils.isEmpty(tagsStr)) {
                        val jsonArr = JSONArray(tagsStr)
                        val total = jsonArr.length()
                        var i = 0
                        while (i < total) {
                            model.medal.add(UserAchievement(jsonArr.getJSONObject(i)))
                            i++
                        }
                    }
                    // photos uses the same JSON array layout, each object becoming an ImageModel
                    // in model.photos.
                    tagsStr = cursor.getString(cursor
                            .getColumnIndex("photos"))
                    if (!TextUtils.isEmpty(tagsStr)) {
                        val jsonArr = JSONArray(tagsStr)
                        val total = jsonArr.length()
                        var i = 0
                        while (i < total) {
                            model.photos.add(ImageModel(jsonArr.getJSONObject(i)))
                            i++
                        }
                    }
                    // level is stored as text by modelToString(false) in toContentValues and
                    // parsed back here through stringToModel.
                    model.level = model.stringToModel(cursor
                            .getString(cursor.getColumnIndex("level")))
                    model.followersTotal = cursor.getInt(cursor
                            .getColumnIndex("followers_total"))
                    model.constellation = cursor.getString(cursor
                            .getColumnIndex("constellation"))
                    model.phoneCode = cursor.getString(cursor
                            .getColumnIndex("phone_code"))
                }
                // Emission happens only after every column is mapped, so one bad value fails the
                // whole read instead of emitting a partial model.
                e.onNext(model)
                e.onComplete()
            } catch (ex: Exception) {
                e.onError(ex)
            } finally {
                cursor?.close()
            }
        }
        return observable.subscribeOn(Schedulers.io())
    }

    fun getAvatar(): Observable<String> {
        val observable = Observable.create<String> { e ->
            val db = BriteDBHelperHolder.holder.writeDb
            if (db == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@create
            }
            var cursor: Cursor? = null
            try {
                cursor = db.query("select avatar from user")
                // Defaults to "" so an empty table emits an empty string rather than failing.
                var avatar = ""
                if (cursor.moveToFirst()) {
                    avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                }
                e.onNext(avatar)
                e.onComplete()
            } catch (ex: Exception) {
                e.onError(ex)
            } finally {
                cursor?.close()
            }
        }
        return observable.subscribeOn(Schedulers.io())
    }

    /**
     * Unlike the other methods this runs synchronously on the caller's thread and returns a plain
     * Boolean instead of a stream.
     */
    fun isUserActive(): Boolean {
        val db = BriteDBHelperHolder.holder.writeDb
        // A missing database handle counts as an inactive user rather than an error.
        if (db == null) return false
        var userId = 0
        var state = 0
        var cursor: Cursor? = null
        try {
            cursor = db.query("select user_id, state from user")
            if (cursor.moveToFirst()) {
                userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                state = cursor.getInt(cursor.getColumnIndex("state"))
            }
        } catch (ex: Exception) {
            // Query failures are only logged; userId and state then keep their 0 defaults, so the
            // result is false.
            Timber.e(ex.message)
        } finally {
            cursor?.close()
        }

        // Active means a stored positive user_id with state exactly 1; for example user_id 42 with
        // state 2 yields false.
        return userId > 0 && state == 1
    }

    /**
     * 修改语音聊天面板背景
     * @param url   背景的url
     * @return boolean 执行结果
     */
    fun updateCallBackground(url: String): Observable<Boolean> {
        // Sets call_background on every row and emits true even if no row was updated.
        val observable = Observable.create<Boolean> { e ->
            val db = BriteDBHelperHolder.holder.writeDb
            if (db == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@create
            }
            try {
                db.execute("update user set call_background = ?", url)
                e.onNext(true)
                e.onComplete()
            } catch (ex: Exception) {
                e.onError(ex)
            }
        }
        return observable.subscribeOn(Schedulers.io())
    }

    fun updateMobile(phone: String): Single<Boolean> {
        // Uses Single, so success is a single onSuccess(true) with no separate completion call.
        val single = Single.create<Boolean> { e ->
            val db = BriteDBHelperHolder.holder.writeDb
            if (db == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@create
            }
            try {
                // The number is bound as a query argument and written to all rows of the table.
                db.execute("update user set mobile = ?", phone)
                e.onSuccess(true)
            } catch (ex: Exception) {
                e.onError(ex)
            }
        }
        return single.subscribeOn(Schedulers.io())
    }

    /**
     * Emits the stored state of the first row, or 0 when the table is empty; isUserActive treats
     * only 1 as active.
     */
    fun getState(): Observable<Int> {
        val observable = Observable.create<Int> { e ->
            val db = BriteDBHelperHolder.holder.writeDb
            if (db == null) {
                e.onError(DatabaseConfig.getOpenFailedError())
                return@create
            }
            var cursor: Cursor? = null
            try {
                cursor = db.query("select state from user")
                var state = 0
                if (cursor.moveToFirst()) {
                    state = cursor.getInt(cursor.getColumnIndex("state"))
                }
                e.onNext(state)
                e.onComplete()
            } catch (ex: Exception) {
                e.onError(ex)
            } finally {
                cursor?.close()
            }
        }
        return observable.subscribeOn(Schedulers.io())
    }

    /**
     * Maps every persisted PWUserModel field to its column name, in the same names that getUser
     * reads back; a new field must be added both here and in getUser. The declared IOException
     * only affects Java callers; inside the streams any throw is caught and turned into onError.
     */
    @Throws(IOException::class)
    private fun toContentValues(model: PWUserModel): ContentValues {
        val values = ContentValues()
        values.put("user_id", model.userId)
        // tags, medal and photos are flattened to strings by the model's own helpers, which
        // getUser then splits on commas or parses as JSON arrays.
        values.put("tags", model.tagsToString())
        values.put("medal", model.medalToString())
        values.put("birthday", model.birthday)
        values.put("state", model.state)
        values.put("avatar", model.avatar)
        values.put("city", model.city)
        values.put("motto", model.motto)
        values.put("call_price", model.callPrice)
        values.put("balance", model.balance)
        values.put("name", model.name)
        values.put("province", model.province)
        values.put("gender", model.gender)
        values.put("call_duration", model.callDuration)
        values.put("photos", model.imagesToString())
        values.put("mobile", model.mobile)
        values.put("sns_type", model.snsType)
        values.put("verify_state", model.verifyState)
        values.put("call_background", model.callBackground)
        // The boolean is stored as a number, and getUser turns it back into a boolean by checking
        // for a value above 0.
        values.put("anony_call_switch", model.garroTorSwitch)
        values.put("geo_switch", model.geoSwitch)
        values.put("level", model.modelToString(false))
        values.put("followers_total", model.followersTotal)
        values.put("constellation", model.constellation)
        values.put("phone_code", model.phoneCode)
        return values
    }
}
