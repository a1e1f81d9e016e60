// Stand-in for the Weibo SDK's authorization callbacks (com.sina.weibo.sdk.auth.WbAuthListener).
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {
    void onSuccess(Oauth2AccessToken token);

    void cancel();

    void onFailure(WbConnectErrorMessage errorMessage);
}
