/*
 * Decodes an image file and tries to read a barcode or QR code from it with ZXing, then calls back
 * with the text or a failure. The same reader and format hints are tried on three luminance views
 * of the bitmap in turn: red, then blue, then green channel. The first view that decodes wins, and
 * the callback runs synchronously on the calling thread.
 */
package app.scan.luminance;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;

/** 对图片中的条形码和二维码进行识别 */
public class ImageDecoder {
	public interface DecodeCallback {
		//识别成功
		void onDecodeSuccess(Bitmap bitmap, String result);
		//识别失败
		void onDecodeFailed();
	}
	/**
	 * 解析图片
	 * @param imgPath:图片路径
	 */
	public static void decode(String imgPath, boolean isQrcode, DecodeCallback callback) {
		/** 解析选中的图片 */
		Bitmap bitmap = BitmapFactory.decodeFile(imgPath,new BitmapFactory.Options());
		MultiFormatReader multiFormatReader = new MultiFormatReader();

		// 解码的参数
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(2);
		// 可以解析的编码类型
		Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
		if (decodeFormats.isEmpty()) {
	            decodeFormats = new Vector<BarcodeFormat>();
	            
	            // 这里设置可扫描的类型，我这里选择了都支持
	            decodeFormats.addAll(DecodeFormats.PRIMARY_FORMATS);
	            decodeFormats.addAll(DecodeFormats.SECONDARY_FORMATS);
	            decodeFormats.addAll(DecodeFormats.TERTIARY_FORMATS);
		}
		// All three format groups go in as one POSSIBLE_FORMATS hint, which decodeWithState reuses
		// for each attempt.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		multiFormatReader.setHints(hints);

		// 开始对图像资源解码
		Result rawResult = null;
		try {
			// Any exception moves on to the next channel, including the NullPointerException
			// thrown when decodeFile returned null for an unreadable file. rawResult stays null
			// only when all three attempts fail.
			rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(
					new HybridBinarizer(new RedLuminanceSource(bitmap, isQrcode))));
		} catch (Exception e) {
			try {
				rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(
						new HybridBinarizer(new BlueLuminanceSource(bitmap, isQrcode))));
			} catch (Exception ex) {
				try {
					rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(
							new HybridBinarizer(new GreenLuminanceSource(bitmap, isQrcode))));
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		}
		if (rawResult != null) {
			// A null callback is allowed; the result is then dropped.
			if (callback != null) {
				callback.onDecodeSuccess(bitmap, rawResult.getText());
			}
		} else {
			if (callback != null) {
				callback.onDecodeFailed();
			}
		}
	}
}
