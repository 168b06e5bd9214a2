package com.google.a;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class ai extends al
{

    /**
     * A null serializer or deserializer means that direction goes to the adapter found past
     * skipPast.
     */
    ai(JsonSerializer serializer, JsonDeserializer deserializer, Gson gson, TypeToken typeToken, am skipPast)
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
        	candidate = c.getDelegateAdapter(e, d);
        	f = candidate;
        }
        return candidate;
    }

    /**
     * Matches only this exact type token: raw-type matching is off and there is no hierarchy type.
     */
    public static am a(TypeToken exactType, Object typeAdapter)
    {
        return new ak(typeAdapter, exactType, false, null);
    }

    @Override
    public void a(JsonWriter out, Object value)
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
            out.nullValue();
            return;
        } else
        {
            JsonElement tree = a.serialize(value, d.getType(), c.serializationContext);
            Streams.write(tree, out);
            return;
        }
    }

    @Override
    public Object b(JsonReader in)
        throws IOException
    {
        if (b == null)
            return a().b(in);
        JsonElement element = Streams.parse(in);
        // When element.isJsonNull() is true, the result is null and the deserializer is never called.
        if (element.isJsonNull())
            return null;
        else
            return b.deserialize(element, d.getType(), c.deserializationContext);
    }

    private final JsonSerializer a;
    private final JsonDeserializer b;
    private final Gson c;
    private final TypeToken d;
    private final am e;
    private al f;
}
