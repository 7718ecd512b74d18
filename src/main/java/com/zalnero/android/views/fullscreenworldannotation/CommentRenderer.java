/*
 * Shows a world annotation's comments as rows in a dialog's linear layout and keeps that list in
 * step with the server. loadComments and loadMoreComments fetch comments on the shared executor
 * and post CommentLoaded events, which onEventMainThread turns into inflated rows. Posting and
 * deleting also run on the executor and hand every view change back to the main thread through
 * mHandler. The in-memory comments list drives every full redraw in resetList, and tempListIndex
 * tracks where the next row goes. setProperties must run first, because buildCommentInput and all
 * loading read the dialog and views it stores.
 */
package com.zalnero.android.views.fullscreenworldannotation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.pictureloading.PictureDownloader;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.EUpdateTypes;
import com.zalnero.android.views.events.AnnotationAddedToUserSavings;
import com.zalnero.android.views.events.CommentLoaded;
import com.zalnero.android.views.events.UpdatedWorldAnnotation;
import com.zalnero.android.views.utils.BlockingDialog;
import com.zalnero.android.views.utils.CommonListener;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.generaldatatypes.RGUID;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.placeandlocation.place.utils.DistanceUtils;
import com.zalnero.worldannotation.Comment;

import de.hdodenhof.circleimageview.CircleImageView;

import devicecustomizations.CustomImageLoaderConfig;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentRenderer {
	LayoutInflater inflater;
	LinearLayout comments_linearlayout;
	Dialog dialog;
	FullScreenWorldAnnotation parent;

	Button loadMore;
	ProgressBar loading_comments_progressbar;
	EditText commentInputEditText;
	CircleImageView commenterInputPicture;
	ImageButton postComment;
	RelativeLayout commentlayout;
	Drawable checkDrawable;
	Dialog blockingDialog;
	/**
	 * Used as the author of each new comment; when null, buildCommentInput loads no profile
	 * picture for the input row.
	 */
	UserNickname currentUserNickname = null;
	/**
	 * Row position where the next rendered comment is inserted: raised after each render, lowered
	 * again when a post is rolled back, and reset to 0 before a full redraw.
	 */
	int tempListIndex = 0;

	/**
	 * Stores the dialog and looks up the list views. Tapping load-more hides the button and shows
	 * the spinner; the success and failure paths of loadMoreComments and onEventMainThread set
	 * them back.
	 */
	public void setProperties(Dialog dialog, UserNickname currentUserNickname,
			FullScreenWorldAnnotation parent) {
		this.dialog = dialog;
		this.parent = parent;
		this.currentUserNickname = currentUserNickname;
		inflater = (LayoutInflater) dialog.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.comments_linearlayout = (LinearLayout) dialog
				.findViewById(R.id.comments_linearlayout);

		this.loading_comments_progressbar = (ProgressBar) dialog
				.findViewById(R.id.loading_comments_progressbar);
		this.loadMore = (Button) dialog.findViewById(R.id.loadmorecomments);
		loadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreComments();
				loading_comments_progressbar.setVisibility(View.VISIBLE);
				loadMore.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Builds a Comment from the input field, starts the background post and clears the field. Any
	 * exception thrown here, including the empty-body check, ends in a toast with its message.
	 */
	private View.OnClickListener saveOnClickListener() {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Comment comment = new Comment();
					comment.worldAnnotationGuid = parent
							.getCurrentWorldAnnotation().guid;
					comment.guid = RGUID.generateNew().toString();
					comment.localCreationDate = new Date();
					comment.userNickname = currentUserNickname;
					// start fetching a location if none is known yet
					if (FullScreenWorldAnnotation.currentLocationScanResult == null) {
						// The location is fetched on the executor while postComment polls for it
						// there.
						MainApplication.getExecutor().execute(new Runnable() {
							@Override
							public void run() {
								FullScreenWorldAnnotation.currentLocationScanResult = RevealPlaceAndLocationService
										.getLastLocation(true).location;
							}
						});
					}
					// The body is read after the location fetch has already been started, so an
					// empty post still triggers a location lookup.
					comment.commentBody = commentInputEditText.getText()
							.toString();
					// Only an exactly empty string is rejected; a body of spaces passes.
					if (comment.commentBody.equals(""))
						throw new Exception(MainApplication.getAppContext()
								.getString(R.string.empty_posts_not_allowed));

					// Returns at once because the work runs on the executor; the text is saved in
					// tempCommentInput so the failure path can put it back into the field.
					postComment(comment);

					tempCommentInput = commentInputEditText.getText()
							.toString();
					commentInputEditText.setText("");

					InputMethodManager imm = (InputMethodManager) MainApplication
							.getCurrentActivityAppContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(dialog.getWindow()
							.getDecorView().getRootView().getWindowToken(), 0);

				} catch (Exception e) {
					e.printStackTrace();
					// Exceptions without a message, such as those from system calls, fall back to
					// the generic failed string.
					String message = e.getMessage();
					if (message == null || message.equals(""))
						message = MainApplication
								.getAppContext()
								.getResources()
								.getString(
										com.zalnero.android.R.string.failed);
					Toast.makeText(MainApplication.getAppContext(), message,
							Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	/**
	 * Holds the text of the most recent post so a failed post can restore it into the input field.
	 */
	String tempCommentInput = "";

	/**
	 * Posts optimistically. The comment is inserted at the top of the list on the main thread
	 * before the server call. If anything fails, including the location timeout or a response
	 * without saved, it is removed again and the list is redrawn.
	 */
	private void postComment(final Comment comment) {

		MainApplication.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// wait up to five seconds for a location if none is known yet. Polling every
					// 300 ms against a 5000 ms limit is about 17 checks, after which the
					// Exception ends in the failure path below.
					long starttime = System.currentTimeMillis();
					long TIMEOUT = 1000 * 5;
					while (FullScreenWorldAnnotation.currentLocationScanResult == null) {
						if (starttime + TIMEOUT < System.currentTimeMillis()) {
							Log.e(CommentRenderer.class.toString(),
									"Timeout on getting the locationScanResult.");
							throw new Exception();
						}
						Thread.sleep(300);
					}
					// Only the currentlocation part of the scan result is stored on the comment;
					// renderComment later measures its distance to the annotation.
					comment.location = FullScreenWorldAnnotation.currentLocationScanResult.currentlocation;
					// Inserting at index 0 matches adding the row at position 0, so the list and
					// the rows keep the same order. The tempListIndex increment keeps the append
					// position past the new row.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									MainApplication.getAppContext(),
									R.string.comment_posted, Toast.LENGTH_SHORT)
									.show();
							comments.add(0, comment);
							renderComment(comment, 0);
							tempListIndex++;
						}
					});
					String result = AndroidZalneroAPIHelper.getRevealAPI()
							.getWorldAnnotationAPI().postComment(comment);
					// Success is judged only by the response text containing saved; any other text
					// takes the same rollback path as a network error.
					if (!result.contains("saved")) {
						throw new Exception("comment could not be posted");
					}
					// The count is raised on the executor thread, and the UpdatedWorldAnnotation
					// event lets other views pick up the new count.
					parent.getCurrentWorldAnnotation().commentCount++;

					MainApplication.eventbus
							.post(new UpdatedWorldAnnotation(parent
									.getCurrentWorldAnnotation()));
					// if the currentWorldAnnotation is not yet saved, add this
					// to the SavedWorldAnnotationOverview
					if (!parent.getCurrentWorldAnnotation().isSavedByYou()) {
						MainApplication.eventbus
								.post(new AnnotationAddedToUserSavings(parent
										.getCurrentWorldAnnotation()));
					}
					// add rate action 'commented' if it does not yet exists
					if (!parent.getCurrentWorldAnnotation()
							.isRatedByMeWithAction("commented"))
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								parent.addRateAction("commented");
							}
						});
				} catch (Exception e) {
					// Rollback: removes the comment from the list by equality, restores the input
					// text and rebuilds every row from the list.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							commentInputEditText.setText(tempCommentInput);
							Toast.makeText(
									MainApplication.getCurrentActivityAppContext(),
									R.string.connection_error,
									Toast.LENGTH_LONG).show();
							comments.remove(comment);
							tempListIndex--;
							resetList();
						}
					});
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Bound to the main looper, so every Runnable posted from executor tasks touches views on the
	 * UI thread.
	 */
	protected final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Looks up the input views, wires the post button and loads the current user's picture into
	 * the input row. A ConnectException from the picture URL lookup is only printed, and in that
	 * case the picture size is not applied.
	 */
	public void buildCommentInput() {
		// set input edit text
		commentInputEditText = (EditText) dialog
				.findViewById(R.id.commentInputEditText);
		// set post button
		postComment = (ImageButton) dialog
				.findViewById(R.id.commentInputPostButton);
		postComment.setOnClickListener(saveOnClickListener());

		commenterInputPicture = (CircleImageView) dialog
				.findViewById(R.id.commenter_profilepicture_imageview);

		try {

			if (currentUserNickname != null) {

				String imageurl = AndroidZalneroAPIHelper.getRevealAPI()
						.getUserAPI()
						.getPictureUrlForUserName(currentUserNickname);
				PictureDownloader.getImageLoader().displayImage(imageurl,
						commenterInputPicture,
						CustomImageLoaderConfig
								.getProfilePictureDisplayImageOptions());

			}
			ViewHelpers.setCommentProfilePictureSize(commenterInputPicture);
		} catch (ConnectException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates one comment row, fills in picture, body, name, distance and relative date, and
	 * inserts it at setToPosition in the layout. Any exception is printed and the row is skipped,
	 * so the layout can end up with fewer rows than the list.
	 */
	private void renderComment(Comment comment, int setToPosition) {
		try {
			commentlayout = (RelativeLayout) inflater.inflate(
					R.layout.comment, null);
			CircleImageView commenterPicture = (CircleImageView) commentlayout
					.findViewById(R.id.commenter_profile_picture_imageview);
			String imageurl = AndroidZalneroAPIHelper.getRevealAPI()
					.getUserAPI()
					.getPictureUrlForUserName(comment.userNickname);
			PictureDownloader.getImageLoader().displayImage(imageurl,
					commenterPicture,
					CustomImageLoaderConfig
							.getProfilePictureDisplayImageOptions());
			ViewHelpers.setCommentProfilePictureSize(commenterPicture);
			// The nickname tag is what the shared click listeners read to know which user was
			// tapped.
			commenterPicture.setTag(comment.userNickname);
			commenterPicture
					.setOnClickListener(CommonListener.profilePictureClickListenerTaggedByUsernickname);

			((TextView) commentlayout.findViewById(R.id.commentbody_textview))
					.setText(comment.commentBody);
			TextView commenterNametextview = ((TextView) commentlayout
					.findViewById(R.id.commentername_textview));
			commenterNametextview.setText(comment.userNickname.nickName);
			commenterNametextview.setTag(comment.userNickname);
			commenterNametextview
					.setOnClickListener(CommonListener.posterNameOnClickListenerTaggedByUserNickName);
			TextView comment_location_textview = ((TextView) commentlayout
					.findViewById(R.id.comment_location_textview));
			// The comment's stored location is compared with the annotation's position, and only
			// the fuzzified distance string is shown.
			DistanceUtils.FuzzifiedDistance distance = DistanceUtils.fuzzyDistanceTo(
					comment.location, parent.getCurrentWorldAnnotation().position);
			comment_location_textview.setText(distance.distanceString);
			((TextView) commentlayout.findViewById(R.id.commentdate_textview))
					.setText(MainApplication.mBrivaDexFormatter
							.formatDistance(comment.localCreationDate));

			ImageButton commentDropDown = (ImageButton) commentlayout
					.findViewById(R.id.comment_dropdown_imagebutton);
			// Each row gets its own dropdown handler that holds this renderer, the comment and its
			// row position at render time.
			CommentDropDown c = new CommentDropDown(this);
			c.setComment(comment, setToPosition);
			c.setWorldAnnotation(parent.getCurrentWorldAnnotation());
			commentDropDown.setOnClickListener(c.getListener());

			// The position must not exceed the current child count; for example, with 5 rows,
			// valid positions are 0 to 5.
			comments_linearlayout.addView(commentlayout, setToPosition);

		} catch (ConnectException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds every row from comments on the main thread, then dismisses the blocking dialog if
	 * one was shown for a delete.
	 */
	private void resetList() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				comments_linearlayout.removeAllViews();
				comments_linearlayout.invalidate();
				tempListIndex = 0;
				for (Comment c : comments) {
					renderComment(c, tempListIndex);
					tempListIndex++;
				}
				if (blockingDialog != null)
					blockingDialog.dismiss();
			}
		});
	}

	/**
	 * The list order matches the row order. Index 0 is the top, where new posts go, and the last
	 * entry's date is the paging cursor for loadMoreComments.
	 */
	List<Comment> comments = new ArrayList<Comment>();

	/**
	 * Asks for confirmation. On OK it shows a blocking dialog, deletes on the executor, and on
	 * success removes the comment, redraws, lowers the count and posts an update; any failure only
	 * dismisses the dialog and shows a connection toast.
	 */
	public void deleteComment(final Comment deletedComment,
			final int position) {
		AlertDialog.Builder infoDialogBuilder;
		// Below Ice Cream Sandwich the builder uses the plain activity context; from that version
		// on it wraps the context in the app's dialog style.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			infoDialogBuilder = new AlertDialog.Builder(
					MainApplication.getCurrentActivityAppContext());
		} else {
			infoDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(
					MainApplication.getCurrentActivityAppContext(),
					com.zalnero.android.R.style.Zalnero_Default_Dialog));
		}

		infoDialogBuilder
				.setTitle(R.string.infotitle)
				.setMessage(R.string.delete_comment_question)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface infoDialog,
									int which) {
							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface infoDialog,
									int which) {
								blockingDialog = BlockingDialog.showBlockingDialog(3);
								MainApplication.getExecutor().execute(
										new Runnable() {
											public void run() {
												try {
													String result = AndroidZalneroAPIHelper
															.getRevealAPI()
															.getWorldAnnotationAPI()
															.deleteComment(deletedComment);
													// As with posting, success is recognised only by the
													// response text containing deleted.
													if (result
															.contains("deleted")) {

														parent.getCurrentWorldAnnotation().commentCount--;
														MainApplication.eventbus
																.post(new UpdatedWorldAnnotation(parent
																		.getCurrentWorldAnnotation()));

														mHandler.post(new Runnable() {
															@Override
															public void run() {
																comments.remove(deletedComment);
																// resetList posts its own Runnable, which runs after
																// this one and dismisses blockingDialog again.
																resetList();
																blockingDialog.dismiss();
																Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.comment_deleted, Toast.LENGTH_LONG).show();
															}
														});
													} else {
														throw new Exception(
																"wrong response from server while delete the comment");
													}
												} catch (Exception e) {
													mHandler.post(new Runnable() {
														@Override
														public void run() {
															blockingDialog.dismiss();
															Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
														}
													});
													e.printStackTrace();
												}
											}
										});
							}
						}).show();
	}

	/**
	 * Handles CommentLoaded on the main thread. A total refresh renders the whole list from
	 * position 0; a lazy append adds each new comment to the list and renders it at the end. Then
	 * it syncs the annotation's comment count and sets the load-more and spinner visibility.
	 */
	public void onEventMainThread(CommentLoaded event) {

		try {
			// An event for a different annotation is turned into an exception, printed and
			// otherwise ignored, so no rows or counts change.
			if (!event.worldAnnotationGuid.equals(parent
					.getCurrentWorldAnnotation().guid)) {
				throw new Exception(
						"!event.worldAnnotationGuid.equals(worldAnnotation.guid) failed");
			}
			if (event.updateType == EUpdateTypes.totalrefresh) {
				tempListIndex = 0;
				for (Comment c : comments) {
					renderComment(c, tempListIndex);
					tempListIndex++;
				}
			} else if (event.updateType == EUpdateTypes.lazyappend) {
				for (Comment c : event.newComments) {
					comments.add(c);
					renderComment(c, tempListIndex);
					// Taking the child count instead of incrementing keeps positions contiguous
					// even if a render was skipped. For example, with 10 rows, three new comments
					// land at positions 10, 11 and 12.
					tempListIndex = comments_linearlayout.getChildCount();
				}
			}
			// update the event if we have loaded more comments then the
			// commentCount holds
			MainApplication.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// The count is only raised to the list size, never lowered. For example, a
					// count of 8 with 12 loaded comments becomes 12, while a count of 20 with 12
					// loaded stays 20.
					if (parent.getCurrentWorldAnnotation().commentCount <= comments
							.size()) {
						parent.getCurrentWorldAnnotation().commentCount = comments
								.size();
						MainApplication.eventbus
								.post(new UpdatedWorldAnnotation(parent
										.getCurrentWorldAnnotation()));
					}
				}
			});

			// Load-more is offered only when at least one comment is loaded; with none, both the
			// button and the spinner are hidden.
			if (comments != null && !comments.isEmpty()) {
				loading_comments_progressbar.setVisibility(View.GONE);
				loadMore.setVisibility(View.VISIBLE);
			} else {
				loading_comments_progressbar.setVisibility(View.GONE);
				loadMore.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces the whole list with the server's first result and signals totalrefresh through the
	 * event bus. On success the UI is updated in onEventMainThread; a connection failure only hides
	 * the spinner.
	 */
	void loadComments() {
		loading_comments_progressbar.setVisibility(View.VISIBLE);
		// load the comments from server
		MainApplication.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				CommentLoaded event;
				try {
					commentsLoading = true;
					// Replaces the list reference wholesale. The event carries only the guid and
					// type, so onEventMainThread reads the new list from this field.
					comments = AndroidZalneroAPIHelper.getRevealAPI()
							.getWorldAnnotationAPI()
							.getCommentsForWorldAnnotation(
									parent.getCurrentWorldAnnotation().guid, null,
									null);
					event = new CommentLoaded(
							parent.getCurrentWorldAnnotation().guid,
							EUpdateTypes.totalrefresh);
					MainApplication.eventbus.post(event);
				} catch (ConnectException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							loading_comments_progressbar.setVisibility(View.GONE);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				commentsLoading = false;
			}
		});
	}

	/**
	 * Set true while a load task runs on the executor and false when it ends.
	 */
	boolean commentsLoading = false;

	/**
	 * Fetches the page of comments older than the last loaded one and posts it as a lazyappend
	 * event. An empty result hides load-more for good, and a ConnectException shows the button
	 * again.
	 */
	void loadMoreComments() {

		MainApplication.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					commentsLoading = true;
					// The cursor is the last comment's server date in milliseconds, passed as the
					// third argument of the same fetch that loadComments calls with null.
					Long lastcommentdate = comments.get(comments.size() - 1).date
							.getTime();
					List<Comment> newComments = AndroidZalneroAPIHelper
							.getRevealAPI()
							.getWorldAnnotationAPI()
							.getCommentsForWorldAnnotation(
									parent.getCurrentWorldAnnotation().guid, null,
									lastcommentdate);
					// A null result and an empty list are treated alike: a toast says there is
					// nothing to load, and the button stays hidden.
					if (newComments == null || newComments.isEmpty()) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										MainApplication.getAppContext(),
										R.string.nothing_to_load,
										Toast.LENGTH_SHORT).show();
								loadMore.setVisibility(View.GONE);
								loading_comments_progressbar
										.setVisibility(View.GONE);
							}
						});
					} else {
						CommentLoaded event = new CommentLoaded(
								parent.getCurrentWorldAnnotation().guid,
								EUpdateTypes.lazyappend);
						event.newComments = newComments;
						MainApplication.eventbus.post(event);
					}
				} catch (ConnectException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							loading_comments_progressbar.setVisibility(View.GONE);
							loadMore.setVisibility(View.VISIBLE);
						}
					});
				}
				commentsLoading = false;
			}
		});

	}

}
