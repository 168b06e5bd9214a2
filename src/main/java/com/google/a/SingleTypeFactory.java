/*
 * Builds a TreeTypeAdapter for each requested type that matches one configured type, wrapping a
 * serializer, a deserializer or both, taken from a single object. The object is tested against
 * JsonSerializer and JsonDeserializer, and an object that implements both fills both fields.
 * create passes this factory as skipPast, so a direction with no handler goes to the next adapter
 * Gson finds past this one.
 */
package com.google.a;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

class SingleTypeFactory
    implements TypeAdapterFactory
{

    SingleTypeFactory(Object typeAdapter, TypeToken exactType, boolean matchRawType, Class hierarchyType)
    {
        serializer = (typeAdapter instanceof JsonSerializer)?(JsonSerializer)typeAdapter:null;
        deserializer = typeAdapter instanceof JsonDeserializer?(JsonDeserializer)typeAdapter:null;
        // At least one of the two interfaces must be implemented, or there is nothing to wrap.
        com.google.a.b.Preconditions.checkArgument(serializer != null || deserializer != null);
        this.exactType = exactType;
        this.matchRawType = matchRawType;
        this.hierarchyType = hierarchyType;
    }

    @Override
    public TypeAdapter create(Gson gson, TypeToken type)
    {
    	// Match on an equal token, or on the raw type when matchRawType is set. Otherwise match
    	// when hierarchyType is assignable from the type. With both exactType and hierarchyType null
    	// this throws.
    	final boolean isMatching = exactType!=null?exactType.equals(type)||matchRawType&&exactType.getType()==type.getRawType():hierarchyType.isAssignableFrom(type.getRawType());
        // With exactType TypeToken.get(List.class) and matchRawType set, a request for
        // List<String> matches because its raw type is that same List class. A parameterized
        // exactType never matches by raw type, since getType() is then not a Class. A type that
        // does not match gets null.
        return isMatching?new TreeTypeAdapter(serializer, deserializer, gson, type, this):null;
    }

    private final JsonSerializer serializer;
    private final JsonDeserializer deserializer;
    private final TypeToken exactType;
    private final boolean matchRawType;
    private final Class hierarchyType;
}
