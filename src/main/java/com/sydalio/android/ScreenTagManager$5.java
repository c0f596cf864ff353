package com.sydalio.android;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * The overlay's click listener: the clicked tag is uploaded with the screen's string positions.
 */
final class ScreenTagManager$5
    implements AdapterView.OnItemClickListener
{
    final ScreenTagManager outer;

    ScreenTagManager$5(ScreenTagManager screentagmanager)
    {
        super();
        outer = screentagmanager;
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        String s = (String)adapterview.getItemAtPosition(i);
        // Hidden first, so that neither the screenshot nor the positions hold the overlay.
        outer.overlay.setVisibility(View.GONE);
        List list = outer.stringPositions(outer.activity.findViewById(android.R.id.content), new ArrayList());
        ScreenTagManager.access$3900(outer, new ScreenTagManager$4(outer, s, list, new ScreenTagManager$5$1(this, s)));
    }
}
