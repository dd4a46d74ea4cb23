/*
 * Publishes nineteen string resource ids from R, covering service configuration values,
 * notification channel texts and settings keys.
 */
package hr.zalritro.arthur.common;

/**
 * Each field copies a generated string id at class initialization. Fields are not final, so an
 * assignment anywhere replaces the id for every reader.
 */
public abstract class ResourceIdsJ {
    public static int google_app_id = R.string.google_app_id;
    public static int google_api_key = R.string.google_api_key;
    public static int google_crash_reporting_api_key = R.string.google_crash_reporting_api_key;
    public static int google_oauth_web_client_id = R.string.google_oauth_web_client_id;
    public static int google_storage_bucket = R.string.google_storage_bucket;
    public static int huawei_app_id = R.string.huawei_app_id;
    /**
     * Channel description and name ids pair up by suffix, navstart, navstop and remote_access, one
     * of each per channel.
     */
    public static int notification_channel_description_navstart = R.string.notification_channel_description_navstart;
    public static int notification_channel_description_navstop = R.string.notification_channel_description_navstop;
    public static int notification_channel_description_remote_access = R.string.notification_channel_description_remote_access;
    public static int notification_channel_name_navstart = R.string.notification_channel_name_navstart;
    public static int notification_channel_name_navstop = R.string.notification_channel_name_navstop;
    public static int notification_channel_name_remote_access = R.string.notification_channel_name_remote_access;
    public static int project_id = R.string.project_id;
    public static int gcm_sender_id = R.string.gcm_sender_id;
    /**
     * strSettingsKey is its own string id, separate from the suffixed settings-key ids that follow
     * it.
     */
    public static int strSettingsKey = R.string.strSettingsKey;
    public static int strSettingsKey_clickPressedEffects = R.string.strSettingsKey_clickPressedEffects;
    public static int strSettingsKey_dontUnlockOnOpen = R.string.strSettingsKey_dontUnlockOnOpen;
    public static int strSettingsKey_screenOffEffects = R.string.strSettingsKey_screenOffEffects;
    public static int strSettingsKey_silentSessionsKey = R.string.strSettingsKey_silentSessionsKey;
}
