package app.res.drawable

/**
 * Reports a tap on the image mode and on the red-envelope mode of the chat panel.
 */
interface PanelListener {

    fun onImageClicked()

    fun onRedEnvelopeClicked()
}
