package com.elvaria.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f040020;
        public static int brand_launcher_background = 0x7f040021;
        public static int purple_200 = 0x7f04004c;
        public static int purple_500 = 0x7f04004d;
        public static int purple_700 = 0x7f04004e;
        public static int teal_200 = 0x7f04005b;
        public static int teal_700 = 0x7f04005c;
        public static int white = 0x7f040061;
    }

    public static final class drawable {
        private drawable() {}
        public static int brand_launcher_art = 0x7f060056;
        public static int brand_mark = 0x7f060057;
        public static int donation_alipay = 0x7f060060;
        public static int donation_wechat = 0x7f060061;
        public static int ic_external_link = 0x7f060068;
        public static int ic_frame_speed = 0x7f060069;
        public static int ic_output_screen = 0x7f06006a;
        public static int ic_stop_screen = 0x7f06006b;
        public static int ic_test_grid = 0x7f06006c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0c001e;
    }

    public static final class style {
        private style() {}
        public static int Theme_ElvaRia = 0x7f0d010d;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        public static int file_paths = 0x7f0f0002;
    }
}
