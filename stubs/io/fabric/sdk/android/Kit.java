/*
 * Stand-in for io.fabric.sdk.android.Kit (Fabric SDK, not served by any registry).
 * A plain stand-in written for this project: the base type Fabric.with(...) accepts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
