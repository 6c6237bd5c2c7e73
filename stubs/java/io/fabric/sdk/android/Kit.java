// Stand-in for the crash-reporting service's SDK: a kit that Fabric.with takes. It records nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
