package com.example.antigravityapp;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090003;
        public static int title_combustible = 0x7f090078;
        public static int postal_code_label = 0x7f090069;
        public static int btn_configure = 0x7f090007;
        public static int error_loading_data = 0x7f090018;
        public static int per_liter = 0x7f090068;
        public static int cheapest = 0x7f090011;
        public static int expensive = 0x7f09001a;
        public static int btn_retry = 0x7f090008;
        public static int no_stations_found = 0x7f090066;
        public static int error_occurred = 0x7f090019;
        public static int select_language = 0x7f09006e;

        public static int btn_use_gps = 0x7f090009;
        public static int radius_label = 0x7f09006a;
        public static int search_config = 0x7f09006d;
        public static int greeting = 0x7f09001c;
        public static int btn_apply_config = 0x7f090005;
        public static int lang_en = 0x7f09001f;
        public static int lang_es = 0x7f090020;
        public static int lang_eu = 0x7f090021;
        public static int btn_close = 0x7f090006;
        public static int gps_location = 0x7f09001b;
        public static int cp_prefix = 0x7f090014;
        public static int app_subtitle = 0x7f090004;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;

        public static int app_icon = 0x7f040001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {}

        public static int Theme_AntigravityApp = 0x7f0a0009;
    }
}
