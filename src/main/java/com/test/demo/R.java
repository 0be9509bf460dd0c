package com.test.demo;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200c5;
    }
    public static final class id {
        public static final int app=0x7f05011e;
        public static final int appIcon=0x7f05011f;
        public static final int description=0x7f050122;
        public static final int kkpushbarInfo=0x7f050176;
        public static final int kkpushbarTitle=0x7f050175;
        public static final int moadpushbarIcon=0x7f050174;
        public static final int notification=0x7f050121;
        public static final int progress_bar=0x7f050123;
        public static final int progress_text=0x7f050120;
        public static final int title=0x7f05005e;
    }
    public static final class layout {
        public static final int activity_main=0x7f03001e;
        public static final int download_notification=0x7f030037;
        public static final int kkpushbar=0x7f03004c;
    }
    public static final class string {
        public static final int app_name=0x7f0a001c;
        public static final int hello_world=0x7f0a001d;
        public static final int menu_settings=0x7f0a001e;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b00f9;
        public static final int AppTheme=0x7f0b00fa;
    }
}
