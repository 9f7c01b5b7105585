/*
 * Stand-in for the Android support library's Nullable annotation (support-annotations is served by no
 * registry here); it only documents the parameter.
 */
package android.support.annotation;

public @interface Nullable {
}
