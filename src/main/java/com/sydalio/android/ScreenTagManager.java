/*
 * Lets a user pick one of the app's screen tags from a list laid over the current activity, then
 * sends a PNG of the window and the on-screen texts with their bounds to the back end under that
 * tag. show stores the activity, adds a ListView overlay and starts FetchScreenTagsTask, whose
 * result reaches ScreenTagsCallback on a background thread and is posted to the UI thread as
 * ShowScreenTags. A click runs TagClickListener, StartUpload, uploadScreenshot and
 * UploadScreenshotTask, whose Boolean goes to UploadResultCallback and then ShowUploadResult,
 * which shows a toast and brings the overlay back. The activity and overlay fields are shared by
 * all of these, so show must run first, and DeviceInfo.init must run before an upload for the app
 * key and device fields.
 */
package com.sydalio.android;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an overlay listing the app's screen tags, and uploads a screenshot of the activity with
 * the positions of its texts for the tag that is picked there.
 */
public class ScreenTagManager
{
    /**
     * Prefix of both endpoints; each task appends "/v3/mobile-apps/sdk/", the app id and its own
     * path, so a trailing slash here would give a double slash.
     */
    final String baseUrl;
    final Config config;
    /**
     * Set by show and read by the click listener and the result runnables; it stays null until
     * show runs, which ScreenTagsCallback checks before posting tags.
     */
    ListView overlay;
    /**
     * Set by show; it supplies the window for the screenshot, the content root for the text scan
     * and the thread for runOnUiThread.
     */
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
        // Stored first because the listener, the callbacks and uploadScreenshot all reach the
        // activity through this field.
        this.activity = activity;
        // A new list on every call: calling show again adds another overlay, and the field then
        // refers only to the newest one.
        overlay = new ListView(activity);
        // The theme's background keeps the theme's text readable over the app's own views.
        TypedArray typedarray = activity.obtainStyledAttributes(new int[] {
            android.R.attr.colorBackground
        });
        // White is the fallback when the theme does not define colorBackground.
        overlay.setBackgroundColor(typedarray.getColor(0, Color.WHITE));
        // Releases the styled attributes once the one color is read; the array must not be used
        // after recycle.
        typedarray.recycle();
        // addContentView places the list over the existing content, full width and only as tall as
        // its items.
        activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The list has no items to click until the fetched tags set its adapter.
        overlay.setOnItemClickListener(new TagClickListener(this));
        // The task reads only the first element of this array; execute runs the fetch on a
        // background thread and show returns at once.
        new FetchScreenTagsTask(this).execute(new Callback[] {
            new ScreenTagsCallback(this)
        });
    }

    /**
     * One StringPosition for each shown TextView below view whose text is not empty.
     */
    List stringPositions(View view, List list)
    {
        // A TextView is treated as a leaf, so its own children are not searched; buttons and edit
        // fields are TextViews and are included.
        if(view instanceof TextView && view.isShown() && ((TextView)view).getText().length() > 0)
        {
            int location[] = new int[2];
            // Window coordinates of the top-left corner, e.g. a label at 32,180 sized 400 by 48
            // gives StringPosition(text, 32, 180, 400, 48).
            view.getLocationInWindow(location);
            list.add(new StringPosition(((TextView)view).getText().toString(), location[0], location[1], view.getWidth(), view.getHeight()));
        } else
        if(view instanceof ViewGroup)
        {
            // Children are visited depth-first in child order, and each match is added to the
            // caller's list, which is then returned.
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                stringPositions(((ViewGroup)view).getChildAt(i), list);
        }
        return list;
    }

    /**
     * Runs on the UI thread, since it draws the window's views; it renders the whole decor view
     * into a bitmap, encodes it as PNG and hands the bytes to UploadScreenshotTask. appKey is only
     * tested here and is not sent with the request.
     */
    private void uploadScreenshot(String appKey, String tag, List positions, Callback callback)
    {
        // Without an app key the callback gets false at once on the calling thread, and no bitmap
        // or task is created.
        if(appKey == null)
        {
            Log.error("No app key: DeviceInfo.init was not given one, so nothing is uploaded");
            callback.onResult(Boolean.FALSE);
            return;
        }
        View view = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a width or height of 0 makes createBitmap
        // throw. ARGB_8888 takes 4 bytes a pixel, e.g. 1080 by 1920 needs about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The decor view covers the whole window, not just the content area.
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytearrayoutputstream);
        // Only the encoded bytes go to the task, which does the network work off the UI thread.
        new UploadScreenshotTask(this, positions, tag, bytearrayoutputstream.toByteArray()).execute(new Callback[] {
            callback
        });
    }

    /**
     * Runnable whose run reads the app key only when it executes, not when the task is built.
     */
    static final class StartUpload implements Runnable
    {
        final String tag;
        final List stringPositions;
        final Callback callback;
        final ScreenTagManager manager;

        StartUpload(ScreenTagManager manager, String tag, List stringPositions, Callback callback)
        {
            this.manager = manager;
            this.tag = tag;
            this.stringPositions = stringPositions;
            this.callback = callback;
        }

        @Override
        public final void run()
        {
            // The captured tag, positions and callback are passed through unchanged.
            manager.uploadScreenshot(DeviceInfo.getAppKey(), tag, stringPositions, callback);
        }
    }

    /**
     * The overlay's click listener: the clicked tag is uploaded with the screen's string positions.
     */
    static final class TagClickListener
        implements AdapterView.OnItemClickListener
    {
        final ScreenTagManager manager;

        TagClickListener(ScreenTagManager manager)
        {
            this.manager = manager;
        }

        @Override
        public final void onItemClick(AdapterView adapterview, View view, int position, long id)
        {
            // The items are the tag strings given to the ArrayAdapter in ShowScreenTags, so the
            // cast holds.
            String tag = (String)adapterview.getItemAtPosition(position);
            // Hidden first, so that neither the screenshot nor the positions hold the overlay.
            manager.overlay.setVisibility(View.GONE);
            // android.R.id.content holds the app's layout and also the overlay, which
            // addContentView placed there; a fresh list collects the positions.
            List positions = manager.stringPositions(manager.activity.findViewById(android.R.id.content), new ArrayList());
            // runOnUiThread runs the task at once when, as here, the caller is already on the UI
            // thread, so the screenshot is taken within the click; the callback carries the tag
            // for the result message.
            manager.activity.runOnUiThread(new StartUpload(manager, tag, positions, new UploadResultCallback(this, tag)));
        }
    }

    /**
     * Turns the upload's Boolean into a message; it is called on the task's background thread, or
     * on the UI thread when no app key was set, so the toast is always posted to the UI thread.
     */
    static final class UploadResultCallback
        implements Callback
    {
        final String tag;
        final TagClickListener listener;

        UploadResultCallback(TagClickListener listener, String tag)
        {
            this.listener = listener;
            this.tag = tag;
        }

        /**
         * Logs the upload outcome and hands the same text to a runnable on the UI thread.
         */
        private void showUploadResult(Boolean result)
        {
            String message;
            // For tag "home" the message is "Successfully uploaded screenshot for tag: home!";
            // every failure gets the one fixed text without the tag.
            if(result.booleanValue())
                message = (new StringBuilder("Successfully uploaded screenshot for tag: ")).append(tag).append("!").toString();
            else
                message = "Failed to upload screenshot!";
            Log.info(message);
            // The toast and the visibility change both need the UI thread.
            listener.manager.activity.runOnUiThread(new ShowUploadResult(this, message));
        }

        @Override
        public final void onResult(Object result)
        {
            // The upload task reports a Boolean, and a null here would throw when unboxed.
            showUploadResult((Boolean)result);
        }
    }

    /**
     * Shows the upload outcome in a toast and shows the overlay again for the next tag.
     */
    static final class ShowUploadResult implements Runnable
    {
        final String text;
        final UploadResultCallback callback;

        ShowUploadResult(UploadResultCallback callback, String text)
        {
            this.callback = callback;
            this.text = text;
        }

        @Override
        public final void run()
        {
            ScreenTagManager manager = callback.listener.manager;
            Toast.makeText(manager.activity, text, Toast.LENGTH_LONG).show();
            // Shown again after success and failure alike, so another tag can be picked.
            manager.overlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the fetch result on the task's background thread and posts it to the UI thread for
     * the overlay.
     */
    static final class ScreenTagsCallback
        implements Callback
    {
        final ScreenTagManager manager;

        ScreenTagsCallback(ScreenTagManager manager)
        {
            this.manager = manager;
        }

        /**
         * A null list comes from a failed fetch, either a non-200 response or an exception. A null
         * list or a missing overlay only logs and returns.
         */
        private void handleScreenTags(List list)
        {
            // Logs e.g. "loadScreentags result [home, login], size 2", or null for both after a
            // failed fetch.
            Log.info("loadScreentags result %s, size %s", list, list != null ? Integer.valueOf(list.size()) : null);
            if(list == null)
            {
                Log.info("Screen Tag List returned null!");
                return;
            }
            // An empty list passes the null check and is shown as an overlay with no rows.
            if(manager.overlay == null)
            {
                Log.info("Overlay not found!");
                return;
            } else
            {
                // Tags reach the overlay only on the UI thread.
                manager.activity.runOnUiThread(new ShowScreenTags(this, list));
                return;
            }
        }

        @Override
        public final void onResult(Object result)
        {
            // The fetch task only ever passes a List of strings or null.
            handleScreenTags((List)result);
        }
    }

    /**
     * Lists the fetched screen tags in the overlay.
     */
    static final class ShowScreenTags implements Runnable
    {
        final List tags;
        final ScreenTagsCallback callback;

        ShowScreenTags(ScreenTagsCallback callback, List tags)
        {
            this.callback = callback;
            this.tags = tags;
        }

        @Override
        public final void run()
        {
            ScreenTagManager manager = callback.manager;
            // Replaces any earlier adapter; simple_list_item_1 shows each tag in one row, and
            // these same String objects are what TagClickListener reads back.
            manager.overlay.setAdapter(new ArrayAdapter(manager.activity, android.R.layout.simple_list_item_1, tags));
        }
    }

    /**
     * Background task that posts the screenshot and its string positions as multipart form data. It
     * reports success as a Boolean through the first callback.
     */
    static final class UploadScreenshotTask extends AsyncTask
    {
        final String screenTag;
        final List stringPositions;
        /**
         * PNG bytes from uploadScreenshot, written unchanged into the file part.
         */
        final byte screenshot[];
        final ScreenTagManager manager;

        UploadScreenshotTask(ScreenTagManager manager, List stringPositions, String screenTag, byte screenshot[])
        {
            this.manager = manager;
            this.stringPositions = stringPositions;
            this.screenTag = screenTag;
            this.screenshot = screenshot;
        }

        /**
         * Runs on the background thread: it builds the JSON body, signs it, writes a two-part
         * multipart POST and reports the outcome through callbacks[0] from the finally block. The
         * static DeviceInfo fields are read here, so their values are those at upload time.
         */
        private Void uploadScreenshot(Callback... callbacks)
        {
            boolean success = false;
            // The boundary comes from the current millis, e.g. ***1700000000000***. The header and
            // every delimiter line must use this same string.
            String boundary = (new StringBuilder("***")).append(System.currentTimeMillis()).append("***").toString();
            // Values are mixed: strings, boxed ints and the positions List, which the loop below
            // turns into a JSON array.
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The positions collected at click time, in the order the views were visited.
            params.put("stringPositions", stringPositions);
            params.put("screenTag", screenTag);
            params.put("deviceModel", DeviceInfo.deviceModel);
            params.put("platform", DeviceInfo.platform);
            params.put("operatingSystem", DeviceInfo.operatingSystem);
            params.put("bundleVersion", DeviceInfo.bundleVersion);
            // Language order: primary, then fallback, then config default. Only a supported language
            // is sent unless the default is reached.
            String language = DeviceInfo.primaryLanguage;
            if(!manager.config.isSupported(language))
            {
                // E.g. primary "en-US", fallback "en", supported "en" and "de": "en-US" fails,
                // "en" matches and is sent. With only "fr" supported, the default is sent whether
                // or not it is in the list.
                language = DeviceInfo.fallbackLanguage;
                if(!manager.config.isSupported(language))
                    language = manager.config.defaultLanguage;
            }
            params.put("deviceLanguageLong", language);
            // Boxed Integers become JSON numbers; before init they are null and these keys are
            // left out.
            params.put("width", DeviceInfo.screenWidth);
            params.put("height", DeviceInfo.screenHeight);
            // The app id is appended as it is, without URL encoding.
            String url = (new StringBuilder(String.valueOf(manager.baseUrl))).append("/v3/mobile-apps/sdk/").append(manager.config.appId).append("/uploadScreenshot").toString();
            JSONObject json = new JSONObject();
            // HashMap order makes the JSON key order vary. The MAC stays valid because the body is
            // built once, and that same string is both signed and sent.
            for(Iterator keys = params.keySet().iterator(); keys.hasNext();)
            {
                String key = (String)keys.next();
                try
                {
                    Object value = params.get(key);
                    // JSONObject.put with a null value removes the key, so a null device field is left
                    // out of the body.
                    if(!(value instanceof List))
                    {
                        json.put(key, value);
                        continue;
                    }
                    // Lists hold either plain strings or string positions
                    JSONArray jsonarray = new JSONArray();
                    for(Iterator elements = ((List)value).iterator(); elements.hasNext();)
                    {
                        Object element = elements.next();
                        // Only String and StringPosition elements are kept. Other element types are
                        // dropped from the array.
                        if(element instanceof String)
                        {
                            jsonarray.put(element);
                        } else
                        if(element instanceof ScreenTagManager.StringPosition)
                        {
                            ScreenTagManager.StringPosition position = (ScreenTagManager.StringPosition)element;
                            JSONObject positionJson = new JSONObject();
                            // Each position becomes an object such as {"key":"Sign
                            // in","x":32,"y":180,"width":400,"height":48}.
                            positionJson.put("key", position.key);
                            positionJson.put("x", position.x);
                            positionJson.put("y", position.y);
                            positionJson.put("width", position.width);
                            positionJson.put("height", position.height);
                            jsonarray.put(positionJson);
                        }
                    }
                    // Only stringPositions is a List here, so that key always gets an array, empty
                    // when no texts were found.
                    json.put(key, jsonarray);
                }
                catch(JSONException jsonexception)
                {
                    // A failure drops only this key; the other keys are still sent.
                    Log.error("Error 165 - Error creating JSONObject", new Object[] {
                        jsonexception.getLocalizedMessage(), jsonexception
                    });
                }
            }

            // Logs the whole body, including every text found on screen.
            Log.info("params as JSON : %s", new Object[] {
                json
            });
            // Whole seconds, e.g. 1700000000123 ms gives "1700000000". The same string goes into the
            // MAC and the timestamp header.
            String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000L);
            // Serialized once: this same string is signed below and written in the stringBody
            // part.
            String body = json.toString();
            // The MAC covers timestamp + body + timestamp
            String stringToMac = (new StringBuilder(String.valueOf(timestamp))).append(body).append(timestamp).toString();
            Log.info("stringToMac : %s", new Object[] {
                stringToMac
            });
            // The server can only check this HMAC if the stringBody part carries exactly this body.
            String hmac = DeviceInfo.computeHmac(stringToMac, manager.config.secret);
            HttpURLConnection httpurlconnection = null;
            try
            {
                httpurlconnection = (HttpURLConnection)(new URL(url)).openConnection();
                httpurlconnection.setRequestMethod("POST");
                httpurlconnection.setRequestProperty("timestamp", timestamp);
                httpurlconnection.setRequestProperty("hmac", hmac);
                // setDoOutput(true) must be set before getOutputStream can be used to write the
                // body.
                httpurlconnection.setDoOutput(true);
                httpurlconnection.setDoInput(true);
                httpurlconnection.setUseCaches(false);
                httpurlconnection.setRequestProperty("Content-Type", (new StringBuilder("multipart/form-data; boundary=")).append(boundary).toString());
                // Opening the output stream connects and commits the headers, so every
                // setRequestProperty has to come before it.
                OutputStream outputstream = httpurlconnection.getOutputStream();
                // This leading CRLF comes before the first delimiter, so it is preamble, not part
                // content.
                outputstream.write("\r\n".getBytes());
                // Each delimiter is "--", the boundary and CRLF, e.g. "--***1700000000000***".
                outputstream.write((new StringBuilder("--")).append(boundary).append("\r\n").toString().getBytes());
                // The image part is named file and carries the fixed file name screenshot.png.
                outputstream.write("Content-Disposition: form-data; name=\"file\";filename=\"screenshot.png\"\r\n".getBytes());
                outputstream.write("Content-Type: image/png\r\n".getBytes());
                // Content-Length is the raw byte count of the image, e.g. 48213 for a 48213-byte PNG.
                outputstream.write((new StringBuilder("Content-Length: ")).append(screenshot.length).append("\r\n").toString().getBytes());
                // The blank line ends the part headers; the raw PNG bytes follow.
                outputstream.write("\r\n".getBytes());
                outputstream.write(screenshot);
                // This CRLF belongs to the next delimiter, not to the image data.
                outputstream.write("\r\n".getBytes());
                outputstream.write((new StringBuilder("--")).append(boundary).append("\r\n").toString().getBytes());
                // The JSON part has no Content-Type line, so it falls under the multipart default
                // of text/plain.
                outputstream.write("Content-Disposition: form-data; name=\"stringBody\"\r\n".getBytes());
                outputstream.write("\r\n".getBytes());
                // getBytes uses the platform default charset, UTF-8 on Android, the same encoding
                // computeHmac signs, so the bytes sent match the bytes signed.
                outputstream.write(body.getBytes());
                outputstream.write("\r\n".getBytes());
                // A trailing "--" after the boundary closes the multipart body; nothing may follow it.
                outputstream.write((new StringBuilder("--")).append(boundary).append("--\r\n").toString().getBytes());
                outputstream.flush();
                // getResponseCode completes the request and blocks until the status line arrives.
                int responseCode = httpurlconnection.getResponseCode();
                Log.info("response code %s", new Object[] {
                    Integer.valueOf(responseCode)
                });
                // Only 200 counts as success; any other code leaves success false.
                if(responseCode == HttpURLConnection.HTTP_OK)
                    success = true;
                else
                {
                    StringBuilder stringbuilder = new StringBuilder();
                    // For a non-200 status the reason is read from the error stream, its lines
                    // joined without line breaks.
                    BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(httpurlconnection.getErrorStream()));
                    do
                    {
                        String line = bufferedreader.readLine();
                        if(line == null)
                            break;
                        stringbuilder.append(line);
                    } while(true);
                    String response = stringbuilder.toString();
                    // Closed here after reading; the finally block calls disconnect again.
                    httpurlconnection.disconnect();
                    JSONObject jsonobject = null;
                    try
                    {
                        // Any parse failure leaves jsonobject null and is logged, not rethrown.
                        jsonobject = new JSONObject(response);
                    }
                    catch(Exception exception)
                    {
                        Log.error("Error 166 - Exception while parsing response. (%s)", new Object[] {
                            exception.getLocalizedMessage(), exception
                        });
                    }
                    if(jsonobject == null)
                    {
                        Log.error("Error 167 - Failed to parse json response. (%s)", new Object[] {
                            response
                        });
                    } else
                    {
                        String message;
                        try
                        {
                            // getString throws JSONException when message is absent, which is
                            // caught right below.
                            message = jsonobject.getString("message");
                        }
                        catch(JSONException jsonexception)
                        {
                            Log.info("Error doesn't contain a message. (%s)", new Object[] {
                                response
                            });
                            message = null;
                        }
                        // E.g. a 403 with body {"message":"denied"} logs "Error 168 - Response
                        // ErrorMessage: denied - StatusCode: 403".
                        Log.error("Error 168 - Response ErrorMessage: %s - StatusCode: %d", new Object[] {
                            message != null ? message : "No message found", Integer.valueOf(responseCode)
                        });
                    }
                    success = false;
                }
            }
            catch(MalformedURLException malformedurlexception)
            {
                // The exception is passed twice: the first fills %s, and Log.error takes the last
                // as the throwable for the stack trace.
                Log.error("Error 169 - MalformedURLException %s", new Object[] {
                    malformedurlexception, malformedurlexception
                });
            }
            catch(IOException ioexception)
            {
                Log.error("Error 170 - IOException %s", new Object[] {
                    ioexception, ioexception
                });
            }
            catch(Exception exception)
            {
                // Catches anything else, such as a runtime exception, so that the finally block
                // still runs and reports false.
                Log.error("Error 171 - Exception %s", new Object[] {
                    exception, exception
                });
            }
            finally
            {
                if(httpurlconnection != null)
                    httpurlconnection.disconnect();
                // This runs on every path, so an exception reports false. execute must get at least
                // one array element, which may be null.
                if(callbacks[0] != null)
                    callbacks[0].onResult(Boolean.valueOf(success));
            }
            // The task result is always null; the outcome reaches the caller only through the
            // callback.
            return null;
        }

        @Override
        protected final Object doInBackground(Object callbacks[])
        {
            // execute was given a Callback[] as its varargs array, so that same array arrives here
            // and the cast succeeds.
            return uploadScreenshot((Callback[])callbacks);
        }
    }

    /**
     * Background task that fetches the app's screen tag names and reports a List, or null on failure,
     * through the first callback.
     */
    static final class FetchScreenTagsTask extends AsyncTask
    {
        final ScreenTagManager manager;

        FetchScreenTagsTask(ScreenTagManager manager)
        {
            this.manager = manager;
        }

        /**
         * Runs on the background thread: it signs an empty params object, sends a GET with the
         * params in the query, and hands the tag list or null to callbacks[0] from the finally
         * block.
         */
        private Void fetchScreenTags(Callback... callbacks)
        {
            // The params object is always empty, so its string is "{}".
            String url = (new StringBuilder(String.valueOf(manager.baseUrl))).append("/v3/mobile-apps/sdk/").append(manager.config.appId).append("/screenTag").toString();
            // Taken once, so the signed value and the timestamp header hold the same second.
            String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000L);
            String params = new JSONObject().toString();
            Log.info("paramstring : %s", new Object[] {
                params
            });
            // The MAC input is timestamp + params + timestamp, e.g. "1700000000{}1700000000". The same
            // timestamp goes in the header.
            String hmac = DeviceInfo.computeHmac((new StringBuilder(String.valueOf(timestamp))).append(params).append(timestamp).toString(), manager.config.secret);
            // Stays null unless a 200 body parses as a JSON array; ScreenTagsCallback treats null
            // as a failed fetch.
            List<String> screenTags = null;
            HttpURLConnection httpurlconnection = null;
            try
            {
                // "{}" is URL-encoded as "%7B%7D" in the query.
                String requestUrl = (new StringBuilder(String.valueOf(url))).append("?params=").append(URLEncoder.encode(params, "UTF-8")).toString();
                httpurlconnection = (HttpURLConnection)(new URL(requestUrl)).openConnection();
                httpurlconnection.setRequestMethod("GET");
                httpurlconnection.setRequestProperty("Content-Type", "application/json");
                httpurlconnection.setRequestProperty("timestamp", timestamp);
                httpurlconnection.setRequestProperty("hmac", hmac);
                // getResponseCode opens the connection and sends the GET with its headers.
                int responseCode = httpurlconnection.getResponseCode();
                // A non-200 response always yields a null list, whatever the body says.
                if(responseCode != HttpURLConnection.HTTP_OK)
                {
                    StringBuilder stringbuilder = new StringBuilder();
                    // The error body is read and parsed as in the upload task, only for logging.
                    BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(httpurlconnection.getErrorStream()));
                    String line;
                    do
                    {
                        line = bufferedreader.readLine();
                        if(line == null)
                            break;
                        stringbuilder.append(line);
                    } while(true);
                    String response = stringbuilder.toString();
                    httpurlconnection.disconnect();
                    JSONObject jsonobject = null;
                    try
                    {
                        jsonobject = new JSONObject(response);
                    }
                    catch(Exception exception)
                    {
                        Log.error("Error 166 - Exception while parsing response. (%s)", new Object[] {
                            exception.getLocalizedMessage(), exception
                        });
                    }
                    if(jsonobject == null)
                    {
                        Log.error("Error 167 - Failed to parse json response. (%s)", new Object[] {
                            response
                        });
                    } else
                    {
                        String message;
                        try
                        {
                            message = jsonobject.getString("message");
                        }
                        catch(JSONException jsonexception)
                        {
                            Log.info("Error doesn't contain a message. (%s)", new Object[] {
                                response
                            });
                            message = null;
                        }
                        Log.error("Error 168 - Response ErrorMessage: %s - StatusCode: %d", new Object[] {
                            message != null ? message : "No message found", Integer.valueOf(responseCode)
                        });
                    }
                    screenTags = null;
                } else
                {
                    Log.info("parsing screenTags...");
                    // A 200 body is read from the normal input stream.
                    BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(httpurlconnection.getInputStream()));
                    StringBuilder stringbuilder = new StringBuilder();
                    do
                    {
                        String line = bufferedreader.readLine();
                        if(line == null)
                            break;
                        stringbuilder.append(line);
                        // A newline is kept between lines. JSON parsing ignores it.
                        stringbuilder.append('\n');
                    } while(true);
                    Log.info("response %s", new Object[] {
                        stringbuilder.toString()
                    });
                    // The body must be a JSON array. A non-array body throws into the catch below, and
                    // the list stays null.
                    JSONArray jsonarray = new JSONArray(stringbuilder.toString());
                    // The list is assigned before the loop, so an exception part-way delivers the tags
                    // read so far. An empty array gives an empty list, not null.
                    screenTags = new ArrayList<String>();
                    int j = 0;
                    do
                    {
                        if(j >= jsonarray.length())
                            break;
                        // getString coerces a non-string element to text, e.g. 5 gives "5"; a
                        // JSONException here ends the loop through the catch below.
                        Log.info("screenTag %s", new Object[] {
                            jsonarray.getString(j)
                        });
                        screenTags.add(jsonarray.getString(j));
                        j++;
                    } while(true);
                }
            }
            catch(MalformedURLException malformedurlexception)
            {
                Log.error("Error 169 - MalformedURLException %s", new Object[] {
                    malformedurlexception, malformedurlexception
                });
            }
            catch(IOException ioexception)
            {
                Log.error("Error 170 - IOException %s", new Object[] {
                    ioexception, ioexception
                });
            }
            catch(Exception exception)
            {
                Log.error("Error 171 - Exception %s", new Object[] {
                    exception, exception
                });
            }
            finally
            {
                if(httpurlconnection != null)
                    httpurlconnection.disconnect();
                // The callback always fires, even after an exception. execute must get at least one
                // array element, which may be null.
                if(callbacks[0] != null)
                    callbacks[0].onResult(screenTags);
            }
            // The result object is unused; the list reaches the caller only through the callback.
            return null;
        }

        @Override
        protected final Object doInBackground(Object callbacks[])
        {
            // The Callback[] passed to execute arrives here unchanged, so the cast holds.
            return fetchScreenTags((Callback[])callbacks);
        }
    }

    /**
     * A text shown on the screen, with its place in the window and its size in pixels.
     */
    static final class StringPosition
    {
        /**
         * The displayed text from getText().toString(), so any styling spans are dropped.
         */
        final String key;
        /**
         * Top-left corner in window coordinates, from getLocationInWindow.
         */
        final int x;
        final int y;
        /**
         * Size of the whole TextView in pixels, not just of its text.
         */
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
