/*
 * Holds an array of Slot objects that subclasses read through getSlots.
 */
package app.state;

public abstract class ArrayHolder {
    protected final Slot[] getSlots() {
        return this.slots;
    }

    private Slot[] slots;
}
