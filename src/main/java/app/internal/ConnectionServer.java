/*
 * A factory contract. Its priority ranks it against other factories, it builds a MainDispatcher
 * from the full factory list, and it supplies an error hint.
 */
package app.internal;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import app.dispatch.MainDispatcher;

public interface ConnectionServer {

  int getLoadPriority();

  MainDispatcher createDispatcher(List allFactories) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;

  String hintOnError();

}
