/*
 * The three kinds a WorldAnnotation's annotationType can take.
 */
package com.zalnero.worldannotation;

public enum EWorldAnnotationType {

    COMMENT,
    RECOMMENDATION,
    QUESTION

}
