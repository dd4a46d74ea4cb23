/*
 * Turns dispatcher-creation failures into exceptions. With debugMode false, missingDispatcher
 * never returns: a null cause becomes an IllegalStateException, and any other cause is rethrown
 * unchanged.
 */
package app.internal;

import java.util.List;

import app.dispatch.MainDispatcher;
import app.lang.UnreachableCodeException;

public abstract class ConnectionManager {
  private static final boolean debugMode = false;

  static final MissingDispatcher missingDispatcher(Throwable cause, String hintOnError) {
    if (debugMode) {
      return new MissingDispatcher(cause, hintOnError);
    } else if (cause == null) {
      throwMissingMain();
      // throwMissingMain always throws, so this line is never reached; it only ends the branch for
      // the compiler.
      throw new UnreachableCodeException();
    } else {
      // The type parameter is inferred as RuntimeException, so a checked cause passes through
      // without being declared or wrapped.
      throw ConnectionManager.<RuntimeException>rethrow(cause);
    }
  }

  public static final boolean isMissingDispatcher(MainDispatcher dispatcher) {
    return dispatcher.getEffectiveDispatcher() instanceof MissingDispatcher;
  }

  public static final Void throwMissingMain() {
    throw new IllegalStateException(
      "Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
  }

  public static final MainDispatcher tryCreateDispatcher(ConnectionServer factory, List allFactories) {
    try {
      return factory.createDispatcher(allFactories);
    } catch (Throwable e) {
      // Any Throwable from creation, including the checked reflection exceptions, is passed on
      // with the factory's own hint.
      return missingDispatcher(e, factory.hintOnError());
    }
  }

  // throws a checked throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
