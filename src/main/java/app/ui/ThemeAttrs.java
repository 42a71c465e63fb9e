package app.ui;

/**
 * Styleable attribute resource ids.
 */
public final class ThemeAttrs {
    /**
     * Keep these ids in this order, since each entry's position is its index in the array.
     */
    public static final int[] attrIds = {2130968757, 2130968758, 2130968759, 2130968760};
}
