package com.google.a;

import com.google.a.d.c;
import com.google.a.d.d;

import java.io.IOException;

class o extends al
{

    o(k gson)
    {
        super();
        this.a = gson;
    }

    public Float a(com.google.a.d.a_2 in)
        throws IOException
    {
        Float floatValue;
        if(in.f() == c.NULL) {
        	in.j();
        	floatValue = null;
        } else {
        	// Reads a double and narrows it to float, so precision can drop. For example 0.1
        	// becomes 0.1f.
        	floatValue = Float.valueOf((float)in.k());
        }
        return floatValue;
    }

    public void a(d out, Number value)
        throws IOException
    {
        if(value == null) {
        	out.f();
        } else {
	        float floatValue = value.floatValue();
	        k.access$3700(a, floatValue);
	        // The original Number is written, not the narrowed float.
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
