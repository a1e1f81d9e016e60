package login.session

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import app.util.PermissionUtils
import app.base.login.R
import java.util.regex.Pattern

/**
 * Observer that automatically fills SMS verification codes by reading incoming SMS messages.
 */
class SmsCodeObserver(
    private val context: Context,
    private val handler: Handler
) : ContentObserver(handler) {

    /**
     * Called when SMS messages are received. Tries to parse a numeric verification code.
     */
    @SuppressLint("Recycle")
    override fun onChange(selfChange: Boolean, uri: Uri?) {
        super.onChange(selfChange, uri)
        // Notifications without a URI are ignored.
        if (uri == null) return

        val smsUri = Uri.parse("content://sms/inbox")
        val projection = arrayOf("body")
        // Consider only SMS messages received in the recent timeframe to avoid parsing old ones.
        val selection = "date > ${System.currentTimeMillis() - 2 * 60 * 1000}"
        // Without READ_SMS the inbox is never queried. SecurityException is still caught below for
        // a permission revoked mid-query.
        if (!PermissionUtils.hasAllPermissions(context, Manifest.permission.READ_SMS)) return

        try {
            val cr = context.contentResolver
            // Only messages from the last 120000 ms (2 × 60 × 1000) are queried, newest first, and
            // only the first row is read.
            val cursor = cr.query(smsUri, projection, selection,null,"date DESC")
            cursor?.use {
            if (cursor != null && cursor.moveToFirst()) {
                val index = cursor.getColumnIndex("body")
                val body = cursor.getString(index)
                // Verify the message is related to this app before parsing.
                if (body.contains(context.getString(R.string.app_name_app)) ||
                    body.contains(context.getString(R.string.app_name))
                ) {
                    // Match a 6-digit code directly via regular expression.
                    val pattern = Pattern.compile("(\\d{6})")
                    // The first run of six digits wins. For example, "12345678" yields "123456".
                    val matcher = pattern.matcher(body)
                    if (matcher.find()) {
                        val code = matcher.group(0)
                        // Avoid re-sending the same cached code.
                        if (TextUtils.isEmpty(SessionManager.SessionHelper.getVerifyCode()) ||
                            code != SessionManager.SessionHelper.getVerifyCode()
                        ) {
                            // The code is cached before posting, so a repeat notification for the
                            // same SMS is dropped.
                            SessionManager.SessionHelper.setVerifyCode(code)
                            val msg = Message.obtain()
                            msg.what = 1001
                            msg.obj = code
                            handler.sendMessage(msg)
                        }
                    }
                }
            }
            }
        } catch (ignored: SecurityException) {
            // Permission may have been revoked; ignore and treat as no-op.
        }
    }
}
