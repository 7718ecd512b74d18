/*
 * Spring REST client interceptor that passes each request through unchanged, then reads the
 * response's Cache-Control header for guids reported as invalid and hands their eviction from the
 * local annotation cache to a background-execution aspect. intercept packs itself, the guid list
 * and a join point into an around closure and gives it to the aspect. When that closure runs, it
 * reaches evictFromCacheBody, which calls WorldAnnotationContentProviderService.evictFromCache.
 * The static join point part is built once at class load and shared by every call.
 */
package com.zalnero.android.dataproviders.worldannotation.contentprovider;

import com.zalnero.api.utils.CacheControlHeaderSerializerUtils;

import java.io.IOException;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;

public class HttpResponseInvalidGuidInterceptor
        implements ClientHttpRequestInterceptor {
    @Override
    public ClientHttpResponse intercept(HttpRequest request,
                                        byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        HttpRequest wrapper = new HttpRequestWrapper(request);
        ClientHttpResponse response = execution.execute(wrapper, body);
        String cacheControlHeader = response.getHeaders().getCacheControl();
        List<String> evictions;
        try {
            // Any exception from parsing the header or handing over the closure is swallowed by
            // the catch below, so eviction problems never change the response returned to the
            // caller.
            evictions = CacheControlHeaderSerializerUtils.getInvalidGuids(cacheControlHeader);
            // eviction is handed to the background execution aspect
            JoinPoint thisJoinPoint = Factory.makeJP(joinPointStaticPart, this, null, evictions);
            AEnsureWorldAnnotationContentProviderBackground background = AEnsureWorldAnnotationContentProviderBackground.aspectOf();
            // The closure's run method relies on this order: interceptor, guid list, join point.
            Object[] closureState = {this, evictions, thisJoinPoint};
            background.ensurebackgroundexecution(new HttpResponseInvalidGuidInterceptor$AjcClosure1(closureState)
                    .linkClosureAndJoinPoint(4096));
        } catch (Exception ex){
           // eviction failures must not break the response
        }
        return response;
    }

    private static void initJoinPoints() {
        Factory factory = new Factory(
                "HttpResponseInvalidGuidInterceptor.java", HttpResponseInvalidGuidInterceptor.class);
        joinPointStaticPart = factory.makeSJP(
                JoinPoint.METHOD_CALL,
                factory.makeMethodSig("40000009", "evictFromCache", "com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService", "java.util.List", "invalidwas", "", "void"),
                27);
    }
    /**
     * This initializer runs before the static block because it comes first in the source. Moving
     * the block above this field would reset the static part built by initJoinPoints back to null.
     */
    private static JoinPoint.StaticPart joinPointStaticPart = null;

    static {
        initJoinPoints();
    }


    /**
     * Static entry point the closure calls. The interceptor and join point parameters are not
     * used; only the guid list is forwarded.
     */
    static final void evictFromCacheBody(HttpResponseInvalidGuidInterceptor interceptor,
                                         List invalidwas, JoinPoint thisJoinPoint) {
        WorldAnnotationContentProviderService.evictFromCache(invalidwas);
    }
}
