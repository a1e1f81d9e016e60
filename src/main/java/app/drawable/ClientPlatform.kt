/*
 * Maps the two client platforms, app and web, to integer codes 0 and 1.
 */
package app.drawable

enum class ClientPlatform(val value: Int) {
    APP(0), WEB(1)
}
