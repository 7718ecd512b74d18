/*
 * Holds an accessor, a callback and a join point in its state array, and when the background
 * aspect runs it, passes them to registerAdapterAround.
 */
package com.zalnero.android.views.profiles;

import com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

@SuppressWarnings("all")
public class RegisterAdapterClosure extends AroundClosure {
  public RegisterAdapterClosure(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
      // Indexes 0 to 2 follow the array built in registerCachedDataAdapterForCallbacks; run's own
      // argument array is not read.
      MyWorldAnnotationsContentProviderAccessor.registerAdapterAround((MyWorldAnnotationsContentProviderAccessor) state[0], (ContentProviderCallback) state[1], (JoinPoint) state[2]);
    return null;
  }
}
