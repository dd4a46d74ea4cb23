/*
 * Builds a ConnectionManager from a Context and two Config objects, each obtained from its own
 * Supplier. get() reads all three suppliers on every call and hands the values to the static
 * createConnectionManager, so each call constructs a new manager. The static create method only
 * wraps the constructor.
 */
package app.factory;

import android.content.Context;

import config.Config;
import provider.Provider;
import supplier.Supplier;

public final class TransportFactory implements Provider {

    private final Supplier contextProvider;
    private final Supplier configProvider;
    private final Supplier settingsProvider;

    public TransportFactory(final Supplier context, final Supplier config, final Supplier settings) {
        this.contextProvider = context;
        this.configProvider = config;
        this.settingsProvider = settings;
    }

    @Override
    public ConnectionManager get() {
        // The config and settings suppliers are both cast to Config. If either returns another
        // type, this throws ClassCastException before any ConnectionManager is built.
        return createConnectionManager((Context) this.contextProvider.get(), (Config) this.configProvider.get(),
                (Config) this.settingsProvider.get());
    }

    public static TransportFactory create(final Supplier contextProvider, final Supplier configProvider,
                                          final Supplier settingsProvider) {
        return new TransportFactory(contextProvider, configProvider, settingsProvider);
    }

    public static ConnectionManager createConnectionManager(final Context context, final Config config,
                                                            final Config settings) {
        return new ConnectionManager(context, config, settings);
    }
}
