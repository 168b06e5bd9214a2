package com.google.a;

import com.google.gson.JsonElement;

/**
 * Stand-in for part of an obfuscated Gson build: the JSON tree element, handing on to
 * com.google.gson.JsonElement. j() is isJsonNull().
 */
public class w
{

    public w(JsonElement element)
    {
        this.element = element;
    }

    public boolean j()
    {
        return element.isJsonNull();
    }

    /** The real element, for the stand-ins that hand a w on to com.google.gson. */
    public final JsonElement element;
}
