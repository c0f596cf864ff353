/*
 * Robolectric tests that drive ScreenTagManager against a local HTTP server started once for the
 * class. The server serves the tags Home and Settings for app1 under secret1, and it writes each
 * accepted upload into a temporary folder as the tag's .png and .json. Each test builds an
 * activity through show. It then checks the result through the overlay's adapter, the log, toasts
 * and the uploaded files. Because the outcome shows up only after the main looper has run, waitFor
 * polls while idling that looper.
 */
package com.sydalio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.ScreenTagServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenTagManagerTest
{
    /**
     * Static because the folder and the server live for the whole class, not for one test.
     */
    private static File uploads;
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        uploads = Files.createTempDirectory("uploads").toFile();
        // Port 0 binds a free loopback port, which show reads back for the base URL. A manager
        // configured with any other secret fails the server's HMAC check and gets 401.
        server = ScreenTagServer.start(0, "app1", "secret1", uploads, Arrays.asList("Home", "Settings"));
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop(0);
    }

    @Before
    public void clearUploads()
    {
        // Emptied before each test so that a Home.png or Home.json left by an earlier test can't
        // satisfy a later test's reads or its check that no file exists.
        for(File file : uploads.listFiles())
            file.delete();
    }

    /** What the README's example does in an Activity's onCreate, on an activity holding two texts. */
    private static ScreenTagManager show(String secret, String appKey, String defaultLanguage, String... languages)
    {
        // setup() takes the activity through create, start and resume, so it is live when the
        // manager shows on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for(String text : new String[] {"Welcome", "Sign in"})
        {
            TextView textView = new TextView(activity);
            textView.setText(text);
            layout.addView(textView);
        }
        activity.setContentView(layout);
        // failedUploadsSaySo passes a null appKey here and expects the upload to fail.
        DeviceInfo.init(activity, appKey);
        // The app id in the Config must be app1, because the server only answers paths under that
        // app's prefix and returns 404 otherwise.
        ScreenTagManager manager = new ScreenTagManager("http://127.0.0.1:" + server.getAddress().getPort(), new Config("app1", secret, defaultLanguage, languages));
        manager.show(activity);
        return manager;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // At most 500 rounds of 20 ms, so a condition gets about ten seconds before the test
        // fails.
        for(int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a timeout fails with "timed out" instead of passing silently.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static boolean logged(String message)
    {
        return ShadowLog.getLogsForTag(Log.TAG).stream().anyMatch(item -> item.msg.equals(message));
    }

    private static JSONObject uploadedBody() throws Exception
    {
        // Home is the first tag, and the server stores the upload's signed stringBody as
        // Home.json.
        return new JSONObject(new String(Files.readAllBytes(new File(uploads, "Home.json").toPath()), "UTF-8"));
    }

    /** Clicks the overlay's first tag and waits for the toast that tells the outcome. */
    private static String tagFirst(ScreenTagManager manager) throws InterruptedException
    {
        // A non-null adapter means the tag list has been loaded. Position 0 is then Home.
        waitFor(() -> manager.overlay.getAdapter() != null);
        manager.overlay.performItemClick(null, 0, 0);
        // The latest toast persists across calls, so callers that tag a second time reset
        // ShadowToast first, or this would return the old text at once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loadsTheScreenTagsIntoTheOverlay() throws Exception
    {
        ScreenTagManager manager = show("secret1", "key1", "en");
        waitFor(() -> manager.overlay.getAdapter() != null);
        assertEquals(2, manager.overlay.getAdapter().getCount());
        assertEquals("Home", manager.overlay.getAdapter().getItem(0));
        assertEquals("Settings", manager.overlay.getAdapter().getItem(1));
    }

    @Test
    public void refusedFetchLeavesTheOverlayEmpty() throws Exception
    {
        // Signing with "wrong" produces an HMAC that differs from the server's secret1 HMAC, so
        // the tag fetch gets 401 "Invalid hmac".
        ScreenTagManager manager = show("wrong", "key1", "en");
        waitFor(() -> logged("Screen Tag List returned null!"));
        assertTrue(logged("Error 168 - Response ErrorMessage: Invalid hmac - StatusCode: 401"));
        // Runs anything still posted after the log line before asserting that no adapter was set.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.overlay.getAdapter());
    }

    @Test
    public void tagsTheScreen() throws Exception
    {
        ScreenTagManager manager = show("secret1", "key1", "en");
        assertEquals("Successfully uploaded screenshot for tag: Home!", tagFirst(manager));
        byte[] png = Files.readAllBytes(new File(uploads, "Home.png").toPath());
        // The first four bytes of the PNG signature.
        assertArrayEquals(new byte[] {(byte)0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        JSONObject body = uploadedBody();
        assertEquals("Home", body.getString("screenTag"));
        JSONArray positions = body.getJSONArray("stringPositions");
        // The content view's first child is the LinearLayout that show added.
        LinearLayout layout = (LinearLayout)((ViewGroup)manager.activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, positions.length());
        for(int i = 0; i < 2; i++)
        {
            TextView textView = (TextView)layout.getChildAt(i);
            int[] location = new int[2];
            textView.getLocationInWindow(location);
            JSONObject position = positions.getJSONObject(i);
            assertEquals(textView.getText().toString(), position.getString("key"));
            assertEquals(location[0], position.getInt("x"));
            assertEquals(location[1], position.getInt("y"));
            assertEquals(textView.getWidth(), position.getInt("width"));
            assertEquals(textView.getHeight(), position.getInt("height"));
            // Proves layout really ran, so the position comparisons aren't trivially 0 == 0.
            assertTrue(textView.getWidth() > 0);
        }
        assertTrue(manager.overlay.isShown());
    }

    @Test
    public void sendsTheFirstSupportedLanguage() throws Exception
    {
        // The language expected, then the supported ones; the device's locale is en-US, the default fr.
        String[][] cases = {
            {"en-US", "en-US", "en"}, {"en", "en"}, {"fr", "de"}
        };
        for(String[] languages : cases)
        {
            // For {"fr", "de"}, en-US matches neither supported language, so the default fr is
            // expected. For {"en", "en"}, en-US is not listed but en is.
            ScreenTagManager manager = show("secret1", "key1", "fr", Arrays.copyOfRange(languages, 1, languages.length));
            // Reset so that tagFirst waits for this case's toast and doesn't return the previous
            // case's text.
            ShadowToast.reset();
            tagFirst(manager);
            JSONObject body = uploadedBody();
            assertEquals(languages[0], body.getString("deviceLanguageLong"));
        }
    }

    @Test
    public void failedUploadsSaySo() throws Exception
    {
        ScreenTagManager refused = show("wrong", "key1", "en");
        waitFor(() -> logged("Screen Tag List returned null!"));
        // The refused fetch left no adapter, so one holding Home is set by hand to reach the
        // upload path. That upload is signed with the wrong secret as well.
        refused.overlay.setAdapter(new ArrayAdapter<String>(refused.activity, android.R.layout.simple_list_item_1, Arrays.asList("Home")));
        assertEquals("Failed to upload screenshot!", tagFirst(refused));

        ShadowToast.reset();
        assertEquals("Failed to upload screenshot!", tagFirst(show("secret1", null, "en")));
        // Neither upload was accepted, and clearUploads emptied the folder, so no screenshot
        // exists.
        assertFalse(new File(uploads, "Home.png").exists());
    }
}
