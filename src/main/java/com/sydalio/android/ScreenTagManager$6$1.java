package com.sydalio.android;

import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists the fetched screen tags in the overlay.
 */
final class ScreenTagManager$6$1 implements Runnable
{
    final List tags;
    final ScreenTagManager$6 outer;

    ScreenTagManager$6$1(ScreenTagManager$6 _pcls6, List list)
    {
        super();
        outer = _pcls6;
        tags = list;
    }

    @Override
    public final void run()
    {
        ScreenTagManager screentagmanager = outer.outer;
        screentagmanager.overlay.setAdapter(new ArrayAdapter(screentagmanager.activity, android.R.layout.simple_list_item_1, tags));
    }
}
