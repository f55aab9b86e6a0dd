// Stand-in for the Qt engine's activity base class (the Qt for Android runtime is not to be had
// here). A plain Activity: it loads no native library and starts no Qt application, so the
// project's native methods are not bound and calls to them throw UnsatisfiedLinkError.
package org.qtproject.qt.android;

import android.app.Activity;

public class QtActivityBase extends Activity
{
}
