package com.garsarex.chipsedittextlibrary;

public final class R {
    public static final class drawable {
        public static final int chips_edittext_gb = 2130837729;
        public static final int ic_launcher = 2130837791;
        public static final int android = 2130837663;
    }

    public static final class id {
        public static final int imageView1 = 2131361899;
        public static final int edtTxt1 = 2131361932;
        public static final int textView1 = 2131361861;
    }

    public static final class layout {
        public static final int chips_edittext = 2130903090;
        public static final int chips_adapter = 2130903089;
    }

    public static final class string {
        public static final int app_name = 2131427341;
    }

    public static final class style {
        public static final int AppTheme = 2131492954;
        public static final int AppBaseTheme = 2131492953;
    }
}
