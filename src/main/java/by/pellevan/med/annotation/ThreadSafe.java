/*
 * Source-only marker annotation for types and methods; the compiler discards it, so reflection
 * cannot see it at runtime.
 */
package by.pellevan.med.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented @Retention(RetentionPolicy.SOURCE) @Target({ElementType.TYPE, ElementType.METHOD})
public @interface ThreadSafe {
}
