package click.puresourcing.app;

public final class R {

    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int toolbar = 2131231159;
        public static int swipe = 2131231123;
        public static int webView = 2131231183;
        public static int progressBar = 2131231054;
        public static int bottomNav = 2131230807;

        public static int nav_home = 2131231002;
        public static int nav_products = 2131231003;
        public static int nav_about = 2131231000;
        public static int nav_quote = 2131231004;
        public static int nav_blog = 2131231001;

        // Settings screen
        public static int editUrl = 2131230876;
        public static int btnDomain = 2131230809;
        public static int btnLan = 2131230810;
        public static int btnSave = 2131230815;

        public static int offlinePanel = 2131231021;
        public static int btnRetry = 2131230814;
        public static int btnPresetDomain = 2131230811;
        public static int btnPresetDuck = 2131230812;
        public static int btnPresetLan = 2131230813;
        public static int offlineHint = 2131231020;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427357;
        public static int activity_settings = 2131427358;
        public static int activity_admin = 2131427356;
    }

    public static final class menu {
        private menu() {
        }

        public static int bottom_nav = 2131558400;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755038;
        public static int menu_refresh = 2131755106;
        public static int menu_share = 2131755108;
        public static int menu_settings = 2131755107;
        public static int menu_directus = 2131755105;
        public static int menu_admin = 2131755103;
        public static int menu_dev_record = 2131755104;
        public static int menu_visual = 2131755109;

        // Admin / Directus
        public static int admin_title = 2131755035;
        public static int admin_unreachable = 2131755036;

        // Offline
        public static int offline_title = 2131755174;
        public static int offline_hint = 2131755172;
        public static int offline_retry = 2131755173;
        public static int offline_use_domain = 2131755175;
        public static int offline_use_lan = 2131755176;

        // Presets
        public static int preset_domain = 2131755182;
        public static int preset_duckdns = 2131755183;
        public static int preset_lan = 2131755184;

        // Settings
        public static int settings_title = 2131755193;
        public static int settings_presets = 2131755190;
        public static int settings_save = 2131755191;
        public static int settings_saved = 2131755192;
        public static int settings_url_label = 2131755194;
        public static int settings_invalid = 2131755189;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131165328;
        public static int ic_nav_home = 2131165338;
        public static int ic_nav_products = 2131165339;
        public static int ic_nav_about = 2131165336;
        public static int ic_nav_quote = 2131165340;
        public static int ic_nav_blog = 2131165337;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class color {
        private color() {
        }

        public static int navy = 2131034862;
        public static int navy_light = 2131034863;
        public static int accent = 2131034137;
        public static int ink = 2131034209;
        public static int muted = 2131034861;
        public static int bg_soft = 2131034146;
        public static int white = 2131034888;
    }

    public static final class style {
        private style() {
        }

        public static int ThemeOverlay_PureSourcing_AppBar = 2131821284;
        public static int Theme_PureSourcing = 2131821169;
    }
}
