package app.scan.luminance;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.Collection;

/**
 * The barcode formats ImageDecoder enables, in three groups: retail product codes, the other
 * one-dimensional codes, and the two-dimensional codes.
 */
final class DecodeFormats {
    static final Collection<BarcodeFormat> PRIMARY_FORMATS = Arrays.asList(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
    static final Collection<BarcodeFormat> SECONDARY_FORMATS = Arrays.asList(BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);
    static final Collection<BarcodeFormat> TERTIARY_FORMATS = Arrays.asList(BarcodeFormat.QR_CODE,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC, BarcodeFormat.PDF_417);

    private DecodeFormats() {
    }
}
