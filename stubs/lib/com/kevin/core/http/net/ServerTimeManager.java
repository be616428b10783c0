/* Stand-in for the maker's in-house library com.kevin.core (not served): ServerTimeManager gives
 * the server's clock in milliseconds: the local clock plus the offset learnt from the "time" field
 * of server responses (RestClient reports it); the offset is 0 until a response carried a time. */
package com.kevin.core.http.net;

public final class ServerTimeManager {

    private static final ServerTimeManager INSTANCE = new ServerTimeManager();

    private volatile long offsetMillis;

    private ServerTimeManager() {
    }

    public static ServerTimeManager getInstance() {
        return INSTANCE;
    }

    public long getServerTime() {
        return System.currentTimeMillis() + offsetMillis;
    }

    /** The server time in milliseconds, as text. */
    public String getServerTimeString() {
        return String.valueOf(getServerTime());
    }

    /** A server timestamp in seconds or milliseconds, as received in a response. */
    void onServerTime(long serverTime) {
        if (serverTime <= 0) {
            return;
        }
        long millis = serverTime < 100_000_000_000L ? serverTime * 1000L : serverTime;
        offsetMillis = millis - System.currentTimeMillis();
    }
}
