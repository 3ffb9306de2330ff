/**
 * The registration code saved first in the "aow2olhc" record. loadState checks the saved code
 * with checkCode and calls checkCode(0) when the record is not valid.
 */
final class Registration {
    /**
     * The last code given to checkCode; 0 after an invalid record.
     */
    int code;

    final boolean checkCode(int code) {
        this.code = code;
        return true;
    }
}
