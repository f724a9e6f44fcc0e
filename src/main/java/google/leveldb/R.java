package google.leveldb;

public final class R {

    public static final class style {

        public static final int AppTheme = 0x7f0a009b;

    }

    public static final class string {

        public static final int app_name = 0x7f080041;

    }

    public static final class mipmap {

        public static final int ic_launcher = 0x7f030000;

    }

    public static final class dimen {

        public static final int activity_horizontal_margin = 0x7f09001d;
        public static final int activity_vertical_margin = 0x7f090058;

    }

    public static final class color {

        public static final int colorAccent = 0x7f0d0013;
        public static final int colorPrimary = 0x7f0d0014;
        public static final int colorPrimaryDark = 0x7f0d0015;

    }
}
