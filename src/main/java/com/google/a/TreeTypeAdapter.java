/*
 * Adapts a type through a JsonSerializer and a JsonDeserializer that work on JsonElement trees,
 * bridging them to the streaming reader and writer. Writing serializes the value into a tree and
 * streams that tree out. Reading parses the whole next value into a tree and hands it to the
 * deserializer. A missing side falls back to a delegate adapter that Gson finds past the skipPast
 * factory; it is looked up on first use and cached.
 */
package com.google.a;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class TreeTypeAdapter extends TypeAdapter
{

    /**
     * A null serializer or deserializer means that direction goes to the adapter found past
     * skipPast.
     */
    TreeTypeAdapter(JsonSerializer serializer, JsonDeserializer deserializer, Gson gson, TypeToken typeToken, TypeAdapterFactory skipPast)
    {
        this.serializer = serializer;
        this.deserializer = deserializer;
        this.gson = gson;
        this.typeToken = typeToken;
        this.skipPast = skipPast;
    }

    // Lazily looks up the next adapter for the type, skipping this factory.
    private TypeAdapter delegate()
    {
        TypeAdapter candidate = delegate;
        if(candidate==null) {
        	// Asks gson for an adapter while skipping factory skipPast, so this wrapper is not returned
        	// again. The result is cached in delegate.
        	candidate = gson.getDelegateAdapter(skipPast, typeToken);
        	delegate = candidate;
        }
        return candidate;
    }

    /**
     * Matches only this exact type token: raw-type matching is off and there is no hierarchy type.
     */
    public static TypeAdapterFactory newFactory(TypeToken exactType, Object typeAdapter)
    {
        return new SingleTypeFactory(typeAdapter, exactType, false, null);
    }

    @Override
    public void write(JsonWriter out, Object value)
        throws IOException
    {
        if (serializer == null)
        {
            delegate().write(out, value);
            return;
        }
        // Null values bypass the serializer.
        if (value == null)
        {
            out.nullValue();
            return;
        } else
        {
            // The serializer receives the token's full Type, generic arguments included, together
            // with the Gson's serializationContext field.
            JsonElement tree = serializer.serialize(value, typeToken.getType(), gson.serializationContext);
            Streams.write(tree, out);
            return;
        }
    }

    @Override
    public Object read(JsonReader in)
        throws IOException
    {
        if (deserializer == null)
            return delegate().read(in);
        // Streams.parse consumes the entire next value, nested values included, before the null
        // check, so the reader is past that value on every path.
        JsonElement element = Streams.parse(in);
        // When element.isJsonNull() is true, the result is null and the deserializer is never called.
        if (element.isJsonNull())
            return null;
        else
            return deserializer.deserialize(element, typeToken.getType(), gson.deserializationContext);
    }

    private final JsonSerializer serializer;
    private final JsonDeserializer deserializer;
    private final Gson gson;
    private final TypeToken typeToken;
    private final TypeAdapterFactory skipPast;
    /**
     * Stays null until delegate() first needs it and is assigned only there.
     */
    private TypeAdapter delegate;
}
