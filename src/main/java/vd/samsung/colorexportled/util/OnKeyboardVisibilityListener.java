/*
 * Single-method callback that receives a visibility change as a boolean.
 */
package vd.samsung.colorexportled.util;

public interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
