package br.fb041.mostrador;

public final class R {
    private R() {}
    public static final class drawable {
        public static int icon = 2130771968;

        private drawable() {}
    }
}
