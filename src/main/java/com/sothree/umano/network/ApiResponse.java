/*
 * Turns a JSON server reply into a typed result object. parseResponse checks the top-level
 * envelope, which must hold an integer 'error' and, unless EMPTY is expected, a 'data' field. A
 * positive error becomes an ERROR response carrying the server's message. Otherwise the caller's
 * expected ResponseType picks one private parser, which builds a fresh instance, stores its
 * payload in the single error field and sets type. The typed getters can then cast safely and
 * return null whenever the type does not match. Paging cursors and data versions are kept in
 * separate fields alongside the payload.
 */
package com.sothree.umano.network;

import android.util.Log;

import com.sothree.umano.data.AccountInfo;
import com.sothree.umano.data.Alert;
import com.sothree.umano.data.AppConfig;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.Comment;
import com.sothree.umano.data.Label;
import com.sothree.umano.data.Source;
import com.sothree.umano.data.User;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are filled only by the static factories and parsers below; a bare constructed instance
 * has a null type, so every typed getter on it returns null.
 */
public class ApiResponse {
    // Holds either the error message or the parsed payload, depending on the type.
    private Object error = null;
    /**
     * Paging token from the reply's 'continue' key, set only by the clip, comment, user, channel,
     * source and notification list parsers; null everywhere else.
     */
    private String nextCursor = null;
    /**
     * Value of 'data_version' when present and readable as an int; null when the key is missing.
     */
    private Integer dataVersion = null;
    /**
     * Decides which cast the getters may apply to the shared payload field.
     */
    private ResponseType type = null;
    /**
     * 0 for successful replies, 1 for locally detected parse failures, and the server's own
     * positive number for server-reported errors.
     */
    private int errorCode = 0;

    public ApiResponse() {

    }

    /**
     * For any type but ERROR the shared field holds a payload, so null is returned rather than
     * casting it to a String.
     */
    public String getError() {
        if (type == ResponseType.ERROR) {
            return (String) error;
        } else {
            return null;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<Clip> getClips() {
        if (type == ResponseType.CLIPS) {
            return (List<Clip>) error;
        } else {
            return null;
        }
    }

    /**
     * Serves two types: for a CLIPS reply it walks the clips in order and builds a new id list on
     * each call, while a CLIP_IDS reply returns its stored list itself.
     */
    public List<String> getClipIds() {
        if (type == ResponseType.CLIPS) {
            List<Clip> clips = (List<Clip>) error;
            List<String> ids = new ArrayList<>(clips.size());
            for (Clip clip: clips) {
                ids.add(clip.getId());
            }
            return ids;
        } else if (type == ResponseType.CLIP_IDS) {
            return (List<String>) error;
        } else {
            return null;
        }
    }

    public List<Comment> getComments() {
        if (type == ResponseType.COMMENTS) {
            return (List<Comment>) error;
        } else {
            return null;
        }
    }

    public AccountInfo getRedeemResult() {
        if (type == ResponseType.REDEEM_RESULT) {
            return (AccountInfo) error;
        } else {
            return null;
        }
    }


    public List<Alert> getNotifications() {
        if (type == ResponseType.NOTIFICATIONS) {
            return (List<Alert>) error;
        } else {
            return null;
        }
    }

    public Clip getClip() {
        if (type == ResponseType.CLIP) {
            return (Clip) error;
        } else {
            return null;
        }
    }

    public User getUser() {
        if (type == ResponseType.USER) {
            return (User) error;
        } else {
            return null;
        }
    }

    public Channel getChannel() {
        if (type == ResponseType.CHANNEL) {
            return (Channel) error;
        } else {
            return null;
        }
    }

    public List<Channel> getChannels() {
        if (type == ResponseType.CHANNELS) {
            return (List<Channel>) error;
        } else {
            return null;
        }
    }

    /**
     * Builds a new list of each parsed channel's getId() value, in the server's order; null unless
     * the reply was CHANNELS.
     */
    public List<String> getChannelNames() {
        if (type == ResponseType.CHANNELS) {
            List<Channel> channels = (List<Channel>) error;
            List<String> ids = new ArrayList<>(channels.size());
            for (Channel channel: channels) {
                ids.add(channel.getId());
            }
            return ids;
        } else {
            return null;
        }
    }

    public AppConfig getDefaults() {
        if (type == ResponseType.DEFAULTS) {
            return (AppConfig) error;
        } else {
            return null;
        }
    }

    public String getNextCursor() {
        return this.nextCursor;
    }

    public Integer getDataVersion() {
        return this.dataVersion;
    }

    public ResponseType getType() {
        return this.type;
    }

    /**
     * Local failures always carry errorCode 1, which keeps them distinguishable from a successful
     * reply's 0.
     */
    public static ApiResponse createError(String error) {
        ApiResponse response = new ApiResponse();
        response.error = error;
        response.type = ResponseType.ERROR;
        response.errorCode = 1;
        return response;
    }

    /**
     * Used when the server reports a positive error number, so callers see that exact code along
     * with the server's message.
     */
    public static ApiResponse createErrorWithCode(String error, int code) {
        ApiResponse response = new ApiResponse();
        response.error = error;
        response.type = ResponseType.ERROR;
        response.errorCode = code;
        return response;
    }

    /**
     * Malformed JSON, including a JSONException raised inside any parser, is logged and turned
     * into the generic error with code 1. Example: {"error":0,"data":[...]} with CLIPS expected
     * goes to parseClips, while {"error":3,"data":"Not found"} becomes an ERROR with code 3 and
     * message Not found, whatever type was expected.
     */
    public static ApiResponse parseResponse(String serverResponse, ResponseType expected) {
        ApiResponse response;
        // A null body short-circuits to the generic error before any JSON parsing is attempted.
        if (serverResponse == null) {
            Log.e("APIResponse", "UmanoAPIResponse failed to parse: empty response body");
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        try {
            JSONObject top = new JSONObject(serverResponse);
            // The 'error' key is mandatory even on success, because its value decides between the
            // failure and success paths below.
            if (!top.has("error")) {
                Log.e("APIResponse", "UmanoAPIResponse failed to parse: 'error' field is not present");
                response = ApiResponse.createError("Invalid response from the server.");
                return response;
            }

            // EMPTY is the only expected type that may omit 'data'.
            if (expected != ResponseType.EMPTY && !top.has("data")) {
                Log.e("APIResponse", "UmanoAPIResponse failed to parse: 'data' field is not present");
                response = ApiResponse.createError("Invalid response from the server.");
                return response;
            }
            // A non-numeric 'error' makes getInt throw, which ends in the catch below; zero or a
            // negative value counts as success.
            int errorCode = top.getInt("error");
            if (errorCode > 0) {
                // For an EMPTY call whose error reply has no 'data', getString throws and the
                // reply becomes the generic error with code 1 instead.
                response = ApiResponse.createErrorWithCode(top.getString("data"), errorCode);
                return response;
            }

            // Only the EMPTY branch keeps this instance; every other case replaces it with the
            // parser's own result.
            response = new ApiResponse();
            switch (expected) {
                case USER:
                    response = parseUser(top);
                    break;
                case USERS:
                    response = parseUsers(top);
                    break;
                case CLIPS:
                    response = parseClips(top);
                    break;
                case CLIP:
                    response = parseClip(top);
                    break;
                case CLIP_IDS:
                    response = parseClipIds(top);
                    break;
                case COMMENTS:
                    response = parseComments(top);
                    break;
                case CHANNELS:
                    response = parseChannels(top);
                    break;
                case CHANNEL:
                    response = parseChannel(top);
                    break;
                case LABELS:
                    response = parseLabels(top);
                    break;
                case SOURCES:
                    response = parseSources(top);
                    break;
                case SOURCE:
                    response = parseSource(top);
                    break;
                case REFERRAL_CODE:
                    response = parseReferralCode(top);
                    break;
                case REDEEM_RESULT:
                    response = parseRedeemResult(top);
                    break;
                case DEFAULTS:
                    response = parseDefaults(top);
                    break;
                case NOTIFICATIONS:
                    response = parseNotifications(top);
                    break;
                // There is no payload to read, so only the data version is recorded.
                case EMPTY:
                    response.type = ResponseType.EMPTY;
                    response.dataVersion = parseDataVersion(top);
                    break;
                // A success reply cannot satisfy an expected ERROR, so it is rejected.
                case ERROR:
                    Log.e("APIResponse", "UmanoAPIResponse failed to parse: expected error, got data.");
                    return ApiResponse.createError("Invalid response from the server.");
                // Of the current enum values, only SETS reaches this branch.
                default:
                    Log.e("APIResponse", "UmanoAPIResponse failed to parse: unsupported expected response type");
                    response = ApiResponse.createError("Invalid response from the server.");
                    return response;
            }
            // This runs after every successful parser, so a data_version in the envelope reaches
            // types whose parser does not read it; when the key is absent, the parser's own value
            // is kept.
            if (top.has("data_version")) response.dataVersion = parseDataVersion(top);
        } catch (JSONException e) {
            Log.e("APIResponse", "UmanoAPIResponse failed to parse: ");
            Log.e("APIResponse", e.getMessage());
            e.printStackTrace();
            response = ApiResponse.createError("Invalid response from the server.");
        }

        return response;
    }

    /**
     * A missing key, or a value that getString cannot read, yields null rather than failing the
     * whole parse.
     */
    private static String parseContinue(JSONObject response) {
        String nextCursor = null;
        if (response.has("continue")) try {
            nextCursor = response.getString("continue");
        } catch (JSONException e) {}
        return nextCursor;
    }

    /**
     * Uses the same lenient read as parseContinue, so an absent or non-integer value gives null;
     * for example, "data_version": 7 gives 7.
     */
    private static Integer parseDataVersion(JSONObject response) {
        Integer dataVersion = null;
        if (response.has("data_version")) try {
            dataVersion = response.getInt("data_version");
        } catch (JSONException ignored) {}
        return dataVersion;
    }

    /**
     * Each array entry goes through Clip.fromJson, and entries that yield null are logged and
     * skipped. The whole reply fails only when the array was non-empty and nothing survived.
     * Example: 3 entries with 1 bad give a list of 2 clips, 3 bad entries give the generic error,
     * and an empty array gives an empty CLIPS list.
     */
    private static ApiResponse parseClips(JSONObject source) throws JSONException {
        ApiResponse response;
        // getJSONArray throws JSONException when 'data' is not an array, and parseResponse turns
        // that into the generic error.
        JSONArray data = source.getJSONArray("data");
        if (data == null) {
            Log.e("APIResponse", "UmanoAPIResponse failed to parse: 'data' must be an array of clips");
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        List<Clip> clips = new ArrayList<>(data.length());
        for (int i = 0; i < data.length(); ++i) {
            final Clip clip = Clip.fromJson(data.getJSONObject(i));
            if (clip != null) {
                clips.add(clip);
            } else {
                Log.e("APIResponse", "UmanoAPIResponse failed to parse: failed to parse a clip object.");
            }
        }

        if (data.length() > 0 && clips.size() == 0) {
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        response = new ApiResponse();
        response.type = ResponseType.CLIPS;
        // The cursor is read from the envelope, not from 'data', and is exposed through
        // getNextCursor.
        response.nextCursor = parseContinue(source);
        response.error = clips;
        return response;
    }

    /**
     * The single-object parsers hand 'data' to the model's fromJson and store whatever it returns,
     * so getClip can return null even for a CLIP reply if fromJson yields null.
     */
    private static ApiResponse parseClip(JSONObject source) throws JSONException {
        final ApiResponse response = new ApiResponse();
        response.type = ResponseType.CLIP;
        response.error = Clip.fromJson(source.getJSONObject("data"));
        return response;
    }

    /**
     * Each item is read with getString. Unlike the other list parsers, this one records the
     * envelope's data_version itself and reads no cursor.
     */
    private static ApiResponse parseClipIds(JSONObject source) throws JSONException {
        ApiResponse response;
        JSONArray data = source.getJSONArray("data");
        if (data == null) {
            Log.e("APIResponse", "UmanoAPIResponse failed to parse: 'data' must be an array of clip IDs");
            response = ApiResponse.createError("Invalid response from the server");
            return response;
        }

        List<String> ids = new ArrayList<>(data.length());
        for (int i = 0; i < data.length(); ++i) {
            ids.add(data.getString(i));
        }
        if (data.length() > 0 && ids.size() == 0) {
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        response = new ApiResponse();
        response.type = ResponseType.CLIP_IDS;
        response.error = ids;
        response.dataVersion = parseDataVersion(source);
        return response;
    }

    /**
     * Applies the same skip-and-log rule as parseClips to comment entries, with a cursor.
     */
    private static ApiResponse parseComments(JSONObject source) throws JSONException {
        ApiResponse response;
        JSONArray data = source.getJSONArray("data");
        if (data == null) {
            Log.e("APIResponse", "UmanoAPIResponse failed to parse: 'data' must be an array of comments");
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        List<Comment> comments = new ArrayList<>(data.length());
        for (int i = 0; i < data.length(); ++i) {
            final Comment comment = Comment.fromJson(data.getJSONObject(i));
            if (comment != null) {
                comments.add(comment);
            } else {
                Log.e("APIResponse", "UmanoAPIResponse failed to parse: failed to parse a comment object.");
            }
        }

        if (data.length() > 0 && comments.size() == 0) {
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        response = new ApiResponse();
        response.type = ResponseType.COMMENTS;
        response.nextCursor = parseContinue(source);
        response.error = comments;
        return response;
    }

    private static ApiResponse parseUser(JSONObject source) throws JSONException {
        final ApiResponse response = new ApiResponse();
        response.type = ResponseType.USER;
        response.error = User.fromJson(source.getJSONObject("data"));
        return response;
    }

    /**
     * Applies the same skip-and-log rule as parseClips to user entries, with a cursor.
     */
    private static ApiResponse parseUsers(JSONObject source) throws JSONException {
        ApiResponse response;
        JSONArray data = source.getJSONArray("data");
        if (data == null) {
            Log.e("APIResponse", "UmanoAPIResponse failed to parse: 'data' must be an array of users");
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        List<User> users = new ArrayList<>(data.length());
        for (int i = 0; i < data.length(); ++i) {
            final User user = User.fromJson(data.getJSONObject(i));
            if (user != null) {
                users.add(user);
            } else {
                Log.e("APIResponse", "UmanoAPIResponse failed to parse: failed to parse a user object.");
            }
        }

        if (data.length() > 0 && users.size() == 0) {
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        response = new ApiResponse();
        response.type = ResponseType.USERS;
        response.nextCursor = parseContinue(source);
        response.error = users;
        return response;
    }

    private static ApiResponse parseChannel(JSONObject source) throws JSONException {
        final ApiResponse response = new ApiResponse();
        response.type = ResponseType.CHANNEL;
        response.error = Channel.fromJson(source.getJSONObject("data"));
        return response;
    }

    /**
     * Applies the same skip-and-log rule as parseClips to channel entries; the result is read
     * through getChannels and getChannelNames.
     */
    private static ApiResponse parseChannels(JSONObject source) throws JSONException {
        ApiResponse response;
        JSONArray data = source.getJSONArray("data");
        if (data == null) {
            Log.e("APIResponse", "UmanoAPIResponse failed to parse: 'data' must be an array of channels");
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        List<Channel> channels = new ArrayList<>();
        for (int i = 0; i < data.length(); ++i) {
            final Channel channel = Channel.fromJson(data.getJSONObject(i));
            if (channel != null) {
                channels.add(channel);
            } else {
                Log.e("APIResponse", "UmanoAPIResponse failed to parse: failed to parse a channel object.");
            }
        }

        if (data.length() > 0 && channels.size() == 0) {
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        response = new ApiResponse();
        response.type = ResponseType.CHANNELS;
        response.nextCursor = parseContinue(source);
        response.error = channels;
        return response;
    }

    /**
     * Builds a Hashtable keyed by each label's getId(). A duplicate id keeps the label that came
     * last, the array order is not preserved, and no cursor is read.
     */
    private static ApiResponse parseLabels(JSONObject source) throws JSONException {
        ApiResponse response;
        JSONArray data = source.getJSONArray("data");
        if (data == null) {
            Log.e("APIResponse", "UmanoAPIResponse failed to parse: 'data' must be an array of labels");
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        Dictionary<String, Label> labels = new Hashtable<>(data.length());
        for (int i = 0; i < data.length(); ++i) {
            final Label label = Label.fromJson(data.getJSONObject(i));
            if (label != null) {
                labels.put(label.getId(), label);
            } else {
                Log.e("APIResponse", "UmanoAPIResponse failed to parse: failed to parse a label object.");
            }
        }

        // size() counts distinct ids, so this check passes as long as at least one label parsed.
        if (data.length() > 0 && labels.size() == 0) {
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        response = new ApiResponse();
        response.type = ResponseType.LABELS;
        response.error = labels;
        return response;
    }

    /**
     * Applies the same skip-and-log rule as parseClips to source entries, with a cursor.
     */
    private static ApiResponse parseSources(JSONObject source) throws JSONException {
        ApiResponse response;
        JSONArray data = source.getJSONArray("data");
        if (data == null) {
            Log.e("APIResponse", "UmanoAPIResponse failed to parse: 'data' must be an array of sources");
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        List<Source> sources = new ArrayList<>(data.length());
        for (int i = 0; i < data.length(); i++) {
            final Source newSource = Source.fromJson(data.getJSONObject(i));
            if (newSource != null) {
                sources.add(newSource);
            } else {
                Log.e("APIResponse", "UmanoAPIResponse failed to parse: failed to parse a source object.");
            }
        }

        if (data.length() > 0 && sources.size() == 0) {
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        response = new ApiResponse();
        response.type = ResponseType.SOURCES;
        response.nextCursor = parseContinue(source);
        response.error = sources;
        return response;
    }

    private static ApiResponse parseSource(JSONObject source) throws JSONException {
        final ApiResponse response = new ApiResponse();
        response.type = ResponseType.SOURCE;
        response.error = Source.fromJson(source.getJSONObject("data"));
        return response;
    }

    private static ApiResponse parseDefaults(JSONObject source) throws JSONException {
        final ApiResponse response = new ApiResponse();
        response.type = ResponseType.DEFAULTS;
        response.error = AppConfig.fromJson(source.getJSONObject("data"));
        return response;
    }

    /**
     * The payload is the raw 'data' string, with no model parsing.
     */
    private static ApiResponse parseReferralCode(JSONObject source) throws JSONException {
        final ApiResponse response = new ApiResponse();
        response.type = ResponseType.REFERRAL_CODE;
        response.error = source.getString("data");
        return response;
    }

    /**
     * The AccountInfo built from 'data' is what getRedeemResult returns.
     */
    private static ApiResponse parseRedeemResult(JSONObject source) throws JSONException {
        final ApiResponse response = new ApiResponse();
        response.type = ResponseType.REDEEM_RESULT;
        response.error = AccountInfo.fromJson(source.getJSONObject("data"));
        return response;
    }

    /**
     * Applies the same skip-and-log rule as parseClips to alert entries; getNotifications returns
     * the resulting list.
     */
    private static ApiResponse parseNotifications(JSONObject source) throws JSONException {
        ApiResponse response;
        JSONArray data = source.getJSONArray("data");
        if (data == null) {
            Log.e("APIResponse", "UmanoAPIResponse failed to parse: 'data' must be an array of notifications");
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        List<Alert> notifications = new ArrayList<>(data.length());
        for (int i = 0; i < data.length(); ++i) {
            final Alert alert = Alert.fromJson(data.getJSONObject(i));
            if (alert != null) {
                notifications.add(alert);
            } else {
                Log.e("APIResponse", "UmanoAPIResponse failed to parse: failed to parse a notification object.");
            }
        }

        if (data.length() > 0 && notifications.size() == 0) {
            response = ApiResponse.createError("Invalid response from the server.");
            return response;
        }

        response = new ApiResponse();
        response.type = ResponseType.NOTIFICATIONS;
        response.nextCursor = parseContinue(source);
        response.error = notifications;
        return response;
    }
}
