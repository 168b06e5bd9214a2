package com.google.a;

/**
 * Stand-in for part of an obfuscated Gson build: the long serialization policy (Gson's
 * LongSerializationPolicy). Only DEFAULT is used.
 */
public enum af
{
    DEFAULT
}
