/*
 * Builds a JSON request body from key/value pairs put into jsonObject. Each call to toRequestBody
 * stamps the current time. When sign is true, it flattens the object into params and stores an
 * upper-case MD5 of the sorted pairs and a salt under "s". flattenParams reads the timestamp field
 * and writes into jsonObject, so it relies on toRequestBody having run first.
 */
package app.net.params

import app.util.HashUtil
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

class RequestParams {
    companion object Factory {
        fun create(): RequestParams {
            return RequestParams()
        }
    }

    private var timestamp = 0L
    /**
     * Holds the flattened pairs used for signing. It is rebuilt on each signed toRequestBody call.
     */
    val params: HashMap<String, Any> = hashMapOf()
    /**
     * Scratch list used while flattening a nested object; it is cleared after each one.
     */
    private var keys: MutableList<String> = mutableListOf()
    private var jsonObject = JSONObject()
    private var mediaType = "application/json"

    val paramCount: Int
        get() = jsonObject.length()


    fun put(key: String, value: Any?): RequestParams {
        jsonObject.put(key, value)
        return this
    }

    fun containsKey(key: String): Boolean = jsonObject.has(key)

    /**
     * Only the JSON is dropped; params keep the last signed values until the next signed build.
     */
    fun reset() {
        jsonObject = JSONObject()
    }

    fun toRequestBody(sign: Boolean = false): RequestBody {
        timestamp = System.currentTimeMillis()
        // The old signature is removed so it is neither sent stale nor folded into a new one.
        jsonObject.remove("s")
        jsonObject.put("timestamp", timestamp)
        if (sign) {
            params.clear()
            flattenParams(jsonObject)
        }
        return RequestBody.create(MediaType.parse(mediaType), jsonObject.toString())
    }

    /**
     * Example: {a:1, b:true} with timestamp 5 gives the text "a=1&b=True&timestamp=5&salt=…",
     * whose hash becomes "s".
     */
    fun flattenParams(json: JSONObject, parent: String? = null) {
        val length = json.names().length()
        for (i in 0 until length) {
            val key = json.names().getString(i)
            val value = json[key]
            if (parent.isNullOrEmpty()) {
                when (value) {
                    is Boolean -> {
                        if (value)
                            params[key] = "True"
                        else
                            params[key] = "False"
                    }
                    is JSONObject -> {
                        // Nested objects are passed down with their key as parent. The call below
                        // collects their keys without recursing further.
                        flattenParams(value, key)
                    }
                    is JSONArray -> {
                        // Array elements are joined with no separator, so [1,2] signs as "12".
                        var text = ""
                        for (index in 0 until value.length()) {
                            text += value[index]
                        }
                        params[key] = text
                    }
                    else -> {
                        // Values whose string form is empty are left out of the signature.
                        if (value.toString().isNotEmpty()) {
                            params[key] = value
                        }
                    }
                }
            } else {
                keys.add(key)
            }
        }
        // A nested object is signed as a sub-object with its keys sorted and every value
        // stringified.
        if (!parent.isNullOrEmpty() && keys.isNotEmpty()) {
            val sub = JSONObject()
            keys.sort()
            for (k in keys) {
                val item = json[k]
                sub.put(k, item.toString())
            }
            params[parent] = sub
            keys.clear()
        }
        // 如果是顶级对象生成签名字段
        if (parent.isNullOrEmpty()) {
            params["timestamp"] = timestamp
            var text = ""
            val sortKeys = params.keys.sorted()
            for (param in sortKeys) {
                val v = params[param]
                text += "$param=$v&"
            }
            text += "salt=SIGN_SALT_PLACEHOLDER"
            // The hash is written to both the body and params, so the sent "s" matches the signed
            // pairs.
            val sign = HashUtil.md5String(text).toUpperCase()
            jsonObject.put("s", sign)
            params["s"] = sign
        }
    }
}
