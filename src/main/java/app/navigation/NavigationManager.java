/*
 * Keeps a single NavigationManager that getInstance creates on its first call and returns on every
 * later call; fetchAuthData only delegates to AuthDataFetcher.
 */
package app.navigation;

import app.taltevio.AuthData;
import app.taltevio.AuthDataFetcher;

public class NavigationManager extends AuthDataFetcher {
    private static NavigationManager instance;

    private NavigationManager() {}

    public static NavigationManager getInstance() {
        if (instance == null) {
            instance = new NavigationManager();
        }

        return instance;
    }

    @Override
    public AuthData fetchAuthData() {
        return super.fetchAuthData();
    }
}
