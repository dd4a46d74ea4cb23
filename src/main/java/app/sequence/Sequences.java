/*
 * Gathers sequence helpers behind one static entry point: every method passes its arguments
 * unchanged to SequenceBuilders, SequenceGenerators or SequenceOperations and returns that result.
 */
package app.sequence;

import java.util.Iterator;
import java.util.List;

import functions.BuilderFunction;
import functions.UnaryFunction;

public abstract class Sequences extends SequenceOperations {

  /**
   * Builds the sequence from a builder function through SequenceBuilders, unlike the seed overload
   * below.
   */
  public static Sequence generateSequence(BuilderFunction nextFunction) {
    return SequenceBuilders.build(nextFunction);
  }

  public static Sequence asSequence(Iterator iterator) {
    return SequenceGenerators.asSequence(iterator);
  }

  /**
   * Produces the sequence from a starting value and a step function through SequenceGenerators.
   */
  public static Sequence generateSequence(Object seed, UnaryFunction nextFunction) {
    return SequenceGenerators.generateSequence(seed, nextFunction);
  }

  public static Iterable asIterable(Sequence sequence) {
    // Qualifying the call targets SequenceOperations; an unqualified call with this same signature
    // would resolve to this method and recurse.
    return SequenceOperations.asIterable(sequence);
  }

  public static Sequence drop(Sequence sequence, int n) {
    return SequenceOperations.drop(sequence, n);
  }

  public static Object first(Sequence sequence) {
    return SequenceOperations.first(sequence);
  }

  /**
   * All nine arguments, mask and marker included, go through unchanged.
   */
  public static String joinToString(
      Sequence sequence,
      CharSequence separator,
      CharSequence prefix,
      CharSequence postfix,
      int limit,
      CharSequence truncated,
      UnaryFunction transform,
      int mask,
      Object marker) {
    return SequenceOperations.joinToString(
        sequence,
        separator,
        prefix,
        postfix,
        limit,
        truncated,
        transform,
        mask,
        marker);
  }

  public static Sequence filter(Sequence sequence, UnaryFunction predicate) {
    return SequenceOperations.filter(sequence, predicate);
  }

  public static Sequence filterNot(Sequence sequence, UnaryFunction predicate) {
    return SequenceOperations.filterNot(sequence, predicate);
  }

  public static List toList(Sequence sequence) {
    return SequenceOperations.toList(sequence);
  }
}
