package org.fenvedor.library;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200d3;
    }
    public static final class id {
        public static final int image=0x7f060038;
        public static final int pb=0x7f06006e;
        public static final int tv=0x7f06006f;
    }
    public static final class layout {
        public static final int download_layout=0x7f03002a;
    }
}
