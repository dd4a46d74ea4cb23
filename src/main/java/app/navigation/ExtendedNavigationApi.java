/*
 * Adds to NavigationApi one generic command call that fills a reply buffer.
 */
package app.navigation;

import app.taltevio.DataBuffer;

public interface ExtendedNavigationApi extends NavigationApi {
    int handleGenericCommand(short dataSize, byte[] data, short[] replySize, DataBuffer reply);
}
