package app.bitwise;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pi.g1_2;
import pi.k1_2;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.CONSTRUCTOR, ElementType.LOCAL_VARIABLE, ElementType.ANNOTATION_TYPE})
@qi.c_2
@qi.e_2(qi.a_2.BINARY)
@qi.f_2(allowedTargets = {qi.b_2.CLASS, qi.b_2.ANNOTATION_CLASS, qi.b_2.PROPERTY, qi.b_2.FIELD, qi.b_2.LOCAL_VARIABLE, qi.b_2.VALUE_PARAMETER, qi.b_2.CONSTRUCTOR, qi.b_2.FUNCTION, qi.b_2.PROPERTY_GETTER, qi.b_2.PROPERTY_SETTER, qi.b_2.TYPEALIAS})
@g1_2(level = g1_2.a_2.ERROR)
@k1_2(version = "1.9")
public @interface BroadTargetMarker {
}
