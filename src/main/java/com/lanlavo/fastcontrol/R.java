package com.lanlavo.fastcontrol;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837508;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_fg = 2130968582;

        public static int ic_stat_monitor = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

        /** App name */
        public static int app_name = 2131361795;
    }

    public static final class style {
        private style() {}

        public static int Theme_FastControl = 2131427337;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131558400;

        public static int network_security_config = 2131558401;
    }
}
