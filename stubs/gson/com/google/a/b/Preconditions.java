package com.google.a.b;

/**
 * Stand-in for part of an obfuscated Gson build: the argument check ($Gson$Preconditions,
 * which Gson 2.13.2 no longer has). checkArgument(false) throws IllegalArgumentException.
 */
public final class Preconditions
{

    private Preconditions()
    {
    }

    public static void checkArgument(boolean condition)
    {
        if (!condition)
            throw new IllegalArgumentException();
    }
}
