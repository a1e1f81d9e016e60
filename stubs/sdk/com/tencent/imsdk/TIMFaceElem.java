// Stand-in for the Tencent IM SDK (old TIM API) face (sticker) element.
package com.tencent.imsdk;

public class TIMFaceElem extends TIMElem {
    private int index;
    private byte[] data = new byte[0];

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Face;
    }

    @Override
    TIMElem copyForReceiver() {
        TIMFaceElem copy = new TIMFaceElem();
        copy.index = index;
        copy.data = data.clone();
        return copy;
    }
}
