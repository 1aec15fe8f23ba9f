/*
 * Constant names for stored preferences: the store name, plus keys for phone, push registration,
 * version, badge, login type, auto-login, saved manager id, selected child, banner display and
 * push settings.
 */
package com.pelmera.ybmengloo.vals;

public interface PreferencesValues {

    /**
     * YBMEnglooPreference passes this as the name when it creates its Preference object.
     */
    String PREFERENCES_NAME = "login";

    String PHONE_NUMBER_KEY = "phone_number";
    String PHONE_MASKING_NUMBER_KEY = "phone_masking_number";
    String PUSH_REG_ID_KEY  = "push_reg_id";
    String MARKET_VERSION   = "market_version";
    String BADGE_COUNT_KEY  = "badge_count";

    String LOGIN_TYPE_KEY   = "login_type";
    String PARENT_AUTO_KEY  = "parent_auto_login";
    String MANAGER_AUTO_KEY = "manager_auto_login";
    String MANAGER_ID_KEY       = "manager_id_save";
    String SELECT_CHILD_ID_KEY    = "child_id_key";
    String SELECT_CHILD_NAME_KEY = "child_name_key";

    String BANNER_SHOW_KEY   = "banner_show";

    /**
     * Each key string matches the name of a push_ field in InfoSingleton.
     */
    String PUSH_1_KEY    = "push_student_inout";
    String PUSH_2_KEY    = "push_parent_notify";
    String PUSH_3_KEY    = "push_event";
    String PUSH_4_KEY    = "push_notice";
    String PUSH_5_KEY    = "push_report";
}
