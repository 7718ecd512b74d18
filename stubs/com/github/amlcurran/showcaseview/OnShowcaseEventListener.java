/*
 * Stand-in for com.github.amlcurran.showcaseview.OnShowcaseEventListener (ShowcaseView 5.4.3 in the
 * changed form the app calls): told when a showcase shows and hides.
 */
package com.github.amlcurran.showcaseview;

public interface OnShowcaseEventListener {

	void onShowcaseViewHide(ShowcaseView showcaseView);

	void onShowcaseViewDidHide(ShowcaseView showcaseView);

	void onShowcaseViewShow(ShowcaseView showcaseView);
}
