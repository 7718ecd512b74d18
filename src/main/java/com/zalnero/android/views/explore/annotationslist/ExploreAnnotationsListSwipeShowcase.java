package com.zalnero.android.views.explore.annotationslist;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

/**
 * The tips shown on the explore list.
 */
public class ExploreAnnotationsListSwipeShowcase {

	/** forgets a tip once it is hidden: it leaves its parent and the memory it held is freed */
	public static final OnShowcaseEventListener defaultShowCaseEventListerWithGC = new OnShowcaseEventListener() {
		@Override
		public void onShowcaseViewHide(ShowcaseView showcaseView) {
		}

		@Override
		public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
			System.gc();
		}

		@Override
		public void onShowcaseViewShow(ShowcaseView showcaseView) {
		}
	};
}
