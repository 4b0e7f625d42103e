package com.mivorio.dev616728.app604422;

/**
 * Holds a single lazily created instance.
 */
public final class Singleton {
    private Singleton() {

    }

    /**
     * Nested holder defers creating INSTANCE until first access; class initialisation runs once.
     */
    static final class Holder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
