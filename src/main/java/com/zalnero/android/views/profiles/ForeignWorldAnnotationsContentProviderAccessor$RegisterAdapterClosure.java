/*
 * Defers the accessor's adapter registration as an AspectJ around closure, so the aspect it is
 * passed to chooses when registerAdapterBody runs.
 */
package com.zalnero.android.views.profiles;

import com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

@SuppressWarnings("all")
public class ForeignWorldAnnotationsContentProviderAccessor$RegisterAdapterClosure extends AroundClosure { 
  public ForeignWorldAnnotationsContentProviderAccessor$RegisterAdapterClosure(Object[] _state) {
    super(_state);
  }
  
  /**
   * Ignores _args, returns null, and casts state in the order that
   * registerCachedDataAdapterForCallbacks builds it.
   */
  public Object run(Object[] _args) {
    ForeignWorldAnnotationsContentProviderAccessor.registerAdapterBody((ForeignWorldAnnotationsContentProviderAccessor)this.state[0],(ContentProviderCallback)this.state[1],(JoinPoint) this.state[2]);return null;
  }
}
