package com.valnetec.analyse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class DataUtils {
    /**
     * Keys and String values are URL-encoded as UTF-8; other values are stored as given. An entry
     * whose put throws is logged and skipped, so the result can have fewer entries than the map.
     * The lock is on the class, not on the map.
     */
    public static synchronized JSONObject mapToJson(Map<String, Object> map) {
        JSONObject json = new JSONObject();

        Iterator<Entry<String, Object>> iter = map.entrySet().iterator();
        Entry<String, Object> entry;
        String key;
        Object value;

        while (iter.hasNext()) {
            entry = iter.next();
            key = entry.getKey();
            value = entry.getValue();

            try {
                if (value instanceof String) {
                    json.put(URLEncoder.encode(key, "UTF-8"),
                            URLEncoder.encode((String)value, "UTF-8"));
                } else {
                    json.put(URLEncoder.encode(key, "UTF-8"), value);
                }
            } catch (Exception e) {
                AnalyseLog.error("mapToJsonObj error, " + e.getMessage());
            }
        }

        return json;
    }

    /**
     * Returns 32 lowercase hex digits, padding each byte below 0x10 with a leading zero. Returns
     * "" if MD5 is unavailable.
     */
    public static String md5(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (final Exception e) {
            AnalyseLog.debug("md5 exception " + e.getMessage());
            return "";
        }
        // Each char is cast to one byte, keeping only its low 8 bits. The digest therefore equals
        // the digest of the UTF-8 bytes only when every character is below U+0080.
        char[] chars = str.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }

        final byte[] digest = messageDigest.digest(bytes);

        final StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            final int value = 0xff & digest[i];
            if (value < 0x10)
                hexString.append('0');
            hexString.append(Integer.toHexString(value));
        }
        return hexString.toString();
    }
}
