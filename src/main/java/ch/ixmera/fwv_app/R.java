package ch.ixmera.fwv_app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2131034141;
        public static int login_background = 2131034181;
        public static int primary = 2131034197;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_benachrichtigung = 2131165299;
        public static int launch_background = 2131165306;
        public static int logo_mitglieder = 2131165307;
        public static int splash_symbol = 2131165321;
        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131558401;
        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int gcm_defaultSenderId = 2131624004;
        public static int google_api_key = 2131624005;
        public static int google_app_id = 2131624006;
        public static int google_crash_reporting_api_key = 2131624007;
        public static int google_storage_bucket = 2131624008;
        public static int project_id = 2131624009;
        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131689633;
        public static int NormalTheme = 2131689634;
        private style() {
        }
    }

    public static final class xml {
        public static int authenticator = 2131820544;
        public static int contacts = 2131820545;
        public static int contacts_syncadapter = 2131820546;
        private xml() {
        }
    }
}
