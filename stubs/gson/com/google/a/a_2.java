package com.google.a;

import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for part of an obfuscated Gson build: the date adapter (Gson's default date type
 * adapter), from a pattern or from DateFormat styles. It writes a date as a string and reads it
 * back as a Date, Timestamp or java.sql.Date, as the type asks; trees are com.google.gson ones.
 */
final class a_2 implements ad, v
{

    a_2(String datePattern)
    {
        format = new SimpleDateFormat(datePattern, Locale.US);
    }

    a_2(int dateStyle, int timeStyle)
    {
        format = DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.US);
    }

    @Override
    public synchronized w a(Object value, Type type, Object context)
    {
        return new w(new JsonPrimitive(format.format((Date)value)));
    }

    @Override
    public synchronized Object b(w tree, Type type, Object context)
    {
        String text = tree.element.getAsString();
        Date date;
        try {
            date = format.parse(text);
        }
        catch(ParseException ex) {
            throw new JsonSyntaxException(text, ex);
        }
        if (type == Timestamp.class)
            return new Timestamp(date.getTime());
        if (type == java.sql.Date.class)
            return new java.sql.Date(date.getTime());
        return date;
    }

    private final DateFormat format;
}
