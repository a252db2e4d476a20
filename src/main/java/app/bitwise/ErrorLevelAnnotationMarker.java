package app.bitwise;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pi.g1_2;
import pi.k1_2;

/**
 * This annotation is allowed only on annotation types. It is stored in class files but is not
 * visible through reflection at runtime.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.ANNOTATION_TYPE})
@qi.c_2
@qi.e_2(qi.a_2.BINARY)
@qi.f_2(allowedTargets = {qi.b_2.ANNOTATION_CLASS})
@g1_2(level = g1_2.a_2.ERROR)
@k1_2(version = "1.3")
public @interface ErrorLevelAnnotationMarker {
}
