package app.res.drawable

import me.zennerel.im.model.BaseSticker

/**
 * Reports a chosen sticker, a send tap, and the sticker panel hiding.
 */
interface StickerSelectListener  {

    fun onStickerSelected(emoticon: BaseSticker)

    fun onSendClicked()

    fun onStickerPanelHide()


}
