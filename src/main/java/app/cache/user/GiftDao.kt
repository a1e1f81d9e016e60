/*
 * Stores gift material records in the gift table, lists them all, and deletes one by its JSON
 * path. insertGift writes directly on the calling thread. deleteGift and loadGifts return a Single
 * and an Observable that do their work on the io scheduler when subscribed. All three use the
 * readDb handle from BriteDBHelperHolder, and the two reactive calls turn a null handle into the
 * open-failed error.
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
import me.zennerel.core.model.gift.GiftMaterial
import timber.log.Timber

object GiftDao {
    /**
     * Runs synchronously on the caller's thread, unlike the other calls here. When readDb is null
     * nothing is written and nothing is reported. An insert exception goes to Timber.d and is not
     * rethrown, so the caller cannot tell whether the gift was stored.
     */
    fun insertGift(giftName: String, giftId: Int, giftVersion: Int, giftStyle: Int, imagesPath: String, jsonPath: String) {
        val db = BriteDBHelperHolder.holder.readDb
        if (db != null) {
            try {
                val values = ContentValues()
                values.put("gift_name", giftName)
                values.put("gift_style", giftStyle)
                values.put("gift_image_path", imagesPath)
                values.put("gift_json_path", jsonPath)
                values.put("gift_id", giftId)
                values.put("gift_version", giftVersion)
                // With CONFLICT_REPLACE, inserting a gift whose unique key, if the table has one,
                // already exists replaces the old row instead of failing. Storing a newer version
                // under the same key therefore overwrites the older one.
                db.insert("gift", SQLiteDatabase.CONFLICT_REPLACE, values)
            } catch (e: Exception) {
                Timber.d(e)
            }

        }
    }

    fun deleteGift(jsonPath: String): Single<Boolean> {
        // A Single ends with exactly one onSuccess or onError, so callers get no separate
        // completion signal.
        return Single.create(GiftDeleter(jsonPath))
                .subscribeOn(Schedulers.io())
    }

    fun loadGifts(): Observable<ArrayList<GiftMaterial>> {
        // GiftLoader is a stateless object, so one instance serves every subscription, and each
        // subscription reruns the full query.
        return Observable.create(GiftLoader)
                .subscribeOn(Schedulers.io())
    }

    private object GiftLoader : ObservableOnSubscribe<ArrayList<GiftMaterial>> {
        override fun subscribe(emitter: ObservableEmitter<ArrayList<GiftMaterial>>) {
            val readDb = BriteDBHelperHolder.holder.readDb
            if (readDb == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            val gifts = ArrayList<GiftMaterial>()
            var cursor: Cursor? = null
            try {
                // There is no filter or order clause, so every stored gift is returned in whatever
                // order SQLite yields. An empty table gives an empty list rather than an error.
                cursor = readDb.query("select * from gift")
                while (cursor.moveToNext()) {
                    val name = cursor.getString(cursor.getColumnIndex("gift_name"))
                    val giftId = cursor.getInt(cursor.getColumnIndex("gift_id"))
                    val version = cursor.getInt(cursor.getColumnIndex("gift_version"))
                    val material = GiftMaterial()
                    material.giftId = giftId
                    material.name = name
                    material.version = version
                    // gift_json_path is the column deleteGift matches on, so this value is what a
                    // caller passes back to remove the gift.
                    material.jsonPath = cursor.getString(cursor.getColumnIndex("gift_json_path"))
                    material.imagePath = cursor.getString(cursor.getColumnIndex("gift_image_path"))
                    material.style = cursor.getInt(cursor.getColumnIndex("gift_style"))
                    gifts.add(material)
                }
                emitter.onNext(gifts)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                // Closed on both the success and the error path. It stays null only if query
                // threw.
                cursor?.close()
            }
        }
    }

    private class GiftDeleter(private val jsonPath: String) : SingleOnSubscribe<Boolean> {

        override fun subscribe(emitter: SingleEmitter<Boolean>) {
            val readDb = BriteDBHelperHolder.holder.readDb
            if (readDb == null) {
                emitter.onError(DatabaseConfig.getOpenFailedError())
                return
            }
            try {
                // jsonPath is bound, not concatenated. The statement reports no row count, so
                // onSuccess(true) follows even when no row matched.
                readDb.execute("delete from gift where gift_json_path = ?", jsonPath)
                emitter.onSuccess(true)
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }
}
