package quavarel;

import java.util.Locale;

import org.json.JSONObject;

/**
 * A place as the engine sends it: address parts, the distance from the position it was searched
 * around, and its point in the engine's integer Mercator coordinates.
 */
public class Place {
    public final String name;
    public final String poi;
    public final String street;
    public final String houseNumber;
    public final String city;
    public final int distance;
    public final int pixelX;
    public final int pixelY;
    /**
     * The JSON it came from, handed back unchanged when the place goes into a request.
     */
    final JSONObject json;

    public static class ObjectPair<A, B> {
        public final A first;
        public final B second;

        public ObjectPair(A first, B second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * The engine's points are spherical Mercator with the whole world 2^32 units wide, 0/0 at
     * longitude 0 on the equator, y growing to the north.
     */
    public static class CoordinateProjection {
        private static final double WORLD = 4294967296.0;

        /**
         * Latitude first, then longitude, in degrees. Example: (2^30, 0) gives 0.0/90.0.
         */
        public static ObjectPair<Double, Double> fromMercator(int x, int y) {
            double lon = x * 360.0 / WORLD;
            double lat = Math.toDegrees(Math.atan(Math.sinh(y * 2 * Math.PI / WORLD)));
            return new ObjectPair<>(lat, lon);
        }
    }

    private Place(JSONObject place) {
        this.json = place;
        this.name = ApiConstants.optText(place, "name");
        this.poi = ApiConstants.optText(place, "poi");
        this.street = ApiConstants.optText(place, "street");
        this.houseNumber = ApiConstants.optText(place, "house_number");
        this.city = ApiConstants.optText(place, "city");
        this.distance = place.optInt("distance");
        JSONObject pt = place.optJSONObject("pt");
        this.pixelX = pt != null ? pt.optInt("x") : 0;
        this.pixelY = pt != null ? pt.optInt("y") : 0;
    }

    /**
     * Null input gives null.
     */
    public static Place fromJson(JSONObject place) {
        return place == null ? null : new Place(place);
    }

    /**
     * Degrees with the hemisphere first: latitude 1 gives N/S, 0 gives E/W. Example: (-15.5, 0)
     * gives "W15.50000".
     */
    public static String formatCoordinate(double degrees, int latitude) {
        char hemisphere = latitude == 1 ? (degrees < 0 ? 'S' : 'N') : (degrees < 0 ? 'W' : 'E');
        return String.format(Locale.US, "%c%.5f", hemisphere, Math.abs(degrees));
    }
}
