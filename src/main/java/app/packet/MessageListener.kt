/*
 * Receives each incoming JSON message and notice of a lost connection.
 */
package app.packet

import org.json.JSONObject

interface MessageListener {
    fun onConnectionLost()
    fun onMessage(json: JSONObject)
}
