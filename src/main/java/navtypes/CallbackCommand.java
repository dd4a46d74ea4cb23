package navtypes;

/**
 * The packets the app sends the head unit unasked; a packet's opcode on the wire is its ordinal.
 */
public enum CallbackCommand {
    eUPDATEMAP,
    eUPDATEROUTEGUIDANCE,
    eUpdateGPSStatus,
    eUpdateAudioPrompt,
    eUpdateAuthResult,
    ePostGenericNotification
}
