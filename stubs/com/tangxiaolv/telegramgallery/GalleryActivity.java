/*
 * Stand-in for com.tangxiaolv.telegramgallery.GalleryActivity (a photo picker), which no registry
 * serves: a plain picker listing the pictures in the device's DCIM and Pictures folders; the ones
 * the user checks come back with "Done" as the result of the request code it was opened with, their
 * paths in the "PHOTOS" extra.
 */
package com.tangxiaolv.telegramgallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Gathers JPEG and PNG paths recursively under the DCIM and Pictures folders into a checkable
 * list; the button returns RESULT_OK with the checked paths as PHOTOS, in list order and no more
 * than the max extra.
 */
public class GalleryActivity extends Activity {

	static final String EXTRA_MAX = "max";

	private final ArrayList<String> pictures = new ArrayList<String>();

	public static void openActivity(Activity activity, String[] mimeTypes, boolean singlePhoto, int maxCount, int requestCode) {
		Intent intent = new Intent(activity, GalleryActivity.class);
		intent.putExtra(EXTRA_MAX, singlePhoto ? 1 : maxCount);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

		final ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, pictures));
		Button done = new Button(this);
		done.setText(android.R.string.ok);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int max = getIntent().getIntExtra(EXTRA_MAX, Integer.MAX_VALUE);
				ArrayList<String> chosen = new ArrayList<String>();
				SparseBooleanArray checked = list.getCheckedItemPositions();
				for (int i = 0; i < pictures.size() && chosen.size() < max; i++) {
					if (checked.get(i)) {
						chosen.add(pictures.get(i));
					}
				}
				setResult(RESULT_OK, new Intent().putExtra("PHOTOS", chosen));
				finish();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(done);
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
	}

	private void collect(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) {
				collect(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				pictures.add(file.getAbsolutePath());
			}
		}
	}
}
