package net.fenrelor.tundrachat;

public final class R {

    private R() {}

    public static final class color {
        public static int black = 0x7f020002;
        public static int white = 0x7f020019;
        public static int mirc_color_00 = 0x7f020005;
        public static int mirc_color_01 = 0x7f020006;
        public static int mirc_color_02 = 0x7f020007;
        public static int mirc_color_03 = 0x7f020008;
        public static int mirc_color_04 = 0x7f020009;
        public static int mirc_color_05 = 0x7f02000a;
        public static int mirc_color_06 = 0x7f02000b;
        public static int mirc_color_07 = 0x7f02000c;
        public static int mirc_color_08 = 0x7f02000d;
        public static int mirc_color_09 = 0x7f02000e;
        public static int mirc_color_10 = 0x7f02000f;
        public static int mirc_color_11 = 0x7f020010;
        public static int mirc_color_12 = 0x7f020011;
        public static int mirc_color_13 = 0x7f020012;
        public static int mirc_color_14 = 0x7f020013;
        public static int mirc_color_15 = 0x7f020014;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
        public static int tundrairclogo = 0x7f040018;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class style {
        public static int Theme_TundraChat = 0x7f0a0015;
        public static int Theme_App_Starting = 0x7f0a0011;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;

        private xml() {}
    }
}
