// Stand-in for the crash-reporting service's kit: it records nothing and sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
