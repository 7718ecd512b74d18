/*
 * Shows a modal popup menu, anchored to the clicked view, with delete-draft and change-date
 * entries, and passes the chosen entry to the posting fragment. The listener builds a new popup
 * and adapter on every click, using labels loaded once from the app resources.
 */
package com.zalnero.android.views.poststapp;

import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.customisations.views.ZListPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class PostingDropdown {

	ZListPopupWindow mListPopupWindow;
	PostingFragment parent = null;
	/**
	 * Resources are read when the object is constructed, so the labels follow the locale at that
	 * time.
	 */
	Resources res = MainApplication.getAppContext().getResources();
	String DELETE_DRAFT = res.getString(R.string.delete_draft);
	String SET_PLACENAME = "set placename";
	String CHANGE_DATE = res.getString(R.string.change_stapp_date);
	
	public PostingDropdown(PostingFragment parent) {
		this.parent = parent;
	}

	public View.OnClickListener getListener() {
		return new View.OnClickListener() {
			public void onClick(final View v) {
				List<String> list = new ArrayList<String>();
				list.add(DELETE_DRAFT);
				list.add(CHANGE_DATE);
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(v.getContext(),
						android.R.layout.simple_list_item_1, list);

				mListPopupWindow = new ZListPopupWindow(MainApplication.getCurrentActivityAppContext());
				mListPopupWindow.setBackgroundDrawable(res.getDrawable(R.drawable.fullscreendropdown_bg));
				mListPopupWindow.setModal(true);
				mListPopupWindow.setContentWidth(500);

				mListPopupWindow.setAdapter(adapter);

				mListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String item = (String) parent.getItemAtPosition(position);
						// Choices are matched by their label text, so the labels must stay
						// distinct; the popup closes after any choice.
						if (item.equals(DELETE_DRAFT)) {
							deleteDraft();
						} else if (item.equals(SET_PLACENAME)) {
						} else if (item.equals(CHANGE_DATE)) {
							openDatePicker();
						}
						mListPopupWindow.dismiss();
					}
				});

				mListPopupWindow.setAnchorView(v);
				mListPopupWindow.show();
			}
		};
	}

	void deleteDraft() {
		parent.deleteDraft();
	}
	
	void openDatePicker() {
		parent.openDatePicker();
	}
}
