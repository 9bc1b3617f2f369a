package com.example.volley;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f090049;
        public static final int activity_vertical_margin=0x7f09004a;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200cd;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0025;
        public static final int AppTheme=0x7f0a0026;
    }
}
