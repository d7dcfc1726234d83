package com.qk.dianyin.analyzer;

public final class R {
    private R() {
    }

    public static final class id {
        public static int artistView = 2131230802;
        public static int bpmView = 2131230822;
        public static int copyrightView = 2131230855;
        public static int keyView = 2131230958;
        public static int metricsRow = 2131230996;
        public static int scaleView = 2131231100;
        public static int songTitleView = 2131231134;
        public static int spectrumView = 2131231138;
        public static int startButton = 2131231150;
        public static int statusView = 2131231156;
        public static int titleView = 2131231195;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class drawable {
        public static int ic_dianyin = 2131165327;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_gold = 2131034138;
        public static int app_background = 2131034143;
        public static int surface = 2131034880;
        public static int surface_strong = 2131034881;
        public static int text_primary = 2131034888;
        public static int text_secondary = 2131034889;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_DianyinAnalyzer = 2131755559;

        private style() {
        }
    }
}
