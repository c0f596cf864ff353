package com.sydalio.android;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows an overlay listing the app's screen tags, and uploads a screenshot of the activity with
 * the positions of its texts for the tag that is picked there.
 */
public class ScreenTagManager
{
    final String baseUrl;
    final Config config;
    ListView overlay;
    Activity activity;

    public ScreenTagManager(String baseUrl, Config config)
    {
        this.baseUrl = baseUrl;
        this.config = config;
    }

    /**
     * Adds the overlay to the activity and loads the screen tags into it.
     */
    public void show(Activity activity)
    {
        this.activity = activity;
        overlay = new ListView(activity);
        // The theme's background keeps the theme's text readable over the app's own views.
        TypedArray typedarray = activity.obtainStyledAttributes(new int[] {
            android.R.attr.colorBackground
        });
        overlay.setBackgroundColor(typedarray.getColor(0, Color.WHITE));
        typedarray.recycle();
        activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        overlay.setOnItemClickListener(new ScreenTagManager$5(this));
        new ScreenTagManager$9(this, this).execute(new Callback[] {
            new ScreenTagManager$6(this)
        });
    }

    /**
     * One StringPosition for each shown TextView below view whose text is not empty.
     */
    List stringPositions(View view, List list)
    {
        if(view instanceof TextView && view.isShown() && ((TextView)view).getText().length() > 0)
        {
            int location[] = new int[2];
            view.getLocationInWindow(location);
            list.add(new StringPosition(((TextView)view).getText().toString(), location[0], location[1], view.getWidth(), view.getHeight()));
        } else
        if(view instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                stringPositions(((ViewGroup)view).getChildAt(i), list);
        }
        return list;
    }

    private void uploadScreenshot(String appKey, String tag, List positions, Callback callback)
    {
        if(appKey == null)
        {
            Log.error("No app key: DeviceInfo.init was not given one, so nothing is uploaded");
            callback.onResult(Boolean.FALSE);
            return;
        }
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytearrayoutputstream);
        new ScreenTagManager$8(this, this, positions, tag, bytearrayoutputstream.toByteArray()).execute(new Callback[] {
            callback
        });
    }

    static void access$3900(ScreenTagManager screentagmanager, Runnable runnable)
    {
        screentagmanager.activity.runOnUiThread(runnable);
    }

    static void access$4000(ScreenTagManager screentagmanager, String appKey, String tag, List positions, Callback callback)
    {
        screentagmanager.uploadScreenshot(appKey, tag, positions, callback);
    }

    /**
     * A text shown on the screen, with its place in the window and its size in pixels.
     */
    static final class StringPosition
    {
        final String key;
        final int x;
        final int y;
        final int width;
        final int height;

        StringPosition(String key, int x, int y, int width, int height)
        {
            this.key = key;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
