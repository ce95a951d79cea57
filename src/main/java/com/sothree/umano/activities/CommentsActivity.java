/*
 * Shows the comment thread of one clip and lets the user post, reply to, delete and report
 * comments; the clip is found through DataManager from the intent's clip id. Every network action
 * runs as a support-library loader with a fixed id: 1 loads the first page, 2 the next page, 3
 * posts, 4 deletes and 5 reports. Each is started with restartLoader and returns through
 * onLoadFinished to handleLoadResult. That method destroys the loader, then fills the adapter or
 * adjusts the clip's comment count, and reloads page one after any write. Scrolling near the top
 * while a cursor is held pages in more comments.
 */
package com.sothree.umano.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.adapter.CommentActionListener;
import com.sothree.umano.adapter.CommentAdapter;
import com.sothree.umano.audio.PlaybackController;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.Comment;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.User;
import com.sothree.umano.dialog.AlertDialog;
import com.sothree.umano.login.ColorFilterTouchListener;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.NullApiTask;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.widgets.Toaster;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the loader callbacks, the list's scroll listener and the adapter's row-action listener
 * at once. onResume and onPause attach and detach the last two, so row actions and paging only
 * reach this instance while it is resumed.
 */
public class CommentsActivity extends BaseActivity implements LoaderCallbacks<ApiResponse>, AbsListView.OnScrollListener, CommentActionListener {
	private static final String TAG = "CommentsActivity";

	/**
	 * Cursor returned with the last comment page. A null or empty value stops onScroll from asking
	 * for more.
	 */
	private String continuationToken;
	/**
	 * Set once a post or delete succeeds; onBackPressed uses it to pick RESULT_OK over
	 * RESULT_CANCELED.
	 */
	private boolean commentPosted;

	private CommentAdapter commentsAdapter;

	private Clip clip;

	private Comment narrationComment;

	/**
	 * Author of the comment being replied to. Its id goes with the next post, and it is cleared
	 * only after a post succeeds.
	 */
	User replyUser;

	ListView commentsList;
	protected MenuItem refreshMenuItem;

	TextView replyView;

	EditText commentInput;

	private Button sendButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);

		setContentView(R.layout.activity_comments);

		final UmanoApplication app = (UmanoApplication) getApplication();

		commentInput = (EditText) findViewById(R.id.text_comment);
		commentInput.setTypeface(app.getTypeface("Light"));
		commentInput.addTextChangedListener(new CommentsTextWatcher(this));
		commentInput.setOnTouchListener(new CommentsTouchListener(this));

		// The dimension is converted to whole pixels by truncation and applied on all four sides.
		int padding = (int) getResources().getDimension(R.dimen.standard_margin);
		commentInput.setPadding(padding, padding, padding, padding);

		replyView = (TextView) findViewById(R.id.reply_view);
		replyView.setTypeface(app.getTypeface("Medium"));
		replyView.setVisibility(View.GONE);
		replyView.setOnTouchListener(new ColorFilterTouchListener(true));
		replyView.setOnClickListener(new CommentsCloseListener(this));

		commentsList = (ListView) findViewById(R.id.list);
		// Stays hidden until refreshComments finds at least one comment in the adapter.
		commentsList.setVisibility(View.GONE);

		commentsAdapter = new CommentAdapter(this);
		commentsList.setAdapter(commentsAdapter);

		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setTypeface(app.getTypeface("Light"));
		sendButton.setOnTouchListener(this.touchListener);
		sendButton.setOnClickListener(new CommentsPostListener(this));

		// With empty input this still leaves the send button disabled, since setInputEnabled only
		// enables it for non-blank text.
		setInputEnabled(true);

		Intent intent = getIntent();
		// If the extra is absent, clip stays null and onCreateLoader returns NullApiTask for every
		// id.
		if (intent != null && intent.hasExtra("extra_clip_id")) {
			final String mongoClipId = intent.getStringExtra("extra_clip_id");
			clip = DataManager.getInstance(app).getClip(mongoClipId);
		}

		if (intent != null && intent.hasExtra("extra_focus")) {
			boolean focus = intent.getBooleanExtra("extra_focus", false);
			if (focus) {
				commentInput.requestFocus();
			}
		}

		if (clip != null) {
			// The narration entry is built from the clip's recorder and date. It is shown on its
			// own until the first page loads, and is appended again only when the page with no
			// next cursor arrives.
			narrationComment = new Comment(clip.getRecordedBy(), clip.getRecordedDate(),
					getString(R.string.lbl_narrated_this_long));
			List<Comment> comments = new ArrayList<Comment>();
			comments.add(narrationComment);
			commentsAdapter.setComments(comments);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first page is requested on every resume, because onPause destroys all five loaders.
		refreshComments(true);

		if (commentsList != null) {
			commentsList.setOnScrollListener(this);
		}
		if (commentsAdapter != null) {
			commentsAdapter.setListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (commentsList != null) {
			commentsList.setOnScrollListener(null);
		}
		if (commentsAdapter != null) {
			commentsAdapter.setListener(null);
		}

		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_pulldown);

		// Destroys every request id, including in-flight writes; a result that still arrives is
		// dropped by the isResumed check in handleLoadResult.
		getSupportLoaderManager().destroyLoader(1);
		getSupportLoaderManager().destroyLoader(2);
		getSupportLoaderManager().destroyLoader(3);
		getSupportLoaderManager().destroyLoader(4);
		getSupportLoaderManager().destroyLoader(5);
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		// The count and id are put in the result even when it is RESULT_CANCELED.
		data.putExtra("extra_comments_count", clip != null ? clip.getComments() : 0);
		data.putExtra("extra_clip_id", clip != null ? clip.getId() : null);

		if (commentPosted) {
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED, data);
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_comments, menu);
		setRefreshMenuItem(menu.findItem(R.id.refresh));

		// The menu can be built after a request has started, so the spinner is shown here to match
		// loaders that are still running.
		if (getSupportLoaderManager().hasRunningLoaders()) {
			showRefreshSpinner(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.refresh:
			refreshComments(true);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	protected void setRefreshMenuItem(final MenuItem item) {
		refreshMenuItem = item;
	}

	/**
	 * Does nothing before the menu is inflated or while the refresh item is hidden.
	 */
	public void showRefreshSpinner(final boolean loading) {
		if (refreshMenuItem != null && refreshMenuItem.isVisible()) {
			if (loading) {
				refreshMenuItem.setActionView(R.layout.refresh_layout);
			} else {
				refreshMenuItem.setActionView(null);
			}
		}
	}

	void postComment(final String comment) {
		// Blank or whitespace-only text is ignored without any message.
		if (comment != null && comment.trim().length() != 0) {
			final UmanoApplication app = (UmanoApplication) getApplication();

			// Posting needs a signed-in user with an email; otherwise only a login prompt toast is
			// shown.
			if (app.getCurrentUser() == null || !app.getCurrentUser().hasEmail()) {
				showToast(getResources().getString(R.string.lbl_login_dialog_comment));
			} else if (comment != null && app.getDefaults() != null) {
				// The limit is checked on the untrimmed text. When defaults are null, nothing is
				// posted and no toast appears.
				int maxLength = app.getDefaults().getMaxCommentsLength();

				if (comment.length() > maxLength) {
					showToast(getResources().getString(R.string.toast_comment_too_long, maxLength));
				} else {
					Bundle params = new Bundle();
					params.putString("extra_comment_text", comment);
					// restartLoader replaces any post already running with one built from this
					// text.
					getSupportLoaderManager().restartLoader(3, params, this);
				}
			}
		}
	}

	void deleteComment(final String commentId) {
		if (commentId != null) {
			Bundle params = new Bundle();
			params.putString("extra_comment_id", commentId);
			getSupportLoaderManager().restartLoader(4, params, this);
		}
	}

	void flagComment(final String commentId) {
		if (commentId != null) {
			Bundle params = new Bundle();
			params.putString("extra_comment_id", commentId);
			getSupportLoaderManager().restartLoader(5, params, this);
		}
	}

	/**
	 * With refresh false, only list visibility and the title are updated from the adapter and the
	 * clip count. With true, loader 1 is also restarted, or a no-connection toast is shown.
	 */
	private void refreshComments(boolean refresh) {
		if (commentsAdapter.getComments() == null) {
			commentsList.setVisibility(View.GONE);
		} else if (commentsAdapter.getComments().size() > 0) {
			commentsList.setVisibility(View.VISIBLE);
		} else {
			commentsList.setVisibility(View.GONE);
		}

		// The title shows a count only when the count is positive: 3 gives the counted title, 0
		// the plain one.
		if (clip != null && clip.getComments() > 0) {
			setTitle(getString(R.string.title_activity_comments_count, clip.getComments()));
		} else {
			setTitle(getString(R.string.title_activity_comments));
		}

		if (refresh) {
			if (isNetworkAvailable()) {
				getSupportLoaderManager().restartLoader(1, new Bundle(), this);
			} else {
				showToast(getResources().getString(R.string.error_no_connection));
			}
		}
	}

	@Override
	public Loader<ApiResponse> onCreateLoader(final int id, final Bundle args) {
		Loader<ApiResponse> loader;

		final UmanoApplication app = (UmanoApplication) getApplication();

		// Without a clip or a current user, every id yields NullApiTask, so no request is sent and
		// no spinner is shown.
		if (clip == null || app.getCurrentUser() == null) {
			loader = new NullApiTask(this);
		} else {
			// The spinner is shown for every real request and hidden again in handleLoadResult.
			showRefreshSpinner(true);

			String continuationToken = null;
			if (args != null) {
				continuationToken = args.getString("extra_continuation_token");
			}

			switch (id) {
			case 1: // first page of comments
				loader = new ApiLoader(this, new ApiRequest(ApiEndpoint.COMMENTS_LOAD, clip.getId(), null));
				break;
			case 2: // next page of comments
				loader = new ApiLoader(this, new ApiRequest(ApiEndpoint.COMMENTS_CONTINUE, continuationToken, null));
				break;
			case 3: // post a comment
				List<NameValuePair> extras = new ArrayList<NameValuePair>();
				if (replyUser != null) {
					extras.add(new BasicNameValuePair("reply_user_id", replyUser.getMongoId()));
				}

				String comment = null;
				if (args != null) {
					comment = args.getString("extra_comment_text");
				}
				if (comment == null) {
					loader = null;
				} else {
					extras.add(new BasicNameValuePair("message", comment));

					PlaybackController controller = PlaybackController.getInstance(app);
					// The current playback progress goes with the post as its time, turned into a
					// string by concatenation.
					extras.add(new BasicNameValuePair("time", controller.getProgress() + ""));

					// The Facebook access token is added only while the active session is OPENED.
					final Session session = Session.getActiveSession();
					if (session != null && session.getState() == SessionState.OPENED) {
						extras.add(new BasicNameValuePair("facebook_access_token", session.getAccessToken()));
					}

					// Input is locked while a post is in flight; handleLoadResult unlocks it when
					// any result arrives.
					setInputEnabled(false);
					loader = new ApiLoader(this, new ApiRequest(ApiEndpoint.COMMENTS_POST, clip.getId(), extras));
				}
				break;
			case 4: // delete a comment
				String commentId = null;
				if (args != null) {
					commentId = args.getString("extra_comment_id");
				}

				if (commentId == null) {
					loader = null;
				} else {
					// Delete and report send the clip id and comment id in a String array instead
					// of a parameter list.
					loader = new ApiLoader(this, new ApiRequest(ApiEndpoint.COMMENTS_DELETE, null, new String[] { clip.getId(), commentId }, false));
				}
				break;
			case 5: // report a comment
				String flagCommentId = null;
				if (args != null) {
					flagCommentId = args.getString("extra_comment_id");
				}

				if (flagCommentId == null) {
					loader = null;
				} else {
					loader = new ApiLoader(this, new ApiRequest(ApiEndpoint.COMMENTS_FLAG, null, new String[] { clip.getId(), flagCommentId }, false));
				}
				break;
			default:
				loader = new NullApiTask(this);
				break;
			}
		}

		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<ApiResponse> loader, final ApiResponse data) {
		handleLoadResult(loader, data);
	}

	public void handleLoadResult(Loader<ApiResponse> loader, ApiResponse response) {
		// Results arriving after onPause are dropped; onResume starts loader 1 again.
		if (loader == null || response == null || !isResumed()) {
			return;
		}

		// Each loader is single-use: it is destroyed before its result is applied, and the next
		// request with the same id builds a new one through restartLoader.
		getSupportLoaderManager().destroyLoader(loader.getId());
		showRefreshSpinner(false);
		setInputEnabled(true);

		if (loader == null || response == null) {
			return;
		}

		if (response.getType() == ResponseType.ERROR) {
			Log.e(TAG, response.getError());
			showToast(getResources().getString(R.string.error_server_error));
		} else if (response.getType() == ResponseType.COMMENTS) {
			// Example: page A with cursor c1, then page B with a null cursor, gives the list A, B,
			// narration.
			continuationToken = response.getNextCursor();
			List<Comment> list = response.getComments();
			if (continuationToken == null && narrationComment != null) {
				list.add(narrationComment);
			}

			// Results from loader 2 are appended to the adapter's list. Any other COMMENTS result
			// replaces the list, dropping earlier pages.
			if (loader.getId() == 2) {
				List<Comment> comments = commentsAdapter.getComments();
				if (comments == null) {
					comments = new ArrayList<Comment>();
				}
				comments.addAll(list);

				commentsAdapter.setComments(comments);
			} else {
				commentsAdapter.setComments(list);
			}
			// false: this only updates visibility and the title, without a new request.
			refreshComments(false);
		} else if (response.getType() == ResponseType.EMPTY) {
			final UmanoApplication app = (UmanoApplication) getApplication();

			// EMPTY marks a completed write. A post raises the clip's local count by one and a
			// delete lowers it by one; both then store the clip through DataManager.
			if (loader.getId() == 3) {
				commentInput.setText("");
				replyUser = null;
				replyView.setVisibility(View.GONE);
				commentPosted = true;
				clip.setComments(clip.getComments() + 1);
			} else if (loader.getId() == 4) {
				commentPosted = true;
				clip.setComments(clip.getComments() - 1);
			} else if (loader.getId() == 5) {
				Toaster.makeText(this, getString(R.string.dialog_report_comment_confirmation), Toast.LENGTH_SHORT).show();
			}

			DataManager.getInstance(app).putClip(clip);

			// Every completed write, reports included, reloads the first page.
			refreshComments(true);
		}
	}

	@Override
	public void onLoaderReset(final Loader<ApiResponse> loader) {
	}

	void setInputEnabled(boolean enabled) {
		if (enabled) {
			// Send is enabled only when the input has non-blank text.
			sendButton.setEnabled(enabled && (commentInput.getText().toString().trim().length() != 0));
		} else {
			sendButton.setEnabled(false);
		}
		commentInput.setEnabled(enabled);
		replyView.setEnabled(enabled);
	}

	public void showToast(String text) {
		Toaster.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows a confirmation dialog; CommentDeleteListener runs on OK. Returns false when getItem
	 * yields null.
	 */
	@Override
	public boolean onRemoveClick(int position, View view) {
		Comment comment = (Comment) commentsAdapter.getItem(position);

		if (comment != null) {
			final AlertDialog dialog = new AlertDialog(this,
					getResources().getString(R.string.dialog_delete_comment_title),
					getResources().getString(R.string.dialog_delete_comment_text),
					null,
					getResources().getString(R.string.lbl_delete));

			dialog.setOkListener(new CommentDeleteListener(this, comment, dialog));
			dialog.show();
			return true;
		}

		return false;
	}

	@Override
	public boolean onReplyClick(int position, View view) {
		Comment comment = (Comment) commentsAdapter.getItem(position);

		if (comment != null) {
			commentInput.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);

			// The reply target is kept until a post succeeds, and its name is shown in replyView.
			replyUser = comment.getUser();
			replyView.setText(replyUser.getName());
			replyView.setVisibility(View.VISIBLE);
			return true;
		}

		return false;
	}

	@Override
	public boolean onReportClick(int position, View view) {
		Comment comment = (Comment) commentsAdapter.getItem(position);

		if (comment != null) {
			final AlertDialog dialog = new AlertDialog(this,
					getResources().getString(R.string.dialog_report_comment_title),
					getResources().getString(R.string.dialog_report_comment_text),
					null,
					getResources().getString(R.string.lbl_report));

			dialog.setOkListener(new CommentReportListener(this, comment, dialog));
			dialog.show();
			return true;
		}

		return false;
	}

	@Override
	public void onUserClick(User user) {
		showChannel(Channel.fromUser(user));
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Asks for the next page when the first visible row falls within the first 40% of items
		// (row 3 of 10 gives 30%). It also needs the app online, no loader running and a non-empty
		// cursor. With no items, 0/0 gives NaN and the test is false.
		UmanoApplication app = (UmanoApplication) getApplication();
		if (app.isOnline() &&
				100.0f * firstVisibleItem / totalItemCount < 40.0f &&
				!getSupportLoaderManager().hasRunningLoaders() &&
				continuationToken != null && continuationToken.length() > 0) {
			Bundle args = new Bundle();
			args.putString("extra_continuation_token", continuationToken);
			// Transcript mode is turned off before more items arrive, so the list does not jump to
			// the bottom when the adapter grows.
			commentsList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
			getSupportLoaderManager().restartLoader(2, args, this);
		}
	}
}
