package com.google.a;

import com.google.gson.reflect.TypeToken;

public interface am
{

    /**
     * Returns null when this factory does not handle the given type.
     */
    public abstract al a(Gson gson, TypeToken type);

}
