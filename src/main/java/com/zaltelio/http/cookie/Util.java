package com.zaltelio.http.cookie;

class Util {
    // Strips the leading dot that cookie domains may carry.
    public static String fixHost(String host) {
        // Host must be non-null and non-empty; only one dot is removed.
        if (host.charAt(0) == '.') {
            return host.substring(1);
        }
        return host;
    }
}
