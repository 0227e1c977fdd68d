/*
 * Declares pause and resume hooks that an implementing view provides.
 */
package vd.samsung.colorexportled.control;

public interface ViewFliperInterface {

    void viewPause();

    void viewResume();
}
