/*
 * Sequence with no elements: iterator gives a shared empty iterator and drop returns the single
 * INSTANCE whatever the count.
 */
package app.sequence;

import java.util.Iterator;

import collections.Iterators;

final class EmptySequence implements Sequence, DroppableSequence {
   public static final EmptySequence INSTANCE = new EmptySequence();

   @Override
   public EmptySequence drop(int count) {
      return INSTANCE;
   }

   @Override
   public Iterator iterator() {
      return Iterators.EMPTY;
   }

   private EmptySequence() {
   }
}
