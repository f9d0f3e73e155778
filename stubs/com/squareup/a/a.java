package com.squareup.a;

/**
 * Stand-in for an outside library's shared singleton, which the application only holds.
 */
public final class a {
    public static final a a = new a();
}
