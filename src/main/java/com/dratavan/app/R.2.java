package com.dratavan.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int loading_title = 0x7f090028;
        public static int offline_body = 0x7f09002f;
        public static int offline_retry = 0x7f090030;
        public static int offline_title = 0x7f090031;
        public static int update_body = 0x7f090033;
        public static int update_later = 0x7f090034;
        public static int update_now = 0x7f090035;
        public static int update_title = 0x7f090036;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_orb = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class color {
        private color() {}
        public static int canvas = 0x7f020008;
    }

    public static final class style {
        private style() {}
        public static int Theme_DrataVan = 0x7f0a000a;
    }
}
