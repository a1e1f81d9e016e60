package app.main.base.view

/**
 * A dialog fragment that its presenter can close.
 */
interface IFragmentComponent {
    fun dismissDialog()
}
