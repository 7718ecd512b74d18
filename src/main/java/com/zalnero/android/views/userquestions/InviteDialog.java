/*
 * Builds an invitation to the app and lets the user choose how to share it. invite finds the
 * signed-in user's unique nickname, retrying while user data loads, and adds it to the homepage
 * link. It then posts share to the main thread with the message, subject, chooser title and an
 * image file URI on external storage. share asks the package manager for image and text share
 * targets, filters them by name, and opens a chooser built from the first target plus the rest as
 * initial intents. showAskInviteFriends shows a prompt that starts invite and, when a nickname is
 * known, also offers a map share.
 */
package com.zalnero.android.views.userquestions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.share.outbound.ShareDialog;
import com.zalnero.generaldatatypes.UserNickname;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class InviteDialog
{

	public static final String	ANDROID_RESOURCE	= "android.resource://";
	public static final String	FORESLASH			= "/";
	/**
	 * Nickname cached by both invite and showAskInviteFriends; the prompt offers the map share
	 * button only when this is non-null.
	 */
	static UserNickname			userNickname;
	private static final Handler	mHandler			= new Handler(Looper.getMainLooper());


	@SuppressWarnings("deprecation")
	public static void invite(final Context context)
	{
		String inviteuri = context.getResources().getString(R.string.invite_zalnero_homepage);
		try
		{
			boolean success = false;
			String fqnick = "";
			// Ten attempts 500 ms apart, so about five seconds of waiting at most before it gives
			// up.
			int retries = 10;
			if (AndroidZalneroAPIHelper.getAuthorisationChecker().hasRoleExceptionless(new AuthorisationTypes[] { AuthorisationTypes.AUTHENTICATED_USER }))
			{
				// the user data may still be loading, so retry for a while
				while (!success && (retries != 0))
				{
					try
					{
						userNickname = AndroidZalneroAPIHelper.getUserData().userNickName;
						fqnick = userNickname.uniqueNickName;
						success = true;
						retries = 0;
					}
					catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e)
					{
						Log.w("Invite", "UserDataNotYetLoadedException error: " + e.getMessage());
						success = false;
						retries--;
						try
						{
							Thread.sleep(500);
						}
						catch (InterruptedException ex)
						{
						}
					}
				}
				// The thrown exception is swallowed by the outer catch, so the nickname is not
				// appended and the link stays the bare homepage.
				if (!success && (retries < 1))
				{
					throw new Exception("no userdata");
				}
			}
			// With nickname n the link becomes homepage + "/" + n. Without the role fqnick stays
			// empty, so the link only gains a trailing slash.
			inviteuri += "/" + fqnick;
		}
		catch (Exception e)
		{
		}

		// The picture attached as EXTRA_STREAM is invitation.png at the root of external storage.
		File file = new File(Environment.getExternalStorageDirectory().toString() + FORESLASH + "invitation.png");
		final Uri imageUri = Uri.fromFile(file);

		final String message = context.getResources().getString(R.string.invite_message) + " " + inviteuri;
		final String subject = context.getResources().getString(R.string.invite_title);
		final String title = context.getResources().getString(R.string.invite_zalnero_dialogtext);

		// share starts an activity, so it runs on the main thread and uses the current activity
		// context rather than the context passed in.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				share(imageUri, message, subject, title, MainApplication.getCurrentActivityAppContext());
			}
		});
	}

	/**
	 * Picture targets are collected first and text targets after, so the chooser's main target is
	 * the first picture target when there is one. If no target passes the filters, remove(0)
	 * throws, the exception is only printed, and no chooser appears.
	 */
	private static void share(Uri pictureUri, String message, String subject, String invite_headline, Context context)
	{
		try
		{
			List<LabeledIntent> targetedShareIntents = new ArrayList<LabeledIntent>();
			Intent sharepicture = new Intent(Intent.ACTION_SEND);
			sharepicture.setType("image/*");
			// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, as
			// startActivity needs.
			List<ResolveInfo> resInfoPicture = MainApplication.getAppContext().getPackageManager().queryIntentActivities(sharepicture, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_ACTIVITIES);
			if (!resInfoPicture.isEmpty())
			{
				for (ResolveInfo info : resInfoPicture)
				{
					if (isPictureShareActivity(info))
					{
						// Drops targets whose lowercased package or activity name contains any of
						// the listed substrings, such as bluetooth, wifi or system. The text loop
						// below uses a similar list, with slightly different package/name checks
						// and gmail excluded as well.
						if (!info.activityInfo.packageName.toLowerCase().contains("bluetooth") && !info.activityInfo.name.toLowerCase().contains("bluetooth")
								&& !info.activityInfo.packageName.toLowerCase().contains("wifi") && !info.activityInfo.name.toLowerCase().contains("wifi")
								&& !info.activityInfo.name.toLowerCase().contains("zalnero") && !info.activityInfo.name.toLowerCase().contains("fileshare")
								&& !info.activityInfo.packageName.toLowerCase().contains("fileshare") && !info.activityInfo.packageName.toLowerCase().contains("search")
								&& !info.activityInfo.name.toLowerCase().contains("search") && !info.activityInfo.packageName.toLowerCase().contains("system")
								&& !info.activityInfo.name.toLowerCase().contains("system"))
						{
							Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
							targetedShare.setType("image/*");
							String currentmessage = getExtendedMessage(info, message);
							if (isPictureShareActivity(info))
							{
								targetedShare.putExtra(Intent.EXTRA_SUBJECT, subject);
								targetedShare.putExtra(Intent.EXTRA_TEXT, currentmessage);
								targetedShare.putExtra(Intent.EXTRA_STREAM, pictureUri);
								// Package and component are both set, so each labelled intent
								// opens exactly that activity.
								targetedShare.setPackage(info.activityInfo.packageName);
								targetedShare.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
								// The LabeledIntent makes the chooser show the target's own label
								// and icon.
								targetedShareIntents.add(new LabeledIntent(targetedShare, info.activityInfo.packageName, info
										.loadLabel(MainApplication.getAppContext().getPackageManager()), info.icon));
							}
						}

					}
				}
			}
			sharepicture.putExtra(Intent.EXTRA_SUBJECT, subject);
			sharepicture.putExtra(Intent.EXTRA_TEXT, message);
			sharepicture.putExtra(Intent.EXTRA_STREAM, pictureUri);

			Intent sharetext = new Intent(Intent.ACTION_SEND);
			sharetext.setType("text/plain");
			List<ResolveInfo> resInfotext = MainApplication.getAppContext().getPackageManager().queryIntentActivities(sharetext, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_ACTIVITIES);
			if (!resInfotext.isEmpty())
			{
				for (ResolveInfo info : resInfotext)
				{

					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
					targetedShare.setType("text/plain");
					// Picture-capable targets were already added with the image attached, so
					// skipping them here keeps them from appearing twice.
					if (!isPictureShareActivity(info))
					{
						if (!info.activityInfo.packageName.toLowerCase().contains("bluetooth") && !info.activityInfo.name.toLowerCase().contains("bluetooth")
								&& !info.activityInfo.packageName.toLowerCase().contains("wifi") && !info.activityInfo.packageName.toLowerCase().contains("zalnero")
								&& !info.activityInfo.name.toLowerCase().contains("wifi") && !info.activityInfo.packageName.toLowerCase().contains("search")
								&& !info.activityInfo.name.toLowerCase().contains("fileshare") && !info.activityInfo.packageName.toLowerCase().contains("fileshare")
								&& !info.activityInfo.name.toLowerCase().contains("search") && !info.activityInfo.packageName.toLowerCase().contains("gmail")
								&& !info.activityInfo.packageName.toLowerCase().contains("system") && !info.activityInfo.name.toLowerCase().contains("system"))
						{
							String currentmessage = getExtendedMessage(info, message);
							targetedShare.putExtra(Intent.EXTRA_SUBJECT, subject);
							targetedShare.putExtra(Intent.EXTRA_TEXT, currentmessage);
							targetedShare.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
							targetedShare.setPackage(info.activityInfo.packageName);
							// Goes to index 1 only when more than one target is already collected.
							// For example, with three collected it becomes second, and after
							// remove(0) it is the first of the initial intents.
							if ((info.activityInfo.packageName.toLowerCase().contains("facebook") || info.activityInfo.name.toLowerCase().contains("facebook"))
									&& (targetedShareIntents.size() > 1))
							{
								targetedShareIntents.add(1, new LabeledIntent(targetedShare, info.activityInfo.packageName, info
										.loadLabel(MainApplication.getAppContext().getPackageManager()), info.icon));
							}
							else
							{
								targetedShareIntents.add(new LabeledIntent(targetedShare, info.activityInfo.packageName, info
										.loadLabel(MainApplication.getAppContext().getPackageManager()), info.icon));
							}
						}
					}
				}
			}

			// The first collected intent becomes the chooser's main target and is removed from the
			// list so it does not appear twice; the remaining intents go in as
			// EXTRA_INITIAL_INTENTS.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), invite_headline);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]
			{}));

			context.startActivity(chooserIntent);
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adds a mention handle for two specific services, matched by a substring in the package or
	 * activity name; every other target gets the message unchanged. The first branch that matches
	 * wins, so a name that matches both gets only the first handle.
	 */
	private static String getExtendedMessage(ResolveInfo info, String currentmessage)
	{
		if (info.activityInfo.packageName.toLowerCase().contains("twitter") || info.activityInfo.name.toLowerCase().contains("twitter"))
		{
			currentmessage += " " + "@dostappz";
		}
		else if (info.activityInfo.packageName.toLowerCase().contains("facebook") || info.activityInfo.name.toLowerCase().contains("facebook"))
		{
			currentmessage += " @Zalnero";
		}
		return currentmessage;
	}

	/**
	 * Decides from name substrings which targets get the image attached; the same test splits
	 * targets between the two loops in share.
	 */
	private static boolean isPictureShareActivity(ResolveInfo info)
	{
		return info.activityInfo.packageName.toLowerCase().contains("com.google.android.gm") || info.activityInfo.name.toLowerCase().contains("com.google.android.gm")
				|| info.activityInfo.packageName.toLowerCase().contains("twitter") || info.activityInfo.name.toLowerCase().contains("twitter")
				|| info.activityInfo.packageName.toLowerCase().contains("pinterest") || info.activityInfo.name.toLowerCase().contains("pinterest")
				|| info.activityInfo.packageName.toLowerCase().contains("com.google.android.apps.plus") || info.activityInfo.name.toLowerCase().contains("com.google.android.apps.plus")
				|| info.activityInfo.packageName.toLowerCase().contains("snapchat") || info.activityInfo.name.toLowerCase().contains("snapchat")
				|| info.activityInfo.packageName.toLowerCase().contains("whatsapp") || info.activityInfo.name.toLowerCase().contains("whatsapp");
	}

	public static void showAskInviteFriends(final Activity activity)
	{

		// The whole prompt is built on the main thread. If the user is not registered or the
		// lookup fails, the previous userNickname stays in place.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (AndroidZalneroAPIHelper.isRegisteredUser())
					{
						userNickname = AndroidZalneroAPIHelper.getUserData().userNickName;
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					// The shown count is written before the dialog is built, so it is counted even
					// if building fails.
					UsageCounter.writeAskInvitefriendsShown();
					final AlertDialog.Builder dialog;
					if (Build.VERSION.SDK_INT < 14)
					{
						dialog = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
					}
					else
					{
						dialog = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
					}
					dialog.setTitle(R.string.tell_others);
					dialog.setMessage(R.string.tell_others_message);
					dialog.setPositiveButton(R.string.invite, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface arg0, int arg1)
						{
							// invite blocks while it retries, so it runs on a new thread instead
							// of inside the main-thread click handler.
							new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									invite(activity);
								}
							}).start();
							// Counted as clicked as soon as the thread starts, not after sharing
							// has finished.
							UsageCounter.writeAskInviteFriendsClicked();
						}
					});
					if (userNickname != null)
					{
						dialog.setNegativeButton(R.string.tell_other_share_map, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface df, int isClicked)
							{
								try
								{

									// Shares the map using the cached nickname, with null as the
									// first argument.
									ShareDialog.share(null, userNickname);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								df.dismiss();
							}
						});
					}
					dialog.show();
				}
				catch (Exception s)
				{
					s.printStackTrace();
				}
			}
		});
	}
}
