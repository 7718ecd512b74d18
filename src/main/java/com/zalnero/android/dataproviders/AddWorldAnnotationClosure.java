package com.zalnero.android.dataproviders;

import com.zalnero.worldannotation.WorldAnnotation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * The state array must be {task, annotation, join point} in that order. The casts in run depend on
 * it.
 */
public class AddWorldAnnotationClosure extends AroundClosure {
    public AddWorldAnnotationClosure ( Object[] state )
    {
	super ( state );
    }
    
    @Override public Object run ( Object[] args )
    {
	Object ret =null;
	// the closure works on the state it was created with, not on the passed arguments
	Object[] closureState = this.state;
	WorldAnnotationPostTask.addWorldAnnotionAround((WorldAnnotationPostTask)closureState[0],(WorldAnnotation)closureState[1],(JoinPoint)closureState[2] );
	return ret;
    }
}
