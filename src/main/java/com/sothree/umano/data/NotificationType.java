/*
 * Maps each numeric notification type id to its display resources and delivery flags: an icon, a
 * full and a short title string, whether push is enabled, whether entries can collapse together,
 * and the string resource used as the key to coalesce them. fromTypeId is the way in from a
 * numeric id, and any id with no matching constant resolves to UNKNOWN. A 0 in a resource slot
 * marks a type that has no such resource.
 */
package com.sothree.umano.data;

import com.sothree.umano.R;

public enum NotificationType {

    /**
     * Constants built with the five-argument constructor, such as TRENDING and BREAKING_NEWS, get
     * collapsible set to true and no coalesce key.
     */
    TRENDING                       (1, 0,                             R.string.lbl_notification_trending, R.string.lbl_notification_trending_short, false),
    FACEBOOK_FRIEND_JOIN           (2, R.drawable.ic_joined_notification,             R.string.lbl_notification_facebook_friend_join, R.string.lbl_notification_facebook_friend_join_short, true, false, R.string.lbl_notification_coalesce_key_followers),
    FRIEND_LIKE                    (3, R.drawable.ic_facepile_liked,  R.string.lbl_notification_friend_like,           R.string.lbl_notification_friend_like_short, true, true, R.string.lbl_notification_coalesce_key_recommendations),
    FRIEND_COMMENT                 (4, R.drawable.ic_comment_notification,   R.string.lbl_notification_friend_comment,        R.string.lbl_notification_friend_comment_short, false, true, R.string.lbl_notification_coalesce_key_comments),
    COMMENT_REPLY                  (5, R.drawable.ic_comment_notification,   R.string.lbl_notification_comment_reply,         R.string.lbl_notification_comment_reply_short, true, false, R.string.lbl_notification_coalesce_key_comments),
    COMMENT_ALSO                   (6, R.drawable.ic_comment_notification,   R.string.lbl_notification_comment_also,          R.string.lbl_notification_comment_also_short, true, false, R.string.lbl_notification_coalesce_key_comments),
    BREAKING_NEWS                  (7, 0,                             0,                                          R.string.lbl_notification_breaking_news_short, false),
    PREMIUM_REFERRAL_CLAIM         (8, R.drawable.ic_joined_notification,             0,                                         R.string.lbl_notification_referral_claim_short, true, false, R.string.lbl_notification_coalesce_key_followers),
    VOTED_CLIP_RECORDED            (9, R.drawable.ic_notification_recorded,R.string.lbl_notification_vote_clip_recorded,       R.string.lbl_notification_vote_clip_recorded_short, false, false, R.string.lbl_notification_coalesce_key_articles),
    VOTED_CLIP_RECORDED_THRESHOLD  (10,R.drawable.ic_notification_recorded,0,                                         R.string.lbl_notification_vote_clip_threshold_short, true, false, 0),
    VOTED_CLIP_RECORDED_POPULAR    (11,R.drawable.ic_notification_recorded,0,                                         R.string.lbl_notification_vote_clip_popular_short, false, false, 0),
    FOLLOWER_CLIP_RECORDED         (12,R.drawable.ic_notification_recorded,R.string.lbl_notification_follow_clip_recorded,   R.string.lbl_notification_follow_clip_recorded_short, true, true, R.string.lbl_notification_coalesce_key_articles),
    FRIEND_FOLLOW                  (13,R.drawable.ic_joined_notification,  R.string.lbl_notification_friend_follow,          R.string.lbl_notification_friend_follow_short, true, false, R.string.lbl_notification_coalesce_key_followers),
    LIKED_CLIP_FOLLOW_UP           (14,R.drawable.ic_facepile_liked,  0,                                                     R.string.lbl_notification_clip_follow_up_short, true, false, 0),
    /**
     * UNKNOWN starts with type id 0, so fromTypeId(0) matches it in the loop. Its id then changes
     * each time fromTypeId records an unmatched id.
     */
    UNKNOWN                        ( 0,0,                                 0,                                          0, true);

    private final int iconRes;
    private final int titleRes;
    private final int shortTitleRes;
    private final boolean pushEnabled;
    private final boolean collapsible;
    private final int coalesceKeyRes;
    /**
     * Not final, unlike the other fields, because fromTypeId writes the incoming id onto UNKNOWN.
     */
    private int typeId;

    private NotificationType(int typeId, int iconRes, int titleRes, int shortTitleRes, boolean pushEnabled) {
        this(typeId, iconRes, titleRes, shortTitleRes, pushEnabled, true, 0);
    }

    /**
     * Arguments follow the column order of the constant table above, and the last one is stored as
     * coalesceKeyRes.
     */
    private NotificationType(int typeId, int iconRes, int titleRes, int shortTitleRes, boolean pushEnabled, boolean collapsible, int collapseKeyRes) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.shortTitleRes = shortTitleRes;
        this.typeId = typeId;
        this.pushEnabled = pushEnabled;
        this.collapsible = collapsible;
        this.coalesceKeyRes = collapseKeyRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getShortTitleRes() {
        return shortTitleRes;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    /**
     * Returns 0 for types with no coalesce key, which includes every type built with the
     * five-argument constructor.
     */
    public int getCoalesceKeyRes() {
        return coalesceKeyRes;
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * Scans every constant, UNKNOWN included, for a matching id, so fromTypeId(3) returns
     * FRIEND_LIKE. With no match, the id is stored on the single shared UNKNOWN constant before it
     * is returned. So fromTypeId(42) gives UNKNOWN, whose getTypeId() reports 42 until the next
     * unmatched lookup replaces it, and a later fromTypeId(42) then matches UNKNOWN directly in
     * the loop.
     */
    public static NotificationType fromTypeId(int typeId) {
        NotificationType notificationType;

        for(NotificationType type : NotificationType.values()) {
            if (type.typeId == typeId) {
                return type;
            }
        }

        //set unknown typeId
        NotificationType.UNKNOWN.typeId = typeId;

        notificationType = NotificationType.UNKNOWN;

        return notificationType;
    }


}
