package com.draretra.lib.lua;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int test_lua = 2131231205;
        public static final int trans = 2131231243;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 2131427358;
    }
}
