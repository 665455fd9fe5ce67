package com.galnotra.sdk.logger;

public final class R {
    private R() {}

    public static final class raw {
        public static final int local_log_ips = 2131623944;

        private raw() {}
    }
}
