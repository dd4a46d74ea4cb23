/*
 * Resolves one MainDispatcher during class initialization and exposes it as DISPATCHER. Factories
 * are gathered from FastLoader or ServiceLoader, and the one with the highest priority builds the
 * dispatcher. No factory, a null dispatcher or any thrown error goes to missingDispatcher, which
 * throws, so a failure surfaces while the class initializes.
 */
package app.internal;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import app.dispatch.MainDispatcher;
import app.sequence.IteratorSequences;

public final class HeadUnitConnection {
    public static final HeadUnitConnection INSTANCE;
    private static final boolean isFastServiceLoader;
    public static final MainDispatcher DISPATCHER;

    private final MainDispatcher loadDispatcher() {
        MainDispatcher dispatcher;
        try {
            List factories;
            if (isFastServiceLoader) {
                factories = FastLoader.INSTANCE.loadFactories();
            } else {
                // ServiceLoader searches with the class loader of ConnectionServer itself.
                factories = IteratorSequences.toList(IteratorSequences.fromIterator(
                        ServiceLoader.load(ConnectionServer.class, ConnectionServer.class.getClassLoader()).iterator()));
            }

            // pick the factory with the highest load priority
            Iterator iterator = factories.iterator();
            Object best;
            if (!iterator.hasNext()) {
                best = null;
            } else {
                best = iterator.next();
                if (iterator.hasNext()) {
                    int bestPriority = ((ConnectionServer) best).getLoadPriority();
                    do {
                        Object candidate = iterator.next();
                        int priority = ((ConnectionServer) candidate).getLoadPriority();
                        // The comparison is strict, so ties keep the earliest factory. For
                        // example, priorities 1, 3, 3 select the first factory with 3.
                        if (bestPriority < priority) {
                            best = candidate;
                            bestPriority = priority;
                        }
                    } while (iterator.hasNext());
                }
            }

            ConnectionServer factory = (ConnectionServer) best;
            if (factory == null) {
                dispatcher = null;
            } else {
                // The whole list is passed along, not just the chosen factory.
                dispatcher = ConnectionManager.tryCreateDispatcher(factory, factories);
            }
            if (dispatcher == null) {
                dispatcher = ConnectionManager.missingDispatcher(null, null);
            }
        } catch (Throwable e) {
            dispatcher = ConnectionManager.missingDispatcher(e, null);
        }
        return dispatcher;
    }

    static {

        INSTANCE = new HeadUnitConnection();
        // INSTANCE must be assigned and the flag set before loadDispatcher runs, because the call
        // needs INSTANCE and reads isFastServiceLoader.
        isFastServiceLoader = false;
        // the property is read, but its value is not used
        SystemProps.getBoolean("kotlinx.coroutines.fast.service.loader", true);
        DISPATCHER = INSTANCE.loadDispatcher();
    }

    private HeadUnitConnection() {}
}
