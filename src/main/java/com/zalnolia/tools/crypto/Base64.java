/*
 * Encodes bytes to standard Base64 text with '=' padding, and decodes such text back into bytes or
 * a string. Encoding turns each 3-byte group into four 6-bit indices into the alphabet. Decoding
 * reverses this for each 4-character group, using charToValue to map every character back to its
 * index.
 */
package com.zalnolia.tools.crypto;

import java.io.ByteArrayOutputStream;

public final class Base64 {
    static final char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();

    /**
     * Maps A–Z to 0–25, a–z to 26–51 and 0–9 to 52–61; for example, 'c' gives 2 + 26 = 28. Padding
     * '=' maps to 0 so a padded group still combines, and any other character throws.
     */
    static int charToValue(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        } else if (c >= 'a' && c <= 'z') {
            return c - 'a' + 'Z' + 1 - 'A';
        } else if (c >= '0' && c <= '9') {
            return c - '0' + 'z' + 1 - 'a' + 'Z' + 1 - 'A';
        } else {
            switch (c) {
                case '+': {
                    return 62;
                }
                case '/': {
                    return 63;
                }
                case '=': {
                    return 0;
                }
                default: {
                    throw new RuntimeException(new StringBuffer("错误的数据格式引起decode出错: ")
                            .append(c).toString());
                }
            }
        }
    }

    /**
     * Whitespace is skipped only between groups, and each group needs four more characters or
     * charAt throws. For example, "TWE=" gives 19, 22, 4 and 0, so cache is 5071104; this writes
     * 77 ('M') and 97 ('a') before the '=' in the fourth place stops the loop.
     */
    private static ByteArrayOutputStream decodeToStream(String value) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int i = 0;
        int size = value.length();

        for (;;) {
            // skip whitespace and control characters
            for (; i < size && value.charAt(i) <= ' '; i++)
                ;

            if (i == size) {
                break;
            }
            int in0 = Base64.charToValue(value.charAt(i));
            int in1 = Base64.charToValue(value.charAt(i + 1));
            int in2 = Base64.charToValue(value.charAt(i + 2));
            int in3 = Base64.charToValue(value.charAt(i + 3));

            int cache = ((in0 << 18) + (in1 << 12) + (in2 << 6) + in3);

            os.write((cache >> 16) & 0xFF);

            // A '=' in the third place means the group held one byte; a '=' in the fourth place
            // means it held two.
            if (value.charAt(i + 2) == '=') {
                break;
            }

            os.write((cache >> 8) & 0xFF);

            if (value.charAt(i + 3) == '=') {
                break;
            }

            os.write(cache & 0xFF);

            i += 4;
        }

        return os;
    }

    public static byte[] decodeToBytes(String value) {
        return value == null ? (byte[])null : Base64.decodeToStream(value).toByteArray();
    }

    public static String decodeToString(String value) {
        // The decoded bytes are turned into text with the platform default charset.
        return value == null ? null : Base64.decodeToStream(value).toString();
    }

    /**
     * A null array throws at data.length.
     */
    public static String encode(byte[] data) {
        return encode(data, 0, data.length, null).toString();
    }

    public static StringBuffer encode(byte[] inTxt, int offset, int length, StringBuffer out) {
        if (out == null) {
            // The capacity is only a size hint, taken from the whole array rather than from
            // length.
            out = new StringBuffer(inTxt.length * 3 / 2);
        }

        // d is the last index at which a full 3-byte group still fits, so the loop leaves 0, 1 or
        // 2 trailing bytes.
        int d = offset + length - 3;
        int i = offset;
        while (i <= d) {
            int k = ((inTxt[i] & 0xFF) << 16) | ((inTxt[i + 1] & 0xFF) << 8) | (inTxt[i + 2] & 0xFF);
            out.append(alphabet[0x3F & (k >> 18)]);
            out.append(alphabet[0x3F & (k >> 12)]);
            out.append(alphabet[0x3F & (k >> 6)]);
            out.append(alphabet[0x3F & k]);
            i += 3;
        }

        // Two leftover bytes give three characters and one '=', and one leftover byte gives two
        // characters and '=='. For example, "Ma" encodes as "TWE=".
        if (i == (offset + length - 2)) {
            int k = ((inTxt[i] & 0xFF) << 16) | ((inTxt[i + 1] & 0xFF) << 8);
            out.append(alphabet[0x3F & (k >> 18)]);
            out.append(alphabet[0x3F & (k >> 12)]);
            out.append(alphabet[0x3F & (k >> 6)]);
            out.append("=");
        } else if (i == (offset + length - 1)) {
            int k = ((inTxt[i] & 0xFF) << 16);
            out.append(alphabet[0x3F & (k >> 18)]);
            out.append(alphabet[0x3F & (k >> 12)]);
            out.append("==");
        }

        return out;
    }
}
