package com.selrotor.app;

public final class R {
    public static final class color {
        public static final int bg = 0x7f010000;
        public static final int ic_launcher_bg = 0x7f010001;
    }

    public static final class drawable {
        public static final int app_logo_bitmap = 0x7f020000;
        public static final int ic_launcher_fg = 0x7f020001;
        public static final int ic_launcher_mono = 0x7f020002;
        public static final int widget_bg = 0x7f020003;
        public static final int widget_bg_danger = 0x7f020004;
        public static final int widget_bg_warning = 0x7f020005;
        public static final int widget_metric_bg = 0x7f020006;
        public static final int widget_status_danger = 0x7f020007;
        public static final int widget_status_safe = 0x7f020008;
        public static final int widget_status_unknown = 0x7f020009;
        public static final int widget_status_warning = 0x7f02000a;
    }

    public static final class id {
        public static final int widgetCount = 0x7f030000;
        public static final int widgetDangerValue = 0x7f030001;
        public static final int widgetMessage = 0x7f030002;
        public static final int widgetRegion = 0x7f030003;
        public static final int widgetRoot = 0x7f030004;
        public static final int widgetState = 0x7f030005;
        public static final int widgetTotalValue = 0x7f030006;
        public static final int widgetUpdated = 0x7f030007;
        public static final int widgetWarningValue = 0x7f030008;
    }

    public static final class layout {
        public static final int widget_compact = 0x7f040000;
        public static final int widget_dashboard = 0x7f040001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class raw {
        public static final int siren = 0x7f060000;
    }

    public static final class string {
        public static final int app_name = 0x7f070000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f080000;
    }

    public static final class xml {
        public static final int widget_compact_info = 0x7f090000;
        public static final int widget_dashboard_info = 0x7f090001;
    }
}
