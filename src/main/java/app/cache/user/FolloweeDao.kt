/*
 * Keeps a local copy of the followee list in the followees table and searches it by name.
 * saveFollowees swaps the whole table for the given model inside one transaction. searchFollowees
 * maps matching rows into LikeItemModel objects. Both build a cold Observable that runs on the io
 * scheduler only when subscribed, then emits one value and completes. The Observable instead ends
 * with an error if the database handle from BriteDBHelperHolder is null or a database call throws.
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
import me.zennerel.core.model.userInfo.FolloweesModel
import me.zennerel.core.model.userInfo.LikeItemModel

object FolloweeDao {
    fun saveFollowees(model: FolloweesModel): Observable<Boolean> {
        return Observable.create(FolloweeSaver(model))
                .subscribeOn(Schedulers.io())
    }

    fun searchFollowees(content: String): Observable<ArrayList<LikeItemModel>> {
        return Observable.create(FolloweeLoader(content))
                .subscribeOn(Schedulers.io())
    }

    private class FolloweeSaver(private val model: FolloweesModel) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            val writeDb = BriteDBHelperHolder.holder.writeDb
            if (writeDb == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            // markSuccessful is the last database step. If the delete or any insert throws,
            // control jumps to the catch and then to end without it.
            val transaction = writeDb.newTransaction()
            try {
                // Deleting before inserting makes the save a full replace, so followees absent
                // from the model are gone afterwards. An empty model empties the table.
                writeDb.execute(String.format("delete from %s", "followees"))
                val values = ContentValues()
                for (info in model.followees) {
                    // Clearing the shared ContentValues keeps each insert limited to the current
                    // followee.
                    values.clear()
                    values.put("user_id", info.userId)
                    values.put("name", info.name)
                    values.put("avatar", info.avatar)
                    values.put("gender", info.gender)
                    values.put("motto", info.motto)
                    values.put("relationship", info.relationship)
                    values.put("constellation", info.constellation)
                    // After the delete, the REPLACE conflict rule only comes into play for
                    // duplicates inside model.followees. In that case the last entry with a
                    // clashing unique key, if the table defines one, is kept.
                    writeDb.insert("followees", SQLiteDatabase.CONFLICT_REPLACE, values)
                }
                transaction.markSuccessful()
                emitter.onNext(true)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                transaction.end()
            }
        }
    }

    private class FolloweeLoader(private val content: String) : ObservableOnSubscribe<ArrayList<LikeItemModel>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<LikeItemModel>>) {
            val writeDb = BriteDBHelperHolder.holder.writeDb
            if (writeDb == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            var cursor: Cursor? = null
            try {
                // The pattern is %content%, so content "an" matches a name such as "Dana". The
                // value is bound rather than concatenated. An empty content returns every row
                // whose name is not null.
                cursor = writeDb.query("select * from followees where name like ?", "%$content%")
                val list = ArrayList<LikeItemModel>()
                while (cursor.moveToNext()) {
                    val info = LikeItemModel()
                    info.userId = cursor.getInt(cursor.getColumnIndex("user_id"))
                    info.name = cursor.getString(cursor.getColumnIndex("name"))
                    info.gender = cursor.getInt(cursor.getColumnIndex("gender"))
                    info.avatar = cursor.getString(cursor.getColumnIndex("avatar"))
                    info.motto = cursor.getString(cursor.getColumnIndex("motto"))
                    info.relationship = cursor.getInt(cursor.getColumnIndex("relationship"))
                    info.constellation = cursor.getString(cursor.getColumnIndex("constellation"))
                    list.add(info)
                }
                // Exactly one list is emitted per subscription, empty when nothing matched,
                // followed by completion.
                emitter.onNext(list)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                // The cursor is closed whether the loop finished or threw. It is still null if the
                // query itself failed, which is why the call is null-safe.
                cursor?.close()
            }

        }
    }
}
