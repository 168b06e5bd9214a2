/*
 * Reads and writes JSON numbers as Double values for the owning Gson instance, and maps JSON null
 * to Java null in both directions. The untyped read and write overrides hand off to readDouble and
 * writeNumber, which do the work. write casts its argument to Number, so any other type throws
 * ClassCastException. The gson field is kept only to pass to the floating-point check before
 * writing.
 */
package com.google.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class DoubleAdapter extends TypeAdapter
{

    DoubleAdapter(Gson gson)
    {
        super();
        this.gson = gson;
    }

    public Double readDouble(JsonReader in)
        throws IOException
    {
        Double doubleValue;
        // The null token is consumed, so the reader moves past it.
        if(in.peek() == JsonToken.NULL) {
        	in.nextNull();
            doubleValue = null;
        } else {
        	// nextDouble also accepts a quoted numeric string, and it throws on any other non-null
        	// token.
        	doubleValue = Double.valueOf(in.nextDouble());
        }
        return doubleValue;
    }

    public void writeNumber(JsonWriter out, Number value)
        throws IOException
    {
        if(value == null) {
        	out.nullValue();
        } else {
	        double doubleValue = value.doubleValue();
	        // If this check throws, nothing has been written to out yet.
	        Gson.checkValidFloatingPoint(gson, doubleValue);
	        // The original Number is written, not the converted double.
	        out.value(value);
        }
    }

    @Override
    public void write(JsonWriter out, Object value)
        throws IOException
    {
    	writeNumber(out, (Number)value);
    }

    @Override
    public Object read(JsonReader in)
        throws IOException
    {
        return readDouble(in);
    }

    final Gson gson;
}
