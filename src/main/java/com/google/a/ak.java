package com.google.a;

class ak
    implements am
{

    ak(Object typeAdapter, com.google.a.c.a_2 exactType, boolean matchRawType, Class hierarchyType)
    {
        d = (typeAdapter instanceof ad)?(ad)typeAdapter:null;
        e = typeAdapter instanceof v?(v)typeAdapter:null;
        // At least one of the two interfaces must be implemented, or there is nothing to wrap.
        com.google.a.b.a_2.a(d != null || e != null);
        a = exactType;
        b = matchRawType;
        c = hierarchyType;
    }

    @Override
    public al a(k gson, com.google.a.c.a_2 type)
    {
    	// Match on an equal token, or on the raw type when b is set. Otherwise match when c is
    	// assignable from the type. With both a and c null this throws.
    	final boolean isMatching = a!=null?a.equals(type)||b&&a.b()==type.a():c.isAssignableFrom(type.a());
        return isMatching?new ai(d, e, gson, type, this):null;
    }

    private final ad d;
    private final v e;
    private final com.google.a.c.a_2 a;
    private final boolean b;
    private final Class c;
}
