/*
 * Wraps the database-cleanup call as an AspectJ around closure; run passes the join point held in
 * state slot zero to MainApplication.checkCleanupDbBody.
 */
package com.zalnero.android;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class CheckCleanupDbClosure extends AroundClosure {
	public CheckCleanupDbClosure(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		MainApplication.checkCleanupDbBody(((JoinPoint) state[0]));
		return null;
	}
}
