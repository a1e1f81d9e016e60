// Stand-in for the iFlytek speech SDK engine-initialisation listener.
package com.iflytek.cloud;

public interface InitListener {
    /** 0 for success. */
    void onInit(int code);
}
