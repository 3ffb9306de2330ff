/**
 * Login hint. The profile record calls showHint with the account id once the id is known; the
 * id is kept for the screens that show it.
 */
final class HintBox {
    static int accountId;

    static void showHint(int accountId) {
        HintBox.accountId = accountId;
    }
}
