/**
 * Static table of nine integer colour values, looked up by position.
 */
public final class Palette {
    static final int[] colors = new int[]{0, 5581606, 6591427, 8247156, 11234611, 14528648, 16711680, 1966080, 2590};
}
