package ru.norvolin.itstrategy.mobilejournal;

public final class R {

    private R() {}

    public static final class array {
        private array() {}

        public static int bundled_libs = 0x7f010000;
        public static int load_local_libs = 0x7f010001;
        public static int qt_libs = 0x7f010002;
    }

    public static final class drawable {
        private drawable() {}

        public static int common_full_open_on_phone = 0x7f050000;
        public static int common_google_signin_btn_icon_dark_disabled = 0x7f050002;
        public static int common_google_signin_btn_icon_dark_focused = 0x7f050003;
        public static int common_google_signin_btn_icon_dark_normal = 0x7f050004;
        public static int common_google_signin_btn_icon_dark_pressed = 0x7f050006;
        public static int common_google_signin_btn_icon_light_disabled = 0x7f050009;
        public static int common_google_signin_btn_icon_light_focused = 0x7f05000a;
        public static int common_google_signin_btn_icon_light_normal = 0x7f05000b;
        public static int common_google_signin_btn_icon_light_pressed = 0x7f05000d;
        public static int common_google_signin_btn_text_dark_disabled = 0x7f05000f;
        public static int common_google_signin_btn_text_dark_focused = 0x7f050010;
        public static int common_google_signin_btn_text_dark_normal = 0x7f050011;
        public static int common_google_signin_btn_text_dark_pressed = 0x7f050013;
        public static int common_google_signin_btn_text_light_disabled = 0x7f050016;
        public static int common_google_signin_btn_text_light_focused = 0x7f050017;
        public static int common_google_signin_btn_text_light_normal = 0x7f050018;
        public static int common_google_signin_btn_text_light_pressed = 0x7f05001a;
        public static int common_ic_googleplayservices = 0x7f05001b;
        public static int common_plus_signin_btn_icon_dark_disabled = 0x7f05001c;
        public static int common_plus_signin_btn_icon_dark_focused = 0x7f05001d;
        public static int common_plus_signin_btn_icon_dark_normal = 0x7f05001e;
        public static int common_plus_signin_btn_icon_dark_pressed = 0x7f05001f;
        public static int common_plus_signin_btn_icon_light_disabled = 0x7f050020;
        public static int common_plus_signin_btn_icon_light_focused = 0x7f050021;
        public static int common_plus_signin_btn_icon_light_normal = 0x7f050022;
        public static int common_plus_signin_btn_icon_light_pressed = 0x7f050023;
        public static int common_plus_signin_btn_text_dark_disabled = 0x7f050024;
        public static int common_plus_signin_btn_text_dark_focused = 0x7f050025;
        public static int common_plus_signin_btn_text_dark_normal = 0x7f050026;
        public static int common_plus_signin_btn_text_dark_pressed = 0x7f050027;
        public static int common_plus_signin_btn_text_light_disabled = 0x7f050028;
        public static int common_plus_signin_btn_text_light_focused = 0x7f050029;
        public static int common_plus_signin_btn_text_light_normal = 0x7f05002a;
        public static int common_plus_signin_btn_text_light_pressed = 0x7f05002b;
        public static int icon = 0x7f050034;
        public static int notification = 0x7f050035;
    }

    public static final class string {
        private string() {}

        public static int bundle_local_qt_libs = 0x7f0a0001;
        public static int default_web_client_id = 0x7f0a001d;
        public static int fatal_error_msg = 0x7f0a0021;
        public static int firebase_database_url = 0x7f0a0023;
        public static int gcm_defaultSenderId = 0x7f0a0024;
        public static int google_api_key = 0x7f0a0025;
        public static int google_app_id = 0x7f0a0026;
        public static int google_crash_reporting_api_key = 0x7f0a0027;
        public static int google_storage_bucket = 0x7f0a0028;
        public static int project_id = 0x7f0a0029;
        public static int rustore_push_channel_id = 0x7f0a002a;
        public static int rustore_push_channel_name = 0x7f0a002b;
        public static int static_init_classes = 0x7f0a002c;
        public static int system_libs_prefix = 0x7f0a002e;
        public static int unsupported_android_version = 0x7f0a002f;
        public static int use_local_qt_libs = 0x7f0a0030;
    }

    public static final class xml {
        private xml() {}

        public static int filepaths = 0x7f0d0000;
        public static int qtprovider_paths = 0x7f0d0002;
    }
}
