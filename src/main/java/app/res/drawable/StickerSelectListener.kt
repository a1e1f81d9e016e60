package app.res.drawable

import me.zennerel.im.model.BaseSticker

/**
 * Reports a chosen sticker, a send tap, and a delete tap.
 */
interface StickerSelectListener  {

    fun onStickerSelected(emoticon: BaseSticker)

    fun onSendClicked()

    fun onDeleteClicked()


}
