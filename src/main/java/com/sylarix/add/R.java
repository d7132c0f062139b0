package com.sylarix.add;

public final class R {
    private R() {}

    public static final class string {
        public static final int SharedVarsProviders = 2131689474;

        private string() {}
    }
}
