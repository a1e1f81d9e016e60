// Stand-in for the Geetest GT3 SDK's error report (com.geetest.sdk.GT3ErrorBean).
package com.geetest.sdk;

public class GT3ErrorBean {
    public String errorDesc;

    public GT3ErrorBean(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    @Override
    public String toString() {
        return "GT3ErrorBean{errorDesc='" + errorDesc + "'}";
    }
}
