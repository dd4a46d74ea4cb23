package app.navigation;

import app.taltevio.DataBuffer;

/**
 * Adds handleGenericCommand, so implementers must provide every NavigationApi method as well.
 */
public interface ExtendedNavigationApi extends NavigationApi {
    int handleGenericCommand(short command, byte[] data, short[] result, DataBuffer dataBuffer);
}
