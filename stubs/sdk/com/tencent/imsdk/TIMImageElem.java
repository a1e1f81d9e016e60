// Stand-in for the Tencent IM SDK (old TIM API) image element.
package com.tencent.imsdk;

import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * Sending "uploads" the local file: as nothing leaves the process, the image variants point at it
 * with a file: URL.
 */
public class TIMImageElem extends TIMElem {
    private String path = "";
    private ArrayList<TIMImage> imageList = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public ArrayList<TIMImage> getImageList() {
        return imageList;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Image;
    }

    @Override
    void onSend() {
        if (!imageList.isEmpty() || path.isEmpty()) {
            return;
        }
        File file = new File(path);
        long width = 0;
        long height = 0;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            width = Math.max(options.outWidth, 0);
            height = Math.max(options.outHeight, 0);
        } catch (RuntimeException ignored) {
            // bounds stay 0 when the file cannot be decoded
        }
        String url = file.toURI().toString();
        imageList.add(new TIMImage(TIMImageType.Original, url, width, height));
        imageList.add(new TIMImage(TIMImageType.Thumb, url, width, height));
    }

    @Override
    TIMElem copyForReceiver() {
        TIMImageElem copy = new TIMImageElem();
        copy.imageList = new ArrayList<>(imageList);
        return copy;
    }
}
