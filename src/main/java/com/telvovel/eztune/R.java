package com.telvovel.eztune;

/**
 * Resources reference.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_bg = 2130968582;
        public static int ic_launcher_foreground = 2130968583;
        public static int ic_stat_metronome = 2130968584;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131492864;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296257;
        public static int channel_metronome = 2131296266;
    }

    public static final class color {
        private color() {
        }

        public static int accent = 2130837504;
        public static int bg = 2130837507;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_EzTune = 2131361802;
    }
}
