/*
 * Stand-in for the push service's InstrumentedActivity (the real push SDK can't be had here):
 * a plain Activity, as the app only extends it.
 */
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
