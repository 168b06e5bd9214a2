package com.google.a.d;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;

/**
 * Stand-in for part of an obfuscated Gson build: the JSON stream reader, handing on to
 * com.google.gson.stream.JsonReader. f() is peek(), j() is nextNull() and k() is nextDouble().
 */
public class a_2
{

    public a_2(Reader in)
    {
        reader = new JsonReader(in);
    }

    public c f()
        throws IOException
    {
        return c.valueOf(reader.peek().name());
    }

    public void j()
        throws IOException
    {
        reader.nextNull();
    }

    public double k()
        throws IOException
    {
        return reader.nextDouble();
    }

    /** The real reader, for the stand-ins that hand an a_2 on to com.google.gson. */
    public final JsonReader reader;
}
