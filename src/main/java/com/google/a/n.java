package com.google.a;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class n extends al
{

    n(Gson gson)
    {
        super();
        this.a = gson;
    }

    public Double a(JsonReader in)
        throws IOException
    {
        Double doubleValue;
        // The null token is consumed, so the reader moves past it.
        if(in.peek() == JsonToken.NULL) {
        	in.nextNull();
            doubleValue = null;
        } else {
        	doubleValue = Double.valueOf(in.nextDouble());
        }
        return doubleValue;
    }

    public void a(JsonWriter out, Number value)
        throws IOException
    {
        if(value == null) {
        	out.nullValue();
        } else {
	        double doubleValue = value.doubleValue();
	        Gson.checkValidFloatingPoint(a, doubleValue);
	        // The original Number is written, not the converted double.
	        out.value(value);
        }
    }

    @Override
    public void a(JsonWriter out, Object value)
        throws IOException
    {
    	a(out, (Number)value);
    }

    @Override
    public Object b(JsonReader in)
        throws IOException
    {
        return a(in);
    }

    final Gson a;
}
