package com.mivorio.dev628657.app703649;

/**
 * The app's logger, created once at startup.
 */
public final class Logger {
    static class Holder {
        static final Logger INSTANCE = new Logger();
    }
}
