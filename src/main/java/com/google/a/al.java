package com.google.a;

import com.google.a.d.d;

import java.io.IOException;

public abstract class al
{

    public al()
    {
    }

    public abstract void a(d jsonWriter, Object value)
        throws IOException;

    public abstract Object b(com.google.a.d.a_2 jsonReader)
        throws IOException;

    /**
     * Writes into an in-memory tree writer. IOException is rethrown unchecked as x.
     */
    public final w a(Object value)
    {
        try {
        	com.google.a.b.a.j treeWriter = new com.google.a.b.a.j();
            a(treeWriter, value);
            return treeWriter.a();
        }
        catch(IOException ex) {
        	throw new x(ex);
        }
    }
}
