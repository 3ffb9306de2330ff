/**
 * Own profile of the canvas. Request 1 sends rank under tag 7.
 */
final class Profile {
    /**
     * An int field, so 0 until the canvas sets it.
     */
    int rank;
}
