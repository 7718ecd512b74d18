package com.zalnero.android.customisations.views.pushswipelistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zalnero.generaldatatypes.ElementWithGUID;

import java.util.Date;
import java.util.List;

import org.magicwerk.brownies.collections.GapList;

/**
 * A list adapter of elements with guids, newest first, each drawn by the renderer. Elements that
 * come again (same guid) replace the ones shown. The query methods ask for more data; this plain
 * adapter has no source and ignores them, subclasses with a source load from it.
 */
public class InvalidateableElementListAdapter<T extends ElementWithGUID> extends ArrayAdapter<T> {

	/** holds the views of a row, kept in the row's tag */
	public static class ViewHolder {
	}

	private final ListItemRenderer<T> renderer;

	public InvalidateableElementListAdapter(Context context, ListItemRenderer<T> renderer) {
		this(context, new GapList<T>(), renderer);
	}

	public InvalidateableElementListAdapter(Context context, List<T> items, ListItemRenderer<T> renderer) {
		super(context, 0, items);
		this.renderer = renderer;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return renderer.renderComment(convertView, getItem(position), 0, parent);
	}

	/** @return the element with the guid, or null */
	public T getItemByGuid(String guid) {
		for (int i = 0; i < getCount(); i++) {
			T item = getItem(i);
			if (item != null && guid != null && guid.equals(item.getGUID())) {
				return item;
			}
		}
		return null;
	}

	/** @return the first element the server has (published), or null */
	public T getfirstpersistedItem() {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i) != null && getItem(i).isPublished()) {
				return getItem(i);
			}
		}
		return null;
	}

	public void remove(int position) {
		remove(getItem(position));
	}

	public void addToRightPosition(T element) {
		addToRightPosition(element, true);
	}

	public void addToRightPosition(List<T> elements, boolean insertIfNew) {
		setNotifyOnChange(false);
		for (T element : elements) {
			place(element, insertIfNew);
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces the element of the same guid, or (with insertIfNew) inserts it where its date puts
	 * it, newest first.
	 */
	public void addToRightPosition(T element, boolean insertIfNew) {
		setNotifyOnChange(false);
		place(element, insertIfNew);
		notifyDataSetChanged();
	}

	private void place(T element, boolean insertIfNew) {
		if (element == null) {
			return;
		}
		T existing = getItemByGuid(element.getGUID());
		if (existing != null) {
			int position = getPosition(existing);
			remove(existing);
			insert(element, position);
			return;
		}
		if (!insertIfNew) {
			return;
		}
		Date date = element.getSortDate();
		int position = 0;
		while (position < getCount() && date != null && getItem(position).getSortDate() != null
				&& !getItem(position).getSortDate().before(date)) {
			position++;
		}
		if (date == null) {
			position = getCount();
		}
		insert(element, position);
	}

	public boolean isLoading() {
		return false;
	}

	/** tells a list whether scrolling on may load more; the adapter's source decides what comes */
	public boolean hasMoreDataToLoad() {
		return true;
	}

	public void queryForMore() {
	}

	public void queryForUpdate() {
	}

	public void queryTotalRefresh() {
	}
}
