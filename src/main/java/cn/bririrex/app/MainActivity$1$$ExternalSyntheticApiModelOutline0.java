/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package cn.bririrex.app;

public final /* synthetic */ class MainActivity$1$$ExternalSyntheticApiModelOutline0 {
}
