package jp.obnevio.connectmemo;

public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        private mipmap() {}
    }
    public static final class drawable {
        public static int ic_launcher_image = 0x7f010000;
        private drawable() {}
    }
}
