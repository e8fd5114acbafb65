package tv.ralnenix.client;

public final class R {
    private R() {}

    public static final class drawable {
        public static int action_button = 2131034112;
        public static int card_focus = 2131034113;
        public static int category_focus = 2131034114;
        public static int category_row = 2131034115;
        public static int category_search = 2131034116;
        public static int channel_category = 2131034117;
        public static int channel_focus = 2131034118;
        public static int channel_surface = 2131034119;
        public static int field_panel = 2131034201;
        public static int focus_panel = 2131034202;
        public static int hero_art = 2131034203;
        public static int home_hero = 2131034204;
        public static int mobile_nav = 2131034205;
        public static int nav_panel = 2131034206;
        public static int ralnenix_banner = 2131034219;
        public static int ralnenix_icon = 2131034220;
        public static int player_action = 2131034221;
        public static int player_row = 2131034222;
        public static int primary_button = 2131034223;
        public static int rival_banner = 2131034224;
        public static int rival_brand = 2131034225;
        public static int rival_icon = 2131034226;
        public static int rival_icon_background = 2131034227;
        public static int rival_icon_foreground = 2131034228;
        public static int rival_launcher_icon = 2131034229;
        public static int slim_focus = 2131034230;
        public static int slim_row = 2131034231;
        public static int text_action = 2131034232;

        private drawable() {}
    }

    public static final class style {
        public static int CategorySheetTheme = 2131492864;
        public static int RalnenixTheme = 2131492897;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131623936;

        private xml() {}
    }
}
