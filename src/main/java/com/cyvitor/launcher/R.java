package com.cyvitor.launcher;

public final class R {

    private R() { /* no instances */ }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
    }

    public static final class id {
        private id() {}
        public static int backgroundLogo      = 0x7f050027;
        public static int mainButton          = 0x7f050035;
        public static int statusText          = 0x7f05003f;
        public static int downloadProgress    = 0x7f05002b;
        public static int progressText        = 0x7f05003a;
        public static int releaseNotesTitle   = 0x7f05003c;
        public static int releaseNotes        = 0x7f05003b;
        public static int title               = 0x7f050051;
        public static int subtitle            = 0x7f050040;
    }

    public static final class string {
        private string() {}
        public static int app_name                = 0x7f090001;
        public static int launcher_title          = 0x7f09000e;
        public static int launcher_subtitle       = 0x7f09000d;
        public static int checking                = 0x7f090009;
        public static int update_button           = 0x7f090014;
        public static int install_button          = 0x7f09000b;
        public static int play_button             = 0x7f090010;
        public static int retry_button            = 0x7f090012;
        public static int loading_button          = 0x7f09000f;
        public static int install_permission_button = 0x7f09000c;
        public static int release_notes_title     = 0x7f090011;
        public static int default_release_notes   = 0x7f09000a;
    }

    public static final class color {
        private color() {}
        public static int acf_background  = 0x7f020000;
        public static int acf_text         = 0x7f020005;
        public static int acf_muted        = 0x7f020004;
        public static int acf_gold         = 0x7f020002;
        public static int acf_gold_dark    = 0x7f020003;
        public static int acf_blue         = 0x7f020001;
    }

    public static final class drawable {
        private drawable() {}
        public static int background_scrim = 0x7f040000;
        public static int launcher_background = 0x7f040007;
        public static int launcher_icon_background = 0x7f040008;
        public static int launcher_icon_foreground = 0x7f040009;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }
}
