package com.google.a;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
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
 * adapter, a serializer and deserializer here), from a pattern or from DateFormat styles. It
 * writes a date as a string and reads it back as a Date, Timestamp or java.sql.Date, as the type
 * asks.
 */
final class DefaultDateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date>
{

    DefaultDateTypeAdapter(String datePattern)
    {
        format = new SimpleDateFormat(datePattern, Locale.US);
    }

    DefaultDateTypeAdapter(int dateStyle, int timeStyle)
    {
        format = DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.US);
    }

    @Override
    public synchronized JsonElement serialize(Date value, Type type, JsonSerializationContext context)
    {
        return new JsonPrimitive(format.format(value));
    }

    @Override
    public synchronized Date deserialize(JsonElement tree, Type type, JsonDeserializationContext context)
    {
        String text = tree.getAsString();
        Date date;
        try {
            // Only this US-locale format is tried; Gson's adapter also tries the default-locale
            // format and ISO 8601 before failing.
            date = format.parse(text);
        }
        catch(ParseException ex) {
            throw new JsonSyntaxException(text, ex);
        }
        if (type == Timestamp.class)
            return new Timestamp(date.getTime());
        if (type == java.sql.Date.class)
            return new java.sql.Date(date.getTime());
        // Any other type gets a plain Date; Gson's adapter throws there.
        return date;
    }

    private final DateFormat format;
}
