import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Writes the MIDlet property P, the data format that GameUtil.decodeProperty undoes: the pairs
 * are written with writeUTF (key, then value), each byte is XORed with the previous encoded byte
 * (49 before the first), and the result is Base64 with '=' padding.
 *
 * Input: a UTF-8 text file of "key: value" lines (one space after the first ':'), '#' lines and
 * blank lines skipped. Output: a manifest fragment holding only "P", for maven-jar-plugin's
 * manifestFile. Usage: PropertyEncoder <input> <output.mf>
 */
public final class PropertyEncoder {
    /**
     * The standard Base64 alphabet; a 6-bit group value 0..63 picks its character.
     */
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /** writeUTF key/value pairs, in the given order. */
    public static byte[] pairs(String[][] entries) throws IOException {
        // writeUTF writes a two-byte length and then modified UTF-8, so a key or value over 65535
        // encoded bytes makes it throw UTFDataFormatException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < entries.length; i++) {
            out.writeUTF(entries[i][0]);
            out.writeUTF(entries[i][1]);
        }
        out.close();
        return bytes.toByteArray();
    }

    /** The inverse of GameUtil.decodeProperty. */
    public static String encode(byte[] plain) {
        byte[] chained = new byte[plain.length];
        byte previous = 49;
        for (int j = 0; j < plain.length; j++) {
            // Each byte is XORed with the previous encoded byte, not the plain one: plain 0x41,
            // 0x41 gives 0x41 ^ 49 = 0x70, then 0x41 ^ 0x70 = 0x31.
            chained[j] = (byte) (plain[j] ^ previous);
            previous = chained[j];
        }
        StringBuffer out = new StringBuffer();
        // Three bytes make four characters; a last group of two bytes ends in one '=', of one byte
        // in two, so 4 bytes give 8 characters ending "==".
        for (int i = 0; i < chained.length; i += 3) {
            int remaining = chained.length - i;
            // The & 255 masks stop a negative byte's sign extension from filling the upper bits of
            // v.
            int v = (chained[i] & 255) << 16
                    | (remaining > 1 ? (chained[i + 1] & 255) << 8 : 0)
                    | (remaining > 2 ? chained[i + 2] & 255 : 0);
            out.append(ALPHABET[v >> 18 & 63]).append(ALPHABET[v >> 12 & 63]);
            out.append(remaining > 1 ? ALPHABET[v >> 6 & 63] : '=');
            out.append(remaining > 2 ? ALPHABET[v & 63] : '=');
        }
        return out.toString();
    }

    /** Reads "key: value" lines; the value starts two characters after the first ':'. */
    public static String[][] readEntries(String path) throws IOException {
        java.util.Vector list = new java.util.Vector();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // Only an empty line or a '#' in the first column is skipped; a line of spaces has
                // no ':' and fails below.
                if (line.length() == 0 || line.charAt(0) == '#') continue;
                int colon = line.indexOf(':');
                // Rejects both a line with no ':' and an empty key.
                if (colon <= 0) throw new IOException("no key: " + line);
                // The character after ':' is dropped whatever it is: "a: b:c" gives "b:c", while
                // "a:b" and "a:" give "".
                String value = colon + 2 <= line.length() ? line.substring(colon + 2) : "";
                // File order is kept, and a repeated key is written twice.
                list.addElement(new String[] { line.substring(0, colon), value });
            }
        } finally {
            in.close();
        }
        String[][] entries = new String[list.size()][];
        list.copyInto(entries);
        return entries;
    }

    public static void main(String[] args) throws IOException {
        Manifest manifest = new Manifest();
        // Manifest.write writes the other main attributes only when a version attribute is set, so
        // without this line P would not be written.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("P", encode(pairs(readEntries(args[0]))));
        OutputStream out = new FileOutputStream(args[1]);
        try {
            manifest.write(out);
        } finally {
            out.close();
        }
    }
}
