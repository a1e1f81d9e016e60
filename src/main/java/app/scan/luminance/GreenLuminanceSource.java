/*
 * Works the same way as the red source, but keeps each pixel's green channel and uses a smaller QR
 * crop.
 */
package app.scan.luminance;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public class GreenLuminanceSource extends LuminanceSource {
    public byte[] pixels;

    public GreenLuminanceSource(Bitmap bitmap, boolean isQrcode) {
        super(bitmap.getWidth(), bitmap.getHeight());

        int[] data = new int[bitmap.getWidth() * bitmap.getHeight()];
        pixels = new byte[bitmap.getWidth() * bitmap.getHeight()];

        if (isQrcode) {
            // QR mode reads only a bottom-right block a fifth of the width by a seventh of the
            // height; for example, a 500×700 bitmap reads 100×100 from (400, 600).
            bitmap.getPixels(data, 0, getWidth(), getWidth() * 4 / 5, getHeight() * 6 / 7,
                    getWidth() / 5, getHeight() / 7);
        } else {
            bitmap.getPixels(data, 0, getWidth(), 0, 0, getWidth(), getHeight());
        }

        for (int i = 0; i < data.length; i++) {
            // Bits 8–15 are green, so 0xFF3366CC gives 0x66 = 102.
            pixels[i] = (byte) ((data[i] & 0x0000FF00) >> 8);
        }
    }

    @Override
    public byte[] getMatrix() {
        return pixels;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        System.arraycopy(pixels, y * getWidth(), row, 0, getWidth());
        return row;
    }
}
