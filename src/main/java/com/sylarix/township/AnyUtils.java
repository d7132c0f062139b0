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
        if (phoneNum == null || phoneNum.length() != 11) {
            return false;
        }
        String regex = "^1\\d{10}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(phoneNum);
        return matcher.matches();
    }

    public static boolean checkValidChar(String str, String valid) {
        char[] chars = str.toCharArray();
        for (char c : chars) {
            if (valid.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean containsNumberAndLetter(String str) {
        char[] chars = str.toCharArray();
        boolean hasE = false;
        boolean hasC = false;
        for (char c : chars) {
            String tmp = String.valueOf(c);
            if (checkValidChar(tmp, PLAYNUM)) {
                hasE = true;
            } else if (checkValidChar(tmp, PLAYCHAR)) {
                hasC = true;
            }
            if (hasE && hasC) {
                return true;
            }
        }

        return false;
    }

    public static int checkPassWordChar(String string) {
        if (checkValidChar(string, PLAYCHAR2)) {
            return NO_ERROR;
        } else {
            return INVALID_PSWD;
        }
    }

    private static final String PLAYCHAR = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final String PLAYNUM = "0123456789";

    private static final String PLAYCHAR2 = "!\"#$%&`()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_\'abcdefghijklmnopqrstuvwxyz{|}~";


    private static final String PHONECHAR = "_0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static int checkUserNameChar(String string) {
        //检测是否包含非法字符
        if (checkValidChar(string, PHONECHAR) && containsNumberAndLetter(string)) {
            return NO_ERROR;
        } else {
            return INVALID_NAME;
        }
    }

    public static String getMd5(String strPassword) {
        String strWord = strPassword;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = md.digest(strPassword.getBytes("UTF-8"));
            StringBuffer newsb = new StringBuffer();
            for (int offset = 0; offset < b.length; offset++) {
                int i = b[offset];
                if (i < 0) i += 256;
                if (i < 16) newsb.append("0");
                newsb.append(Integer.toHexString(i));
            }
            strWord = newsb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return strWord;
    }
}
