// Stand-in for the Qt engine's QtActivity binding (see QtActivityBase): a plain Activity.
package org.qtproject.qt.android.bindings;

import org.qtproject.qt.android.QtActivityBase;

public class QtActivity extends QtActivityBase
{
}
