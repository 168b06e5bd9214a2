/*
 * Reads and writes JSON numbers as Float values for the owning Gson instance, and maps JSON null
 * to Java null in both directions. The untyped read and write overrides hand off to readFloat and
 * writeNumber. write casts its argument to Number, so any other type throws ClassCastException.
 * The gson field is kept only to pass to the floating-point check.
 */
package com.google.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class FloatAdapter extends TypeAdapter
{

    FloatAdapter(Gson gson)
    {
        super();
        this.gson = gson;
    }

    public Float readFloat(JsonReader in)
        throws IOException
    {
        Float floatValue;
        if(in.peek() == JsonToken.NULL) {
        	in.nextNull();
        	floatValue = null;
        } else {
        	// Reads a double and narrows it to float, so precision can drop. For example 0.1
        	// becomes 0.1f.
        	floatValue = Float.valueOf((float)in.nextDouble());
        }
        return floatValue;
    }

    public void writeNumber(JsonWriter out, Number value)
        throws IOException
    {
        if(value == null) {
        	out.nullValue();
        } else {
	        // The check sees the narrowed float, not the value that is written. For example, a
	        // Double of 1e300 narrows to Infinity for the check, while 1e300 itself is what
	        // reaches out.
	        float floatValue = value.floatValue();
	        Gson.checkValidFloatingPoint(gson, floatValue);
	        // The original Number is written, not the narrowed float.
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
        return readFloat(in);
    }

    final Gson gson;
}
