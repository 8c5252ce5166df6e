package com.seldabex.alerter;

public final class R {

    private R() {
    }

    public static final class array {
        public static int audio_tone_values = 2130903040;
        public static int audio_tones = 2130903041;
        public static int camera_types = 2130903042;
        public static int theme_entries = 2130903043;
        public static int theme_values = 2130903044;

        private array() {
        }
    }

    public static final class color {
        public static int background = 2131099677;
        public static int background_off_white = 2131099682;
        public static int black = 2131099683;
        public static int button_scan_background = 2131099696;
        public static int colorOnPrimary = 2131099703;
        public static int colorOnSecondary = 2131099704;
        public static int colorPrimary = 2131099705;
        public static int colorPrimaryVariant = 2131099706;
        public static int colorSecondary = 2131099707;
        public static int dark_blue = 2131099719;
        public static int dark_blue_border = 2131099720;
        public static int ic_launcher_background = 2131099769;
        public static int on_background = 2131100597;
        public static int on_primary = 2131100598;
        public static int on_surface = 2131100599;
        public static int policy_text = 2131100600;
        public static int primary = 2131100602;
        public static int purple_200 = 2131100611;
        public static int purple_500 = 2131100612;
        public static int purple_700 = 2131100613;
        public static int surface = 2131100620;
        public static int teal_200 = 2131100627;
        public static int teal_700 = 2131100628;
        public static int textDay = 2131100629;
        public static int textNight = 2131100630;
        public static int white = 2131100633;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int fab_margin = 2131165334;
        public static int nav_header_height = 2131166197;
        public static int nav_header_vertical_spacing = 2131166198;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int button_scan_bg = 2131230852;
        public static int card_outline = 2131230853;
        public static int fab_outer_border = 2131230879;
        public static int ic_ban_speed_camera_icon = 2131230884;
        public static int ic_baseline_info_24 = 2131230885;
        public static int ic_fixed_camera = 2131230896;
        public static int ic_home = 2131230897;
        public static int ic_launcher_background = 2131230899;
        public static int ic_launcher_foreground = 2131230900;
        public static int ic_launcher_playstore = 2131230901;
        public static int ic_menu_camera = 2131230905;
        public static int ic_menu_gallery = 2131230907;
        public static int ic_menu_slideshow = 2131230911;
        public static int ic_mobile_camera = 2131230912;
        public static int ic_my_location = 2131230918;
        public static int ic_other_camera = 2131230919;
        public static int ic_permissions = 2131230923;
        public static int ic_pro = 2131230924;
        public static int ic_settings = 2131230926;
        public static int ic_stat_notify = 2131230927;
        public static int ic_support = 2131230928;
        public static int rounded_button = 2131231016;
        public static int side_nav_bar = 2131231019;

        private drawable() {
        }
    }

    public static final class id {
        public static int alert_text = 2131296332;
        public static int alert_title = 2131296333;
        public static int app_bar_main = 2131296343;
        public static int bottomBar = 2131296363;
        public static int btnClosePolicy = 2131296373;
        public static int btnContact = 2131296374;
        public static int btnLocateMe = 2131296375;
        public static int btnPrivacy = 2131296376;
        public static int btnReportCamera = 2131296377;
        public static int btnShareApp = 2131296378;
        public static int btnTerms = 2131296379;
        public static int btnUpgrade = 2131296380;
        public static int btn_battery_opt = 2131296381;
        public static int btn_dismiss = 2131296382;
        public static int btn_enable_dnd = 2131296383;
        public static int btn_enable_notifications = 2131296384;
        public static int btn_info_audio = 2131296385;
        public static int btn_mute = 2131296386;
        public static int btn_open_nav = 2131296387;
        public static int btn_report_camera = 2131296388;
        public static int btn_start_detect = 2131296389;
        public static int btn_stop_detect = 2131296390;
        public static int btn_test_alert = 2131296391;
        public static int btn_test_audio = 2131296392;
        public static int btn_toggle_icon = 2131296393;
        public static int buttonBar = 2131296399;
        public static int cardNextCamera = 2131296404;
        public static int cardRoadLimit = 2131296405;
        public static int cardSpeedBox = 2131296406;
        public static int card_audio_output = 2131296407;
        public static int card_distance = 2131296408;
        public static int cb_battery_opt = 2131296410;
        public static int cb_dnd = 2131296411;
        public static int cb_notifications = 2131296412;
        public static int checkbox_bluetooth_audio = 2131296422;
        public static int checkbox_phone_speaker = 2131296423;
        public static int drawer_layout = 2131296478;
        public static int editNotes = 2131296485;
        public static int guideline = 2131296524;
        public static int imageView = 2131296543;
        public static int left_text = 2131296558;
        public static int mobile_navigation = 2131296597;
        public static int nav_graph = 2131296629;
        public static int nav_home = 2131296630;
        public static int nav_host_fragment_content_main = 2131296632;
        public static int nav_map = 2131296633;
        public static int nav_permissions = 2131296634;
        public static int nav_pro = 2131296635;
        public static int nav_support = 2131296636;
        public static int nav_view = 2131296637;
        public static int open_voice_vibe_btn = 2131296679;
        public static int paypalWebView = 2131296692;
        public static int policyRoot = 2131296696;
        public static int policyText = 2131296697;
        public static int scrollPolicy = 2131296729;
        public static int seek_distance = 2131296742;
        public static int seek_volume = 2131296743;
        public static int settings = 2131296749;
        public static int settings_container = 2131296750;
        public static int spinnerCameraType = 2131296771;
        public static int spinner_dropdown_item_text = 2131296772;
        public static int spinner_item_text = 2131296773;
        public static int supportHeader = 2131296795;
        public static int supportNote = 2131296796;
        public static int switchDetection = 2131296798;
        public static int textView = 2131296822;
        public static int toolbar = 2131296837;
        public static int tvDriverSpeed = 2131296853;
        public static int tvDriverUnits = 2131296854;
        public static int tvNextCameraDistance = 2131296855;
        public static int tvNextCameraName = 2131296856;
        public static int tvPermissionStatus = 2131296857;
        public static int tvRoadLimit = 2131296858;
        public static int tvRoadLimitLabel = 2131296859;
        public static int tvRoadUnits = 2131296860;
        public static int tv_distance_summary = 2131296861;
        public static int tv_distance_title = 2131296862;
        public static int tv_distance_value = 2131296863;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_alert_big = 2131492892;
        public static int activity_alert_minimal = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_permissions = 2131492895;
        public static int activity_policy_text = 2131492896;
        public static int activity_pro_information = 2131492897;
        public static int activity_pro_panel = 2131492898;
        public static int activity_settings = 2131492899;
        public static int activity_support = 2131492900;
        public static int app_bar_main = 2131492901;
        public static int button_in_preference = 2131492905;
        public static int content_main = 2131492906;
        public static int dialog_report_camera = 2131492923;
        public static int fragment_home = 2131492925;
        public static int fragment_map = 2131492926;
        public static int nav_header_main = 2131492983;
        public static int spinner_dropdown_item = 2131493009;
        public static int spinner_item = 2131493010;

        private layout() {
        }
    }

    public static final class menu {
        public static int activity_main_drawer = 2131623936;
        public static int main = 2131623937;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int mobile_navigation = 2131755008;
        public static int nav_graph = 2131755009;

        private navigation() {
        }
    }

    public static final class raw {
        public static int alert_sound = 2131886080;
        public static int hazard_sound = 2131886084;
        public static int osm_cameras = 2131886085;

        private raw() {
        }
    }

    public static final class string {
        public static int accessibility_service_desc = 2131951645;
        public static int action_settings = 2131951646;
        public static int app_name = 2131951650;
        public static int bluetooth_alerts_default = 2131951655;
        public static int bluetooth_scan_default = 2131951656;
        public static int bt_alerts_disabled_label = 2131951662;
        public static int bt_alerts_disabled_toast = 2131951663;
        public static int bt_device_connected = 2131951664;
        public static int bt_device_disconnected = 2131951665;
        public static int bt_enable_bluetooth = 2131951666;
        public static int bt_error_listing = 2131951667;
        public static int bt_grant_perm_to_list = 2131951668;
        public static int bt_missing_permission = 2131951669;
        public static int bt_no_bluetooth_permission = 2131951670;
        public static int bt_no_paired_devices = 2131951671;
        public static int bt_not_supported = 2131951672;
        public static int bt_scan_perm_required = 2131951673;
        public static int bt_scanning = 2131951674;
        public static int bt_selected_toast = 2131951675;
        public static int contact_us_label = 2131951716;
        public static int distance_value_default = 2131951721;
        public static int gcm_defaultSenderId = 2131951744;
        public static int google_api_key = 2131951745;
        public static int google_app_id = 2131951746;
        public static int google_crash_reporting_api_key = 2131951747;
        public static int google_storage_bucket = 2131951748;
        public static int menu_gallery = 2131951797;
        public static int menu_home = 2131951798;
        public static int menu_slideshow = 2131951799;
        public static int nav_header_desc = 2131951869;
        public static int nav_header_subtitle = 2131951870;
        public static int nav_header_title = 2131951871;
        public static int nav_support = 2131951874;
        public static int navigation_drawer_close = 2131951875;
        public static int navigation_drawer_open = 2131951876;
        public static int privacy_label = 2131951885;
        public static int privacy_title = 2131951886;
        public static int project_id = 2131951887;
        public static int support_email = 2131951905;
        public static int support_note = 2131951906;
        public static int support_title = 2131951907;
        public static int terms_label = 2131951908;
        public static int terms_title = 2131951909;

        private string() {
        }
    }

    public static final class style {
        public static int ThemeOverlay_MyApp_Toolbar = 2132018008;
        public static int Theme_App_FullscreenAlert = 2132017775;
        public static int Theme_SeldaBexAlerter = 2132017883;
        public static int Theme_SeldaBexAlerter_AppBarOverlay = 2132017884;
        public static int Theme_SeldaBexAlerter_DayNight = 2132017885;
        public static int Theme_SeldaBexAlerter_PopupOverlay = 2132017886;
        public static int Theme_SeldaBexAlerter_Settings = 2132017887;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 2132148224;
        public static int backup_rules = 2132148225;
        public static int data_extraction_rules = 2132148227;
        public static int preferences = 2132148233;
        public static int root_preferences = 2132148234;

        private xml() {
        }
    }
}
