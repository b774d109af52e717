/*
 * Names one private shared-preferences file and the keys stored in it. The other classes shown
 * here open that file through POSTMAN_PREF_FILE and read or write values under these keys and
 * under keys of their own, so all these settings and counters live in one store.
 */
package com.ralvalix.apps.messageclient.postman;

public class PostmanSharedPreference {
    /**
     * Every getSharedPreferences call in these classes passes this name with MODE_PRIVATE, so the
     * tone URI, the welcome flag and all the message counters end up in the same file.
     */
    public final static String POSTMAN_PREF_FILE = "postman-pref-file";

    /**
     * StorageSettings reads this value as a string and parses it to an int.
     */
    public static final String MESSAGE_DURATION_PREF = "message_duration_pref_key";
    public static final String SMART_NOTIFICATION_DURATION_PREF = "smart_notification_duration_pref_key";
    public static final String MESSAGE_LIMIT_PREF = "message_limit_pref_key";
    /**
     * WelcomeScreenHelper stores a boolean under this key.
     */
    public static final String SHOW_WELCOME_SCREEN = "SHOW_WELCOME_SCREEN";
    public static final String FORCE_RESET_POSTMAN_ALARM = "force_reset_postman_alarm";
    public static final String NUMBER_OF_DAYS_TO_ASK_FOR_RATING = "number_of_days_to_ask_for_rating";
    public static final String FORCE_RESET_POSTMAN_SERVICE_HEALTH_ALARM = "force_reset_postman_service_health_alarm";
    public static final String POSTMAN_UPGRADE_LAST_CHECKED = "POSTMAN_UPGRADE_LAST_CHECKED";
    public static final String UPGRADE_MESSAGE_SUCCESSFUL_SHOWN = "UPGRADE_MESSAGE_SUCCESSFUL_SHOWN";
    public static final String FORCE_RESET_POSTMAN_DEFAULT_APP_CHECK_ALARM = "force_reset_postman_default_app_check_alarm";
    public static final String FORCE_RESET_POSTMAN_NOTIFICATION_ALARM = "force_reset_postman_notification_alarm";
    public static final String FORCE_RESET_POSTMAN_OLD_MESSAGE_CLEANUP_ALARM = "force_reset_postman_old_message_cleanup_alarm";
}
