/*
 * Lets users with one of two fixed nicknames send a push message to everyone in the map region
 * currently shown. The constructor checks the logged-in user once, and for a match attaches a
 * long-click listener to the load-more button. On the main thread, that listener asks for text and
 * then for confirmation. It then sends the text with the current bounding box through the server
 * API on the application executor. The reply, or a failure notice, comes back as a toast on the
 * main thread.
 */
package com.zalnero.android.views.map.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.map.MapFragment;
import com.zalnero.user.UserData;

import org.oscim.core.BoundingBox;

public class PushNotifications {
	MapFragment mMapFragment = null;
	View V = null;
	ImageButton notifyButton = null;
 /**
  * Posts the dialogs and the failure toast back onto the main thread.
  */
 private final Handler mHandler = new Handler(Looper.getMainLooper());
	
	public PushNotifications(MapFragment mapFragment, View v) {
		mMapFragment = mapFragment;
		V = v;

		try {
			UserData ud = AndroidZalneroAPIHelper.getUserData();

			// With no user data, or any other nickname, the button gets no long-click listener
			// from this class.
			if (ud!=null) {
				if (ud.userNickName.uniqueNickName.equals("operator_one") || ud.userNickName.uniqueNickName.equals("operator_two")) {
					notifyButton = (ImageButton) V.findViewById(R.id.loadMoreZalnero);
					notifyButton.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// The region is captured when the long click is handled, so
									// panning while the dialogs are open does not change the box
									// that is sent.
									final BoundingBox bb = mMapFragment.getCurrentBoundingBox();
									AlertDialog.Builder builder;
									// Below API 14 a plain builder is used; newer versions wrap
									// the current activity context in the app's dialog style.
									if (Build.VERSION.SDK_INT < 14) {
										builder = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
									} else {
										builder = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
									}
									builder.setTitle("Notify this region");

									final EditText input = new EditText(V.getContext());

									// Specify the type of input expected: auto-corrected text
									input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
									input.setTextColor(Color.WHITE);
									input.setMinLines(2);
									builder.setView(input);
									builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, int which) {
											final String message = input.getText().toString();
											/* if message is null or empty, then dismiss */
											if (message==null || message.length()<1) {
												dialog.dismiss();
												return;
											}
											/* make rly sure you wanna send this */
											AlertDialog.Builder builder2;
											if (Build.VERSION.SDK_INT < 14) {
												builder2 = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
											} else {
												builder2 = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
											}
											
											builder2.setTitle("ARE YOU SURE???");
											// The confirmation shows both the message and the box
											// text, so the sender can check the region before
											// anything is sent.
											builder2.setMessage("are your user that you want to send this to all in this georegion:\n"+message+" in BoundingBox\n"+String.valueOf(bb));

											builder2.setPositiveButton("YES I'M SURE!", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialogInterface, int i) {
													// The network call runs on the application executor,
													// off the main thread, and only the resulting toast
													// is posted back.
													MainApplication.getExecutor().execute(new Runnable() {
														@Override
														public void run() {
															try {
																// Arguments go in this order: minimum latitude,
																// minimum longitude, maximum latitude, maximum
																// longitude, then the message.
																final String response= AndroidZalneroAPIHelper.getRevealAPI().getNotificationRegistrationApi().pushNotificationToGeoRegion(bb.getMinLatitude(), bb.getMinLongitude(), bb.getMaxLatitude(), bb.getMaxLongitude(), message);
																new Handler(Looper.getMainLooper()).post(new Runnable() {
																	@Override
																	public void run() {
																		// The server's response string is shown as it is.
																		Toast.makeText(MainApplication.getCurrentActivityAppContext(), response, Toast.LENGTH_LONG).show();
																	}
																});
															} catch (Exception e) {
																// A failed send is printed and the user is told by a
																// toast.
																e.printStackTrace();
																mHandler.post(new Runnable() {
																	@Override
																	public void run() {
																		Toast.makeText(MainApplication.getCurrentActivityAppContext(), "Sending the region message failed", Toast.LENGTH_LONG).show();
																	}
																});
															}
														}
													});
												}

											});

											builder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();
												}
											});

											builder2.show();
										}
									});
									builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});

									builder.show();

								}
							});
							// Returning false leaves the long click unconsumed, so the button's
							// ordinary click handling can still run after it.
							return false;
						}
					});
				}
			}
		} catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
