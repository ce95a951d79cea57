/*
 * Renders one clip's detail screen in a scroll view. initViews inflates the layout, styles its
 * text and wires the buttons to small listener classes in this package; setClip then fills in
 * text, images, like and comment counts and the facepile. initViews does nothing without an
 * activity, so a view built from a non-Activity context needs setActivity first, and setClip,
 * setComments, updateLikes and updateComments dereference activityRef directly. The listeners read
 * the package-visible clip, callbacks and activityRef fields at click time, so they act on the
 * latest clip. setComments inserts comment rows into the details layout from index 3, and setClip
 * removes them when the clip changes.
 */
package com.sothree.umano.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipActionQueue;
import com.sothree.umano.data.Comment;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.User;
import com.sothree.umano.login.ColorFilterTouchListener;
import com.sothree.umano.graphics.BlurTransformation;
import com.sothree.umano.graphics.CircleTransform;
import com.sothree.umano.util.StorageUtils;
import com.sothree.umano.util.TooltipUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ClipDetailView extends ScrollView {

    private ImageView backgroundImage, clipImage;
    private TextView   titleView;
    private TextView   sourceView;
    private TextView   subHeadingView;
    private TextView   descriptionView;
    private ImageButton likeButton;
    private TextView  likesLabel;
    private TextView  commentsLabel;
    private TextView socialDetailsLabel;
    private TextView addCommentLabel;
    private TextView    voiceByLabel;
    private TextView    voiceByName;
    private ImageView   voicedByImage;

    /**
     * Package-visible so the listener classes can read the current clip when clicked; it is
     * assigned only by setClip.
     */
    Clip   clip;
    /**
     * Id of the clip last shown; setClip compares it with the incoming id to decide whether
     * images, comment rows and the facepile must be rebuilt.
     */
    private String clipId;
    /**
     * Like state the facepile was last built with; it is null until the first build, so
     * updateFacepile always builds at least once.
     */
    private Boolean liked;

    private LinearLayout facepileLayout;
    private LinearLayout  detailsLayout;
    /**
     * A single touch listener shared by the title and by every facepile picture.
     */
    private ColorFilterTouchListener touchListener;
    /**
     * Host receiver for clicks; it may be null, and each listener checks it before calling.
     */
    ClipDetailCallbacks callbacks;

    /**
     * Held weakly so this view does not keep a finished activity from being garbage collected; it
     * is null when the view was built from a non-Activity context.
     */
    WeakReference<Activity> activityRef;

    public ClipDetailView(Context context) {
        this(context, null);
    }

    public ClipDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    public ClipDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Lets the inflated content stretch to the scroll view's height even when the content is
        // shorter.
        this.setFillViewport(true);
        // Only an Activity context can supply the application and typefaces that initViews needs;
        // otherwise initViews returns at once and the caller must use setActivity.
        if(context instanceof Activity) {
            this.activityRef = new WeakReference<Activity>((Activity)context);
        } else {
            this.activityRef = null;
        }
        //make overscroll invisible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
        initViews();
    }

    public void setClipDetailCallbacks(ClipDetailCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Supplies the activity when the constructor's context was not one, then runs initViews, which
     * inflates and wires the layout.
     */
    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
        initViews();
    }

    /**
     * Returns early and leaves every view field null when no activity is reachable.
     */
    private void initViews() {
        if(this.activityRef == null) {
            return;
        }
        Activity activity = this.activityRef.get();
        if(activity == null) {
            return;
        }

        UmanoApplication app = (UmanoApplication) activity.getApplication();
        // Scale from dp to pixels; for example, the shadow radius 2 * dpi gives 6 pixels at
        // density 3.0.
        float dpi = this.getResources().getDisplayMetrics().density;
        this.touchListener = new ColorFilterTouchListener();

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view as root makes the inflated layout the scroll view's child, so the
        // findViewById calls below search it.
        inflater.inflate(R.layout.include_clip_detail, this, true);

        backgroundImage = (ImageView)findViewById(R.id.img_background);
        clipImage = (ImageView) findViewById(R.id.image);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setTypeface(app.getTypeface("Regular"));
        titleView.setShadowLayer(2 * dpi, 0, 0, Color.BLACK);
        titleView.setOnTouchListener(touchListener);
        titleView.setOnClickListener(new TitleClickListener(this));

        sourceView = (TextView) findViewById(R.id.source);
        sourceView.setTypeface(app.getTypeface("Light"));
        sourceView.setShadowLayer(2 * dpi, 0, 0, Color.BLACK);
        sourceView.setOnClickListener(new SourceClickListener(this));

        subHeadingView = (TextView)findViewById(R.id.subheading);
        subHeadingView.setTypeface(app.getTypeface("Light"));
        subHeadingView.setShadowLayer(2 * dpi, 0, 0, Color.BLACK);
        descriptionView = (TextView) findViewById(R.id.description);
        descriptionView.setTypeface(app.getTypeface("Light"));
        descriptionView.setShadowLayer(2 * dpi, 0, 0, Color.BLACK);

        likeButton = (ImageButton) findViewById(R.id.btn_like);
        likeButton.setOnClickListener(new LikeClickListener(this));
        TooltipUtils.attachLongClickTooltip(likeButton, R.string.tooltip_like);

        likesLabel = (TextView) findViewById(R.id.lbl_likes);
        likesLabel.setTypeface(app.getTypeface("Bold"));
        likesLabel.setShadowLayer(2 * dpi, 0, 0, Color.BLACK);

        ImageButton commentButton = (ImageButton)findViewById(R.id.btn_comment);
        TooltipUtils.attachLongClickTooltip(commentButton, R.string.tooltip_comment);
        commentButton.setOnClickListener(new CommentButtonClickListener(this));

        commentsLabel = (TextView) findViewById(R.id.lbl_comments);
        commentsLabel.setTypeface(app.getTypeface("Bold"));
        commentsLabel.setShadowLayer(2 * dpi, 0, 0, Color.BLACK);

        // One ShareListener is shared by all four share buttons, so success and error reports
        // reach the callbacks the same way whichever network was chosen.
        final ShareListener shareListener = new ShareListener(this);

        Button shareButton = (Button)findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new OtherShareClickListener(this, shareListener));

        Button fbButton = (Button)findViewById(R.id.btn_share_facebook);
        fbButton.setOnClickListener(new FacebookShareClickListener(this, shareListener));

        Button gpButton = (Button) findViewById(R.id.btn_share_googleplus);
        // On Kindle devices the Google+ button is hidden and gets no listener.
        if (AppEnvironment.isKindleDevice())
            gpButton.setVisibility(View.GONE);
        else
            gpButton.setOnClickListener(new GooglePlusShareClickListener(this, shareListener));

        Button twitterButton = (Button)findViewById(R.id.btn_share_twitter);
        twitterButton.setOnClickListener(new TwitterShareClickListener(this, shareListener));

        socialDetailsLabel = (TextView) findViewById(R.id.lbl_social_txt_details);
        socialDetailsLabel.setTypeface(app.getTypeface("Light"));
        socialDetailsLabel.setShadowLayer(2 * dpi, 0, 0, Color.BLACK);

        facepileLayout = (LinearLayout) findViewById(R.id.facepile);

        addCommentLabel = (TextView) findViewById(R.id.lbl_add_comment);
        addCommentLabel.setTypeface(app.getTypeface("Light"));
        addCommentLabel.setOnClickListener(new AddCommentClickListener(this));

        voiceByLabel = (TextView) findViewById(R.id.voice_by);
        voiceByLabel.setTypeface(app.getTypeface("Light"));
        voiceByLabel.setShadowLayer(2 * dpi, 0, 0, Color.BLACK);

        voiceByName = (TextView) findViewById(R.id.voice_by_name);
        voiceByName.setShadowLayer(2 * dpi, 0, 0, Color.BLACK);

        voicedByImage = (ImageView)findViewById(R.id.image_voiced_by);
        // Tapping the voice section reports the clip's recorder as the selected user.
        findViewById(R.id.section_voice_more).setOnClickListener(new VoiceMoreClickListener(this));


        TextView voiceTextView =  (TextView) findViewById(R.id.voice_by_message);
        voiceTextView.setTypeface(app.getTypeface("Light"));
        voiceTextView.setShadowLayer(2 * dpi, 0, 0, Color.BLACK);

        detailsLayout = (LinearLayout)findViewById(R.id.clip_details_layout);
    }

    /**
     * setClip never changes the details block's visibility, so after this call the block stays
     * hidden.
     */
    public void showPlaceholder() {
        clipImage.setVisibility(View.VISIBLE);
        detailsLayout.setVisibility(View.GONE);
        descriptionView.setVisibility(View.VISIBLE);
        findViewById(R.id.description_spacer).setVisibility(View.VISIBLE);
    }


    /**
     * A null clip is ignored and leaves the current display as it is. Text fields, counts and the
     * social summary refresh on every call. Images and comment rows are rebuilt only when the clip
     * id differs from the last one, and the facepile is also rebuilt when the like state has
     * changed.
     */
    public void setClip(Clip clip) {
        Activity activity = this.activityRef.get();
        if(activity == null) {
            return;
        }

        Context context = this.getContext();
        UmanoApplication app = (UmanoApplication) activity.getApplication();

        if (clip != null) {

            // True for the first clip and for a clip with a different id; refreshing the same clip
            // with new counts keeps its images and comment rows.
            boolean isNewClip = clipId == null || !clipId.equals(clip.getId());

            this.clip = clip;
            this.clipId = this.clip.getId();

            if(isNewClip) {

                if (detailsLayout != null) {
                    // Drops the comment rows left from the previous clip. The first three children
                    // and the last one are fixed, so with 3 comments there are 7 children, and
                    // removing index 3 three times leaves 4.
                    while (detailsLayout.getChildCount() > 4)
                        detailsLayout.removeViewAt(3);
                }

                // The blurred clip image is loaded only while the image view is visible, for
                // example after showPlaceholder.
                if(clipImage != null && clipImage.getVisibility() == View.VISIBLE) {
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    Point screenSize = StorageUtils.getScreenSize(wm);
                    // Uses the shorter side as width and the longer side as height, so a 1920x1080
                    // screen gives 1080x1920 in either orientation.
                    int screenWidth = screenSize.x < screenSize.y ? screenSize.x : screenSize.y;
                    int screenHeight = screenSize.y < screenSize.x ? screenSize.x : screenSize.y;

                    Picasso.with(context).load(R.drawable.background_login0).into(backgroundImage);
                    Picasso.with(context).load(clip.getImageUrl(app)).resize(screenWidth, screenHeight).centerInside()
                            .transform(new BlurTransformation(context, 25)).into(clipImage);

                }

                if(voicedByImage != null && clip != null && clip.getRecordedBy() != null) {
                    Picasso.with(context).load(clip.getRecordedBy().getImageUrl()).transform(new CircleTransform()).into(voicedByImage);
                }
            }

            if (titleView != null)
                titleView.setText(clip.getTitle());
            if (sourceView != null)
                sourceView.setText(clip.getSourceChannelName());
            if (descriptionView != null)
                descriptionView.setText(Html.fromHtml(clip.getDescription()));

            // Counts refresh on each call, so calling setClip again with the same clip updates
            // likes and comments without reloading images.
            updateLikes();
            updateComments();

            if (voiceByName != null && clip != null && clip.getRecordedBy() != null)
                voiceByName.setText(clip.getRecordedBy().getName());

            if (voiceByLabel != null)
                voiceByLabel.setText(this.clip.getRecordedDateText());

            // Passing isNewClip lets updateFacepile skip the rebuild when both the clip and its
            // like state are unchanged.
            updateFacepile(isNewClip);

            String socialSummary = this.clip.getActivitySummary();

            // A null or empty summary hides the label rather than leaving the previous clip's
            // text.
            if (!TextUtils.isEmpty(socialSummary) && socialDetailsLabel != null) {
                socialDetailsLabel.setVisibility(View.VISIBLE);
                socialDetailsLabel.setText(socialSummary);
            } else if(socialDetailsLabel != null)
                socialDetailsLabel.setVisibility(View.GONE);
        }
        }

    /**
     * A null subheading hides the view; an empty string still shows the view, with no text.
     */
    public void setSubHeading(String subheading) {
        if(subheading == null) {
            this.subHeadingView.setVisibility(View.GONE);
        } else {
            this.subHeadingView.setText(subheading);
            this.subHeadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the comment rows in the details layout. Old rows are removed first, so a null or
     * empty list just clears them. New rows are inserted from index 3 upward, between the three
     * fixed leading children and the last one, which matches the range setClip clears.
     */
    public void setComments(List<Comment> commentsList) {
        Activity activity = this.activityRef.get();
        if(activity == null) {
            return;
        }

        UmanoApplication app = (UmanoApplication) activity.getApplication();

        while(detailsLayout.getChildCount() > 4)
            detailsLayout.removeViewAt(3);

        if (commentsList == null || commentsList.size() == 0)
            return;

        LayoutInflater    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        float dpi = this.getResources().getDisplayMetrics().density;
        // Insert position; it advances only for comments actually added, so skipped comments leave
        // no gap.
        int i = 3;
        for(Comment comment : commentsList) {
            // Comments without a user are skipped, because each row needs the user's name and
            // picture.
            if (comment.getUser() == null) {
                continue;
            }

            View commentLayout = inflater.inflate(R.layout.include_list_item_comment_short, null, false);

            RelativeLayout layoutComment = (RelativeLayout)commentLayout.findViewById(R.id.layout_comment);
            // Tapping any short comment row opens the full comments in read mode.
            layoutComment.setOnClickListener(new CommentClickListener(this));

            TextView userName = (TextView)commentLayout.findViewById(R.id.lbl_user_name);
            userName.setTypeface(app.getTypeface("Light"));
            // Wraps the name in bold markup for Html.fromHtml.
            userName.setText(Html.fromHtml("<b>" + comment.getUser().getName() + "</b>"));
            userName.setShadowLayer(2 * dpi, 0, 0, Color.BLACK);

            TextView created = (TextView)commentLayout.findViewById(R.id.lbl_posted_date);
            created.setTypeface(app.getTypeface("Light"));
            created.setText(comment.getPostedText());
            created.setShadowLayer(2 * dpi, 0, 0, Color.BLACK);

            TextView message = (TextView)commentLayout.findViewById(R.id.lbl_message);
            created.setText(comment.getPostedText());
            message.setTypeface(app.getTypeface("Light"));
            message.setText(comment.getMessage());
            message.setShadowLayer(2 * dpi, 0, 0, Color.BLACK);

            final String imageUrl = comment.getUser().getImageUrl();

            ImageView pic = (ImageView) commentLayout.findViewById(R.id.image);
            Picasso.with(getContext()).load(imageUrl).transform(new CircleTransform()).into(pic);

            commentLayout.setTag(comment.getClipId());
            detailsLayout.addView(commentLayout, i++);
        }

    }

    /**
     * Sets the like button's selected look from the action queue and shows the clip's like count.
     * A missing queue counts as not liked, and a count of 0 or less leaves the label empty: 3
     * shows "3", but 0 shows nothing.
     */
    public void updateLikes() {
        Activity activity = this.activityRef.get();
        if(activity == null) {
            return;
        }

        UmanoApplication app = (UmanoApplication) activity.getApplication();
        if(this.clip == null) {
            return;
        }

        ClipActionQueue clipActionQueue = DataManager.getInstance(app).getSyncManager();
        if(this.likeButton != null) {
            boolean isLiked = clipActionQueue != null && clipActionQueue.isLiked(this.clip);
            likeButton.setBackgroundResource(isLiked  ? R.drawable.button_like_selected : R.drawable.button_like);
        }
        int likeCount = this.clip.getLikes();
        if(this.likesLabel != null) {
            likesLabel.setText(likeCount > 0 ? likeCount + "" : "");
        }
    }

    /**
     * Shows the comment count the same way updateLikes shows likes, and switches the add-comment
     * label to the no-comments text when the count is 0.
     */
    public void updateComments() {
        Activity activity = this.activityRef.get();
        if(activity == null || this.clip == null) {
            return;
        }

        int commentCount = this.clip.getComments();
        if(this.commentsLabel != null) {
            commentsLabel.setText(commentCount > 0 ? commentCount + "" : "");
        }
        if(this.clip.getComments() == 0) {
            this.addCommentLabel.setText(R.string.lbl_no_comments);
        } else {
            this.addCommentLabel.setText(R.string.lbl_add_comment);
        }
    }

    /**
     * Rebuilds the row of up to five faces: the current user first if the clip is liked, then
     * friends who liked it, then friends who only listened. It returns early when the stored liked
     * state matches the queue and the clip is not new, so repeated setClip calls on one clip do
     * not reload the pictures.
     */
    private void updateFacepile(boolean isNewClip) {
        Activity activity = this.activityRef.get();
        if(activity == null) {
            return;
        }
        else if(this.clip == null) {
            return;
        }
        else if(this.facepileLayout == null) {
            return;
        }

        UmanoApplication app = (UmanoApplication) activity.getApplication();
        ClipActionQueue clipActionQueue = DataManager.getInstance(app).getSyncManager();
        // Compares the stored Boolean with the queue's current answer, so any change in like state
        // forces a rebuild even for the same clip.
        if(this.liked != null && this.liked.equals(clipActionQueue.isLiked(this.clip)) && !isNewClip) {
            //no need to rebuild the facepile
            return;
        }

        final float dpi = this.getResources().getDisplayMetrics().density;

        // Copies the likers into a new list, so adding the current user and the listeners never
        // changes the clip's own list.
        List<User> friends = new ArrayList<User>(this.clip.getFriendLikers() != null ? this.clip.getFriendLikers() : new ArrayList<User>());

        this.facepileLayout.removeAllViews();

        if(clipActionQueue.isLiked(this.clip)) {
            User currentUser = app.getCurrentUser();
            // Index 0 puts the current user at the front, so a liked clip always shows that face
            // first.
            friends.add(0, currentUser);
            this.liked = true;
        }
        else {
            this.liked = false;
        }

        int originSideLength = (int) getResources().getDimension(R.dimen.clip_detail_facepile_picture_size);

        int facepileCount = 0;
        friends.addAll(this.clip.getFriendListenersOnly() != null ? this.clip.getFriendListenersOnly() : new ArrayList<User>());
        for (User friend : friends) {
            // Caps the pile at five pictures. For example, a liked clip with 3 friend likers and 4
            // listeners gives 8 users, and the pile shows the current user, the 3 likers and 1
            // listener.
            if (facepileCount >= 5)
                break;

            facepileCount++;

            ImageView pic = new ImageView(activity);
            pic.setClickable(true);
            pic.setOnClickListener(new UserClickListener(this, friend));
            pic.setOnTouchListener(this.touchListener);
            pic.setFocusableInTouchMode(false);
            pic.setBackgroundResource(R.drawable.placeholder_user_top_right);
            pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(originSideLength, originSideLength);
            // Right and bottom padding of 5 dp, which is 10 pixels at density 2.0, spaces the
            // pictures apart.
            pic.setPadding(0, 0, (int) (5 * dpi), (int) (5 * dpi));
            pic.setLayoutParams(params);
            pic.setContentDescription(friend.getName());
            TooltipUtils.attachClickTooltip(pic);

            Picasso.with(getContext()).load(friend.getImageUrl()).transform(new CircleTransform()).into(pic);

            this.facepileLayout.addView(pic);

        }
        // An empty pile, with no likers, no listeners and no like from the current user, is hidden
        // instead of leaving blank space.
        this.facepileLayout.setVisibility(this.facepileLayout.getChildCount() <= 0 ? View.GONE : View.VISIBLE);
    }
}
