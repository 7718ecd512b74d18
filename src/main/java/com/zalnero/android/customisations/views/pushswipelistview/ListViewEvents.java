package com.zalnero.android.customisations.views.pushswipelistview;

/**
 * Callbacks for push and dismiss events of an ExtendedListView.
 */
public interface ListViewEvents<T>
{
	public void onPushedRight(T pushedobj, int pos);

	public void onPushedLeft(T pushedobj, int pos);

	/**
	 * Sent for each dismissed item right away, before undo or discard.
	 */
	public void onDismissed(T pushedobj, int pos);

	public void onUndoDiscard(T pushedobj);

	public void onDismissedReverted(T pushedobj, int pos);

}
