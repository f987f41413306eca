/*
 * Maps the names SDK code reads to the app's string, boolean and colour resource ids, grouped by
 * kind in nested classes. Several fields in different groups point to the same resource, so
 * changing that resource affects all of them.
 */
package com.zendelix.resources;

/**
 * The SDK's names for the app's resources: sync authorities, preference keys, feature switches,
 * colours and texts.
 */
public final class AppResourceIds {

    /**
     * Sync authorities, account data, tour tags and sync error messages, used as string resource
     * ids for getString.
     */
    public static final class Strings {
        /**
         * Same resource as StringResourceIds.SECONDARY_AUTHORITY.
         */
        public static final int APP_AUTHORITY = R.string.sync_authority_app;
        /**
         * Same resource as StringResourceIds.COMMUNITY_AUTHORITY.
         */
        public static final int COMMUNITY_AUTHORITY = R.string.sync_authority_community;
        public static final int copied = R.string.copied_to_clipboard;
        public static final int LOOP_TOUR = R.string.tag_loop_tour;
        public static final int ONE_WAY_TOUR = R.string.tag_one_way_tour;
        public static final int accountName = R.string.sync_account_name;
        public static final int accountType = R.string.sync_account_type;
        public static final int noManualAccountMessage = R.string.sync_no_manual_account;
        public static final int notLoggedInMessage = R.string.sync_error_not_logged_in;
        public static final int networkAvailableMessage = R.string.sync_error_network;
        public static final int networkUnavailableMessage = R.string.sync_error_no_network;
        public static final int syncCancelledMessage = R.string.sync_error_cancelled;
        public static final int unknownErrorMessage = R.string.sync_error_unknown;
    }

    /**
     * Ids of the string resources named basket_title_*.
     */
    public static final class string {
        public static final int BASKET_DEFAULT = R.string.basket_title_default;
        public static final int BASKET_PLANNED = R.string.basket_title_planned;
        public static final int BASKET_DONE = R.string.basket_title_done;
        public static final int BASKET_MY_MAP = R.string.basket_title_my_map;
        public static final int BASKET_RECENTLY_VIEWED = R.string.basket_title_recently_viewed;
    }

    /**
     * Mostly ids of strings whose text is used as a key for stored values, not shown to users; the
     * key text comes from getString on the id.
     */
    public static final class StringResourceIds {
        /**
         * Also held as Strings.COMMUNITY_AUTHORITY; both read the same resource.
         */
        public static final int COMMUNITY_AUTHORITY = R.string.sync_authority_community;
        public static final int SECONDARY_AUTHORITY = R.string.sync_authority_app;
        public static final int CMS_ACTIVE_LOGON_ORGANIZATION_KEY = R.string.sync_key_cms_active_logon_organization;
        /**
         * The FOREIGN_* keys each name one cache, one per content kind, from tours and tracks to
         * images.
         */
        public static final int FOREIGN_TOURS_TRACKS_ID_CACHE_KEY = R.string.sync_key_foreign_tours_tracks_ids;
        public static final int FOREIGN_BASKETS_ID_CACHE_KEY = R.string.sync_key_foreign_baskets_ids;
        public static final int FOREIGN_CONDITIONS_ID_CACHE_KEY = R.string.sync_key_foreign_conditions_ids;
        public static final int FOREIGN_POIS_ID_CACHE_KEY = R.string.sync_key_foreign_pois_ids;
        public static final int FOREIGN_GASTROS_ID_CACHE_KEY = R.string.sync_key_foreign_gastros_ids;
        public static final int FOREIGN_FACILITIES_ID_CACHE_KEY = R.string.sync_key_foreign_facilities_ids;
        public static final int FOREIGN_TASKS_ID_CACHE_KEY = R.string.sync_key_foreign_tasks_ids;
        public static final int FOREIGN_IMAGES_ID_CACHE_KEY = R.string.sync_key_foreign_images_ids;
        /**
         * Preference keys for two general app settings, the image sync over mobile data and the
         * sync debug log.
         */
        public static final int SYNC_IMAGES_WITH_MOBILE_DATA_KEY = R.string.preference_key_app_general_mobile_data_sync_images;
        public static final int WRITE_SYNC_LOG_TO_FILE_KEY = R.string.preference_key_app_general_activate_sync_debug;
        public static final int userAgentName = R.string.sdk_user_agent_name;
        public static final int languageCode = R.string.app__system_language_code;
        /**
         * The developer settings group has a switch key, a server key, a default value and four
         * named server values, plus a key for the host of the "other" choice.
         */
        public static final int developerSettingsEnabledKey = R.string.preference_key_app_developer_mode_active;
        public static final int developerApiServerKey = R.string.preference_key_app_developer_api_server;
        public static final int developerApiServerDefault = R.string.preference_value_app_developer_api_server_default;
        public static final int developerApiServerProduction = R.string.preference_value_app_developer_api_server_production;
        public static final int developerApiServerApproval = R.string.preference_value_app_developer_api_server_approval;
        public static final int developerApiServerDevelopment = R.string.preference_value_app_developer_api_server_development;
        public static final int developerApiServerOther = R.string.preference_value_app_developer_api_server_other;
        public static final int developerApiServerOtherUrlKey = R.string.preference_key_app_developer_api_server_other_hostname;
    }

    /**
     * Boolean resource ids, read with Resources.getBoolean, so the values live in the resources
     * rather than here.
     */
    public static final class BooleanResourceIds {
        /**
         * The same resource as Bool.syncEnabled.
         */
        public static final int syncEnabled = R.bool.sync_enabled;
        public static final int syncRequiresOrganization = R.bool.sync_requires_organization;
        public static final int enforceLogonOrganization = R.bool.sync_enforce_logon_organization;
        public static final int AUTO_LOGIN_ENABLED = R.bool.sync_auto_login_enabled;
        public static final int SYNC_OFFLINE_MAPS = R.bool.sync_offline_maps;
        public static final int foreignContentEnabled = R.bool.sync_foreign_content_enabled;
        public static final int facilitiesSyncEnabled = R.bool.sync_facilities_enabled;
        public static final int preserveWorkflowState = R.bool.sync_preserve_workflow_state;
        public static final int WORKFLOW_ENABLED = R.bool.sync_workflow_enabled;
        public static final int WORKFLOW_STATE_NEW_OVERRIDE = R.bool.sync_workflow_state_new_override;
    }

    public static final class BoolResourceIds {
        public static final int partnerAccount = R.bool.sdk_partner_account;
    }

    /**
     * Holds a second name for the sync_enabled flag.
     */
    public static final class Bool {
        public static final int syncEnabled = R.bool.sync_enabled;
    }

    /**
     * Colour ids: five numbered levels, one for an unknown level and one for extra text; there is
     * no level 0.
     */
    public static final class Colors {
        public static final int ADDITIONAL_TEXT = R.color.avalanche_additional_text;
        public static final int LEVEL_1 = R.color.avalanche_level_1;
        public static final int LEVEL_2 = R.color.avalanche_level_2;
        public static final int LEVEL_3 = R.color.avalanche_level_3;
        public static final int LEVEL_4 = R.color.avalanche_level_4;
        public static final int LEVEL_5 = R.color.avalanche_level_5;
        public static final int LEVEL_UNKNOWN = R.color.avalanche_level_unknown;
    }
}
