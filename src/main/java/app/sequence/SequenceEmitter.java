/*
 * Pushes values into a continuation-based consumer. collect walks a sequence's iterator through
 * emitAll; if emitting suspended, it returns the suspension marker so the caller suspends too,
 * otherwise it returns the unit value.
 */
package app.sequence;

import java.util.Iterator;

import core.UnitValue;
import coroutines.Continuation;
import intrinsics.CoroutineIntrinsics;

public abstract class SequenceEmitter {

   public abstract Object emit(Object value, Continuation continuation);

   public final Object collect(Sequence sequence, Continuation continuation) {
      Object result = this.emitAll(sequence.iterator(), continuation);
      // the suspension marker is passed through, any other result means emitting finished
      return result == CoroutineIntrinsics.suspendedMarker() ? result : UnitValue.INSTANCE;
   }

   public abstract Object emitAll(Iterator iterator, Continuation continuation);
}
