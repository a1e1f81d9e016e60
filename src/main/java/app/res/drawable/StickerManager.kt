/*
 * Caches three sticker kinds (emoji, GIF and big stickers) built from parallel resource arrays.
 * loadAll must run before any lookup; each kind loads only while its map is empty, so repeated
 * calls skip work. Each loader pairs its arrays by index and keys stickers by their regular
 * string. GIF and big stickers are also indexed by face index in stickerById, which getStickerById
 * reads. The list getters return copies in HashMap order, not resource order.
 */
package app.res.drawable

import android.content.Context
import android.content.res.TypedArray
import android.util.SparseArray
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.BigSticker
import me.zennerel.im.model.EmojiSticker
import me.zennerel.im.model.GifSticker

object StickerManager {

    /**
     * Keyed by regular string; when two entries share a regular string, the later one replaces the
     * earlier.
     */
    private val emojiMap = hashMapOf<String, EmojiSticker>()
    private val gifMap = hashMapOf<String, GifSticker>()
    private val bigStickerMap = hashMapOf<String, BigSticker>()
    /**
     * Shared by GIF and big stickers, keyed by face index. If both kinds use the same index, the
     * big sticker wins because it loads later. Emojis are not stored here.
     */
    private val stickerById = SparseArray<BaseSticker>()

    /**
     * A kind whose arrays yield no entries leaves its map empty, so it is loaded again on the next
     * call.
     */
    fun loadAll(context: Context) {
        if (emojiMap.isEmpty()) loadEmojis(context)
        if (gifMap.isEmpty()) loadGifs(context)
        if (bigStickerMap.isEmpty()) loadBigStickers(context)
    }

    private fun loadEmojis(context: Context) {
        emojiMap.clear()
        val emotions = context.resources.obtainTypedArray(FaceResIds.emotion_res_id)
        val emotionIds = IntArray(emotions.length())
        // IDs are copied out before recycle, because a TypedArray must not be read after it is
        // recycled.
        emotions.fillResourceIds(emotionIds)
        emotions.recycle()
        val emotionRegulars = context.resources.getStringArray(FaceResIds.emotion_regular)
        // Icons beyond the length of the regular-string array are skipped.
        emotionIds.forEachIndexed { index, id ->
            if (emotionRegulars.size > index) {
                val regular = emotionRegulars[index]
                emojiMap[regular] = EmojiSticker(id, regular)
            }
        }
    }

    private fun loadGifs(context: Context) {
        gifMap.clear()
        val gifs = context.resources.obtainTypedArray(FaceResIds.gif_res_id)
        val gifIds = IntArray(gifs.length())
        gifs.fillResourceIds(gifIds)
        gifs.recycle()
        val gifMovies = context.resources.obtainTypedArray(FaceResIds.movie_res_id)
        val gifMovieIds = IntArray(gifMovies.length())
        gifMovies.fillResourceIds(gifMovieIds)
        gifMovies.recycle()
        val gifFaceIndexs = context.resources.getIntArray(FaceResIds.pipi_face_index)
        val gifRegulars = context.resources.getStringArray(FaceResIds.gif_regular)
        val gifTitles = context.resources.getStringArray(FaceResIds.gif_title)
        // An entry is built only when its index exists in all five arrays. For example, 10 IDs
        // with 8 titles yield 8 GIFs.
        gifIds.forEachIndexed { index, id ->
            if (gifFaceIndexs.size > index) {
                val gifFaceIndex = gifFaceIndexs[index]
                if (gifRegulars.size > index) {
                    val regular = gifRegulars[index]
                    if (gifTitles.size > index) {
                        val title = gifTitles[index]
                        if (gifMovieIds.size > index) {
                            val gifMovieId = gifMovieIds[index]
                            val gif = GifSticker(id, gifFaceIndex, regular, title, gifMovieId)
                            gifMap[regular] = gif
                            // The loaders never clear stickerById, so a reload overwrites entries
                            // by face index.
                            stickerById.put(gifFaceIndex, gif)
                        }
                    }
                }
            }
        }
    }

    private fun loadBigStickers(context: Context) {
        bigStickerMap.clear()
        val zhizhangs = context.resources.obtainTypedArray(FaceResIds.zhizhang_res_id)
        val zhizhangIds = IntArray(zhizhangs.length())
        zhizhangs.fillResourceIds(zhizhangIds)
        zhizhangs.recycle()
        val zhizhangFaceIndexs = context.resources.getIntArray(FaceResIds.zhizhang_face_index)
        val zhizhangRegulars = context.resources.getStringArray(FaceResIds.zhizhang_regular)
        val zhizhangTitles = context.resources.getStringArray(FaceResIds.zhizhang_title)
        // Entries are built only for indexes present in the ID, face-index, regular and title
        // arrays.
        zhizhangIds.forEachIndexed { index, id ->
            if (zhizhangFaceIndexs.size > index) {
                val faceIndex = zhizhangFaceIndexs[index]
                if (zhizhangRegulars.size > index) {
                    val regular = zhizhangRegulars[index]
                    if (zhizhangTitles.size > index) {
                        val title = zhizhangTitles[index]
                        val bigSticker = BigSticker("zhizhang", id, faceIndex, title,
                                regular)
                        bigStickerMap[regular] = bigSticker
                        stickerById.put(faceIndex, bigSticker)
                    }
                }
            }
        }
    }

    /**
     * Returns null when no GIF or big sticker has this face index, including before loadAll has
     * run.
     */
    fun getStickerById(id: Int): BaseSticker? {
        return stickerById.get(id)
    }



    /**
     * Returns the live map behind a read-only type, so it reflects any later loading.
     */
    fun getEmojiMap(): Map<String, EmojiSticker> = emojiMap

    fun getEmojiList() = emojiMap.values.toList()

    fun getGifList() = gifMap.values.toList()

    fun getBigStickerList() = bigStickerMap.values.toList()

    /**
     * Fills ids with the resource ID at each index, or 0 when that entry is not a resource. The
     * length of ids decides how many entries are read.
     */
    private fun TypedArray.fillResourceIds(ids: IntArray) {
        ids.forEachIndexed { index, _ ->
            ids[index] = getResourceId(index, 0)
        }
    }

}
