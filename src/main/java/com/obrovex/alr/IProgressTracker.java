/*
 * Callbacks reporting progress text, completion and dialog cancellation.
 */
package com.obrovex.alr;

import android.content.DialogInterface;

public interface IProgressTracker {
    public void onProgress(String text);
    public void onComplete();
    public void onCancel(DialogInterface dialog);
}
