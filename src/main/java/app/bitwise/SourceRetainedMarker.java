/*
 * Declares a class-only annotation with source retention, so the compiler discards it and it never
 * reaches class files. The annotation type is itself marked as an experimental standard-library
 * API.
 */
package app.bitwise;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kotlin.SinceKotlin;
import kotlin.ExperimentalStdlibApi;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
@kotlin.annotation.Retention(kotlin.annotation.AnnotationRetention.SOURCE)
@kotlin.annotation.Target(allowedTargets = kotlin.annotation.AnnotationTarget.CLASS)
@SinceKotlin(version = "2.2")
@ExperimentalStdlibApi
public @interface SourceRetainedMarker {
}
