package com.sydalio.android;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that posts the screenshot and its string positions as multipart form data. It
 * reports success as a Boolean through the first callback.
 */
final class ScreenTagManager$8 extends AsyncTask
{
    final String screenTag;
    final List stringPositions;
    final byte screenshot[];
    final ScreenTagManager manager;
    final ScreenTagManager this$0;

    ScreenTagManager$8(ScreenTagManager screentagmanager, ScreenTagManager screentagmanager1, List list, String s, byte abyte0[])
    {
        super();
        this$0 = screentagmanager;
        manager = screentagmanager1;
        stringPositions = list;
        screenTag = s;
        screenshot = abyte0;
    }

    private Void uploadScreenshot(Callback... acallback)
    {
        boolean flag = false;
        // The boundary comes from the current millis, e.g. ***1700000000000***. The header and
        // every delimiter line must use this same string.
        String s = (new StringBuilder("***")).append(System.currentTimeMillis()).append("***").toString();
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The manager field, not this$0, supplies the base URL and config for the whole request.
        String s2 = manager.baseUrl;
        map.put("stringPositions", stringPositions);
        map.put("screenTag", screenTag);
        map.put("deviceModel", DeviceInfo.deviceModel);
        map.put("platform", DeviceInfo.platform);
        map.put("operatingSystem", DeviceInfo.operatingSystem);
        map.put("bundleVersion", DeviceInfo.bundleVersion);
        // Language order: primary, then fallback, then config default. Only a supported language
        // is sent unless the default is reached.
        Object obj = DeviceInfo.primaryLanguage;
        if(!manager.config.isSupported(((String) (obj))))
        {
            obj = DeviceInfo.fallbackLanguage;
            if(!manager.config.isSupported(((String) (obj))))
                obj = manager.config.defaultLanguage;
        }
        map.put("deviceLanguageLong", obj);
        map.put("width", DeviceInfo.screenWidth);
        map.put("height", DeviceInfo.screenHeight);
        String s6 = (new StringBuilder(String.valueOf(s2))).append("/v3/mobile-apps/sdk/").append(manager.config.appId).append("/uploadScreenshot").toString();
        obj = new JSONObject();
        // HashMap order makes the JSON key order vary. The MAC stays valid because s4 is built
        // once, and that same string is both signed and sent.
        for(Iterator iterator = map.keySet().iterator(); iterator.hasNext();)
        {
            String s3 = (String)iterator.next();
            try
            {
                Object value = map.get(s3);
                // JSONObject.put with a null value removes the key, so a null device field is left
                // out of the body.
                if(!(value instanceof List))
                {
                    ((JSONObject) (obj)).put(s3, value);
                    continue;
                }
                // Lists hold either plain strings or string positions
                JSONArray jsonarray = new JSONArray();
                for(Iterator iterator1 = ((List)value).iterator(); iterator1.hasNext();)
                {
                    Object obj1 = iterator1.next();
                    // Only String and StringPosition elements are kept. Other element types are
                    // dropped from the array.
                    if(obj1 instanceof String)
                    {
                        jsonarray.put(obj1);
                    } else
                    if(obj1 instanceof ScreenTagManager.StringPosition)
                    {
                        ScreenTagManager.StringPosition position = (ScreenTagManager.StringPosition)obj1;
                        JSONObject jsonobject1 = new JSONObject();
                        jsonobject1.put("key", position.key);
                        jsonobject1.put("x", position.x);
                        jsonobject1.put("y", position.y);
                        jsonobject1.put("width", position.width);
                        jsonobject1.put("height", position.height);
                        jsonarray.put(jsonobject1);
                    }
                }
                ((JSONObject) (obj)).put(s3, jsonarray);
            }
            catch(JSONException jsonexception1)
            {
                // A failure drops only this key; the other keys are still sent.
                Log.error("Error 165 - Error creating JSONObject", new Object[] {
                    jsonexception1.getLocalizedMessage(), jsonexception1
                });
            }
        }

        Log.info("params as JSON : %s", new Object[] {
            obj
        });
        // Whole seconds, e.g. 1700000000123 ms gives "1700000000". The same string goes into the
        // MAC and the timestamp header.
        s2 = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000L);
        String s4 = ((JSONObject) (obj)).toString();
        // The MAC covers timestamp + body + timestamp
        String s5 = (new StringBuilder(String.valueOf(s2))).append(s4).append(s2).toString();
        Log.info("stringToMac : %s", new Object[] {
            s5
        });
        // The server can only check this HMAC if the stringBody part carries exactly s4.
        String s3 = DeviceInfo.computeHmac(s5, manager.config.secret);
        HttpURLConnection httpurlconnection = null;
        try
        {
            httpurlconnection = (HttpURLConnection)(new URL(s6)).openConnection();
            httpurlconnection.setRequestMethod("POST");
            httpurlconnection.setRequestProperty("timestamp", s2);
            httpurlconnection.setRequestProperty("hmac", s3);
            httpurlconnection.setDoOutput(true);
            httpurlconnection.setDoInput(true);
            httpurlconnection.setUseCaches(false);
            httpurlconnection.setRequestProperty("Content-Type", (new StringBuilder("multipart/form-data; boundary=")).append(s).toString());
            // s2, s3 and s6 are reused here as part names, not as the timestamp, HMAC or URL.
            String s1 = "file";
            s3 = "screenshot.png";
            s6 = "image/png";
            s2 = "stringBody";
            OutputStream outputstream = httpurlconnection.getOutputStream();
            // This leading CRLF comes before the first delimiter, so it is preamble, not part
            // content.
            outputstream.write("\r\n".getBytes());
            outputstream.write((new StringBuilder("--")).append(s).append("\r\n").toString().getBytes());
            outputstream.write((new StringBuilder("Content-Disposition: form-data; name=\"")).append(s1).append("\";filename=\"").append(s3).append("\"").append("\r\n").toString().getBytes());
            outputstream.write((new StringBuilder("Content-Type: ")).append(s6).append("\r\n").toString().getBytes());
            // Content-Length is the raw byte count of the image, e.g. 48213 for a 48213-byte PNG.
            outputstream.write((new StringBuilder("Content-Length: ")).append(screenshot.length).append("\r\n").toString().getBytes());
            outputstream.write("\r\n".getBytes());
            outputstream.write(screenshot);
            outputstream.write("\r\n".getBytes());
            outputstream.write((new StringBuilder("--")).append(s).append("\r\n").toString().getBytes());
            outputstream.write((new StringBuilder("Content-Disposition: form-data; name=\"")).append(s2).append("\"").append("\r\n").toString().getBytes());
            outputstream.write("\r\n".getBytes());
            outputstream.write(s4.getBytes());
            outputstream.write("\r\n".getBytes());
            // A trailing "--" after the boundary closes the multipart body; nothing may follow it.
            outputstream.write((new StringBuilder("--")).append(s).append("--\r\n").toString().getBytes());
            outputstream.flush();
            int i = httpurlconnection.getResponseCode();
            Log.info("response code %s", new Object[] {
                Integer.valueOf(i)
            });
            // Only 200 counts as success; any other code leaves flag false.
            if(i == 200)
                flag = true;
            else
            {
                StringBuilder stringbuilder = new StringBuilder();
                BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(httpurlconnection.getErrorStream()));
                do
                {
                    String s7 = bufferedreader.readLine();
                    if(s7 == null)
                        break;
                    stringbuilder.append(s7);
                } while(true);
                String s7 = stringbuilder.toString();
                httpurlconnection.disconnect();
                JSONObject jsonobject = null;
                try
                {
                    jsonobject = new JSONObject(s7);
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
                        s7
                    });
                } else
                {
                    String s8;
                    try
                    {
                        s8 = jsonobject.getString("message");
                    }
                    catch(JSONException jsonexception)
                    {
                        Log.info("Error doesn't contain a message. (%s)", new Object[] {
                            s7
                        });
                        s8 = null;
                    }
                    Log.error("Error 168 - Response ErrorMessage: %s - StatusCode: %d", new Object[] {
                        s8 != null ? s8 : "No message found", Integer.valueOf(i)
                    });
                }
                flag = false;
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
        catch(Exception exception1)
        {
            Log.error("Error 171 - Exception %s", new Object[] {
                exception1, exception1
            });
        }
        finally
        {
            if(httpurlconnection != null)
                httpurlconnection.disconnect();
            // This runs on every path, so an exception reports false. execute must get at least
            // one array element, which may be null.
            if(acallback[0] != null)
                ((Callback)acallback[0]).onResult(Boolean.valueOf(flag));
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        return uploadScreenshot((Callback[])aobj);
    }
}
