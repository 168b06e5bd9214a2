package com.google.a;

import com.google.a.d.c;
import com.google.a.d.d;

import java.io.IOException;

class n extends al
{

    n(k gson)
    {
        super();
        this.a = gson;
    }

    public Double a(com.google.a.d.a_2 in)
        throws IOException
    {
        Double doubleValue;
        // The null token is consumed, so the reader moves past it.
        if(in.f() == c.NULL) {
        	in.j();
            doubleValue = null;
        } else {
        	doubleValue = Double.valueOf(in.k());
        }
        return doubleValue;
    }

    public void a(d out, Number value)
        throws IOException
    {
        if(value == null) {
        	out.f();
        } else {
	        double doubleValue = value.doubleValue();
	        k.access$3700(a, doubleValue);
	        // The original Number is written, not the converted double.
	        out.a(value);
        }
    }

    @Override
    public void a(d out, Object value)
        throws IOException
    {
    	a(out, (Number)value);
    }

    @Override
    public Object b(com.google.a.d.a_2 in)
        throws IOException
    {
        return a(in);
    }

    final k a;
}
