/*
 * Three live-room states, each paired with an integer code from 0 to 2.
 */
package app.drawable

enum class LiveState(val value: Int) {
    ON_LIVE(0), ON_PAUSE(1), CLOSED(2)
}
