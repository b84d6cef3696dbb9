package com.meldeno.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2130837504;
        public static int background = 2130837507;
        private color() {
        }
    }

    public static final class drawable {
        public static int kaiyo_icon = 2130968582;
        public static int launcher_foreground = 2130968583;
        public static int nav_archive = 2130968584;
        public static int nav_home = 2130968585;
        public static int nav_menu = 2130968586;
        public static int nav_premium = 2130968587;
        public static int nav_profile = 2130968588;
        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int connection_message = 2131296265;
        public static int connection_title = 2131296266;
        public static int external_unavailable = 2131296267;
        public static int file_unavailable = 2131296268;
        public static int home = 2131296269;
        public static int nav_archive = 2131296270;
        public static int nav_archive_description = 2131296271;
        public static int nav_home = 2131296272;
        public static int nav_home_description = 2131296273;
        public static int nav_information = 2131296274;
        public static int nav_login = 2131296275;
        public static int nav_menu = 2131296276;
        public static int nav_menu_description = 2131296277;
        public static int nav_premium = 2131296278;
        public static int nav_profile = 2131296279;
        public static int nav_profile_description = 2131296280;
        public static int nav_schedule = 2131296281;
        public static int nav_settings = 2131296282;
        public static int nav_shop = 2131296283;
        public static int nav_together_description = 2131296284;
        public static int retry = 2131296285;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_MeldeNo = 2131361797;
        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        private xml() {
        }
    }
}
