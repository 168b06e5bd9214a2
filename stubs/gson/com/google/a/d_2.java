package com.google.a;

/**
 * Stand-in for part of an obfuscated Gson build: the field naming policies (Gson's
 * FieldNamingPolicy). Only IDENTITY is used.
 */
public enum d_2 implements j
{
    IDENTITY
}
