// Stand-in for the Tencent IM SDK (old TIM API) custom (binary payload) element.
package com.tencent.imsdk;

public class TIMCustomElem extends TIMElem {
    private byte[] data = new byte[0];

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Custom;
    }

    @Override
    TIMElem copyForReceiver() {
        TIMCustomElem copy = new TIMCustomElem();
        copy.data = data.clone();
        return copy;
    }
}
