/*
 * Records which user ids were played with recently and returns them newest first.
 * saveRecentPlayers stamps each id with the current time and inserts it into lark_recent_player in
 * one transaction. loadRecentPlayers first purges stale rows, then reads ids ordered by that
 * stamp. Both run on the io scheduler when subscribed. Both fail with the open-failed error when
 * BriteDBHelperHolder has no write handle.
 */
package app.cache.user

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.schedulers.Schedulers
import app.db.BriteDBHelperHolder
import app.db.DatabaseConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RecentPlayerDao {
    fun saveRecentPlayers(uidList: ArrayList<Int>) : Single<Boolean> {
        return Single.create(RecentPlayerSaver(uidList))
                .subscribeOn(Schedulers.io())
    }

    fun loadRecentPlayers(count: Int) : Observable<ArrayList<Int>> {
        return Observable.create(RecentPlayerLoader(count))
                .subscribeOn(Schedulers.io())
    }

    private class RecentPlayerSaver(val uidList: ArrayList<Int>) : SingleOnSubscribe<Boolean> {
        override fun subscribe(emitter: SingleEmitter<Boolean>) {
            val writeDb = BriteDBHelperHolder.holder.writeDb
            if (writeDb == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            val transaction = writeDb.newTransaction()
            try {
                val values = ContentValues()
                // The timestamp is formatted once, so every id in one batch gets the same
                // update_time. The fixed-width, year-first layout makes text order equal time
                // order for the loader's sort, and it is a form SQLite's julianday accepts.
                val updateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                for (uid in uidList) {
                    values.clear()
                    values.put("userId", uid)
                    values.put("update_time", updateTime)
                    // Unlike the other savers, nothing is deleted first. If userId is a unique
                    // key, re-saving an id replaces its row and so refreshes its update_time.
                    writeDb.insert("lark_recent_player", SQLiteDatabase.CONFLICT_REPLACE, values)
                }
                transaction.markSuccessful()
                // An empty uidList writes nothing and still succeeds with true.
                emitter.onSuccess(true)
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                transaction.end()
            }
        }
    }

    private class RecentPlayerLoader(private val count: Int) : ObservableOnSubscribe<ArrayList<Int>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<Int>>) {
            val writeDb = BriteDBHelperHolder.holder.writeDb
            if (writeDb == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            var cursor: Cursor? = null
            // Loading also writes: the purge below runs on every subscription before the query. A
            // failure there goes to onError without reading anything.
            try {
                // Drop entries older than three days before reading
                writeDb.execute("delete from lark_recent_player where julianday('now') - julianday(update_time) > 3")
                // The julianday difference above is in days, so a row stamped 3.5 days ago is
                // purged while one exactly 3 days old stays. A positive count caps the result, so
                // count 5 yields at most the five newest ids. A count of 0 or below returns every
                // remaining row.
                val sql = if (count > 0) {
                    "select userId from lark_recent_player order by update_time desc limit $count"
                } else {
                    "select userId from lark_recent_player order by update_time desc"
                }
                // count is an Int, so placing it in the SQL text can only add a number to the
                // limit clause.
                cursor = writeDb.query(sql)
                val uidList = ArrayList<Int>()
                // Only userId is selected. The list keeps the newest-first order and is empty when
                // no recent rows remain.
                while (cursor.moveToNext()) {
                    val uid = cursor.getInt(cursor.getColumnIndex("userId"))
                    uidList.add(uid)
                }
                emitter.onNext(uidList)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }
        }
    }
}
