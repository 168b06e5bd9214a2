/*
 * Contract for factories that Gson asks, type by type, for an adapter.
 */
package com.google.a;

import com.google.gson.reflect.TypeToken;

public interface TypeAdapterFactory
{

    /**
     * Returns null when this factory does not handle the given type.
     */
    public abstract TypeAdapter create(Gson gson, TypeToken type);

}
