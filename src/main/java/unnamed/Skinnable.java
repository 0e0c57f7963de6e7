/*
 * Implemented by screens registered with SkinManager, which calls applySkin on each of them when
 * the skin changes.
 */
package unnamed;

/** A screen whose views follow the skin. */
public interface Skinnable {
    void applySkin();
}
