/*
 * AspectJ aspect that intercepts calls to the public static void methods of
 * WorldAnnotationContentProviderService and runs each one on a bounded thread pool instead of the
 * caller's thread. The caller returns at once. Failures inside the intercepted method are logged,
 * not rethrown. The single aspect instance is built in the static initializer, and aspectOf
 * reports any failure from that step.
 */
package com.zalnero.android.dataproviders.worldannotation.contentprovider;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import android.util.Log;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class AEnsureWorldAnnotationContentProviderBackground {
	///////////////////////////////////// ASPECT RELATED /////////////////////////////////
	
    public static AEnsureWorldAnnotationContentProviderBackground perSingletonInstance = null;
    /**
     * Holds whatever postClinit threw, so aspectOf can attach it as the cause of
     * NoAspectBoundException.
     */
    private static Throwable initFailureCause;
    
    static {
        try {
            postClinit();
        } catch (Throwable t) {
            initFailureCause = t;
        }
    }

    private static void postClinit() {
    	perSingletonInstance = new AEnsureWorldAnnotationContentProviderBackground();
    }

    public static AEnsureWorldAnnotationContentProviderBackground aspectOf() {
        if (perSingletonInstance == null) {
            throw new NoAspectBoundException("com.zalnero.android.dataproviders.worldannotation.contentprovider.AEnsureWorldAnnotationContentProviderBackground",initFailureCause);
        }
        return perSingletonInstance;
    }

    public static boolean hasAspect() {
        return perSingletonInstance != null;
    }
	
	///////////////////////////////////// END ASPECT RELATED /////////////////////////////////
	
	
	/**
	 * This advice just makes sure that all calls to the public static void methods of WorldAnnotationContentProviderService are executed in background.
	 * This ensure that even in legaci code, where static methods of the service are called directly, the calls are still executed 
	 * in background. 
	 *
	 */
	
	ThreadPoolExecutor databasethreads = getDatabaseThreadExecutor();
    	
	/**
	 * The pointcut matches call sites, so the advice runs in the caller. It returns null, which is
	 * fine because every matched method returns void.
	 */
	@Around("call(public static void com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService.*(..))")
	public Object ensurebackgroundexecution (final ProceedingJoinPoint pjp) throws Exception {
		
		try
		{
			// The default policy of ThreadPoolExecutor rejects a task when the queue is full and
			// all 12 threads are busy. That rejection is caught below and rethrown to the caller
			// wrapped in an Exception.
			databasethreads.execute(new Runnable() {
				
				@Override
				public void run() {
					
					try {
						// Proceeds with the original call on a pool thread.
						pjp.proceed();
					} catch (final Throwable e) {
						Log.e("AEnsureWorldAnnotationContentProviderBackground", "Background call " + pjp.getSignature() + " failed", e);
					}					
				}
			});
			
			
		} catch (Throwable t){
            throw new Exception(t);
        }
		
		return null;
	}
    

   
    public static ThreadPoolExecutor getDatabaseThreadExecutor() {
        // Bounded to 10 waiting tasks.
        BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);
        ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);
            
            @Override
            public Thread newThread(Runnable r) {
                // Threads are numbered from 1, giving names such as "Database threads1".
                return new Thread(r, "Database threads" + mCount.getAndIncrement());
            }
        };
        // The first 4 tasks start core threads, the next 10 wait in the queue, and after that
        // extra threads start up to 12 in total. That allows 22 tasks in flight before rejection.
        // Extra threads idle for 4 seconds are stopped.
        return new ThreadPoolExecutor(4, 12, 4, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    }


	
}
