package com.google.a;

import java.lang.reflect.Type;

/**
 * Stand-in for part of an obfuscated Gson build: the serializer (Gson's JsonSerializer). a turns
 * a value of the given type into a tree; the context is k's serialization context.
 */
public interface ad
{

    public abstract w a(Object value, Type type, Object context);
}
