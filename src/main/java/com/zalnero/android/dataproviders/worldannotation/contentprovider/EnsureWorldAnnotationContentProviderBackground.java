package com.zalnero.android.dataproviders.worldannotation.contentprovider;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks methods (or all methods of a type) that reach the WorldAnnotation content provider and are
 * meant to run in the background, away from the UI thread.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface EnsureWorldAnnotationContentProviderBackground {
}
