package com.galsavel.calendar;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int app_url = 0x7f090001;

        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040000;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f070000;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0001;

        private style() {}
    }
}
