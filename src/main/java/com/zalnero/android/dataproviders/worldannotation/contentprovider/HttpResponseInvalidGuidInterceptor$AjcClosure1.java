/*
 * AspectJ around closure whose run method passes the interceptor, the invalid guid list and the
 * join point kept in its state array to HttpResponseInvalidGuidInterceptor.evictFromCacheBody,
 * then returns null.
 */
package com.zalnero.android.dataproviders.worldannotation.contentprovider;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class HttpResponseInvalidGuidInterceptor$AjcClosure1 extends AroundClosure {
    public HttpResponseInvalidGuidInterceptor$AjcClosure1(Object[] args) {
        super(args);
    }
    public Object run(Object[] args) {
        Object[] state = (Object[])this.state;
        // The indices must match the array built in intercept: 0 is the interceptor, 1 the guid
        // list, 2 the join point.
        HttpResponseInvalidGuidInterceptor.evictFromCacheBody((HttpResponseInvalidGuidInterceptor)state[0],(List)state[1],(JoinPoint)state[2]);
        return null;
    }
}
