/**
 * Decodes the standard alphabet (A-Z, a-z, 0-9, '+', '/') with optional '=' padding.
 */
public final class Base64Decoder {
    private static char[] base64Alphabet;
    private static byte[] base64Reverse;

    static {
        System.getProperty("line.separator");
        base64Alphabet = new char[64];
        int index = 0;

        char ch;
        for (ch = 65; ch <= 90; ++ch) {
            base64Alphabet[index++] = ch;
        }

        for (ch = 97; ch <= 122; ++ch) {
            base64Alphabet[index++] = ch;
        }

        for (ch = 48; ch <= 57; ++ch) {
            base64Alphabet[index++] = ch;
        }

        base64Alphabet[index++] = 43;
        base64Alphabet[index] = 47;
        // Any char not in the alphabet maps to -1. Chars above 127 are rejected before the lookup.
        base64Reverse = new byte[128];

        for (index = 0; index < base64Reverse.length; ++index) {
            base64Reverse[index] = -1;
        }

        for (index = 0; index < 64; ++index) {
            base64Reverse[base64Alphabet[index]] = (byte) index;
        }

    }

    public static byte[] decode(String encoded) {
        char[] input;
        int length = (input = encoded.toCharArray()).length;
        // Padding counts toward the length, e.g. "QQ==" has length 4.
        if (length % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        } else {
            // Trailing '=' padding is not part of the data
            while (length > 0 && input[0 + length - 1] == 61) {
                --length;
            }

            // "QQ==" trims to 2 chars, giving 2*3/4 = 1 output byte.
            byte[] output = new byte[length * 3 / 4];
            int inIndex = 0;
            int end = 0 + length;

            for (int outIndex = 0; inIndex < end; outIndex += 3) {
                char c0 = input[inIndex++];
                char c1 = input[inIndex++];
                // A missing char decodes as 'A' (0). The bounds checks below drop the extra bytes
                // this produces.
                char c2 = inIndex < end ? input[inIndex++] : 65;
                char c3 = inIndex < end ? input[inIndex++] : 65;
                if (c0 > 127 || c1 > 127 || c2 > 127 || c3 > 127) {
                    throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
                }

                byte b0 = base64Reverse[c0];
                byte b1 = base64Reverse[c1];
                byte b2 = base64Reverse[c2];
                byte b3 = base64Reverse[c3];
                if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                    throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
                }

                int o0 = b0 << 2 | b1 >>> 4;
                int o1 = (b1 & 15) << 4 | b2 >>> 2;
                int o2 = (b2 & 3) << 6 | b3;
                output[outIndex] = (byte) o0;
                if (outIndex + 1 < output.length) {
                    output[outIndex + 1] = (byte) o1;
                }

                if (outIndex + 2 < output.length) {
                    output[outIndex + 2] = (byte) o2;
                }
            }

            return output;
        }
    }

    private Base64Decoder() {

    }
}
