package com.google.a;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

class ak
    implements am
{

    ak(Object typeAdapter, TypeToken exactType, boolean matchRawType, Class hierarchyType)
    {
        d = (typeAdapter instanceof JsonSerializer)?(JsonSerializer)typeAdapter:null;
        e = typeAdapter instanceof JsonDeserializer?(JsonDeserializer)typeAdapter:null;
        // At least one of the two interfaces must be implemented, or there is nothing to wrap.
        com.google.a.b.Preconditions.checkArgument(d != null || e != null);
        a = exactType;
        b = matchRawType;
        c = hierarchyType;
    }

    @Override
    public al a(Gson gson, TypeToken type)
    {
    	// Match on an equal token, or on the raw type when b is set. Otherwise match when c is
    	// assignable from the type. With both a and c null this throws.
    	final boolean isMatching = a!=null?a.equals(type)||b&&a.getType()==type.getRawType():c.isAssignableFrom(type.getRawType());
        return isMatching?new ai(d, e, gson, type, this):null;
    }

    private final JsonSerializer d;
    private final JsonDeserializer e;
    private final TypeToken a;
    private final boolean b;
    private final Class c;
}
