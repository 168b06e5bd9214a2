package com.google.a;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.internal.Excluder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for part of an obfuscated Gson build: the Gson object itself. It keeps the factories
 * that GsonBuilder hands it and asks them in order; a type that none of them takes goes to a real
 * com.google.gson.Gson, whose adapter is wrapped as a TypeAdapter. GsonBuilder has no setters, so
 * the excluder, naming strategy, instance creators, flags and long policy it passes are always
 * Gson's defaults, which the real Gson already has. Serializers and deserializers get contexts
 * that hand on to that real Gson.
 */
public final class Gson
{

    Gson(Excluder excluder, FieldNamingStrategy fieldNaming, Map instanceCreators, boolean serializeNulls,
        boolean complexMapKeys, boolean nonExecutableJson, boolean htmlSafe, boolean prettyPrinting,
        boolean specialFloatingPointValues, LongSerializationPolicy longPolicy, List factories)
    {
        this.factories = factories;
    }

    /**
     * Returns the adapter of the first factory after skipPast (or of the first factory at all when
     * skipPast is not one of them) that takes the type, else the real Gson's adapter.
     */
    TypeAdapter getDelegateAdapter(TypeAdapterFactory skipPast, TypeToken type)
    {
        for (int i = factories.indexOf(skipPast) + 1; i < factories.size(); i++)
        {
            TypeAdapter candidate = ((TypeAdapterFactory)factories.get(i)).create(this, type);
            if (candidate != null)
                return candidate;
        }
        // Gson's own getDelegateAdapter throws IllegalArgumentException when no factory takes the
        // type; here a default com.google.gson.Gson supplies one.
        final com.google.gson.TypeAdapter real = fallback.getAdapter(type);
        return new TypeAdapter() {
            @Override
            public void write(JsonWriter out, Object value)
                throws IOException
            {
                real.write(out, value);
            }

            @Override
            public Object read(JsonReader in)
                throws IOException
            {
                return real.read(in);
            }
        };
    }

    /** Refuses NaN and infinities, which JSON cannot hold, as Gson does. */
    static void checkValidFloatingPoint(Gson gson, double value)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
            throw new IllegalArgumentException(value + " is not a valid JSON number; Gson writes"
                + " NaN and infinities only when serializeSpecialFloatingPointValues() is set.");
    }

    /** The deserialization and serialization contexts handed to deserializers and serializers. */
    final JsonDeserializationContext deserializationContext = new JsonDeserializationContext() {
        @Override
        public <T> T deserialize(JsonElement json, Type typeOfT)
        {
            // Nested values go to that default Gson, so this instance's factories never see them;
            // Gson's own contexts call back into the same Gson.
            return fallback.fromJson(json, typeOfT);
        }
    };
    final JsonSerializationContext serializationContext = new JsonSerializationContext() {
        @Override
        public JsonElement serialize(Object src)
        {
            return fallback.toJsonTree(src);
        }

        @Override
        public JsonElement serialize(Object src, Type typeOfSrc)
        {
            return fallback.toJsonTree(src, typeOfSrc);
        }
    };

    private final List factories;
    private final com.google.gson.Gson fallback = new com.google.gson.Gson();
}
