package app.navigation;

import navtypes.Maneuver;
import navtypes.ParamBlock;
import navtypes.PoiCategory;

import java.util.ArrayList;

/**
 * Every call returns an int. Any other data can only come back through the array and list
 * arguments, which the caller passes by reference.
 */
public interface NavigationApi {
    int EnableTBTVoicePrompt(int enable);

    int GetManeuverList(int[] result, ArrayList<Maneuver> maneuvers);

    int GetManeuverListElements(int first, int second, int[] result, int[] values, ArrayList<Maneuver> elements);

    int GetPOIList(PoiCategory poiCategory, int value, short first, short second, short third, short[] firstValues, short[] secondValues, short[] thirdValues, ArrayList<String> pois);

    int GetRoutePreference(int[] result);

    int GetSavedDestinations(short first, short second, short third, short[] firstValues, short[] secondValues, short[] thirdValues, ArrayList<String> destinations);

    int MapZoom(byte zoom);

    int RequestPCMAudio(byte request);

    int SearchDestination(ParamBlock paramBlock, short[] firstValues, short[] secondValues, ArrayList<String> results);

    int SetDataConfiguration(int first, int second, int third);

    int SetDestination(short first, short second);

    int SetRoutePreference(int preference);

    int SetSavedDestination(short first, short second);

    int SetSavedViaPoint(short first, short second);

    int ShowRoutePreview(byte show);

    int StartGuidance(short first, short second);

    int StartMapUpdate(short first, short second, short third, short fourth, short fifth);

    int StopGuidance();

    int StopGuidanceUpdate();

    int StopMapUpdate();

    int authenticateClient(String str, int[] result);
}
