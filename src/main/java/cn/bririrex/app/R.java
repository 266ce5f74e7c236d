package cn.bririrex.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background=2131034205;
        public static int retry_button_color=2131034867;
        public static int retry_button_pressed=2131034868;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_error=2131165321;
        public static int ic_launcher_foreground=2131165323;
        public static int ic_launcher_foreground_adaptive=2131165324;
        public static int retry_button_background=2131165404;
        public static int seal_icon=2131165405;
    }
    public static final class id {
        private id() {}
        public static int error_image=2131230875;
        public static int error_layout=2131230876;
        public static int error_message=2131230877;
        public static int error_title=2131230878;
        public static int progress_bar=2131231040;
        public static int retry_hint=2131231047;
        public static int swipe_refresh=2131231110;
        public static int webview=2131231169;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main=2131427356;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131558400;
        public static int ic_launcher_round=2131558401;
    }
    public static final class string {
        private string() {}
        public static int app_name=2131689500;
        public static int error_icon_description=2131689514;
        public static int error_message=2131689515;
        public static int error_title=2131689516;
        public static int retry_hint=2131689628;
    }
}
