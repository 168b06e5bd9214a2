package com.google.a;

import com.google.gson.JsonParseException;

/**
 * Stand-in for part of an obfuscated Gson build: the unchecked I/O failure (Gson's
 * JsonIOException, which is final, so this extends its parent com.google.gson.JsonParseException).
 */
public class x extends JsonParseException
{

    public x(Throwable cause)
    {
        super(cause);
    }
}
