package com.androidadvance.topsnackbar;

import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Stand-in for the TSnackbar library, which no registry here serves: it hands on to the design
 * library's Snackbar.
 */
public class TSnackbar {

    public static final int LENGTH_SHORT = Snackbar.LENGTH_SHORT;
    public static final int LENGTH_LONG = Snackbar.LENGTH_LONG;

    private final Snackbar snackbar;

    private TSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        // Shows at the bottom, unlike TSnackbar's top.
        return new TSnackbar(Snackbar.make(view, text, duration));
    }

    public View getView() {
        return snackbar.getView();
    }

    public void show() {
        snackbar.show();
    }
}
