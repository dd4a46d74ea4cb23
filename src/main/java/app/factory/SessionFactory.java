/*
 * Builds an AudioController from an Android Context and a session object, each obtained from its
 * own Supplier. get() reads both suppliers on every call and passes the results to the static
 * createAudioController, so each call yields a new controller.
 */
package app.factory;

import android.content.Context;

import provider.Provider;
import supplier.Supplier;

public final class SessionFactory implements Provider {

    private final Supplier contextProvider;
    private final Supplier sessionProvider;

    public SessionFactory(final Supplier context, final Supplier session) {
        this.contextProvider = context;
        this.sessionProvider = session;
    }

    @Override
    public AudioController get() {
        return createAudioController((Context) this.contextProvider.get(), this.sessionProvider.get());
    }

    public static SessionFactory create(final Supplier contextProvider, final Supplier sessionProvider) {
        return new SessionFactory(contextProvider, sessionProvider);
    }

    public static AudioController createAudioController(final Context context, final Object session) {
        // The session is cast to ConnectionManager here, so a supplier returning any other type
        // throws ClassCastException.
        return new AudioController(context, (ConnectionManager) session);
    }
}
