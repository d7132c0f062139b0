/*
 * Validation helpers for phone numbers, user names and passwords, plus an MD5 hex digest. The
 * character checks go through checkValidChar, which accepts a string only when every char appears
 * in an allowed-set string. The name and password checks return the status codes NO_ERROR,
 * INVALID_NAME or INVALID_PSWD rather than booleans.
 */
package com.sylarix.township;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnyUtils {
    public static int INVALID_PSWD = 1401;

    //用户名非法
    public static int INVALID_NAME = 1402;

    //正常错误码
    public static int NO_ERROR = 1200;

    //正则匹配手机号
    public static boolean isValidPhoneNum(String phoneNum) {
        // The length is checked first, then the regex requires a leading 1 and ten more digits.
        // "12345678901" passes; "22345678901" and any null fail.
        if (phoneNum == null || phoneNum.length() != 11) {
            return false;
        }
        String regex = "^1\\d{10}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(phoneNum);
        return matcher.matches();
    }

    /**
     * An empty str passes because the loop never runs. A null str or valid throws
     * NullPointerException.
     */
    public static boolean checkValidChar(String str, String valid) {
        char[] chars = str.toCharArray();
        for (char c : chars) {
            if (valid.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each char is tested alone against DIGITS, then LETTERS, and all other chars are ignored. The
     * method returns as soon as both kinds are seen: "a1" is true at the second char, while "abc"
     * and "" are false.
     */
    public static boolean containsNumberAndLetter(String str) {
        char[] chars = str.toCharArray();
        boolean hasDigit = false;
        boolean hasLetter = false;
        for (char c : chars) {
            String ch = String.valueOf(c);
            if (checkValidChar(ch, DIGITS)) {
                hasDigit = true;
            } else if (checkValidChar(ch, LETTERS)) {
                hasLetter = true;
            }
            if (hasDigit && hasLetter) {
                return true;
            }
        }

        return false;
    }

    public static int checkPassWordChar(String string) {
        if (checkValidChar(string, PASSWORD_CHARS)) {
            return NO_ERROR;
        } else {
            return INVALID_PSWD;
        }
    }

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final String DIGITS = "0123456789";

    /**
     * Printable ASCII symbols, digits and letters. Space is not included.
     */
    private static final String PASSWORD_CHARS = "!\"#$%&`()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_\'abcdefghijklmnopqrstuvwxyz{|}~";


    private static final String USER_NAME_CHARS = "_0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static int checkUserNameChar(String string) {
        //检测是否包含非法字符
        if (checkValidChar(string, USER_NAME_CHARS) && containsNumberAndLetter(string)) {
            return NO_ERROR;
        } else {
            return INVALID_NAME;
        }
    }

    public static String getMd5(String strPassword) {
        // If MD5 or UTF-8 is unavailable, the input is returned unchanged.
        String result = strPassword;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(strPassword.getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer();
            for (int offset = 0; offset < digest.length; offset++) {
                int i = digest[offset];
                // Java bytes are signed, so adding 256 maps -1..-128 to 255..128. Values below 16
                // get a leading zero so each byte gives two hex digits. For example, 10 becomes
                // "0a", and the result is 32 chars long.
                if (i < 0) i += 256;
                if (i < 16) hex.append("0");
                hex.append(Integer.toHexString(i));
            }
            result = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
