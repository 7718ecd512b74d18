/*
 * Carries one full-reload search so AEnsureWorldAnnotationContentProviderBackground can run it;
 * run unpacks the stored array and calls searchForTotalRefreshImpl.
 */
package com.zalnero.android.views.map.layers;

import com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback;
import com.zalnero.worldannotation.WorldAnnotationQuery;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SearchForTotalRefreshClosure extends AroundClosure {

	public SearchForTotalRefreshClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Slot order must match the array built in queryForTotalRefresh; slot 4 holds a boxed
		// boolean that Conversions unboxes.
		MapWorldAnnotationsContentProviderAccessor.searchForTotalRefreshImpl((MapWorldAnnotationsContentProviderAccessor) state[0], (WorldAnnotationQuery) state[1], (ContentProviderCallback) state[2], (String) state[3], Conversions.booleanValue(state[4]), (JoinPoint) state[5]);
		return null;
	}
}
