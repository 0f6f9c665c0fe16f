package com.example.kheladekho;

public final class R {
    private R() {
    }

    public static final class animator {
        public static int draw_path = 2130837507;
        public static int pop_in = 2130837539;

        private animator() {
        }
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int background_dark = 2131099678;
        public static int black = 2131099683;
        public static int primary = 2131100381;
        public static int primary_dark = 2131100382;
        public static int purple_200 = 2131100391;
        public static int purple_500 = 2131100392;
        public static int purple_700 = 2131100393;
        public static int teal_200 = 2131100406;
        public static int teal_700 = 2131100407;
        public static int white = 2131100410;

        private color() {
        }
    }

    public static final class drawable {
        public static int avd_splash_text = 2131230841;
        public static int ic_fullscreen = 2131230945;
        public static int ic_fullscreen_exit = 2131230946;
        public static int ic_heart = 2131230947;
        public static int ic_launcher_background = 2131230949;
        public static int ic_launcher_foreground = 2131230950;
        public static int ic_live_dot = 2131230951;
        public static int ic_pip = 2131230959;
        public static int ic_splash_text = 2131230961;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_pip = 2131361881;
        public static int channel_list = 2131361892;
        public static int channel_name = 2131361893;
        public static int live_indicator = 2131362063;
        public static int notification_banner = 2131362137;
        public static int player_view = 2131362171;
        public static int reconnecting_overlay = 2131362180;
        public static int update_banner = 2131362300;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int channel_item = 2131558429;
        public static int custom_live_controls = 2131558431;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int api_base_url = 2131820572;
        public static int app_key = 2131820573;
        public static int app_name = 2131820574;
        public static int channels_endpoint = 2131820589;
        public static int config_url = 2131820594;
        public static int heartbeat_url = 2131820653;
        public static int like = 2131820657;
        public static int play_url_endpoint = 2131820763;
        public static int reconnecting = 2131820764;
        public static int update_message = 2131820772;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_App_Starting = 2131886647;
        public static int Theme_KhelaDekho = 2131886676;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
