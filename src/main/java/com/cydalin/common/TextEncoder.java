package com.cydalin.common;

import java.io.UnsupportedEncodingException;

/**
 * Turns text into the bytes a device takes, in the character set last set (GBK at first).
 */
public class TextEncoder {
    private static String charset = "GBK";

    public static void setCharset(String name) {
        charset = name;
    }

    /**
     * @return the text in the set character set, or in the platform's when that set is unknown
     */
    public static byte[] encode(String text) {
        try {
            return text.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }
}
