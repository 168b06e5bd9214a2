package com.google.a;

import java.lang.reflect.Type;

/**
 * Stand-in for part of an obfuscated Gson build: the deserializer (Gson's JsonDeserializer). b
 * turns a tree into a value of the given type; the context is k's deserialization context.
 */
public interface v
{

    public abstract Object b(w tree, Type type, Object context);
}
