package com.obleren.library;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200c2;
    }
    public static final class layout {
        public static final int main=0x7f03002c;
    }
    public static final class string {
        public static final int app_name=0x7f05003a;
        public static final int hello=0x7f050039;
    }
}
