/*
 * Panel states, each carrying an Int code from 0 to 3.
 */
package app.res.drawable

enum class PanelState(val code: Int) {
    DEFAULT(0),
    TIMEOUT(1),
    EMPTY(2),
    OPENED(3)
}
