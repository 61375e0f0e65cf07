package tech.lansalix.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 0x7f060034;
        public static int colorPrimary = 0x7f060035;
        public static int colorPrimaryDark = 0x7f060036;
        public static int colorSplashBg = 0x7f060037;
        public static int ic_launcher_background = 0x7f060080;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f0800be;
        public static int ic_launcher_foreground = 0x7f0800bf;
        public static int splash = 0x7f080117;
        public static int splash_mark = 0x7f080118;
    }

    public static final class id {
        private id() {}

        public static int splash_rule = 0x7f0901ca;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
        public static int splash = 0x7f0c0082;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001e;
        public static int custom_url_scheme = 0x7f10005b;
        public static int package_name = 0x7f1000e1;
        public static int splash_tagline = 0x7f1000ed;
        public static int title_activity_main = 0x7f1000ef;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f11000b;
        public static int AppTheme_NoActionBar = 0x7f11000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000d;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f130001;
        public static int file_paths = 0x7f130002;
    }
}
