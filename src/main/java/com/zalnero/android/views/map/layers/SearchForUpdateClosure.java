/*
 * Carries one newer-items search so AEnsureWorldAnnotationContentProviderBackground can run it;
 * run unpacks the stored array and calls searchForUpdateImpl.
 */
package com.zalnero.android.views.map.layers;

import com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback;
import com.zalnero.worldannotation.WorldAnnotationQuery;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SearchForUpdateClosure extends AroundClosure {

	public SearchForUpdateClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		Object[] state = this.state;
		// Slot order must match the array built in queryForUpdate; slot 4 holds a boxed boolean
		// that Conversions unboxes.
		MapWorldAnnotationsContentProviderAccessor.searchForUpdateImpl((MapWorldAnnotationsContentProviderAccessor) state[0], (WorldAnnotationQuery) state[1], (ContentProviderCallback) state[2], (String) state[3], Conversions.booleanValue(state[4]), (JoinPoint) state[5]);
		return null;
	}
}
