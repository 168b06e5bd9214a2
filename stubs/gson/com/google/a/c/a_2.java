package com.google.a.c;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Stand-in for part of an obfuscated Gson build: the type token, handing on to
 * com.google.gson.reflect.TypeToken. b(Class) is get(Class), a() is getRawType() and b() is
 * getType(); two tokens are equal when their real tokens are.
 */
public class a_2
{

    private a_2(TypeToken token)
    {
        this.token = token;
    }

    public static a_2 b(Class type)
    {
        return new a_2(TypeToken.get(type));
    }

    public final Class a()
    {
        return token.getRawType();
    }

    public final Type b()
    {
        return token.getType();
    }

    @Override
    public final boolean equals(Object other)
    {
        return other instanceof a_2 && token.equals(((a_2)other).token);
    }

    @Override
    public final int hashCode()
    {
        return token.hashCode();
    }

    /** The real token, for the stand-ins that hand an a_2 on to com.google.gson. */
    public final TypeToken token;
}
