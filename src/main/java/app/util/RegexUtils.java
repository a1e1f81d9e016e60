/*
 * Checks strings against regular expressions for phone numbers, passwords, nicknames, scripts and
 * tagged or URL substrings. Most checks compile their pattern on each call; only the three tag and
 * URL patterns are kept as shared constants. isValidPassword combines the digit, letter and length
 * checks, and isValidPhoneForCountry picks the strict or the loose phone rule from the country
 * code.
 */
package app.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {

    static {
        Pattern.compile("\\[fm].*?\\[fm]");
    }

    /**
     * The lazy .*? makes each match end at the nearest closing tag, so two tagged spans on one
     * line match separately.
     */
    public static final Pattern LIVE_TAG_PATTERN = Pattern.compile("\\[live].*?\\[live]");
    public static final Pattern OPERATION_TAG_PATTERN = Pattern.compile("\\[operation].*?\\[operation]");
    public static final Pattern URL_PATTERN = Pattern
            .compile("(http|https|Http|Https|rtsp|Rtsp)://[a-zA-Z0-9+&@#/%?=~_*\\\\-|!:,\\\\.;]*[a-zA-Z0-9+&@#/%=~_|]");

    /**
     * Accepts exactly 11 digits whose first digit is 1, such as 13812345678. A 10-digit or
     * 12-digit string fails.
     */
    public static boolean isPhoneNumber(String phone) {
        Pattern pattern = Pattern.compile("^1[0-9]{10}$");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    /**
     * Requires at least one character, so an empty string returns false.
     */
    public static boolean isDigitsOnly(String str) {
        return Pattern.compile("[0-9]+").matcher(str).matches();
    }

    public static boolean containsLetter(String str) {
        Matcher matcher = Pattern.compile("[a-zA-Z]+").matcher(str);
        return matcher.find();
    }

    public static boolean containsDigit(String str) {
        Matcher matcher = Pattern.compile("[0-9]+").matcher(str);
        return matcher.find();
    }

    /**
     * All three checks must pass. For example, "abc123" passes, while "abcdef" fails because it
     * has no digit.
     */
    public static boolean isValidPassword(String password) {
        return containsDigit(password) && containsLetter(password) && isValidPasswordLength(password);
    }

    public static boolean isValidNickname(String nickname) {
        // The anchors make find behave like a full match. It accepts 2 to 15 characters from
        // letters, digits, underscore and the CJK ideograph range.
        Matcher matcher = Pattern.compile("^[_a-zA-Z0-9\\u4e00-\\u9fa5]{2,15}$").matcher(nickname);
        return matcher.find();
    }
    public static boolean isValidPasswordLength(String password) {
        // [\w\W] matches any character, so only the length of 6 to 16 is checked here.
        Matcher matcher = Pattern.compile("^[\\w\\W]{6,16}$").matcher(password);
        return matcher.find();
    }

    public static boolean containsArabic(String str) {
        // The range covers the Arabic Unicode block, and a single such character is enough to
        // return true.
        Matcher matcher = Pattern.compile("[\\u0600-\\u06ff]+").matcher(str);
        return matcher.find();
    }

    public static boolean isValidPhoneForCountry(String countryCode, String phone) {
        // Because of operator precedence, the ternary applies to the whole || expression. An empty
        // code or code 86 requires the 11-digit rule, and any other code accepts any non-empty
        // digit string.
        return TextUtils.isEmpty(countryCode) || "86".equals(countryCode) ? isPhoneNumber(phone) :
                isDigitsOnly(phone);
    }
}
