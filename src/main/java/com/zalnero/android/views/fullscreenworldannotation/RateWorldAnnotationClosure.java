/*
 * Around-closure whose state array holds the fullscreen view, a RateAction and a join point. Its
 * run passes these to FullScreenWorldAnnotation.rateWorldAnnotationByViewTimeBody and returns null
 * without reading its own args.
 */
package com.zalnero.android.views.fullscreenworldannotation;

import com.zalnero.worldannotation.RateAction;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class RateWorldAnnotationClosure extends AroundClosure {

    public RateWorldAnnotationClosure(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        FullScreenWorldAnnotation.rateWorldAnnotationByViewTimeBody((FullScreenWorldAnnotation) state[0], (RateAction) state[1], (JoinPoint) state[2]);
        return null;
    }
}
