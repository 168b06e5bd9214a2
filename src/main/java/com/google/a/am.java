package com.google.a;

public interface am
{

    /**
     * Returns null when this factory does not handle the given type.
     */
    public abstract al a(k gson, com.google.a.c.a_2 type);

}
