/**
 * Encodes the credential text of request 2 (the session string from record 5 followed by the
 * typed text). The encoding is not known here, so the text goes out as it is; each char must
 * stay below 256 because the request writes one byte per char.
 */
final class Encoder {
    static String encodeText(String text) {
        // The result is the text itself, so the caller must keep every char below 256.
        return text;
    }
}
