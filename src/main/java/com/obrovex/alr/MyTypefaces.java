/*
 * Holds a typeface plus flags requesting emulated bold or italic.
 */
package com.obrovex.alr;

import android.graphics.Typeface;

public class MyTypefaces {
    public Typeface tpf = null;

    public boolean emul_bold = false;
    public boolean emul_italic = false;
}
