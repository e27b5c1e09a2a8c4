/*
 * Wraps an org.json JSONObject so that reading a field yields a caller-supplied default instead of
 * failing when the wrapped object is null, the key is absent, or the value is JSON null. Each
 * typed getter checks in the same order: null wrapper or missing key, then JSON null, then the
 * library's typed accessor. That accessor can still throw JSONException when a present value
 * cannot be converted to the requested type. Single-argument overloads pass a fixed default (null,
 * false or 0) to the two-argument form. The decoding and int-as-boolean readers build on getString
 * and getInt.
 */
package com.calvovo.common.net;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeJSONObject
{
    /**
     * May be null, so every getter tests it before touching the JSONObject.
     */
    JSONObject json = null;

    public SafeJSONObject(@Nullable JSONObject json)
    {
        this.json = json;
    }

    @CheckResult
    @Nullable
    public String getString(@NonNull String name) throws JSONException
    {
        return getString(name, null);
    }

    @CheckResult
    @Nullable
    public String getString(@NonNull String name, @Nullable String defaultValue) throws JSONException
    {
        if (json==null || !json.has(name))
            return defaultValue;

        // The key exists here, but its value may be JSON null, which also falls back to the
        // default.
        if (!json.isNull(name))
            return json.getString(name);
        else
            return defaultValue;
    }

    @CheckResult
    @Nullable
    public String getDecodedString(@NonNull String name, @NonNull String encoding) throws JSONException
    {
        return getDecodedString(name, encoding, null);
    }

    @CheckResult
    @Nullable
    public String getDecodedString(@NonNull String name, @NonNull String encoding, @Nullable String defaultValue) throws JSONException
    {
        // The default goes through the same URL decoding as a real value, so a default of "a%20b"
        // comes back as "a b".
        String str = getString(name,defaultValue);
        if (str==null)
            return null;
        try
        {
            return URLDecoder.decode(str, encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            // An unsupported encoding name yields null, not the default value.
            return null;
        }
    }

    @CheckResult
    public boolean getBoolean(@NonNull String name) throws JSONException
    {
        return getBoolean(name, false);
    }

    @CheckResult
    public boolean getBoolean(@NonNull String name, boolean defaultValue) throws JSONException
    {
        if (json==null || !json.has(name))
            return defaultValue;

        if (!json.isNull(name))
            return json.getBoolean(name);
        else
            return defaultValue;
    }

    @CheckResult
    public boolean getBooleanFromInt(@NonNull String name) throws JSONException
    {
        return getBooleanFromInt(name, false);
    }

    @CheckResult
    public boolean getBooleanFromInt(@NonNull String name, boolean defaultValue) throws JSONException
    {
        // Maps the boolean default to an int so getInt can supply it; a missing key with default
        // true reads 1 and gives true, a stored 5 gives true, and a stored 0 gives false.
        final int defaultInt = defaultValue ? 1 : 0;
        final int value = getInt(name, defaultInt);
        return value != 0;
    }

    @CheckResult
    public int getInt(@NonNull String name) throws JSONException
    {
        return getInt(name, 0);
    }

    @CheckResult
    public int getInt(@NonNull String name, int defaultValue) throws JSONException
    {
        if (json==null || !json.has(name))
            return defaultValue;

        if (!json.isNull(name))
            return json.getInt(name);
        else
            return defaultValue;
    }

    @CheckResult
    public double getDouble(@NonNull String name) throws JSONException
    {
        return getDouble(name, 0);
    }

    @CheckResult
    public double getDouble(@NonNull String name, double defaultValue) throws JSONException
    {
        if (json==null || !json.has(name))
            return defaultValue;

        if (!json.isNull(name))
            return json.getDouble(name);
        else
            return defaultValue;
    }

    @CheckResult
    public long getLong(@NonNull String name) throws JSONException
    {
        return getLong(name, 0);
    }

    @CheckResult
    public long getLong(@NonNull String name, long defaultValue) throws JSONException
    {
        if (json==null || !json.has(name))
            return defaultValue;

        if (!json.isNull(name))
            return json.getLong(name);
        else
            return defaultValue;
    }

    @CheckResult
    @Nullable
    public JSONArray getJSONArray(@NonNull String name) throws JSONException
    {
        // JSONObject.isNull is also true for a missing key, so a null wrapper, a missing key and
        // JSON null all return null; a present value of another type makes getJSONArray throw
        // JSONException.
        if (json==null || json.isNull(name))
            return null;
        return json.getJSONArray(name);
    }

    @CheckResult
    @Nullable
    public JSONObject getJSONObject(@NonNull String name) throws JSONException
    {
        if (json==null || json.isNull(name))
            return null;
        return json.getJSONObject(name);
    }
}
