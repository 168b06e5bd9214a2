package com.google.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for part of an obfuscated Gson build: the Gson object itself. It keeps the factories
 * that r hands it and asks them in order; a type that none of them takes goes to a real
 * com.google.gson.Gson, whose adapter is wrapped as an al. r has no setters, so the excluder,
 * naming strategy, instance creators, flags and long policy it passes are always Gson's defaults,
 * which the real Gson already has.
 */
public final class k
{

    k(com.google.a.b.s excluder, j fieldNaming, Map instanceCreators, boolean serializeNulls,
        boolean complexMapKeys, boolean nonExecutableJson, boolean htmlSafe, boolean prettyPrinting,
        boolean specialFloatingPointValues, af longPolicy, List factories)
    {
        this.factories = factories;
    }

    /**
     * Returns the adapter of the first factory after skipPast (or of the first factory at all when
     * skipPast is not one of them) that takes the type, else the real Gson's adapter.
     */
    al a(am skipPast, com.google.a.c.a_2 type)
    {
        for (int i = factories.indexOf(skipPast) + 1; i < factories.size(); i++)
        {
            al candidate = ((am)factories.get(i)).a(this, type);
            if (candidate != null)
                return candidate;
        }
        final TypeAdapter real = fallback.getAdapter(type.token);
        return new al() {
            @Override
            public void a(com.google.a.d.d out, Object value)
                throws IOException
            {
                real.write(out.writer, value);
            }

            @Override
            public Object b(com.google.a.d.a_2 in)
                throws IOException
            {
                return real.read(in.reader);
            }
        };
    }

    /** Refuses NaN and infinities, which JSON cannot hold, as Gson does. */
    static void access$3700(k gson, double value)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
            throw new IllegalArgumentException(value + " is not a valid JSON number; Gson writes"
                + " NaN and infinities only when serializeSpecialFloatingPointValues() is set.");
    }

    /** The deserialization and serialization contexts handed to v and ad; nothing calls into them. */
    final Object a = this;
    final Object b = this;

    private final List factories;
    private final Gson fallback = new Gson();
}
