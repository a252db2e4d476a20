package app.bitwise;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pi.k1_2;
import pi.v_2;

/**
 * With SOURCE retention the compiler discards this annotation, so neither class files nor
 * reflection can see it.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
@qi.e_2(qi.a_2.SOURCE)
@qi.f_2(allowedTargets = qi.b_2.CLASS)
@k1_2(version = "2.2")
@v_2
public @interface SourceRetainedMarker {
}
