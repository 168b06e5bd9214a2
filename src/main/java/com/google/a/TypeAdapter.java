/*
 * Base for every adapter here: a subclass turns one value into JSON on a JsonWriter and back from
 * a JsonReader. toJsonTree reuses write unchanged by handing it a JsonTreeWriter, which builds a
 * JsonElement in memory instead of text. As a result, every subclass gets tree output without
 * extra code.
 */
package com.google.a;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class TypeAdapter
{

    public TypeAdapter()
    {
    }

    public abstract void write(JsonWriter jsonWriter, Object value)
        throws IOException;

    public abstract Object read(JsonReader jsonReader)
        throws IOException;

    /**
     * Writes into an in-memory tree writer. IOException is rethrown unchecked as JsonIOException.
     */
    public final JsonElement toJsonTree(Object value)
    {
        try {
        	JsonTreeWriter treeWriter = new JsonTreeWriter();
            write(treeWriter, value);
            return treeWriter.get();
        }
        catch(IOException ex) {
        	throw new JsonIOException(ex);
        }
    }
}
