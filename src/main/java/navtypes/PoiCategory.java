package navtypes;

/**
 * The POI categories the head unit asks for; its index on the wire is the ordinal.
 */
public enum PoiCategory {
    ePOI_AIRPORTS,
    ePOI_ATMS,
    ePOI_BANKS,
    ePOI_BUS_STOPS,
    ePOI_CAFE_AND_BAR,
    ePOI_CINEMA,
    ePOI_CLINICS,
    ePOI_COURIER_SERVICES,
    ePOI_EDUCATIONAL_INSTITUTES,
    ePOI_FUEL_STATIONS,
    ePOI_HOSPITALS,
    ePOI_HOTELS,
    ePOI_MUSEUMS,
    ePOI_PARKING,
    ePOI_PHARMACY,
    ePOI_PLACES_OF_WORSHIP,
    ePOI_POLICE_STATIONS,
    ePOI_POST_OFFICES,
    ePOI_RESTAURANTS,
    ePOI_SERVICE_STATIONS,
    ePOI_SHOPPING_MALLS,
    ePOI_TATA_DEALERSHIP,
    ePOI_TAXI_STAND,
    ePOI_TRAIN_STATIONS
}
