package hr.zalritro.arthur.common;

/**
 * Each field copies a generated string id at class initialization. Fields are not final, so an
 * assignment anywhere replaces the id for every reader. Letter suffixes follow declaration order
 * only.
 */
public abstract class ResourceIdsJ {
    public static int resourceIdA = R.string.google_app_id;
    public static int resourceIdB = R.string.google_api_key;
    public static int resourceIdC = R.string.google_crash_reporting_api_key;
    public static int resourceIdD = R.string.google_oauth_web_client_id;
    public static int resourceIdE = R.string.google_storage_bucket;
    public static int resourceIdF = R.string.huawei_app_id;
    public static int resourceIdG = R.string.notification_channel_description_navstart;
    public static int resourceIdH = R.string.notification_channel_description_navstop;
    public static int resourceIdI = R.string.notification_channel_description_remote_access;
    public static int resourceIdJ = R.string.notification_channel_name_navstart;
    public static int resourceIdK = R.string.notification_channel_name_navstop;
    public static int resourceIdL = R.string.notification_channel_name_remote_access;
    public static int resourceIdM = R.string.project_id;
    public static int resourceIdN = R.string.gcm_sender_id;
    public static int resourceIdO = R.string.strSettingsKey;
    public static int resourceIdP = R.string.strSettingsKey_clickPressedEffects;
    public static int resourceIdQ = R.string.strSettingsKey_dontUnlockOnOpen;
    public static int resourceIdR = R.string.strSettingsKey_screenOffEffects;
    public static int resourceIdS = R.string.strSettingsKey_silentSessionsKey;
}
