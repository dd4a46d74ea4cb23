/*
 * Adapts a Random supplied by a subclass to NumberSource, drawing full-range ints.
 */
package app.random;

import java.util.Random;

public abstract class RandomIntSource extends NumberSource {
    public abstract Random getRandom();

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }
}
