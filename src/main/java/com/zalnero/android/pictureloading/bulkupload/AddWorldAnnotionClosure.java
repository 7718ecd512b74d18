/*
 * AspectJ around-closure that runs the deferred world-annotation insert: run ignores its arguments
 * and calls WorldannotationAutoCreation.addWorldAnnotion with the instance, annotation and join
 * point stored in state.
 */
package com.zalnero.android.pictureloading.bulkupload;

import com.zalnero.worldannotation.WorldAnnotation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class AddWorldAnnotionClosure  extends AroundClosure {
    public AddWorldAnnotionClosure(Object[] args) { super(args); }
    @Override
    public Object run(Object[] new_args) {
	Object[] state = this.state;
	WorldannotationAutoCreation.addWorldAnnotion(
	    (WorldannotationAutoCreation) state[0], 
	    (WorldAnnotation) state[1], 
	    (JoinPoint) state[2]
	);
	return null;
    }
}
