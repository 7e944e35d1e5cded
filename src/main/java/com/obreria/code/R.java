package com.obreria.code;

/** Resource identifiers for the app's Android resources. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_bg = 0x7f040006;
        public static int ic_launcher_fg = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int a11y_description = 0x7f090000;
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class color {
        public static int accent = 0x7f020000;
        public static int bg = 0x7f020003;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_config = 0x7f0c0000;

        private xml() {}
    }

}
