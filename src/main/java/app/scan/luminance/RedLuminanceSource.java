/*
 * Adapts a Bitmap for ZXing by storing each pixel's red channel as its luminance byte. The pixels
 * are read once in the constructor, then served by getMatrix and getRow.
 */
package app.scan.luminance;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public class RedLuminanceSource extends LuminanceSource {
    public byte[] pixels;

    public RedLuminanceSource(Bitmap bitmap, boolean isQrcode) {
        super(bitmap.getWidth(), bitmap.getHeight());

        int[] data = new int[bitmap.getWidth() * bitmap.getHeight()];
        pixels = new byte[bitmap.getWidth() * bitmap.getHeight()];

        if (isQrcode) {
            // QR mode reads only the bottom-right block, a quarter of the width by a sixth of the
            // height, with rows laid out from index 0 at full-width stride. For example, a 400×600
            // bitmap reads 100×100 from (300, 500), and all other entries stay 0.
            bitmap.getPixels(data, 0, getWidth(), getWidth() * 3 / 4, getHeight() * 5 / 6,
                    getWidth() / 4, getHeight() / 6);
        } else {
            bitmap.getPixels(data, 0, getWidth(), 0, 0, getWidth(), getHeight());
        }

        for (int i = 0; i < data.length; i++) {
            // Bits 16–23 are red, so 0xFF3366CC gives 0x33 = 51.
            pixels[i] = (byte) ((data[i] & 0x00FF0000) >> 16);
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
