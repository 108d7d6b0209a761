/*
 * Gson target for a notification payload that accepts both flat source keys and a nested source
 * object. Its string getters return an empty string for absent keys, so callers can call string
 * methods on the result without null checks.
 */
package ru.mellabex.zcontrol;

import com.google.gson.annotations.SerializedName;

public class ZNotification
{
    @SerializedName("title")
    String title;

    public String getTitle()
    {
        return (null == title) ? "" : title;
    }

    @SerializedName("body")
    String body;

    public String getBody()
    {
        return (null == body) ? "" : body;
    }

    @SerializedName("extend")
    String extend;

    @SerializedName("extent")
    String extent;

    /**
     * "extend" takes precedence over "extent"; e.g. a payload with only "extent" returns that
     * value.
     */
    public String getExtend()
    {
        if (null != extend)
        {
            return extend;
        }

        if (null != extent)
        {
            return extent;
        }

        return "";
    }

    /**
     * A missing level or timestamp leaves Java's default of 0.
     */
    @SerializedName("level")
    int level;

    public int getLevel()
    {
        return level;
    }

    @SerializedName("timestamp")
    long timestamp;

    public long getTimestamp()
    {
        return timestamp;
    }

    @SerializedName("source_type")
    String source_type;

    @SerializedName("source")
    private ZSource source;

    /**
     * The flat source_type is preferred over source.type; the result is "" when neither is
     * present.
     */
    public String getSourceType()
    {
        if (null != source_type) return source_type;

        if (null != source)
        {
            return source.getType();
        }

        return "";
    }

    @SerializedName("source_id")
    String source_id;

    @SerializedName("source_uid")
    String source_uid;

    /**
     * Lookup order: source_id, then source_uid, then source.uid, else "".
     */
    public String getSourceId()
    {
        if (null != source_id) return source_id;

        if (null != source_uid) return source_uid;

        if (null != source)
        {
            return source.getUid();
        }

        return "";
    }

    /**
     * Unlike the string getters, this returns null when the payload has no source object.
     */
    public ZSource getSource()
    {
        return source;
    }

    /**
     * Nested source object; its getters also map absent values to "".
     */
    public class ZSource
    {
        @SerializedName("type")
        String type;

        public String getType()
        {
            return (null == type) ? "" : type;
        }

        @SerializedName("uid")
        String uid;

        public String getUid()
        {
            return (null == uid) ? "" : uid;
        }
    }
}
