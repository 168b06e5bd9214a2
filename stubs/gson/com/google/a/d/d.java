package com.google.a.d;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;

/**
 * Stand-in for part of an obfuscated Gson build: the JSON stream writer, handing on to
 * com.google.gson.stream.JsonWriter. f() is nullValue() and a(Number) is value(Number).
 */
public class d
{

    public d(Writer out)
    {
        writer = new JsonWriter(out);
    }

    public void f()
        throws IOException
    {
        writer.nullValue();
    }

    public void a(Number value)
        throws IOException
    {
        writer.value(value);
    }

    /** The real writer, for the stand-ins that hand a d on to com.google.gson. */
    public final JsonWriter writer;
}
