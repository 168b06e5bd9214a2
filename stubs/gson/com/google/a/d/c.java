package com.google.a.d;

/**
 * Stand-in for part of an obfuscated Gson build: the JSON token kinds, named as in
 * com.google.gson.stream.JsonToken so that a_2 maps one onto the other by name.
 */
public enum c
{
    BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL,
    END_DOCUMENT
}
