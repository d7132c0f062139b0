/*
 * Maps numeric error codes from phone binding and verification to Chinese hint texts, building the
 * table lazily on the first lookup. The string overload parses the code and then uses the int
 * overload.
 */
package com.sylarix.township;

import java.util.HashMap;
import java.util.Map;

public class CkHum {

    public static final int IKEY_WRONG_PHONE_NUM    = -1110;
    public static final int IKEY_WRONG_CODE_NUM     = -1113;

    private static Map<Integer, String> textMap;

    private static void initResourceIfNeed() {
        // The table is rebuilt when it is null or empty, so the first lookup fills it.
        if (null == textMap || 0 == textMap.size()) {
            textMap = new HashMap<Integer, String>();

            textMap.put(-111, "验证码不存在或已过期");
            textMap.put(-112, "验证码不匹配");
            textMap.put(-113, "当前手机已绑定其它游戏账号");
            textMap.put(IKEY_WRONG_PHONE_NUM, "手机号码格式不正确，请修改");
            textMap.put(-1111, "当前手机号发送太频繁");
            textMap.put(-1112, "发送验证码太频繁，下次请再重试");
            textMap.put(IKEY_WRONG_CODE_NUM, "验证码格式不正确，请修改");
        }
    }

    public static String getHintByCode(String codeStr) {
        try {
            // A non-numeric or null string returns "", while a numeric code missing from the map
            // returns null. So "abc" gives "" and "-1" gives null.
            return getHintByCode(Integer.parseInt(codeStr));
        } catch(java.lang.NumberFormatException e) {
            return "";
        }
    }

    public static String getHintByCode(int code) {
        initResourceIfNeed();
        return textMap.get(code);
    }
}
