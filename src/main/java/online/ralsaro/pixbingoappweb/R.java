package online.ralsaro.pixbingoappweb;

public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static final int reply_entries = 2130903040;
        public static final int reply_values = 2130903041;
    }

    public static final class color {
        private color() {}
        public static final int black = 2131099681;
        public static final int green = 2131099741;
        public static final int ic_launcher_background = 2131099744;
        public static final int purple_200 = 2131099841;
        public static final int purple_500 = 2131099842;
        public static final int purple_700 = 2131099843;
        public static final int teal_200 = 2131099857;
        public static final int teal_700 = 2131099858;
        public static final int white = 2131099863;
    }

    public static final class drawable {
        private drawable() {}
        public static final int ic_baseline_attach_money_24 = 2131230822;
        public static final int ic_baseline_notifications_24 = 2131230823;
        public static final int ic_baseline_print_24 = 2131230824;
        public static final int ic_baseline_print_green_24 = 2131230825;
        public static final int ic_baseline_qr_code_24 = 2131230826;
        public static final int ic_launcher_foreground = 2131230829;
        public static final int img = 2131230834;
        public static final int splash = 2131230869;
    }

    public static final class id {
        private id() {}
        public static final int settings = 2131296622;
        public static final int textView = 2131296688;
        public static final int webview = 2131296727;
    }

    public static final class layout {
        private layout() {}
        public static final int activity_main = 2131492892;
        public static final int settings_activity = 2131492979;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 2131755035;
        public static final int attachment_summary_off = 2131755038;
        public static final int attachment_summary_on = 2131755039;
        public static final int attachment_title = 2131755040;
        public static final int messages_header = 2131755087;
        public static final int reply_title = 2131755130;
        public static final int signature_title = 2131755132;
        public static final int sync_header = 2131755135;
        public static final int sync_title = 2131755136;
        public static final int title_activity_settings = 2131755137;
    }

    public static final class style {
        private style() {}
        public static final int Theme = 2131820964;
        public static final int Theme_Main = 2131820993;
    }

    public static final class xml {
        private xml() {}
        public static final int network_security_config = 2131951616;
        public static final int root_preferences = 2131951617;
    }
}
