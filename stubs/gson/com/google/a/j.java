package com.google.a;

/**
 * Stand-in for part of an obfuscated Gson build: the field naming strategy (Gson's
 * FieldNamingStrategy). r only hands it to k, which calls nothing on it.
 */
public interface j
{
}
