package pro.caltalio.otacreator.utils;

/**
 * An immutable pair of two values.
 */
public class Duo<L, R> {
    public final L left;
    public final R right;

    /**
     * Both values are stored as given; either may be null, and nothing here checks them.
     */
    public Duo(final L left, final R right) {
        this.left = left;
        this.right = right;
    }
}
