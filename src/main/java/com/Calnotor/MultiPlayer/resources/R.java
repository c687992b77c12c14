package com.Calnotor.MultiPlayer.resources;

public final class R {
    public static final class xml {
        public static final int file_provider_paths = 2131034112;
    }
    public static final class style {
        public static final int ButtonBackground = 2131230723;
        public static final int NotificationText = 2131230720;
        public static final int NotificationTextSecondary = 2131230724;
        public static final int NotificationTextShadow = 2131230721;
        public static final int NotificationTitle = 2131230722;
        public static final int UnityThemeSelector = 2131230725;
    }
    public static final class string {
        public static final int app_name = 2131165218;
        public static final int kilobytes_per_second = 2131165215;
        public static final int notification_download_complete = 2131165195;
        public static final int notification_download_failed = 2131165196;
        public static final int state_completed = 2131165202;
        public static final int state_connecting = 2131165200;
        public static final int state_downloading = 2131165201;
        public static final int state_failed = 2131165214;
        public static final int state_failed_cancelled = 2131165213;
        public static final int state_failed_fetching_url = 2131165211;
        public static final int state_failed_sdcard_full = 2131165212;
        public static final int state_failed_unlicensed = 2131165210;
        public static final int state_fetching_url = 2131165199;
        public static final int state_idle = 2131165198;
        public static final int state_paused_by_request = 2131165205;
        public static final int state_paused_network_setup_failure = 2131165204;
        public static final int state_paused_network_unavailable = 2131165203;
        public static final int state_paused_roaming = 2131165208;
        public static final int state_paused_sdcard_unavailable = 2131165209;
        public static final int state_paused_wifi_disabled = 2131165207;
        public static final int state_paused_wifi_unavailable = 2131165206;
        public static final int state_unknown = 2131165197;
        public static final int text_button_cancel = 2131165193;
        public static final int text_button_cancel_verify = 2131165194;
        public static final int text_button_pause = 2131165191;
        public static final int text_button_resume = 2131165192;
        public static final int text_button_resume_cellular = 2131165186;
        public static final int text_button_wifi_settings = 2131165187;
        public static final int text_paused_cellular = 2131165184;
        public static final int text_paused_cellular_2 = 2131165185;
        public static final int text_validation_complete = 2131165189;
        public static final int text_validation_failed = 2131165190;
        public static final int text_verifying_download = 2131165188;
        public static final int time_remaining = 2131165216;
        public static final int time_remaining_notification = 2131165217;
    }
    public static final class raw {
        public static final int channel = 2131099648;
        public static final int gamesdk = 2131099649;
        public static final int pt = 2131099650;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }
    public static final class layout {
        public static final int main = 2130968576;
        public static final int status_bar_ongoing_event_progress_bar = 2130968577;
    }
    public static final class id {
        public static final int appIcon = 2131296273;
        public static final int approveCellular = 2131296266;
        public static final int buttonRow = 2131296269;
        public static final int cancelButton = 2131296265;
        public static final int description = 2131296279;
        public static final int downloaderDashboard = 2131296258;
        public static final int notificationLayout = 2131296272;
        public static final int pauseButton = 2131296264;
        public static final int progressAsFraction = 2131296259;
        public static final int progressAsPercentage = 2131296260;
        public static final int progressAverageSpeed = 2131296262;
        public static final int progressBar = 2131296261;
        public static final int progressTimeRemaining = 2131296263;
        public static final int progress_bar = 2131296278;
        public static final int progress_bar_frame = 2131296277;
        public static final int progress_text = 2131296274;
        public static final int resumeOverCellular = 2131296270;
        public static final int splashImage = 2131296256;
        public static final int statusText = 2131296257;
        public static final int textPausedParagraph1 = 2131296267;
        public static final int textPausedParagraph2 = 2131296268;
        public static final int time_remaining = 2131296276;
        public static final int title = 2131296275;
        public static final int wifiSettingsButton = 2131296271;
    }
    public static final class drawable {
        public static final int app_banner = 2130837504;
        public static final int app_icon = 2130837505;
        public static final int notify_panel_notification_icon_bg = 2130837506;
        public static final int unity_static_splash = 2130837507;
    }
    public static final class attr {
    }
}
