/**
 * Login state of the canvas. Record 2 appends "&p2=" and token to its link until complete is set.
 */
final class Login {
    boolean complete;
    String token;
}
