package com.sydalio.android;

final class ScreenTagManager$5$1
    implements Callback
{
    final String tag;
    final ScreenTagManager$5 outer;

    ScreenTagManager$5$1(ScreenTagManager$5 _pcls5, String s)
    {
        super();
        outer = _pcls5;
        tag = s;
    }

    /**
     * Logs the upload outcome and hands the same text to a runnable through access$3900.
     */
    private void showUploadResult(Boolean result)
    {
        String s;
        if(result.booleanValue())
            s = (new StringBuilder("Successfully uploaded screenshot for tag: ")).append(tag).append("!").toString();
        else
            s = "Failed to upload screenshot!";
        Log.info(s);
        ScreenTagManager.access$3900(outer.outer, new ScreenTagManager$5$1$1(this, s));
    }

    @Override
    public final void onResult(Object obj)
    {
        // The upload task reports a Boolean, and a null here would throw when unboxed.
        showUploadResult((Boolean)obj);
    }
}
