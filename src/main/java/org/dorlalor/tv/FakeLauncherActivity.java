/*
 * Activity with no behaviour of its own beyond the Activity defaults.
 */
package org.dorlalor.tv;

import android.app.Activity;

public class FakeLauncherActivity extends Activity
{
}
