package navtypes;

/**
 * The navigation API calls of the head unit; a call's opcode on the wire is its ordinal.
 */
public enum NaviApiCommand {
    eDummy,
    eSTARTGUIDANCE,
    eSTOPGUIDANCE,
    eSTOPGUIDANCEUPDATE,
    eGETMANEUVERLIST,
    eGETMANEUVERLISTELEMENTS,
    eSEARCHDESTINATION,
    eGETPOILIST,
    eSETDESTINATION,
    eGETSAVEDDESTINATIONS,
    eSETSAVEDDESTINATION,
    eSetSavedViaPoint,
    eGETROUTEPREFERENCE,
    eSETROUTEPREFERENCE,
    eSHOWROUTEPREVIEW,
    eSTARTMAPUPDATE,
    eSTOPMAPUPDATE,
    eAckForMapFrame,
    eMAPZOOM,
    eEnableTBTVoicePrompt,
    eRequestPCMAudio,
    eSetDataConfiguration,
    eauthenticateClient,
    eVersionInfo,
    eGenericApi
}
