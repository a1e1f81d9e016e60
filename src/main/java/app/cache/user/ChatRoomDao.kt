/*
 * Caches chat room records in the cluster table and searches them by name. Both public calls wrap
 * a private ObservableOnSubscribe in Observable.create and subscribe it on the io scheduler, so no
 * SQL runs until something subscribes, and each subscription repeats the work. The saver and the
 * loader share only the database handle read from BriteDBHelperHolder at subscribe time. When that
 * handle is null, each reports the open-failed error instead of touching the table.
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
import me.zennerel.core.model.im.ChatRoomInfo
import me.zennerel.core.model.im.ChatRoomList

object ChatRoomDao {
    fun saveRooms(model: ChatRoomList): Observable<Boolean> {
        return Observable.create(ChatRoomSaver(model))
                .subscribeOn(Schedulers.io())
    }

    fun searchRooms(content: String): Observable<ArrayList<ChatRoomInfo>> {
        return Observable.create(ChatRoomLoader(content))
                .subscribeOn(Schedulers.io())
    }

    private class ChatRoomSaver(private val model: ChatRoomList) : ObservableOnSubscribe<Boolean> {
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            val writeDb = BriteDBHelperHolder.holder.writeDb
            if (writeDb == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            // Everything up to markSuccessful runs inside this transaction. If the delete or any
            // insert throws, markSuccessful is skipped, and end in the finally block runs on
            // success and failure alike.
            val transaction = writeDb.newTransaction()
            try {
                // The table is cleared first, so the saved list becomes the whole cache. An empty
                // rooms list leaves the table empty and still emits true.
                writeDb.execute(String.format("delete from %s", "cluster"))
                val values = ContentValues()
                for (info in model.rooms) {
                    // One ContentValues is reused for all rooms, so it is cleared each pass and
                    // every insert sees only the current room's values.
                    values.clear()
                    values.put("room_id", info.roomId)
                    values.put("name", info.name)
                    values.put("icon", info.icon)
                    values.put("notice", info.notice)
                    values.put("owner_id", info.ownerId)
                    values.put("member_type", info.memberType)
                    values.put("member_total", info.memberTotal)
                    // Because the table was just emptied, REPLACE only matters when two rooms in
                    // this list clash on a unique key of the table, if it has one. The later room
                    // in the list then wins.
                    writeDb.insert("cluster", SQLiteDatabase.CONFLICT_REPLACE, values)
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

    private class ChatRoomLoader(private val content: String) : ObservableOnSubscribe<ArrayList<ChatRoomInfo>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<ChatRoomInfo>>) {
            val writeDb = BriteDBHelperHolder.holder.writeDb
            if (writeDb == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            var cursor: Cursor? = null
            try {
                // content is passed as a bound argument, not spliced into the SQL. Wrapped in %,
                // it matches anywhere in the name, so "ab" matches "cabin" and an empty string
                // matches every non-null name. A % or _ inside content still acts as a LIKE
                // wildcard.
                cursor = writeDb.query("select * from cluster where name like ?", "%$content%")
                val list = ArrayList<ChatRoomInfo>()
                // Columns are read by name, so their order here need not match the insert order.
                // No matching rows still emits an empty list before completing.
                while (cursor.moveToNext()) {
                    val info = ChatRoomInfo()
                    info.roomId = cursor.getString(cursor.getColumnIndex("room_id"))
                    info.name = cursor.getString(cursor.getColumnIndex("name"))
                    info.icon = cursor.getString(cursor.getColumnIndex("icon"))
                    info.notice = cursor.getString(cursor.getColumnIndex("notice"))
                    info.ownerId = cursor.getInt(cursor.getColumnIndex("owner_id"))
                    info.memberType = cursor.getInt(cursor.getColumnIndex("member_type"))
                    info.memberTotal = cursor.getInt(cursor.getColumnIndex("member_total"))
                    list.add(info)
                }
                emitter.onNext(list)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                cursor?.close()
            }

        }
    }
}
