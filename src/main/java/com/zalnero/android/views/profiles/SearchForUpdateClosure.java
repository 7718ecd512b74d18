/*
 * Carries one newer-items request as a state array of accessor, query, callback, adapter id, boxed
 * refresh flag and join point, and unpacks it into searchForUpdateAround when the background
 * aspect runs it.
 */
package com.zalnero.android.views.profiles;

import com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback;
import com.zalnero.worldannotation.WorldAnnotationQuery;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

@SuppressWarnings("all")
public class SearchForUpdateClosure extends AroundClosure {
  public SearchForUpdateClosure(Object[] args) {
    super(args);
  }

  @Override
  public Object run(Object[] args) {
    Object[] state = this.state;
      // The index order must match the array built in queryForUpdate; Conversions.booleanValue
      // unboxes the flag boxed there as true.
      MyWorldAnnotationsContentProviderAccessor.searchForUpdateAround((MyWorldAnnotationsContentProviderAccessor) state[0], (WorldAnnotationQuery) state[1], (ContentProviderCallback) state[2], (String) state[3], Conversions.booleanValue(state[4]), (JoinPoint) state[5]);
    return null;
  }
}
