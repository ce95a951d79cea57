/*
 * Payload kinds that parseResponse dispatches on and that the ApiResponse getters check before
 * casting.
 */
package com.sothree.umano.network;

public enum ResponseType {
    ERROR, USER, USERS, CLIP, CLIPS, CLIP_IDS, COMMENTS, CHANNEL, CHANNELS, LABELS, SOURCE, SOURCES,
    SETS, DEFAULTS, NOTIFICATIONS, REFERRAL_CODE, REDEEM_RESULT, EMPTY
}
