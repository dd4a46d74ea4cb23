/*
 * Holds two public mutable short values; the no-argument constructor leaves both zero.
 */
package app.taltevio;

public class ShortPair {

    public short first;
    public short second;

    public ShortPair(short first, short second)
    {
        this.first= first;
        this.second= second;
    }

    public ShortPair() {

    }
}
