/*
 * Stores the accounts that have signed in on this device in the account table, and exposes each
 * read or write as an RxJava stream built from a private emitter object or class. Each public
 * method wraps its emitter in create and subscribeOn(Schedulers.io()), so no SQL runs until
 * something subscribes, and it then runs on an io thread. Every emitter takes the database from
 * BriteDBHelperHolder.holder.readDb, fails with DatabaseConfig.getOpenFailedError() when that is
 * null, and passes any SQL exception to onError. Two flags on each row decide where it is listed:
 * SaveAccount sets them and caps both lists, HideAccount clears one, and DeleteHiddenAccounts
 * removes rows with both cleared.
 */
package app.cache.user

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.db.BriteDBHelperHolder
import app.db.DatabaseConfig
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.schedulers.Schedulers
import me.zennerel.core.model.user.PWUserModel

object AccountRepository {

    /**
     * Emits true once the delete statement has run, whether or not any row matched.
     */
    fun deleteHiddenAccounts(): Single<Boolean> {
        return Single.create(DeleteHiddenAccounts)
                .subscribeOn(Schedulers.io())
    }

    /**
     * Emits the user_id of the row with login_state 1, or 0 when no row has it.
     */
    fun queryLoggedInUserId(): Observable<Int> {
        return Observable.create(QueryLoggedInUserId)
                .subscribeOn(Schedulers.io())
    }

    fun queryRecentAccounts(): Observable<ArrayList<PWUserModel>> {
        return Observable.create(QueryRecentAccounts)
                .subscribeOn(Schedulers.io())
    }

    fun queryLoginAccounts(): Observable<ArrayList<PWUserModel>> {
        return Observable.create(QueryLoginAccounts)
                .subscribeOn(Schedulers.io())
    }

    /**
     * With hiddenAccount true the account goes on the recent account list but stays off the login
     * list.
     */
    fun saveAccount(model: PWUserModel, hiddenAccount: Boolean = false): Observable<PWUserModel> {
        return Observable.create(SaveAccount(model, hiddenAccount))
                .subscribeOn(Schedulers.io())
    }

    fun updateLoginAccount(userId: Int, phone: String, phoneCode: String): Single<Boolean> {
        return Single.create(UpdateLoginAccount(userId, phone, phoneCode))
                .subscribeOn(Schedulers.io())
    }

    /**
     * Passing true clears show_in_account_list; false, the default, clears show_in_login_list.
     */
    fun hideAccount(target: Int, showInLoginList: Boolean = false): Observable<Boolean> {
        return Observable.create(HideAccount(target, showInLoginList))
                .subscribeOn(Schedulers.io())
    }

    /**
     * A loginState of 1 first logs out every account, so only the given user stays logged in.
     */
    fun updateLoginState(userId: Int, loginState: Int): Observable<Boolean> {
        return Observable.create(UpdateLoginState(userId, loginState))
                .subscribeOn(Schedulers.io())
    }

    /**
     * A null name or avatar is written as NULL and erases the stored value.
     */
    fun updateAccountProfile(userId: Int, name: String?, avatar: String?): Observable<Boolean> {
        return Observable.create(UpdateAccountProfile(userId, name, avatar))
                .subscribeOn(Schedulers.io())
    }

    private object QueryLoggedInUserId : ObservableOnSubscribe<Int> {
        override fun subscribe(sub: ObservableEmitter<Int>) {
            val db = BriteDBHelperHolder.holder.readDb
            if (null == db) {
                sub.onError(DatabaseConfig.getOpenFailedError())
                return
            }

            var cur: Cursor? = null
            try {
                cur = db.query("select user_id from account where login_state = 1")
                // Starts at 0 so that an empty result emits 0. If several rows match, the loop
                // keeps the last one the cursor returns.
                var userId = 0
                while (cur.moveToNext()) {
                    userId = cur.getInt(cur.getColumnIndex("user_id"))
                }
                sub.onNext(userId)
                sub.onComplete()
            } catch (e: Exception) {
                sub.onError(e)
            } finally {
                // Runs in finally, so the cursor is released whether the query succeeded or threw.
                cur?.close()
            }
        }
    }

    private object QueryRecentAccounts : ObservableOnSubscribe<ArrayList<PWUserModel>> {
        override fun subscribe(sub: ObservableEmitter<ArrayList<PWUserModel>>) {
            val db = BriteDBHelperHolder.holder.readDb
            if (null == db) {
                sub.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            var cur: Cursor? = null
            try {
                // Highest _id first means most recently saved first, because SaveAccount
                // re-inserts the row on every save. The limit of 3 matches the cap SaveAccount
                // keeps on show_in_account_list.
                cur = db.query("select * from account where show_in_account_list = 1 order by _id desc limit 3")
                val res = ArrayList<PWUserModel>()
                while (cur.moveToNext()) {
                    val model = PWUserModel()
                    model.userId = cur.getInt(cur.getColumnIndex("user_id"))
                    model.avatar = cur.getString(cur.getColumnIndex("avatar"))
                    // The login_account column goes into mobile here, while QueryLoginAccounts
                    // puts it into loginAccount.
                    model.mobile = cur.getString(cur.getColumnIndex("login_account"))
                    model.name = cur.getString(cur.getColumnIndex("name"))
                    res.add(model)
                }
                sub.onNext(res)
                sub.onComplete()
            } catch (e: Exception) {
                sub.onError(e)
            } finally {
                cur?.close()
            }
        }
    }

    private object QueryLoginAccounts : ObservableOnSubscribe<ArrayList<PWUserModel>> {
        override fun subscribe(sub: ObservableEmitter<ArrayList<PWUserModel>>) {
            val db = BriteDBHelperHolder.holder.readDb
            if (null == db) {
                sub.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            val accounts = ArrayList<PWUserModel>()
            var cur: Cursor? = null
            try {
                // There is no limit here, because SaveAccount trims show_in_login_list to the five
                // newest rows on every save.
                cur = db.query("select * from account where show_in_login_list = 1 order by _id desc")
                while (cur.moveToNext()) {
                    val model = PWUserModel().apply {
                        userId = cur.getInt(cur.getColumnIndex("user_id"))
                        avatar = cur.getString(cur.getColumnIndex("avatar"))
                        name = cur.getString(cur.getColumnIndex("name"))
                        loginAccount = cur.getString(cur.getColumnIndex("login_account"))
                        phoneCode = cur.getString(cur.getColumnIndex("phone_code"))
                    }
                    accounts.add(model)
                }
                sub.onNext(accounts)
                sub.onComplete()
            } catch (e: Exception) {
                sub.onError(e)
            } finally {
                cur?.close()
            }
        }
    }

    private class SaveAccount(val model: PWUserModel, val hidden: Boolean = false) : ObservableOnSubscribe<PWUserModel> {
        override fun subscribe(sub: ObservableEmitter<PWUserModel>) {
            val db = BriteDBHelperHolder.holder.readDb
            if (null == db) {
                sub.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            // The delete, the insert and both trims share one transaction. markSuccessful is
            // reached only if all of them succeed, and end() in finally then commits, or otherwise
            // rolls back, so a failure leaves the table unchanged.
            val txn = db.newTransaction()
            try {
                // Removing any earlier row for this user_id keeps one row per user. It also makes
                // the insert below take a new, larger _id, which moves the account to the top of
                // both lists ordered by _id desc.
                db.delete("account", "user_id = ?", model.userId.toString())
                val cv = ContentValues().apply {
                    put("user_id", model.userId)
                    put("avatar", model.avatar)
                    put("name", model.name)
                    put("login_account", model.loginAccount)
                    put("phone_code", model.phoneCode)
                    put("login_state", 1)
                    // A hidden save keeps the account off the login list but still lists it among
                    // the recent accounts below.
                    if (hidden) {
                        put("show_in_login_list", 0)
                    } else {
                        put("show_in_login_list", 1)
                    }
                    put("show_in_account_list", 1)
                }
                db.insert("account", SQLiteDatabase.CONFLICT_REPLACE, cv)
                // Keeps only the five newest flagged rows on the login list. Example: rows with
                // _id 1 to 5 are flagged and row 6 is inserted; the subquery returns 6, 5, 4, 3
                // and 2, so row 1 gets show_in_login_list = 0. Rows already at 0 stay at 0.
                db.execute("update account set show_in_login_list = 0 where _id not in (select _id from account " +
                        "where show_in_login_list = 1 order by _id desc limit 5)")
                // Applies the same trim to the account list with a cap of three. Rows cleared from
                // both lists are the ones DeleteHiddenAccounts removes.
                db.execute("update account set show_in_account_list = 0 where _id not in (select _id from account " +
                        "where show_in_account_list = 1 order by _id desc limit 3)")
                txn.markSuccessful()
                // Emits the model that was passed in, unchanged.
                sub.onNext(model)
                sub.onComplete()
            } catch (e: Exception) {
                sub.onError(e)
            } finally {
                txn.end()
            }
        }
    }

    /**
     * 更新帐号登录状态
     */
    private class UpdateLoginState(val userId: Int,
                                   val loginState: Int) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(sub: ObservableEmitter<Boolean>) {
            val db = BriteDBHelperHolder.holder.readDb
            if (null == db) {
                sub.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            // Stays null unless loginState is 1, so the safe calls on txn below do nothing for
            // other states.
            var txn: BriteDatabase.Transaction? = null
            try {
                // For a login, the reset of every row and the update of this one share a
                // transaction, so either both apply or neither does. Other states update only this
                // row, without a transaction.
                if (loginState == 1) {
                    /**
                     * 登录则重置所有帐号的登录状态
                     */
                    txn = db.newTransaction()
                    db.execute("update account set login_state = ?", 0)
                }
                // When no row has this user_id, nothing changes and true is still emitted.
                db.execute("update account set login_state = $loginState where user_id = ?", userId)
                txn?.markSuccessful()
                sub.onNext(true)
                sub.onComplete()
            } catch (e: Exception) {
                sub.onError(e)
            } finally {
                txn?.end()
            }
        }
    }

    private object DeleteHiddenAccounts : SingleOnSubscribe<Boolean> {
        override fun subscribe(sub: SingleEmitter<Boolean>) {
            val db = BriteDBHelperHolder.holder.readDb
            if (null == db) {
                sub.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            try {
                // Only rows that appear on neither list are removed; rows still on either list
                // stay.
                db.execute("delete from account where show_in_login_list = 0 and show_in_account_list = 0")
                sub.onSuccess(true)
            } catch (e: Exception) {
                sub.onError(e)
            }
        }
    }

    /**
     * 将帐号列表中或登录页面的帐号设置为不可见
     *
     * @param showInLoginList 显示位于登录页面中
     */
    private class HideAccount(val target: Int, val showInLoginList: Boolean = false) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(sub: ObservableEmitter<Boolean>) {
            val db = BriteDBHelperHolder.holder.readDb
            if (null == db) {
                sub.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            try {
                // true hides the row from the recent account list, and false hides it from the
                // login list.
                if (showInLoginList) {
                    db.execute("update account set show_in_account_list = 0 where user_id = ?", target)
                } else {
                    db.execute("update account set show_in_login_list = 0 where user_id = ?", target)
                }
                // Emits true even when no row has the target user_id.
                sub.onNext(true)
                sub.onComplete()
            } catch (e: Exception) {
                sub.onError(e)
            }
        }
    }

    /**
     * 更新帐号的登录帐号和区号
     */
    private class UpdateLoginAccount(val target: Int, val loginAccount: String, val phoneCode: String) : SingleOnSubscribe<Boolean> {
        override fun subscribe(sub: SingleEmitter<Boolean>) {
            val db = BriteDBHelperHolder.holder.readDb
            if (null == db) {
                sub.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            try {
                val cv = ContentValues().apply {
                    put("login_account", loginAccount)
                    put("phone_code", phoneCode)
                }
                // Only login_account and phone_code change, and the other columns keep their
                // values. If no row matches, the Single still succeeds with true.
                db.update("account", SQLiteDatabase.CONFLICT_NONE, cv, "user_id = ?", target.toString())
                sub.onSuccess(true)
            } catch (e: Exception) {
                sub.onError(e)
            }
        }

    }

    /**
     * 更新帐号名称和头像
     */
    private class UpdateAccountProfile(val userId: Int, val name: String?, val avatar: String?) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(sub: ObservableEmitter<Boolean>) {
            val db = BriteDBHelperHolder.holder.readDb
            if (null == db) {
                sub.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            try {
                val cv = ContentValues().apply {
                    put("name", name)
                    put("avatar", avatar)
                }
                // Every row with this user_id gets both values, including NULLs.
                db.update("account", SQLiteDatabase.CONFLICT_REPLACE, cv, "user_id = ?", userId.toString())
                sub.onNext(true)
                sub.onComplete()
            } catch (e: Exception) {
                sub.onError(e)
            }
        }

    }
}
