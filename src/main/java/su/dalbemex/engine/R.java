package su.dalbemex.engine;

public final class R {
    public static final class style {
        public static final int CsRuntime_Fullscreen = 0x7f0a0000;
        private style() {}
    }

    private R() {}
}
