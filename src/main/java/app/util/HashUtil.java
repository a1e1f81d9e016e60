/*
 * Produces the MD5 of a string as 32 lowercase hex characters in two ways, both encoding the input
 * with the platform default charset. md5Hex returns null on failure, and md5String returns an
 * empty string.
 */
package app.util;

import java.security.MessageDigest;

public class HashUtil {

    public static String md5Hex(String src) {
        final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

        try {
            byte[] strTemp = src.getBytes();
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            int j = md.length;
            char[] str = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The shift promotes the byte with sign extension, but masking with 0xf keeps only
                // the high nibble. For example, byte 0xAB yields a and then b.
                str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
                str[k++] = HEX_DIGITS[byte0 & 0xf];
            }

            return new String(str);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static String md5String(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte b[] = md.digest();
            int i;
            StringBuilder buf = new StringBuilder();
            for (byte value : b) {
                i = value;
                // Maps negative bytes into 0-255 and zero-pads single digits, so 0x0A gives 0a.
                if (i < 0) i += 256;
                if (i < 16) buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            return buf.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
