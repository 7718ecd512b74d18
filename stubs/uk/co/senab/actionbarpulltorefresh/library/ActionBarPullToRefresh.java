/*
 * Stand-in for uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh (0.9 form), which
 * no registry serves: the builder that makes a PullToRefreshLayout pullable and gives it its
 * listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private boolean allChildrenPullable;
		private OnRefreshListener listener;

		/** the PullToRefreshLayout already stands in the layout; nothing needs inserting */
		public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
			return this;
		}

		public SetupWizard allChildrenArePullable() {
			allChildrenPullable = true;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setup(listener, allChildrenPullable);
		}
	}
}
