package navtypes;

/**
 * Maneuver icons of the head unit; the ordinal goes on the wire. Older units know only a prefix:
 * software 1.0 the types before eDestinationReached, 1.2 those before eBearLeft.
 */
public enum ManeuverType {
    eDummy,
    eContinueStraight,
    eTurnLeft,
    eTurnRight,
    eSharpLeft,
    eSharpRight,
    eTakeUTurn,
    eRoundAbout,
    eDestinationApproaching,
    eExpresswayExitOnLeft,
    eDestinationReached,
    eRouteCanceled,
    eBearLeft,
    eBearRight,
    eHighwayEnterLeft,
    eHighwayEnterRight,
    eExpresswayExitOnRight,
    eHeadNorth,
    eHeadNorthEast,
    eHeadEast,
    eHeadSouthEast,
    eHeadSouth,
    eHeadSouthWest,
    eHeadWest,
    eHeadNorthWest,
    ENUMMANEUVERTYPE_UNKNOWN
}
