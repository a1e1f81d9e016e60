/*
 * Lists the distinct ways a call can end as named constants.
 */
package app.call

enum class CallEndReason {
    DEFAULT,
    UNCONNECTED,
    CALL_END,
    CALL_TIMEOUT,
    SYSTEM_INTERRUPT
}
