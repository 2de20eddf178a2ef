/*
 * Callback that hands a finished Task back to its listener.
 */
package com.obrovex.alr;

public interface OnTaskCompleteListener {
    public void onTaskComplete(Task task);
}
