package com.sydalio.android;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that fetches the app's screen tag names and reports a List, or null on failure,
 * through the first callback.
 */
final class ScreenTagManager$9 extends AsyncTask
{
    final ScreenTagManager this$0;
    final ScreenTagManager manager;

    ScreenTagManager$9(ScreenTagManager screentagmanager, ScreenTagManager screentagmanager1)
    {
        super();
        this$0 = screentagmanager;
        manager = screentagmanager1;
    }

    private Void fetchScreenTags(Callback... acallback)
    {
        // The params object is always empty, so its string is "{}".
        String s = (new StringBuilder(String.valueOf(manager.baseUrl))).append("/v3/mobile-apps/sdk/").append(manager.config.appId).append("/screenTag").toString();
        Object obj = new JSONObject();
        String s3 = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000L);
        obj = ((JSONObject) (obj)).toString();
        Log.info("paramstring : %s", new Object[] {
            obj
        });
        // The MAC input is timestamp + params + timestamp, e.g. "1700000000{}1700000000". The same
        // timestamp goes in the header.
        String s2 = DeviceInfo.computeHmac((new StringBuilder(String.valueOf(s3))).append(((String) (obj))).append(s3).toString(), manager.config.secret);
        List<String> list = null;
        HttpURLConnection httpurlconnection = null;
        try
        {
            // "{}" is URL-encoded as "%7B%7D" in the query.
            String s4 = (new StringBuilder(String.valueOf(s))).append("?params=").append(URLEncoder.encode(((String) (obj)), "UTF-8")).toString();
            httpurlconnection = (HttpURLConnection)(new URL(s4)).openConnection();
            httpurlconnection.setRequestMethod("GET");
            httpurlconnection.setRequestProperty("Content-Type", "application/json");
            httpurlconnection.setRequestProperty("timestamp", s3);
            httpurlconnection.setRequestProperty("hmac", s2);
            int i = httpurlconnection.getResponseCode();
            // A non-200 response always yields a null list, whatever the body says.
            if(i != 200)
            {
                StringBuilder stringbuilder = new StringBuilder();
                BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(httpurlconnection.getErrorStream()));
                String s1;
                do
                {
                    s1 = bufferedreader.readLine();
                    if(s1 == null)
                        break;
                    stringbuilder.append(s1);
                } while(true);
                String s5 = stringbuilder.toString();
                httpurlconnection.disconnect();
                JSONObject jsonobject = null;
                try
                {
                    jsonobject = new JSONObject(s5);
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
                        s5
                    });
                } else
                {
                    try
                    {
                        s5 = jsonobject.getString("message");
                    }
                    catch(JSONException jsonexception1)
                    {
                        Log.info("Error doesn't contain a message. (%s)", new Object[] {
                            s5
                        });
                        s5 = null;
                    }
                    Object obj1;
                    if(s5 != null)
                        obj1 = s5;
                    else
                        obj1 = "No message found";
                    Log.error("Error 168 - Response ErrorMessage: %s - StatusCode: %d", new Object[] {
                        obj1, Integer.valueOf(i)
                    });
                }
                list = null;
            } else
            {
                Log.info("parsing screenTags...");
                BufferedReader bufferedreader1 = new BufferedReader(new InputStreamReader(httpurlconnection.getInputStream()));
                StringBuilder stringbuilder1 = new StringBuilder();
                do
                {
                    String s6 = bufferedreader1.readLine();
                    if(s6 == null)
                        break;
                    stringbuilder1.append(s6);
                    // A newline is kept between lines. JSON parsing ignores it.
                    stringbuilder1.append('\n');
                } while(true);
                Log.info("response %s", new Object[] {
                    stringbuilder1.toString()
                });
                // The body must be a JSON array. A non-array body throws into the catch below, and
                // the list stays null.
                JSONArray jsonarray = new JSONArray(stringbuilder1.toString());
                // The list is assigned before the loop, so an exception part-way delivers the tags
                // read so far. An empty array gives an empty list, not null.
                list = new ArrayList<String>();
                int j = 0;
                do
                {
                    if(j >= jsonarray.length())
                        break;
                    Log.info("screenTag %s", new Object[] {
                        jsonarray.getString(j)
                    });
                    list.add(jsonarray.getString(j));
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
            // The callback always fires, even after an exception. execute must get at least one
            // array element, which may be null.
            if(acallback[0] != null)
                ((Callback)acallback[0]).onResult(list);
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        return fetchScreenTags((Callback[])aobj);
    }
}
