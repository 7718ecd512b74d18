/*
 * Defers a load of older entries as an AspectJ around closure; when the aspect proceeds, run
 * unpacks the saved state into searchForMoreBody.
 */
package com.zalnero.android.views.profiles;

import com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback;
import com.zalnero.worldannotation.WorldAnnotationQuery;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

@SuppressWarnings("all")
public class ForeignWorldAnnotationsContentProviderAccessor$SearchForMoreClosure extends AroundClosure { 
  public ForeignWorldAnnotationsContentProviderAccessor$SearchForMoreClosure(Object[] _state) {
    super(_state);
  }
  
  /**
   * State order is accessor, query, callback, adapter id, boxed refresh flag, join point;
   * Conversions.booleanValue unboxes the flag, which queryForMore sets to false.
   */
  public Object run(Object[] _args) {
    ForeignWorldAnnotationsContentProviderAccessor.searchForMoreBody((ForeignWorldAnnotationsContentProviderAccessor)this.state[0],(WorldAnnotationQuery)this.state[1],(ContentProviderCallback)this.state[2],(String)this.state[3],(Conversions.booleanValue(this.state[4])),(JoinPoint) this.state[5]);return null;
  }
}
