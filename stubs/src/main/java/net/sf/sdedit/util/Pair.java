/** Stand-in for the sdedit library's pair (not served by a registry): only what this module uses. */
package net.sf.sdedit.util;

/**
 * Two values.
 *
 * @param <A> the first value's type
 * @param <B> the second value's type
 */
public class Pair<A, B> {

    private final A _first;
    private final B _second;

    /**
     * @param inFirst the first value
     * @param inSecond the second value
     */
    public Pair(final A inFirst, final B inSecond) {
        _first = inFirst;
        _second = inSecond;
    }

    /**
     * @return the first value
     */
    public A getFirst() {
        return _first;
    }

    /**
     * @return the second value
     */
    public B getSecond() {
        return _second;
    }
}
