/*
 * Exception that carries a status code, defaulting to 500, and a message.
 */
package me.zennerel.core.model

class PwError(val code: Int = 500, val msg: String? = "can not get internet response",
              e: Throwable? = null) : Exception(e)
