/*
 * Declares navigation operations that each return an int. Results come back through arrays and
 * lists the caller passes in: one-element int[] or short[] arrays stand in for output parameters,
 * since Java passes primitives by value, and ArrayLists collect maneuvers or address strings. The
 * paged list calls take a limit and an offset and report both the returned size and the remaining
 * count. The searches and list calls fill a short list reference, and the Set calls take a short
 * list reference together with an index.
 */
package app.navigation;

import navtypes.Maneuver;
import navtypes.ParamBlock;
import navtypes.PoiCategory;

import java.util.ArrayList;

public interface NavigationApi {
    int EnableTBTVoicePrompt(int enable);

    int GetManeuverList(int[] total, ArrayList<Maneuver> maneuvers);

    /**
     * maxItems and offset pick the page; outSize[0] and remaining[0] tell the caller how many
     * items came back and how many are still left.
     */
    int GetManeuverListElements(int maxItems, int offset, int[] outSize, int[] remaining, ArrayList<Maneuver> maneuvers);

    int GetPOIList(PoiCategory poiCategory, int keywordSize, short maxLimit, short flags, short offset, short[] listRef, short[] outSize, short[] remaining, ArrayList<String> addressList);

    int GetRoutePreference(int[] preference);

    int GetSavedDestinations(short maxLimit, short kind, short offset, short[] listRef, short[] outSize, short[] remaining, ArrayList<String> addressList);

    int MapZoom(byte zoom);

    int RequestPCMAudio(byte audioType);

    int SearchDestination(ParamBlock paramBlock, short[] listRef, short[] outSize, ArrayList<String> addressList);

    int SetDataConfiguration(int dataConfiguration, int textRule, int maxStringLength);

    int SetDestination(short listRef, short index);

    int SetRoutePreference(int preference);

    int SetSavedDestination(short listRef, short index);

    int SetSavedViaPoint(short listRef, short index);

    int ShowRoutePreview(byte show);

    int StartGuidance(short updateInterval, short updateFlags);

    int StartMapUpdate(short formatFlag, short contentFlag, short fps, short frameWidth, short frameHeight);

    int StopGuidance();

    int StopGuidanceUpdate();

    int StopMapUpdate();

    int authenticateClient(String vid, int[] authStatus);
}
