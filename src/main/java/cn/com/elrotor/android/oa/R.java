package cn.com.elrotor.android.oa;

public final class R {

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131427330;
        public static final int activity_vertical_margin = 2131427331;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837776;
    }

    public static final class id {
        public static final int action_settings = 2131493229;
    }

    public static final class layout {
        public static final int activity_main = 2130903063;
    }

    public static final class menu {
        public static final int main = 2131689475;
    }

    public static final class string {
        public static final int action_settings = 2131230904;
        public static final int app_name = 2131230720;
        public static final int hello_world = 2131230721;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296256;
        public static final int AppTheme = 2131296257;
    }
}
