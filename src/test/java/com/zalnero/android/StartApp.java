/*
 * Runs as a JUnit test so the launch uses the same Robolectric setup as the other tests; native
 * graphics mode lets the decor view draw real pixels into the bitmap.
 */
package com.zalnero.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnero.android.activity.ZalneroMainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see the README): starts the stub server, launches the app under Robolectric
 * as the launcher does (MainApplication, then ZalneroMainActivity), prints what the first screen
 * shows and saves a screenshot as target/start-screen.png. It asserts nothing.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("stub server at " + AppHost.server().getUrl());
		ZalneroMainActivity app = AppHost.startApp().get();
		System.out.println("screen: " + app.getClass().getSimpleName() + ", page " + app.getmViewPager().getCurrentItem());
		print(app.getWindow().getDecorView(), "  ");
		// Only dialogs still showing, and only AlertDialogs, whose shadow exposes title and
		// message, are printed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		View screen = app.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
		// gets a 1 by 1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// or the stream fails to open.
		File file = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// A view that is not visible is skipped along with its whole subtree; the indent is passed
		// on unchanged, so all lines share it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
