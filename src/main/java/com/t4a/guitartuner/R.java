package com.t4a.guitartuner;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int dialog_fade_in = 0x7f01001c;
        public static final int dialog_fade_out = 0x7f01001d;

        private anim() {
        }
    }

    public static final class array {
        public static final int languagesCodes = 0x7f030000;

        private array() {
        }
    }

    public static final class attr {
        public static final int state_completed = 0x7f040329;

        private attr() {
        }
    }

    public static final class color {
        public static final int additional_info_background = 0x7f06001b;
        public static final int chromatic_text_color = 0x7f060035;
        public static final int colorPrimary = 0x7f060036;
        public static final int colorPrimaryDark = 0x7f060037;
        public static final int green_range = 0x7f060071;
        public static final int loader_background = 0x7f060074;
        public static final int menu_background = 0x7f060097;
        public static final int meter_background = 0x7f060098;
        public static final int textColorLight = 0x7f0600e5;
        public static final int top_area_background = 0x7f0600e8;
        public static final int transparent = 0x7f0600e9;
        public static final int tuner_active_color = 0x7f0600ea;
        public static final int tuner_blue = 0x7f0600eb;
        public static final int tuner_btn_text = 0x7f0600ec;
        public static final int tuner_btn_text_selected = 0x7f0600ed;
        public static final int tuner_corner_color = 0x7f0600ee;
        public static final int tuner_dark_blue = 0x7f0600ef;
        public static final int tuner_dark_blue_lighter = 0x7f0600f0;
        public static final int tuner_dark_grey = 0x7f0600f1;
        public static final int tuner_green = 0x7f0600f2;
        public static final int tuner_light_blue_grey = 0x7f0600f3;
        public static final int tuner_medium_grey = 0x7f0600f4;
        public static final int tuner_menu_bg_color = 0x7f0600f5;
        public static final int tuner_red = 0x7f0600f6;
        public static final int white = 0x7f0600f9;

        private color() {
        }
    }

    public static final class drawable {
        public static final int arrow = 0x7f0802f2;
        public static final int circled_button_drawable = 0x7f0802fd;
        public static final int circled_drawable = 0x7f0802fe;
        public static final int close_button = 0x7f0802ff;
        public static final int dialog_background = 0x7f08031a;
        public static final int dialog_header_no_stars = 0x7f08031b;
        public static final int down_arrow = 0x7f08031c;
        public static final int ic_arrow_drop_down_black_24dp = 0x7f08031f;
        public static final int ic_balalaika = 0x7f080320;
        public static final int ic_balalaika_head = 0x7f080321;
        public static final int ic_banjo = 0x7f080322;
        public static final int ic_banjo_head = 0x7f080323;
        public static final int ic_baseline_lock_24 = 0x7f080324;
        public static final int ic_baseline_thumb_up_24 = 0x7f080325;
        public static final int ic_bass = 0x7f080326;
        public static final int ic_bass_head = 0x7f080327;
        public static final int ic_charango = 0x7f08032e;
        public static final int ic_charango_head = 0x7f08032f;
        public static final int ic_chromatic = 0x7f080330;
        public static final int ic_empty = 0x7f080332;
        public static final int ic_favorites = 0x7f080333;
        public static final int ic_flash_auto_black_24dp = 0x7f080334;
        public static final int ic_guitar = 0x7f080335;
        public static final int ic_help_outline = 0x7f080336;
        public static final int ic_launcher_background = 0x7f080338;
        public static final int ic_launcher_foreground = 0x7f080339;
        public static final int ic_mandolin = 0x7f08033a;
        public static final int ic_mandolin_head = 0x7f08033b;
        public static final int ic_no_ads_icon = 0x7f080340;
        public static final int ic_noads_black_24dp = 0x7f080341;
        public static final int ic_noads_white_24dp = 0x7f080342;
        public static final int ic_play_string_button = 0x7f080343;
        public static final int ic_play_string_button_pressed = 0x7f080344;
        public static final int ic_settings_black_24dp = 0x7f080345;
        public static final int ic_shopping_cart_black_24dp = 0x7f080346;
        public static final int ic_star_black_24dp = 0x7f080347;
        public static final int ic_star_border_black_24dp = 0x7f080348;
        public static final int ic_ukulele = 0x7f080349;
        public static final int ic_ukulele_head = 0x7f08034a;
        public static final int ic_violin = 0x7f08034b;
        public static final int ic_violin_head = 0x7f08034c;
        public static final int ic_wave = 0x7f08034d;
        public static final int ih_balalaika = 0x7f08034f;
        public static final int ih_banjo4 = 0x7f080350;
        public static final int ih_banjo5 = 0x7f080351;
        public static final int ih_bass4 = 0x7f080352;
        public static final int ih_bass5 = 0x7f080353;
        public static final int ih_bass6 = 0x7f080354;
        public static final int ih_charango = 0x7f080355;
        public static final int ih_guitar6 = 0x7f080356;
        public static final int ih_guitar7 = 0x7f080357;
        public static final int ih_guitar8 = 0x7f080358;
        public static final int ih_mandolin = 0x7f080359;
        public static final int ih_ukulele = 0x7f08035a;
        public static final int ih_violin = 0x7f08035b;
        public static final int in_balalaika = 0x7f08035c;
        public static final int in_banjo4 = 0x7f08035d;
        public static final int in_banjo5 = 0x7f08035e;
        public static final int in_bass4 = 0x7f08035f;
        public static final int in_bass5 = 0x7f080360;
        public static final int in_bass6 = 0x7f080361;
        public static final int in_charango = 0x7f080362;
        public static final int in_guitar6 = 0x7f080363;
        public static final int in_guitar7 = 0x7f080364;
        public static final int in_guitar8 = 0x7f080365;
        public static final int in_mandolin = 0x7f080366;
        public static final int in_ukulele = 0x7f080367;
        public static final int in_violin = 0x7f080368;
        public static final int lottie_tuner_animation = 0x7f080369;
        public static final int play_string_button_drawable = 0x7f08038c;
        public static final int rate_us = 0x7f08038d;
        public static final int wave = 0x7f080392;

        private drawable() {
        }
    }

    public static final class font {
        public static final int dejavusans = 0x7f090000;

        private font() {
        }
    }

    public static final class id {
        public static final int action_onboardingFragment_to_composeTunerFragment = 0x7f0a0040;
        public static final int activityMainRoot = 0x7f0a0043;
        public static final int another_destination = 0x7f0a0050;
        public static final int button = 0x7f0a0065;
        public static final int buttonDismiss = 0x7f0a0066;
        public static final int buttonSendFeedback = 0x7f0a0068;
        public static final int composeTunerFragment = 0x7f0a007d;
        public static final int compose_view = 0x7f0a007e;
        public static final int content = 0x7f0a0083;
        public static final int dialogHintRoot = 0x7f0a0098;
        public static final int divider = 0x7f0a00a1;
        public static final int feedbackEditText = 0x7f0a00b8;
        public static final int feedbackGroup = 0x7f0a00b9;
        public static final int feedbackPrompt = 0x7f0a00ba;
        public static final int fragmentMultiRateRoot = 0x7f0a00c4;
        public static final int header_image = 0x7f0a00cf;
        public static final int message = 0x7f0a0108;
        public static final int myaction = 0x7f0a012a;
        public static final int navHostFragment = 0x7f0a012b;
        public static final int nav_graph = 0x7f0a012d;
        public static final int onboardingComposeView = 0x7f0a013d;
        public static final int onboardingFragment = 0x7f0a013e;
        public static final int proDialogFragment = 0x7f0a0150;
        public static final int starButton1 = 0x7f0a0192;
        public static final int starButton2 = 0x7f0a0193;
        public static final int starButton3 = 0x7f0a0194;
        public static final int starButton4 = 0x7f0a0195;
        public static final int starButton5 = 0x7f0a0196;
        public static final int starButtonView = 0x7f0a0197;
        public static final int starRatingGroup = 0x7f0a0198;
        public static final int tag_family_name = 0x7f0a01a8;
        public static final int tag_instrument_number = 0x7f0a01a9;
        public static final int tag_tuning_number = 0x7f0a01b0;
        public static final int title = 0x7f0a01c9;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main_compose = 0x7f0d001c;
        public static final int dialog_hint = 0x7f0d0030;
        public static final int fragment_onboarding = 0x7f0d0031;
        public static final int fragment_tuner_compose = 0x7f0d0032;
        public static final int multi_dialog_rate_us = 0x7f0d0060;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_background = 0x7f0e0001;
        public static final int ic_launcher_foreground = 0x7f0e0002;
        public static final int ic_launcher_round = 0x7f0e0003;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static final int nav_graph_compose = 0x7f0f0000;

        private navigation() {
        }
    }

    public static final class raw {
        public static final int lottie_loading_double = 0x7f110003;
        public static final int lottie_tuner_animation = 0x7f110004;

        private raw() {
        }
    }

    public static final class string {
        public static final int buy_pro = 0x7f12001f;
        public static final int cd_add_to_favorites = 0x7f120027;
        public static final int cd_favorite_button = 0x7f120028;
        public static final int cd_master_frequency_view = 0x7f120029;
        public static final int cd_play_selected_string_button = 0x7f12002a;
        public static final int cd_settings_close_button = 0x7f12002b;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f120033;
        public static final int default_web_client_id = 0x7f120049;
        public static final int empty_string = 0x7f12004c;
        public static final int enable_or_disable_analytics = 0x7f12004d;
        public static final int enable_or_disable_crash_reporting = 0x7f12004e;
        public static final int enable_or_disable_personalized_ads = 0x7f12004f;
        public static final int expand_or_close_the_analytics_section = 0x7f120051;
        public static final int expand_or_close_the_crash_reporting_section = 0x7f120052;
        public static final int expand_or_close_the_personalized_ads_section = 0x7f120053;
        public static final int family_asian = 0x7f12005a;
        public static final int family_bass = 0x7f12005b;
        public static final int family_chromatic = 0x7f12005c;
        public static final int family_favorites = 0x7f12005d;
        public static final int family_guitars = 0x7f12005e;
        public static final int family_hawaiian = 0x7f12005f;
        public static final int family_others = 0x7f120060;
        public static final int favorites_added = 0x7f120061;
        public static final int favorites_empty = 0x7f120062;
        public static final int favorites_removed = 0x7f120063;
        public static final int firebase_database_url = 0x7f120064;
        public static final int gcm_defaultSenderId = 0x7f120065;
        public static final int gdpr_screen_ads_description = 0x7f120066;
        public static final int gdpr_screen_ads_explanation = 0x7f120067;
        public static final int gdpr_screen_ads_title = 0x7f120068;
        public static final int gdpr_screen_analytics_description = 0x7f120069;
        public static final int gdpr_screen_analytics_explanation = 0x7f12006a;
        public static final int gdpr_screen_analytics_title = 0x7f12006b;
        public static final int gdpr_screen_crash_description = 0x7f12006c;
        public static final int gdpr_screen_crash_explanation = 0x7f12006d;
        public static final int gdpr_screen_crash_title = 0x7f12006e;
        public static final int gdpr_screen_intro = 0x7f12006f;
        public static final int gdpr_screen_save_button = 0x7f120070;
        public static final int gdpr_screen_title = 0x7f120071;
        public static final int gdpr_snackbar_default_button = 0x7f120072;
        public static final int gdpr_snackbar_options_button = 0x7f120073;
        public static final int gdpr_snackbar_text = 0x7f120074;
        public static final int google_api_key = 0x7f120075;
        public static final int google_app_id = 0x7f120076;
        public static final int google_crash_reporting_api_key = 0x7f120077;
        public static final int google_storage_bucket = 0x7f120078;
        public static final int icon_description_settings_menu = 0x7f12007b;
        public static final int icon_description_string_detection = 0x7f12007c;
        public static final int instrument_balalaika = 0x7f12007f;
        public static final int instrument_banjo4 = 0x7f120080;
        public static final int instrument_banjo5 = 0x7f120081;
        public static final int instrument_bass4 = 0x7f120082;
        public static final int instrument_bass5 = 0x7f120083;
        public static final int instrument_bass6 = 0x7f120084;
        public static final int instrument_charango = 0x7f120085;
        public static final int instrument_guitar6 = 0x7f120086;
        public static final int instrument_guitar7 = 0x7f120087;
        public static final int instrument_guitar8 = 0x7f120088;
        public static final int instrument_lapsteel = 0x7f120089;
        public static final int instrument_mandolin = 0x7f12008a;
        public static final int instrument_ukulele = 0x7f12008b;
        public static final int instrument_violin = 0x7f12008c;
        public static final int no_ads = 0x7f120103;
        public static final int or_uppercase = 0x7f120111;
        public static final int ph_tuning_description = 0x7f120117;
        public static final int ph_tuning_name = 0x7f120118;
        public static final int prefs_about = 0x7f120119;
        public static final int prefs_additional_info = 0x7f12011a;
        public static final int prefs_language = 0x7f12011b;
        public static final int prefs_left_handed = 0x7f12011c;
        public static final int prefs_note_language = 0x7f12011d;
        public static final int prefs_privacy = 0x7f12011e;
        public static final int prefs_reference_frequency = 0x7f12011f;
        public static final int prefs_reference_frequency_help = 0x7f120120;
        public static final int prefs_reference_frequency_selected = 0x7f120121;
        public static final int prefs_remove_ads = 0x7f120122;
        public static final int prefs_sensitivity = 0x7f120123;
        public static final int prefs_sensitivity_help = 0x7f120124;
        public static final int prefs_string_detection = 0x7f120125;
        public static final int prefs_tutorial = 0x7f120126;
        public static final int pro_buy_ad_free = 0x7f120127;
        public static final int pro_two_options = 0x7f120128;
        public static final int pro_version_only = 0x7f120129;
        public static final int project_id = 0x7f12012a;
        public static final int purchase_no_ads_thanks = 0x7f12012b;
        public static final int purchase_unavailable = 0x7f12012c;
        public static final int rate_dialog_feedback = 0x7f12012f;
        public static final int rate_dialog_feedback_placeholder = 0x7f120130;
        public static final int rate_dialog_five_stars_button = 0x7f120131;
        public static final int rate_dialog_later_button = 0x7f120132;
        public static final int rate_dialog_love_this_app = 0x7f120133;
        public static final int rate_dialog_no_button = 0x7f120134;
        public static final int rate_dialog_rating_content = 0x7f120135;
        public static final int rate_dialog_rating_content_old = 0x7f120136;
        public static final int rate_dialog_send = 0x7f120137;
        public static final int rate_dialog_text = 0x7f120138;
        public static final int rate_dialog_thanks = 0x7f120139;
        public static final int rate_dialog_title = 0x7f12013a;
        public static final int remove_ads = 0x7f12013b;
        public static final int settings_additional_info_checkbox_description = 0x7f120145;
        public static final int settings_left_handed_checkbox_description = 0x7f120146;
        public static final int settings_reference_frequency_help_description = 0x7f120147;
        public static final int settings_sensitivity_help_description = 0x7f120148;
        public static final int settings_string_detection_checkbox_description = 0x7f120149;
        public static final int snackbar_ok = 0x7f12014a;
        public static final int snackbar_warning_bass_frequencies = 0x7f12014b;
        public static final int snackbar_warning_raised_tuning = 0x7f12014c;
        public static final int toast_disable_string_detection = 0x7f120151;
        public static final int toast_enable_string_detection = 0x7f120152;
        public static final int tuner_mic_disabled = 0x7f120155;
        public static final int tuner_mic_fix = 0x7f120156;
        public static final int tuner_picker_add_to_favorite_description = 0x7f120157;
        public static final int tutorial_back_arrow_description = 0x7f120158;
        public static final int tutorial_step_four = 0x7f120159;
        public static final int tutorial_step_one = 0x7f12015a;
        public static final int tutorial_step_three = 0x7f12015b;
        public static final int tutorial_step_two = 0x7f12015c;
        public static final int tutorial_tips = 0x7f12015d;
        public static final int tutorial_view_pager_description = 0x7f12015e;
        public static final int unlock_features = 0x7f12015f;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 0x7f130008;
        public static final int DialogAnimation = 0x7f1300ef;
        public static final int HelpDialogTheme = 0x7f1300f4;
        public static final int NegativeButtonStyle = 0x7f1300ff;
        public static final int NeutralButtonStyle = 0x7f130100;
        public static final int PositiveButtonStyle = 0x7f13010f;
        public static final int RateDialogTheme = 0x7f130110;
        public static final int Theme_App_Starting = 0x7f130196;

        private style() {
        }
    }

    public static final class styleable {
        public static final int tuner_key_button_state_completed = 0;
        public static final int[] tuner_key_button = new int[]{com.t4a.guitartuner.R.attr.state_completed};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 0x7f150002;
        public static final int remote_config_defaults = 0x7f150003;

        private xml() {
        }
    }
}
