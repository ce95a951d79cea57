/*
 * Records one user action on a clip, holding its type, clip id, optional target, time and extra
 * name-value parameters in final fields, and renders it as a flat JSON object. toString reuses
 * toJson, so both show the same fields.
 */
package com.sothree.umano.data;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ClipEvent {

    private final ClipActionType type;
    private final String clipId;
    private final String target;
    private final Date timestamp;
    private final List<NameValuePair> params;

    public ClipEvent(ClipActionType type, String clipId, Date timestamp, List<NameValuePair> params) {
        this(type, clipId, null, timestamp, params);
    }

    public ClipEvent(ClipActionType type, String clipId, String target, Date timestamp, List<NameValuePair> params) {
        this.type = type;
        this.clipId = clipId;
        this.timestamp = timestamp;
        this.params = params;
        this.target = target;
    }

    public ClipActionType getType() {
        return type;
    }

    public String getClipId() {
        return clipId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public List<NameValuePair> getParams() { return params; }

    /**
     * Parameters become top-level keys after the fixed ones, so a parameter named type or clip_id
     * replaces that value; the timestamp is written as epoch milliseconds, and any JSONException
     * yields null.
     */
    public JSONObject toJson() {
        JSONObject json;
        try {
            json = new JSONObject();
            // Lowercased using the root locale.
            json.put("type", type.toString().toLowerCase(Locale.ROOT));
            json.put("clip_id", clipId);
            if (target != null) {
                json.put("target", target);
            }
            json.put("timestamp", timestamp.getTime());
            if (params != null)
                for (NameValuePair pair : params)
                    json.put(pair.getName(), pair.getValue());
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    @Override
    public String toString() {
        JSONObject json = toJson();
        return json != null ? json.toString() : "null";
    }
}
