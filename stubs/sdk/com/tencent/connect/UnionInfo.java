// Stand-in for the QQ connect SDK union-id request: the union id is derived from the app id and open id.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UnionInfo {
    private final QQToken token;

    public UnionInfo(Context context, QQToken token) {
        this.token = token;
    }

    /** Reports {"client_id", "openid", "unionid"} for a valid session, else an error, on the main thread. */
    public void getUnionId(final IUiListener listener) {
        if (listener == null) {
            return;
        }
        Runnable r;
        if (token == null || !token.isSessionValid()) {
            r = new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError(-6, "not logged in", null));
                }
            };
        } else {
            final JSONObject response = new JSONObject();
            try {
                response.put("client_id", token.getAppId());
                response.put("openid", token.getOpenId());
                response.put("unionid", "UID_" + UUID.nameUUIDFromBytes((token.getAppId() + ":" + token.getOpenId())
                        .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            r = new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(response);
                }
            };
        }
        new Handler(Looper.getMainLooper()).post(r);
    }
}
