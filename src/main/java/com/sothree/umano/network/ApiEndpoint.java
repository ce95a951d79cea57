/*
 * Lists each server endpoint with its path template, the ResponseType its reply is parsed as, and
 * whether it is sent as a POST. The two-argument constructor defaults post to false, so only
 * entries that pass true are POSTs. A "%s" in a path marks a slot for an argument, and
 * hasPathParameter reports whether any slot exists. Entries whose path is only "%s" take their
 * entire path as that argument.
 */
package com.sothree.umano.network;

public enum ApiEndpoint {
    CLIPS_BY_ID_LOAD("/v2/clips", ResponseType.CLIPS),
    RECENT_CLIPS_LOAD("/v2/clips/recent", ResponseType.CLIPS),
    CLIPS_SEARCH("/v2/clips/search", ResponseType.CLIPS),
    CLIPS_POPULAR_LOAD("/v2/clips/popular", ResponseType.CLIPS),

    CLIP_LOAD("/v2/clip/%s", ResponseType.CLIP),
    /**
     * The path is just "%s", so hasPathParameter is true and the whole path comes from the caller.
     */
    CLIPS_CONTINUE("%s", ResponseType.CLIPS),
    CLIP_SUBMIT("/v2/clip", ResponseType.CLIP, true),
    CLIP_LOAD_FOLLOW_UPS("/v2/clip/%s/followups", ResponseType.CHANNELS),

    CHANNELS_SEARCH("/v2/channels", ResponseType.CHANNELS),
    CHANNELS_ONBOARDING("/v2/channels/onboarding", ResponseType.CHANNELS),
    CHANNELS_POPULAR("/v2/channels/popular", ResponseType.CHANNELS),
    CHANNELS_CONTINUE("%s", ResponseType.CHANNELS),
    CHANNEL_LOAD("/v2/channel/%s", ResponseType.CHANNEL),
    CHANNEL_LOAD_CLIPS("/v2/channel/%s/clips", ResponseType.CLIPS),
    CHANNEL_LOAD_SUBSCRIBERS("/v2/channel/%s/subscribers", ResponseType.CHANNELS),
    /**
     * Same path as CHANNEL_LOAD; only the post flag and the EMPTY response type tell the two
     * apart.
     */
    CHANNEL_SUBSCRIBE("/v2/channel/%s", ResponseType.EMPTY, true),

    COMMENTS_LOAD("/v2/clip/%s/comments", ResponseType.COMMENTS),
    COMMENTS_CONTINUE("%s", ResponseType.COMMENTS),
    COMMENTS_POST("/v2/clip/%s/comments", ResponseType.EMPTY, true),
    /**
     * Two slots here, but hasPathParameter only tells whether slots exist, not how many.
     */
    COMMENTS_DELETE("/v2/clip/%s/comment/%s/delete", ResponseType.EMPTY, true),
    COMMENTS_FLAG("/v2/clip/%s/comment/%s/flag", ResponseType.EMPTY, true),

    USER_SELF_LOAD("/v2/user", ResponseType.USER),
    USER_LOAD("/v2/user/%s", ResponseType.USER),
    USER_UPDATE_FRIENDS("/v2/users/facebook_friends", ResponseType.EMPTY, true),
    USER_REGISTER("/v2/user", ResponseType.USER, true),
    USER_LOGIN("/v2/users/login", ResponseType.USER, true),
    USER_LOGOUT("/v2/users/logout", ResponseType.EMPTY, true),
    USER_RESET_PASSWORD("/v2/users/reset_password", ResponseType.EMPTY, true),
    USER_UPDATE("/v2/user/%s", ResponseType.USER, true),
    USER_SUBSCRIBE("/v2/users/subscribe", ResponseType.USER, true),
    USER_ACTIONS("/v2/users/actions", ResponseType.EMPTY, true),
    USER_REDEEM_PROMO_CODE("/v2/users/redeem_code", ResponseType.REDEEM_RESULT, true),
    USER_RECORD_INVITES("/v2/users/record_invites", ResponseType.USER, true),
    USER_NARRATIONS("/v1/user/%s/clips", ResponseType.CLIPS),
    USER_LISTENS("/v2/clips/listens", ResponseType.CLIPS),
    USER_LIKES("/v1/user/%s/likes", ResponseType.CLIPS),
    /**
     * These four entries share one path and differ only in response type and post flag, so a path
     * alone does not identify an endpoint.
     */
    USER_PLAYLIST_LIST_IDS("/v2/user/%s/sync_playlist", ResponseType.CLIP_IDS),
    USER_PLAYLIST_DATA_VERSION("/v2/user/%s/sync_playlist", ResponseType.EMPTY),
    USER_PLAYLIST_POST("/v2/user/%s/sync_playlist", ResponseType.EMPTY, true),
    USER_PLAYLIST_GENERATE("/v2/user/%s/sync_playlist", ResponseType.EMPTY),
    /**
     * Same path and response type as RECENT_CLIPS_LOAD, kept as a separate constant.
     */
    USER_RECENT("/v2/clips/recent", ResponseType.CLIPS),
    USER_RECOMMENDED("/v2/clips/recommended", ResponseType.CLIPS),
    USER_BULK_SUBSCRIBE("/v2/channels/onboarding", ResponseType.EMPTY, true),
    USER_CHANNELS("/v2/channel/self/subscribed", ResponseType.CHANNELS),

    NOTIFICATIONS_LOAD("/v2/notifications", ResponseType.NOTIFICATIONS),
    NOTIFICATIONS_CLEAR("/v2/notifications/clear", ResponseType.EMPTY, true),

    DEFAULTS_LOAD("/v1/defaults", ResponseType.DEFAULTS);

    final String path;
    final ResponseType responseType;
    final boolean post;

    ApiEndpoint(String path, ResponseType responseType) {
        this(path, responseType, false);
    }

    ApiEndpoint(String path, ResponseType responseType, boolean post) {
        this.path = path;
        this.responseType = responseType;
        this.post = post;
    }

    /**
     * True for one or more "%s" slots, e.g. true for COMMENTS_DELETE and CLIPS_CONTINUE, false for
     * USER_SELF_LOAD.
     */
    final boolean hasPathParameter() {
        return path.contains("%s");
    }
}
