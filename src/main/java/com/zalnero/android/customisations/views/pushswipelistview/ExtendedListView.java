/*
 * Binds a SwipeListView to an element adapter and turns its swipe gestures into ListViewEvents
 * callbacks. The constructor either builds an adapter over an empty GapList with the given
 * renderer or reuses the one passed in, then installs that adapter, a scroll listener chain and a
 * swipe listener on the view. Scroll events pass through a PauseOnScrollListener, which pauses
 * image loading according to the device settings, and then reach a ListScrollListener that shares
 * the same adapter and event handler. Opening an item reports a push to the left or right.
 * Dismissing items reports each removal and returns undoable entries.
 */
package com.zalnero.android.customisations.views.pushswipelistview;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.ListScrollListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.zalnero.android.pictureloading.PictureDownloader;
import com.zalnero.generaldatatypes.ElementWithGUID;

import devicecustomizations.DeviceCustomSettings;

import java.util.ArrayList;
import java.util.List;

import org.magicwerk.brownies.collections.GapList;

/*
 * Basics for a list View with a SwipeHelper connected to it.
 * Push and dismiss events are forwarded to the ListViewEvents handler.
 * 
 * The ExtendedListView also provides a ListScrollListener, wrapped in a PauseOnScrollListener
 * that pauses image loading while scrolling.
 * 
 * The EventHandler is not optional!
 */
public class ExtendedListView<T extends ElementWithGUID> {
	
	private ListViewEvents<T> 				eventhandler;
	private InvalidateableElementListAdapter<T> 	adapter = null;
	private ListScrollListener<T> 			listScrollListener;
	private SwipeListView 			correspondingListView;
	
	public ExtendedListView(SwipeListView correspondingListView, ListViewEvents<T> eventhandler, 
			ListItemRenderer<T> renderer)
	{
		// Passing null makes the other constructor create a fresh adapter instead of reusing one.
		this(correspondingListView, eventhandler, renderer, (InvalidateableElementListAdapter<T>) null);
	}
	
	public ExtendedListView(SwipeListView correspondingListView, ListViewEvents<T> eventhandler,
			ListItemRenderer<T> renderer, InvalidateableElementListAdapter<T> alreadyExistingAdapter)
	{
		
		this.correspondingListView 		= correspondingListView;
		this.eventhandler						= eventhandler;
		
		// This empty list is only used when no adapter is supplied, so a new view starts with no
		// items.
		GapList<T> items 					= new GapList<T>();
		if(alreadyExistingAdapter == null)
		{
			adapter 						= new InvalidateableElementListAdapter<T>(correspondingListView.getContext(), 
					items, renderer);
		}
		else
		{
			adapter 						= alreadyExistingAdapter;
		}
		// Built after the adapter is chosen, so it works on the same adapter the view displays.
		listScrollListener 				= new ListScrollListener<T>(adapter, eventhandler, this.correspondingListView);
		
		this.correspondingListView.setAdapter(adapter);
		
		// The ListScrollListener is wrapped rather than installed directly, so it still gets
		// scroll events while image loading is paused during scrolls or flings.
		PauseOnScrollListener psl = new PauseOnScrollListener(
				PictureDownloader.getImageLoader(), 
				DeviceCustomSettings.getPauseImageLoadingOnScroll(), 
				DeviceCustomSettings.getPauseImageLoadingOnFling(), 
				listScrollListener);
		this.correspondingListView.setOnScrollListener(psl);
		
		this.correspondingListView.setSwipeListViewListener(new BaseSwipeListViewListener()
		{

			@Override
			public void onOpened(int position, boolean toRight) {
				adapter.getCount();
				
				// The position indexes the adapter, so the item handed to the handler is the one
				// that was opened.
				if(toRight)
					eventhandler.onPushedRight(adapter.getItem(position), position);
				else
					eventhandler.onPushedLeft(adapter.getItem(position), position);
			}
			
			@Override
			public void onClosed(int position, boolean fromRight) {
				
			}

			@Override
			public void onListChanged() {
				
			}

			@Override
			public void onMove(int position, float x) {
				
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				
			}

			@Override
			public void onStartClose(int position, boolean right) {
				
			}

			@Override
			public void onClickBackView(int position) {
				
			}

			@Override
			public List<SwipeListView.Undoable> onDismiss(int[] reverseSortedPositions)
			{
				List<SwipeListView.Undoable> remove = new ArrayList<SwipeListView.Undoable>();
				// Each dismissed position gets its own Undoable that captures both the item and
				// its position before the handler hears of the dismissal.
				for (final int position : reverseSortedPositions)
				{
					final T removedItem = adapter.getItem(position);
					remove.add(new SwipeListView.Undoable()
					{
						@Override
						public String getTitle()
						{
							return "item removed";
						}

						@Override
						public void undo()
						{
							// The item is put back at its old index before the handler is told, so
							// the handler sees the restored list.
							adapter.insert(removedItem, position);
							eventhandler.onDismissedReverted(removedItem, position);
						}

						@Override
						public void discard()
						{
							// Discarding only notifies the handler and leaves the adapter
							// untouched.
							eventhandler.onUndoDiscard(removedItem);
						}
					});
					
					eventhandler.onDismissed(removedItem, position);
				}
				// The entries come back in the same order as the given positions.
				return remove;
				
			}

			
		});

	}
	
	/**
	 * This swaps the listener inside the shared ListScrollListener, so the PauseOnScrollListener
	 * keeps forwarding to it without being reinstalled.
	 */
	public void setListScrollListner(ListScrollListener.OnScrollEvent listener) {
		listScrollListener.setScrollEventListener(listener);
	}
	
	public SwipeListView getSwipeListView()
	{
		return correspondingListView;
	}
	
	

	public InvalidateableElementListAdapter<T> getListAdapter(){
		return adapter;
	};
	
	public T getheadcomment(){
		// Returns null for an empty adapter, otherwise the item at index 0.
		return adapter.getCount() == 0 ? null : adapter.getItem(0);
	};
	
	public boolean hasMoreDataToLoad()
	{
		return adapter.hasMoreDataToLoad();
	}
	
	public void setLoadingText(String text)
	{
	}
}
