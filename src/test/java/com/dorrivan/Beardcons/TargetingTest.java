/*
 * Runs MainMenuActivity against a TargetStandIn server that each test loads with named content and
 * files, and checks what the app does with the answers. A new server starts before each test and
 * stops after it, and the location manager's shadow sets whether GPS is enabled and delivers
 * fixes. Replies handled on another thread reach the main looper by posting, so tests poll with
 * await, which drains the looper and sleeps between tries. Usage reports are checked through the
 * SDK's debug log lines, which queued searches.
 */
package com.dorrivan.Beardcons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The welcome page, the location flair and the usage reports, against the Target stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    /**
     * Served as the welcome content and expected back unchanged in the started screen.
     */
    private static final String WELCOME = "<html><body><h1>Welcome to Beardcons</h1></body></html>";
    private TargetStandIn target;
    private ShadowLocationManager locations;

    @Before
    public void startStandIn() throws Exception {
        target = TargetStandIn.start();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        locations = shadowOf(manager);
    }

    @After
    public void stopStandIn() {
        target.stop();
    }

    /** Idles the main looper until the condition holds, for what the SDK's thread posts there. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries 50 ms apart, about ten seconds in all; the condition is checked after
        // each drain, so success returns without a further sleep.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private MainMenuActivity startApp(boolean gps) {
        // Set before the activity is built, since its start decides whether location updates are
        // requested.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    /** Delivers the install referrer as the system does, to the receiver that the manifest names for it. */
    private void installReferrer() throws Exception {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=store&utm_campaign=welcome");
        Context app = RuntimeEnvironment.getApplication();
        // Takes the first receiver the package manager resolves for the referrer action and calls
        // onReceive directly on this thread, as the system would on delivery.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(referrer, 0).get(0);
        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, referrer);
        // The referrer must lead to a request for Acquisition-Demo content within ten seconds.
        assertTrue(target.awaitRequest("Acquisition-Demo", 10000));
    }

    @Test
    public void installReferrerOpensTheWelcomePage() throws Exception {
        MainMenuActivity activity = startApp(false);
        target.setContent("Acquisition-Demo", WELCOME);
        installReferrer();
        // A one-element array lets the lambda keep the intent it found, since captured locals must
        // be effectively final.
        Intent[] started = new Intent[1];
        assertTrue(await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(new ComponentName(activity, AcquisitionWebView.class), started[0].getComponent());
        assertEquals(WELCOME, started[0].getStringExtra(MainMenuActivity.HTML_CONTENT));
    }

    @Test
    public void noWelcomeContentOpensNoScreen() throws Exception {
        MainMenuActivity activity = startApp(false);
        installReferrer();
        // No content was set; half a second and a drain give any late reply time to post before
        // checking that nothing opened.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void welcomePageLoadsItsHtml() {
        // It opens from the main screen, which has set up the SDK.
        startApp(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcquisitionWebView.class)
                .putExtra(MainMenuActivity.HTML_CONTENT, WELCOME);
        AcquisitionWebView page = Robolectric.buildActivity(AcquisitionWebView.class, intent).setup().get();
        WebView web = page.findViewById(R.id.acquisitionWebView);
        // The page must pass the extra to loadData unchanged, as text/html, with JavaScript and
        // DOM storage enabled.
        ShadowWebView.LoadData loaded = shadowOf(web).getLastLoadData();
        assertEquals(WELCOME, loaded.data);
        assertEquals("text/html", loaded.mimeType);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
    }

    private static byte[] png(int width, int height, int color) {
        // Filled with one color and written as PNG, which is lossless, so decoding the bytes gives
        // back exactly the same pixels for sameAs.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * A GPS fix stamped with the current time.
     */
    private static Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.2338);
        location.setLongitude(-111.6585);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void firstLocationFixBringsTheLocationFlair() throws Exception {
        byte[] image = png(40, 40, 0xFF0000FF);
        byte[] overlay = png(160, 80, 0xFF00FF00);
        target.setFile("/geo/image.png", image);
        target.setFile("/geo/overlay.png", overlay);
        // JSON naming the flair and pointing Image and Overlay at the two files served above.
        target.setContent("Geo-Demo", "{\"Name\":\"Provo\",\"Image\":\"" + TargetStandIn.BASE_URL
                + "/geo/image.png\",\"Overlay\":\"" + TargetStandIn.BASE_URL + "/geo/overlay.png\"}");
        MainMenuActivity activity = startApp(true);
        // GPS is enabled, so the activity has registered for updates.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());

        locations.simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is removed after the first fix, so only one fix is used.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        assertTrue(target.awaitRequest("Geo-Demo", 10000));
        // A Location action report must be queued carrying the fix's latitude.
        assertTrue(await(() -> queued("internalaction=Location", "lat.&a=040.2")));

        ListAdapter drawer = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
        // The drawer grows from 11 entries to 12; the wait also covers overlayBit, which may be
        // set after the entry first appears.
        assertTrue(await(() -> drawer.getCount() == 12 && ((MainMenuActivity.Flair) drawer.getItem(11)).overlayBit != null));
        MainMenuActivity.Flair flair = (MainMenuActivity.Flair) drawer.getItem(11);
        assertEquals("Provo", flair.name);
        assertTrue(flair.imageBit.sameAs(BitmapFactory.decodeByteArray(image, 0, image.length)));
        assertTrue(flair.overlayBit.sameAs(BitmapFactory.decodeByteArray(overlay, 0, overlay.length)));
    }

    @Test
    public void pauseStopsLocationUpdatesAndResumeStartsThem() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainMenuActivity> screen = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // Pausing removes the location listener, and resuming registers it again.
        screen.pause();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        screen.resume();
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void malformedLocationContentAddsNoFlair() throws Exception {
        // Truncated JSON: the request is still made, but the drawer keeps only its 11 asset
        // entries.
        target.setContent("Geo-Demo", "{\"Name\":\"Provo\"");
        MainMenuActivity activity = startApp(true);
        locations.simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(target.awaitRequest("Geo-Demo", 10000));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    @Test
    public void noFineLocationProviderTellsTheUser() {
        startApp(false);
        // With GPS disabled at start, the activity shows this toast and requests no updates.
        assertEquals("Could not open GPS service", ShadowToast.getTextOfLatestToast());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    private static boolean queued(String... parts) {
        // True when a single log line under this tag is a queued request containing every given
        // part; with no parts, any queued request matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADBMobile")) {
            if (item.msg.contains("Analytics - Request Queued") && java.util.Arrays.stream(parts).allMatch(item.msg::contains)) {
                return true;
            }
        }
        return false;
    }

    /** The SDK's debug log, which the app turns on, shows each report queued for the server. */
    @Test
    public void usageReportsAreQueuedWithTheAppsValues() throws Exception {
        MainMenuActivity activity = startApp(false);
        // Adding the first flair is expected to queue the ItemAdded report with its name and a
        // lifetime value increase of 2, besides the page view.
        EditingTest.tapDrawerItem(activity, 0);
        assertTrue(await(() -> queued("pageName=MainView")
                && queued("action=ItemAdded", "ItemName=Alan")
                && queued("internalaction=LifetimeValueIncrease", "increase=2")));
    }
}
