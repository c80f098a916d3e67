package com.lanvevio.app;

public final class R {
    private R() {}

    public static final class xml {
        public static int automotive_app_desc = 0x7f0c0000;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        private string() {}
    }

    public static final class drawable {
        public static int car_honda_elevate_2023 = 0x7f050006;
        public static int car_honda_elevate_2026 = 0x7f050007;
        public static int ic_app_launcher = 0x7f050009;
        public static int ic_car_app = 0x7f050010;
        public static int ic_compass = 0x7f050011;
        public static int ic_dash = 0x7f050012;
        public static int ic_fuel = 0x7f050013;
        public static int ic_gforce = 0x7f050014;
        public static int ic_honda_bg = 0x7f050015;
        public static int ic_honda_fg = 0x7f050016;
        public static int ic_speed = 0x7f05001b;
        public static int ic_trip = 0x7f05001c;
        public static int ic_ui_bars = 0x7f05001d;
        public static int ic_ui_car = 0x7f05001e;
        public static int ic_ui_car_outline = 0x7f05001f;
        public static int ic_ui_clock = 0x7f050020;
        public static int ic_ui_coffee = 0x7f050021;
        public static int ic_ui_flag = 0x7f050022;
        public static int ic_ui_fuel = 0x7f050023;
        public static int ic_ui_fuel_outline = 0x7f050024;
        public static int ic_ui_more = 0x7f050025;
        public static int ic_ui_terrain = 0x7f050026;
        public static int ic_ui_warning = 0x7f050027;
        public static int ic_ui_activity = 0x7f050028;
        public static int ic_ui_alert = 0x7f050029;
        public static int ic_ui_back = 0x7f05002a;
        public static int ic_ui_check_circle = 0x7f05002b;
        public static int ic_ui_export = 0x7f05002c;
        public static int ic_ui_trash = 0x7f05002d;
        private drawable() {}
    }
}
