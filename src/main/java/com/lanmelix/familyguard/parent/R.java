package com.lanmelix.familyguard.parent;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int back = 2131689510;
        public static int cancel = 2131689538;
        public static int error_generic = 2131689575;
        public static int error_with_message = 2131689576;
        public static int ok = 2131689732;
        public static int app_info_close = 2131689502;
        public static int app_info_min_age = 2131689503;
        public static int app_info_min_age_value = 2131689504;
        public static int app_info_store = 2131689505;
        public static int app_info_title = 2131689506;
        public static int app_info_unknown = 2131689507;
        public static int app_info_used = 2131689508;
        public static int app_name = 2131689509;
        public static int biometric_subtitle = 2131689516;
        public static int biometric_title = 2131689517;
        public static int biometric_unavailable = 2131689518;
        public static int biometric_use_password = 2131689519;
        public static int brand_name = 2131689520;
        public static int child_detail_devices = 2131689539;
        public static int child_detail_extra_time_requests = 2131689540;
        public static int child_detail_limits = 2131689541;
        public static int child_detail_no_devices = 2131689542;
        public static int child_detail_no_limits = 2131689543;
        public static int child_detail_no_usage = 2131689544;
        public static int child_detail_open_geofences = 2131689545;
        public static int child_detail_open_location = 2131689546;
        public static int child_detail_usage = 2131689547;
        public static int geofences_delete = 2131689606;
        public static int geofences_editor_center_marker = 2131689607;
        public static int geofences_editor_hint = 2131689608;
        public static int geofences_editor_name_label = 2131689609;
        public static int geofences_editor_radius_label = 2131689610;
        public static int geofences_editor_save = 2131689611;
        public static int geofences_editor_saving = 2131689612;
        public static int geofences_editor_title = 2131689613;
        public static int geofences_empty = 2131689614;
        public static int geofences_inactive = 2131689615;
        public static int geofences_new = 2131689616;
        public static int geofences_radius_format = 2131689617;
        public static int geofences_title = 2131689618;
        public static int home_add_device = 2131689620;
        public static int home_children = 2131689621;
        public static int home_empty = 2131689622;
        public static int limits_add_rule = 2131689625;
        public static int limits_allowed_end = 2131689626;
        public static int limits_allowed_start = 2131689627;
        public static int limits_app_name = 2131689628;
        public static int limits_blocked = 2131689629;
        public static int limits_daily_limit_minutes = 2131689630;
        public static int limits_delete = 2131689631;
        public static int limits_delete_confirm = 2131689632;
        public static int limits_education_allowed = 2131689633;
        public static int limits_grant_extra = 2131689634;
        public static int limits_grant_extra_minutes = 2131689635;
        public static int limits_package_name = 2131689636;
        public static int limits_save = 2131689637;
        public static int loading_dots = 2131689638;
        public static int location_accuracy = 2131689639;
        public static int location_battery_suffix = 2131689640;
        public static int location_event_enter = 2131689641;
        public static int location_event_exit = 2131689642;
        public static int location_event_format = 2131689643;
        public static int location_event_unknown_zone = 2131689644;
        public static int location_last_marker_title = 2131689645;
        public static int location_last_measurement = 2131689646;
        public static int location_lat_lng = 2131689647;
        public static int location_no_data = 2131689648;
        public static int location_recent_geofence_events = 2131689649;
        public static int location_title = 2131689650;
        public static int login_access_code_hint = 2131689651;
        public static int login_access_code_tab = 2131689652;
        public static int login_button_default = 2131689653;
        public static int login_button_loading = 2131689654;
        public static int login_code_placeholder = 2131689655;
        public static int login_email = 2131689656;
        public static int login_error = 2131689657;
        public static int login_password = 2131689658;
        public static int login_password_tab = 2131689659;
        public static int login_submit = 2131689660;
        public static int login_tab_email_password = 2131689661;
        public static int login_title = 2131689662;
        public static int notifications_clear = 2131689728;
        public static int notifications_empty = 2131689729;
        public static int notifications_title = 2131689730;
        public static int pair_code_label = 2131689733;
        public static int pair_done = 2131689734;
        public static int pair_expires_in = 2131689735;
        public static int pair_generate_code = 2131689736;
        public static int pair_qr_hint = 2131689737;
        public static int pair_select_child = 2131689738;
        public static int pair_title = 2131689739;
        public static int quick_actions_education = 2131689741;
        public static int quick_actions_education_off = 2131689742;
        public static int quick_actions_extra_time = 2131689743;
        public static int quick_actions_lock = 2131689744;
        public static int quick_actions_unlock = 2131689745;
        public static int request_approve = 2131689748;
        public static int request_reject = 2131689749;
        public static int settings_account = 2131689759;
        public static int settings_biometric = 2131689760;
        public static int settings_biometric_summary = 2131689761;
        public static int settings_language = 2131689762;
        public static int settings_legal = 2131689763;
        public static int settings_logout = 2131689764;
        public static int settings_notifications = 2131689765;
        public static int settings_subscription = 2131689766;
        public static int settings_title = 2131689767;
        public static int subscription_choose_plan = 2131689774;
        public static int subscription_current_plan = 2131689775;
        public static int subscription_loading = 2131689776;
        public static int subscription_manage_play = 2131689777;
        public static int subscription_period_ends = 2131689778;
        public static int subscription_play_listing_missing = 2131689779;
        public static int subscription_purchase_monthly = 2131689780;
        public static int subscription_purchase_yearly = 2131689781;
        public static int subscription_status = 2131689782;
        public static int subscription_trial_remaining = 2131689783;
        public static int tab_home = 2131689786;
        public static int tab_settings = 2131689787;
        public static int usage_period_day = 2131689793;
        public static int usage_period_month = 2131689794;
        public static int usage_period_week = 2131689795;
        public static int usage_total = 2131689796;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886082;
        public static int network_security_config = 2131886083;
    }

    public static final class style {
        private style() {}
        public static int Theme_FamilyGuardParent = 2131755279;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230839;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }
}
