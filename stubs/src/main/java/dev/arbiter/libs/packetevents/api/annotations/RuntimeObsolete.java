/*
 * Runtime-visible field marker with optional since and reason.
 */
package dev.arbiter.libs.packetevents.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RuntimeObsolete {

    String since() default "";

    String reason() default "";

}
