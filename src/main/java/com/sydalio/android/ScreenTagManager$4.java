package com.sydalio.android;

import java.util.List;

/**
 * Runnable whose run reads the app key only when it executes, not when the task is built.
 */
final class ScreenTagManager$4 implements Runnable
{
    final String tag;
    final List stringPositions;
    final Callback callback;
    final ScreenTagManager outer;

    ScreenTagManager$4(ScreenTagManager screenTagManager, String s, List list, Callback callback)
    {
        super();
        outer = screenTagManager;
        tag = s;
        stringPositions = list;
        this.callback = callback;
    }

    @Override
    public final void run()
    {
        // The captured tag, positions and callback are passed through unchanged.
        ScreenTagManager.access$4000(outer, DeviceInfo.getAppKey(), tag, stringPositions, callback);
    }
}
