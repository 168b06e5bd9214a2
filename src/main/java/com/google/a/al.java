package com.google.a;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class al
{

    public al()
    {
    }

    public abstract void a(JsonWriter jsonWriter, Object value)
        throws IOException;

    public abstract Object b(JsonReader jsonReader)
        throws IOException;

    /**
     * Writes into an in-memory tree writer. IOException is rethrown unchecked as JsonIOException.
     */
    public final JsonElement a(Object value)
    {
        try {
        	JsonTreeWriter treeWriter = new JsonTreeWriter();
            a(treeWriter, value);
            return treeWriter.get();
        }
        catch(IOException ex) {
        	throw new JsonIOException(ex);
        }
    }
}
