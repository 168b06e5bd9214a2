package com.google.a;

import com.google.a.d.d;

import java.io.IOException;

final class ai extends al
{

    /**
     * A null serializer or deserializer means that direction goes to the adapter found past
     * skipPast.
     */
    ai(ad serializer, v deserializer, k gson, com.google.a.c.a_2 typeToken, am skipPast)
    {
        this.a = serializer;
        this.b = deserializer;
        this.c = gson;
        this.d = typeToken;
        this.e = skipPast;
    }

    // Lazily looks up the next adapter for the type, skipping this factory.
    private al a()
    {
        al candidate = f;
        if(candidate==null) {
        	// Asks gson for an adapter while skipping factory e, so this wrapper is not returned
        	// again. The result is cached in f.
        	candidate = c.a(e, d);
        	f = candidate;
        }
        return candidate;
    }

    /**
     * Matches only this exact type token: raw-type matching is off and there is no hierarchy type.
     */
    public static am a(com.google.a.c.a_2 exactType, Object typeAdapter)
    {
        return new ak(typeAdapter, exactType, false, null);
    }

    @Override
    public void a(d out, Object value)
        throws IOException
    {
        if (a == null)
        {
            a().a(out, value);
            return;
        }
        // Null values bypass the serializer.
        if (value == null)
        {
            out.f();
            return;
        } else
        {
            w tree = a.a(value, d.b(), c.b);
            com.google.a.b.ag.a(tree, out);
            return;
        }
    }

    @Override
    public Object b(com.google.a.d.a_2 in)
        throws IOException
    {
        if (b == null)
            return a().b(in);
        w element = com.google.a.b.ag.a(in);
        // When element.j() is true, the result is null and the deserializer is never called.
        if (element.j())
            return null;
        else
            return b.b(element, d.b(), c.a);
    }

    private final ad a;
    private final v b;
    private final k c;
    private final com.google.a.c.a_2 d;
    private final am e;
    private al f;
}
