package app.res.drawable

/**
 * Implementers get one callback when a panel opens and one when it closes.
 */
interface PanelListener {

    fun onPanelOpen()

    fun onPanelClose()
}
