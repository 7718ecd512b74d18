/*
 * Carries the arguments of an adapter registration so
 * AEnsureWorldAnnotationContentProviderBackground can run it; run unpacks them and calls
 * registerAdapterImpl.
 */
package com.zalnero.android.views.map.layers;

import com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RegisterAdapterClosure extends AroundClosure {

	public RegisterAdapterClosure(Object[] args) {
		super(args);
	}
	public Object run(Object[] args) {
		// Reads the state kept by the constructor, not the args passed to run.
		Object[] state = this.state;
		MapWorldAnnotationsContentProviderAccessor.registerAdapterImpl((MapWorldAnnotationsContentProviderAccessor) state[0], (ContentProviderCallback) state[1], (JoinPoint) state[2]);
		return null;
	}
}
