package com.sydalio.android;

import java.util.List;

final class ScreenTagManager$6
    implements Callback
{
    final ScreenTagManager outer;

    ScreenTagManager$6(ScreenTagManager screentagmanager)
    {
        super();
        outer = screentagmanager;
    }

    /**
     * A null list comes from a failed fetch, either a non-200 response or an exception. A null
     * list or a missing overlay only logs and returns.
     */
    private void handleScreenTags(List list)
    {
        Log.info("loadScreentags result %s, size %s", list, list != null ? Integer.valueOf(list.size()) : null);
        if(list == null)
        {
            Log.info("Screen Tag List returned null!");
            return;
        }
        if(outer.overlay == null)
        {
            Log.info("Overlay not found!");
            return;
        } else
        {
            // Tags reach the overlay only through the runnable given to access$3900.
            ScreenTagManager.access$3900(outer, new ScreenTagManager$6$1(this, list));
            return;
        }
    }

    @Override
    public final void onResult(Object obj)
    {
        handleScreenTags((List)obj);
    }
}
