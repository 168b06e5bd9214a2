package com.google.a.b;

/**
 * Stand-in for part of an obfuscated Gson build: the argument check. a(false) throws
 * IllegalArgumentException, as Gson's checkArgument does.
 */
public final class a_2
{

    private a_2()
    {
    }

    public static void a(boolean condition)
    {
        if (!condition)
            throw new IllegalArgumentException();
    }
}
