/*
 * Exposes platform and JDK constructors and property accessors as plain functions on a stateless
 * singleton, so callers reach surface textures, accessibility events and nodes, file-system
 * exceptions, int streams and window or activity flags through ordinary calls. Each function
 * passes its arguments straight to one constructor, getter or setter, and calls need no particular
 * order.
 */
package kotlin.streams.jdk8

import android.graphics.SurfaceTexture
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.Arrays
import java.util.stream.IntStream
import org.qtproject.qt.android.QtActivityBase

object ApiHelpers {

    fun newSurfaceTexture(singleBufferMode: Boolean) = SurfaceTexture(singleBufferMode)

    fun newAccessibilityEvent(eventType: Int) = AccessibilityEvent(eventType)

    fun newCollectionInfo(rowCount: Int, columnCount: Int, isHierachical: Boolean) =
        AccessibilityNodeInfo.CollectionInfo(rowCount, columnCount, isHierachical)

    fun newAccessibilityNodeInfo() = AccessibilityNodeInfo()

    fun newAccessibilityNodeInfoForView(view: View) = AccessibilityNodeInfo(view)

    /**
     * ClassValue computes the value for a class on its first lookup and returns that stored value
     * on later lookups.
     */
    fun getCachedValue(cache: ClassValue<*>, key: Class<*>): Any? =
        cache[key]

    fun newFileSystemException(file: String?, other: String?, reason: String?) =
        FileSystemException(file, other, reason)

    fun newNoSuchFileException(file: String?, other: String?, reason: String?) =
        NoSuchFileException(file, other, reason)

    fun streamOf(array: IntArray?): IntStream? = Arrays.stream(array)

    fun noOp() {
    }

    fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        // The new cutout mode is only stored in these params.
        params.layoutInDisplayCutoutMode = mode
    }

    fun isMultiWindowMode(activity: QtActivityBase): Boolean {
        // Returns the activity's current multi-window state at the time of the call.
        return activity.isInMultiWindowMode
    }
}
