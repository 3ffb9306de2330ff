/**
 * Login hint. The profile record calls setAccountId with the account id once the id is known; the
 * id is kept for the screens that show it.
 */
final class HintBox {
    /**
     * Static: one id for every screen, kept until the next call.
     */
    static int accountId;

    static void setAccountId(int accountId) {
        HintBox.accountId = accountId;
    }
}
