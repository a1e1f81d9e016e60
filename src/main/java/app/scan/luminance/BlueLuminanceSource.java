/*
 * Works the same way as the red source, but keeps each pixel's blue channel, the lowest byte of
 * the ARGB int.
 */
package app.scan.luminance;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public class BlueLuminanceSource extends LuminanceSource {
    public byte[] pixels;

    public BlueLuminanceSource(Bitmap bitmap, boolean isQrcode) {
        super(bitmap.getWidth(), bitmap.getHeight());

        int[] data = new int[bitmap.getWidth() * bitmap.getHeight()];
        pixels = new byte[bitmap.getWidth() * bitmap.getHeight()];

        if (isQrcode) {
            bitmap.getPixels(data, 0, getWidth(), getWidth() * 3 / 4, getHeight() * 5 / 6,
                    getWidth() / 4, getHeight() / 6);
        } else {
            bitmap.getPixels(data, 0, getWidth(), 0, 0, getWidth(), getHeight());
        }

        for (int i = 0; i < data.length; i++) {
            // The cast keeps bits 0–7, the blue channel: 0xFF3366CC gives 0xCC, stored as -52 and
            // read by ZXing as 204.
            pixels[i] = (byte) data[i];
        }
    }

    @Override
    public byte[] getMatrix() {
        return pixels;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        // Copies one row out of the cached array into the caller's buffer, which must hold at
        // least getWidth() bytes; no buffer is allocated here.
        System.arraycopy(pixels, y * getWidth(), row, 0, getWidth());
        return row;
    }
}
