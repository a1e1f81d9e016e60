/*
 * Mirrors the followee cache for followers. saveFollowers rewrites the followers table from a
 * FollowersModel, and searchFollowers returns rows whose name contains a search string as
 * LikeItemModel objects. Each public call returns an Observable built from a private
 * ObservableOnSubscribe and subscribed on the io scheduler. The SQL therefore runs off the
 * caller's thread, and again on every subscription. A null write handle from BriteDBHelperHolder
 * ends the stream with the open-failed error before any SQL runs.
 */
package app.cache.user

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers
import app.db.BriteDBHelperHolder
import app.db.DatabaseConfig
import me.zennerel.core.model.userInfo.FollowersModel
import me.zennerel.core.model.userInfo.LikeItemModel

object FollowerDao {
    fun saveFollowers(model: FollowersModel) : Observable<Boolean> {
        return Observable.create(FollowerSaver(model))
                .subscribeOn(Schedulers.io())
    }

    fun searchFollowers(content: String) : Observable<ArrayList<LikeItemModel>> {
        return Observable.create(FollowerLoader(content))
                .subscribeOn(Schedulers.io())
    }

    private class FollowerSaver(val model: FollowersModel) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            val writeDb = BriteDBHelperHolder.holder.writeDb
            if (writeDb == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            // The delete and all inserts share this transaction. An exception from any of them
            // bypasses markSuccessful, and end still runs from the finally block.
            val transaction = writeDb.newTransaction()
            try {
                // Emptying the table first means the stored followers are exactly those in the
                // model afterwards, with none left from an earlier save.
                writeDb.execute(String.format("delete from %s", "followers"))
                val values = ContentValues()
                for (info in model.followers) {
                    values.clear()
                    values.put("user_id", info.userId)
                    values.put("name", info.name)
                    values.put("avatar", info.avatar)
                    values.put("gender", info.gender)
                    values.put("motto", info.motto)
                    values.put("relationship", info.relationship)
                    values.put("constellation", info.constellation)
                    // REPLACE can only clash with rows inserted earlier in this same loop.
                    // Duplicated followers on a unique key, if the table has one, keep the last
                    // copy.
                    writeDb.insert("followers", SQLiteDatabase.CONFLICT_REPLACE, values)
                }
                transaction.markSuccessful()
                // true is emitted once per successful save, whatever the number of followers
                // written, including zero.
                emitter.onNext(true)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                transaction.end()
            }
        }
    }

    private class FollowerLoader(val content: String) : ObservableOnSubscribe<ArrayList<LikeItemModel>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<LikeItemModel>>) {
            val writeDb = BriteDBHelperHolder.holder.writeDb
            if (writeDb == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            var cursor: Cursor? = null
            try {
                // Bound as an argument and wrapped in %, the search text matches at any position.
                // For example, "li" finds "Alice". Empty text returns all rows with a non-null
                // name.
                cursor = writeDb.query("select * from followers where name like ?", "%$content%")
                val list = ArrayList<LikeItemModel>()
                while (cursor.moveToNext()) {
                    val info = LikeItemModel()
                    // Each column is located by name rather than position.
                    info.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    info.name = cursor.getString(cursor.getColumnIndex("name"))
                    info.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    info.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    info.motto = cursor.getString(cursor.getColumnIndex("motto"))
                    info.relationship = cursor.getInt(cursor.getColumnIndex("relationship"))
                    info.constellation = cursor.getString(cursor.getColumnIndex("constellation"))
                    list.add(info)
                }
                emitter.onNext(list)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                // Runs on every path. The null check covers a query that threw before the cursor
                // was assigned.
                cursor?.close()
            }
        }
    }
}
