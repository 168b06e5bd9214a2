package com.google.a.b;

import com.google.a.d.a_2;
import com.google.a.d.d;
import com.google.a.w;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;

import java.io.IOException;

/**
 * Stand-in for part of an obfuscated Gson build: the stream helpers that read a whole tree from a
 * reader and write a tree to a writer, handing on to com.google.gson's JsonElement adapter.
 */
public final class ag
{

    private ag()
    {
    }

    public static w a(a_2 in)
        throws IOException
    {
        return new w(ELEMENTS.read(in.reader));
    }

    public static void a(w tree, d out)
        throws IOException
    {
        ELEMENTS.write(out.writer, tree.element);
    }

    private static final TypeAdapter<JsonElement> ELEMENTS = new Gson().getAdapter(JsonElement.class);
}
