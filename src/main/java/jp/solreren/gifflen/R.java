package jp.solreren.gifflen;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0a0019;
        public static final int activity_vertical_margin=0x7f0a0055;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02008e;
        public static final int target1=0x7f0200bf;
        public static final int target2=0x7f0200c0;
        public static final int target3=0x7f0200c1;
        public static final int target4=0x7f0200c2;
        public static final int target5=0x7f0200c3;
    }
    public static final class layout {
        public static final int activity_main=0x7f04001b;
    }
    public static final class string {
        public static final int action_settings=0x7f070031;
        public static final int app_name=0x7f070039;
        public static final int hello_world=0x7f07006f;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b0084;
        public static final int AppTheme=0x7f0b0086;
    }
}
