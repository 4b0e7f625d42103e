// Stand-in for the obfuscated leak-watcher name "a": only its disabled instance "a.a", which watches nothing.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
