// Stand-in for the vivo push action result listener.
package com.vivo.push;

public interface IPushActionListener {
    /** 0 for success. */
    void onStateChanged(int state);
}
