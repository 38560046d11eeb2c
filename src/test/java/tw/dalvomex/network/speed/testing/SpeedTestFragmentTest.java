/*
 * Robolectric tests that start MainActivity through a launcher intent and drive its speed-test
 * fragment, checking what the user would see: status text, view visibility and the latest alert
 * dialog. The SIM country is set before the activity is created. Connectivity changes are
 * simulated by broadcasts, and the main looper is idled so the fragment reacts. Server searches
 * and transfers run on real background threads, so waitUntil polls a condition while idling the
 * looper to apply the results those threads post. Some tests skip the search by calling fragment
 * callbacks directly, or drive UploadTask and the download callbacks on their own.
 */
package tw.dalvomex.network.speed.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import tw.dalvomex.network.speed.testing.libs.DownloadTask;
import tw.dalvomex.network.speed.testing.libs.GaugeView;
import tw.dalvomex.network.speed.testing.libs.ServerFinder;
import tw.dalvomex.network.speed.testing.libs.UploadTask;

/** The app from its launcher activity: server search, speed tests and their errors, against stubs/speedtest-server.py. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestFragmentTest {
    /**
     * Kept so a test can walk the activity through pause, stop and destroy after launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * setup() runs create, start, resume and the later lifecycle steps, so the country ISO must be
     * set on the shadow TelephonyManager before it. Otherwise code running in those steps would
     * not see it.
     */
    private void launch(String simCountry) {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(simCountry);
        activity = controller.setup().get();
    }

    /**
     * Only the disconnected case changes the shadow's active network; a connected call keeps
     * whatever is already set. The broadcast is delivered through the main looper, so idle() is
     * what lets the receivers run before the caller asserts.
     */
    private void networkChanges(boolean connected) {
        if (!connected) {
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the fragment by the activity's content container; the result is null if no fragment is
     * attached there.
     */
    private SpeedTestFragment fragment() {
        return (SpeedTestFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * ServerInfo is an inner class, so a throwaway ServerFinder is built only to serve as its
     * outer instance. reset() runs before url and sponsor are set, so the other fields keep the
     * values reset gives them.
     */
    private ServerFinder.ServerInfo server(String url, String sponsor) {
        ServerFinder.ServerInfo server = new ServerFinder().new ServerInfo();
        server.reset();
        server.url = url;
        server.sponsor = sponsor;
        return server;
    }

    /**
     * The condition is checked first, so one that already holds returns at once. Otherwise the
     * loop sleeps 20 ms and idles the main looper, letting results posted by background threads
     * reach the views. The deadline is fixed once at the start: seconds = 30 gives now + 30000 ms,
     * and the assertion fails the test the first time the clock has passed it.
     */
    private void waitUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("still waiting after " + seconds + " s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The start button's container turning visible is the sign used throughout that a search or a
     * test run has ended.
     */
    private boolean startShown() {
        return activity.findViewById(R.id.layoutButton).getVisibility() == View.VISIBLE;
    }

    /**
     * performClick runs the click handler at once; idle() then runs whatever the handler posted to
     * the main looper.
     */
    private void pressStart() {
        activity.findViewById(R.id.btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no dialog has been shown since ShadowAlertDialog was last reset.
     */
    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    // stubs/data lists a farther server of the user's ISP first, then a nearest one of another ISP, then the ISP's
    @Test
    public void networkUpFindsTheNearestServerOfTheUsersIsp() throws Exception {
        launch("tw");
        networkChanges(true);
        // The search reaches the stub over the network, hence the long timeout.
        waitUntil(this::startShown, 30);
        assertEquals("Connect to : Chunghwa Telecom Taipei", text(R.id.textNetworkStatus));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutSearch).getVisibility());
    }

    @Test
    public void noServerFoundPicksTheCountrysDefaultServer() throws Exception {
        launch("tw");
        ServerFinder.ServerInfo config = server("", "");
        config.isp = "Chunghwa Telecom";
        // Calls the search's completion callback directly with an empty config that carries only
        // an ISP name, so no network search takes place.
        fragment().onServerFinished(1, config);
        waitUntil(this::startShown, 5);
        assertEquals("Connect to : Chunghwa Telecom", text(R.id.textNetworkStatus));
    }

    @Test
    public void unreachableSpeedtestNetEndsOnTheCountrysDefaultServer() throws Exception {
        launch("tw");
        System.setProperty("https.proxyHost", "localhost"); // a way out that refuses every connection
        System.setProperty("https.proxyPort", "9");
        try {
            // The finally block clears the proxy properties so that later tests in the same JVM
            // connect normally.
            networkChanges(true);
            waitUntil(this::startShown, 10);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertEquals("Connect to :  Unkonw Telecom", text(R.id.textNetworkStatus));
    }

    @Test
    public void lostNetworkShowsAnErrorWhoseCloseEndsTheApp() throws Exception {
        launch("tw");
        // Losing the network must show the same message both in the status line and in a dialog;
        // confirming that dialog finishes the activity.
        networkChanges(false);
        assertEquals("Network error: the connection was lost.", text(R.id.textNetworkStatus));
        assertEquals("Network error: the connection was lost.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startChecksTheNetworkThenTheServer() throws Exception {
        launch("tw");
        networkChanges(false);
        // A lost-network dialog is still open from the broadcast above; this closes it before
        // Start is pressed.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        pressStart();
        assertEquals("No network connection. Please check your network settings.", dialogMessage());
        // The connected Wi-Fi network is restored without a broadcast, so no search starts and no
        // server is chosen. Start therefore passes the network check and stops at the server
        // check.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        pressStart();
        assertEquals("No speed test server was found.", dialogMessage());
    }

    /**
     * The text must have exactly two decimals and a value strictly between 20 and 60, which is
     * within half of the stub's rate either way. For example, "38.71 Mbps" passes and "38.7 Mbps"
     * fails the pattern.
     */
    private static void assertSpeedNearTheStubsRate(String speed) {
        assertTrue(speed, speed.matches("\\d+\\.\\d\\d Mbps"));
        double mbps = Double.parseDouble(speed.split(" ")[0]);
        assertTrue(speed, mbps > 20 && mbps < 60); // the stub sends and takes 40 Mbit/s
    }

    @Test
    public void speedTestOnTheFoundServerMeasuresPingDownloadAndUpload() throws Exception {
        launch("tw");
        networkChanges(true);
        waitUntil(this::startShown, 30);
        pressStart();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSpeedTest).getVisibility());
        waitUntil(() -> text(R.id.textPingResult).endsWith(" ms"), 10);
        // Once the upload phase is announced, the download result is final, so it is read here
        // before the upload run changes the gauge.
        waitUntil(() -> text(R.id.textSpeedTest).equals("Testing upload speed…"), 60);
        String download = text(R.id.textDownloadResult);
        assertSpeedNearTheStubsRate(download);
        assertTrue(((GaugeView) activity.findViewById(R.id.gaugeSpeedTest)).getValue() > 0);
        // A visible start button marks the end of the upload phase, and with it the whole run.
        waitUntil(this::startShown, 60);
        String upload = text(R.id.textUploadResult);
        assertSpeedNearTheStubsRate(upload);
        System.out.println("listed server: ping " + text(R.id.textPingResult) + ", download " + download + ", upload " + upload);
    }

    @Test
    public void speedTestOnADefaultServerUsesSockets() throws Exception {
        launch("jp");
        fragment().onServerSelected(server("", "NTT"));
        waitUntil(this::startShown, 5);
        assertEquals("Connect to : NTT", text(R.id.textNetworkStatus));
        pressStart();
        // one download of the 4000x4000 file (3.2 s at the stub's rate), not 20 s of them as on a listed server
        waitUntil(() -> text(R.id.textSpeedTest).equals("Testing upload speed…"), 15);
        // On this path only the format of the results is checked, not whether they are near the
        // stub's rate.
        assertTrue(text(R.id.textPingResult), text(R.id.textPingResult).endsWith(" ms"));
        assertTrue(text(R.id.textDownloadResult), text(R.id.textDownloadResult).matches("\\d+\\.\\d\\d Mbps"));
        waitUntil(this::startShown, 15);
        assertTrue(text(R.id.textUploadResult), text(R.id.textUploadResult).matches("\\d+\\.\\d\\d Mbps"));
        System.out.println("default server: ping " + text(R.id.textPingResult) + ", download " + text(R.id.textDownloadResult) + ", upload " + text(R.id.textUploadResult));
    }

    @Test
    public void downloadErrorsShowTheirDialog() throws Exception {
        launch("tw");
        // Selecting a server directly skips the search. Per the expected message, the server at
        // this URL answers with an error.
        fragment().onServerSelected(server("http://taipei.tfn.speedtest.test/missing/upload.php", "Missing"));
        waitUntil(this::startShown, 5);
        pressStart();
        waitUntil(() -> dialogMessage() != null, 10);
        assertEquals("The download test failed: the server answered with an error.", dialogMessage());
        assertTrue(startShown());

        // A second server on a port where the connection is refused; the error's own message must
        // reach the dialog.
        fragment().onServerSelected(server("http://localhost:9/speedtest/upload.php", "Closed"));
        waitUntil(() -> text(R.id.textNetworkStatus).equals("Connect to : Closed"), 5);
        pressStart();
        // The previous dialog is still the latest until the new one appears, so the wait is for
        // the message to change rather than to be non-null.
        waitUntil(() -> !dialogMessage().startsWith("The download test failed: the server"), 10);
        assertEquals("The download test failed: Connection refused", dialogMessage());
        assertTrue(startShown());
    }

    // on a fast link a file can arrive within the same millisecond: it gives no speed, and the chain goes on
    @Test
    public void aDownloadDoneWithinAMillisecondGoesOnToTheNextOne() throws Exception {
        launch("tw");
        // The closed-port server makes any download that follows fail quickly with a refused
        // connection. That failure is the evidence that the chain went on.
        fragment().onServerSelected(server("http://localhost:9/speedtest/upload.php", "Closed"));
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the three download callback kinds is fed a completion with a timeDiff of 0 ms.
        for (DownloadTask.DownloadListener chain : new DownloadTask.DownloadListener[] {new ShortRetryDownloadCallback(fragment(), true),
                new LongRetryDownloadCallback(fragment(), true), new SimpleDownloadCallback(fragment(), true)}) {
            // Clears the previous round's dialog so the wait below sees only this round's.
            ShadowAlertDialog.reset();
            chain.onComplete(4000000, 0);
            shadowOf(Looper.getMainLooper()).idle();
            waitUntil(() -> dialogMessage() != null, 10);
            assertEquals("The download test failed: Connection refused", dialogMessage());
        }
    }

    @Test
    public void aRefusedUploadEndsWithItsError() throws Exception {
        // Both the http and https forms of a refused connection must be reported through onError.
        for (String url : new String[] {"http://localhost:9/speedtest/upload.php", "https://localhost:9/speedtest/upload.php"}) {
            // onError runs on the upload thread while the test thread reads the list, hence a
            // thread-safe list.
            List<Exception> errors = new CopyOnWriteArrayList<>();
            UploadTask upload = new UploadTask(url);
            upload.setListener(new UploadTask.UploadListener() {
                @Override
                public void onComplete(long bytes, long timeDiff) {
                }

                @Override
                public void onProgress(long bytes, long timeDiff) {
                }

                @Override
                public void onError(Exception e) {
                    errors.add(e);
                }
            });
            upload.start();
            // Waits at most 10 s; the next assertion fails if the upload thread is still running.
            upload.join(10000);
            assertFalse(url, upload.isAlive());
            // Reading the last element throws if no error was reported at all.
            assertTrue(url, errors.get(errors.size() - 1).getMessage().contains("Connection refused"));
        }
    }

    /**
     * Takes a snapshot of the live threads and keeps those that are ServerFinder instances.
     */
    private static Set<Thread> searchThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof ServerFinder).collect(Collectors.toSet());
    }

    @Test
    public void leavingStopsListeningAndInterruptsTheSearch() throws Exception {
        launch("tw");
        // Threads that were already running are subtracted, so the check sees only what the
        // connected broadcast started: exactly one search.
        Set<Thread> earlier = searchThreads();
        networkChanges(true);
        Set<Thread> started = searchThreads();
        started.removeAll(earlier);
        assertEquals(1, started.size());
        Thread search = started.iterator().next();
        // The status view is captured before destroy, so its text can still be read afterwards.
        TextView status = fragment().rootView.findViewById(R.id.textNetworkStatus);
        // Sending a disconnect after destroy must raise no dialog, which shows the receiver has
        // been unregistered.
        controller.pause().stop().destroy();
        networkChanges(false);
        assertNull(dialogMessage());
        search.join(30000);
        assertFalse(search.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        // wherever the interrupt landed (the config's host lookup, the ISP server's ping), the search did not pick
        // the server that it picks when nothing interrupts it
        assertNotEquals("Connect to : Chunghwa Telecom Taipei", status.getText().toString());
    }
}
