/*
 * A growable array of object slots. Reads past the end return null. Writes past the end copy every
 * entry into a larger array and publish it through the volatile field, so readers see either the
 * old array or the new one.
 */
package app.internal;

import java.util.concurrent.atomic.AtomicReferenceArray;

import app.ranges.RangeMath;

public final class AudioController {

  private volatile AtomicReferenceArray array;

  public AudioController(int initialCapacity) {
    this.array = new AtomicReferenceArray(initialCapacity);
  }

  public final int size() {
    return this.array.length();
  }

  public final Object get(int index) {
    AtomicReferenceArray current = this.array;
    // A negative index is not caught here, so AtomicReferenceArray.get throws
    // IndexOutOfBoundsException.
    return index < current.length() ? current.get(index) : null;
  }

  public final void set(int index, Object element) {
    AtomicReferenceArray current = this.array;
    int oldSize = current.length();
    if (index < oldSize) {
      current.set(index, element);
    } else {
      // The capacity comes from RangeMath.atLeast applied to index + 1 and twice the old size. Old
      // entries are copied before the new element is stored.
      AtomicReferenceArray copy = new AtomicReferenceArray(RangeMath.atLeast(index + 1, oldSize * 2));
      for (int i = 0; i < oldSize; i++) {
        copy.set(i, current.get(i));
      }
      copy.set(index, element);
      this.array = copy;
    }
  }
}
