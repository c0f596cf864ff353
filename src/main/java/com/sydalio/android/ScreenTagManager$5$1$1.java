package com.sydalio.android;

import android.view.View;
import android.widget.Toast;

/**
 * Shows the upload outcome in a toast and shows the overlay again for the next tag.
 */
final class ScreenTagManager$5$1$1 implements Runnable
{
    final String text;
    final ScreenTagManager$5$1 outer;

    ScreenTagManager$5$1$1(ScreenTagManager$5$1 _pcls1, String s)
    {
        super();
        outer = _pcls1;
        text = s;
    }

    @Override
    public final void run()
    {
        ScreenTagManager screentagmanager = outer.outer.outer;
        Toast.makeText(screentagmanager.activity, text, Toast.LENGTH_LONG).show();
        screentagmanager.overlay.setVisibility(View.VISIBLE);
    }
}
