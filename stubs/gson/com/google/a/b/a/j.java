package com.google.a.b.a;

import com.google.a.d.d;
import com.google.a.w;
import com.google.gson.JsonParser;

import java.io.StringWriter;

/**
 * Stand-in for part of an obfuscated Gson build: the writer that builds a tree in memory. It
 * writes JSON text and a() parses it into a tree with com.google.gson.JsonParser.
 */
public final class j extends d
{

    public j()
    {
        this(new StringWriter());
    }

    private j(StringWriter buffer)
    {
        super(buffer);
        this.buffer = buffer;
    }

    public w a()
    {
        return new w(JsonParser.parseString(buffer.toString()));
    }

    private final StringWriter buffer;
}
