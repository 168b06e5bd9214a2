package com.google.a.b;

/**
 * Stand-in for part of an obfuscated Gson build: the excluder. Only its default instance a is
 * used (r hands it to k); the real Gson that k falls back on keeps its own default excluder.
 */
public final class s
{

    public static final s a = new s();

    private s()
    {
    }
}
