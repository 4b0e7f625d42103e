package com.mivorio.dev616728.app604422;

/**
 * The single session store, created when the application starts.
 */
public final class SessionStore {
    private SessionStore() {
    }

    static final class Holder {
        public static final SessionStore INSTANCE = new SessionStore();
    }
}
