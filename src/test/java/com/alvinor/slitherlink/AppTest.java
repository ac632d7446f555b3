/*
 * Base class for the app's Robolectric tests. Each test gets a new GameServer, and its URL goes
 * into the slitherlink.server property, which GameApiServiceUtil reads every time it builds the
 * API. serverError swaps in a local server that fails every call. Retrofit callbacks are posted to
 * the main looper, so tests call waitFor to run that looper while replies arrive. startApp,
 * clickButton and openGame drive the screens the way a user would.
 */
package com.alvinor.slitherlink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/**
 * Starts the stand-in game server for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected GameServer server;
    private HttpServer failingServer;

    @Before
    public void startServer() throws Exception {
        server = new GameServer();
        // Set before any activity is built, because the API reads this property each time it is
        // built.
        System.setProperty("slitherlink.server", server.start());
    }

    @After
    public void stopServer() {
        server.stop();
        if (failingServer != null) failingServer.stop(0);
    }

    /** Points the app at a server that answers every call with status 500 and this body. */
    protected void serverError(String body) throws IOException {
        // Replaces a failing server left by an earlier call in the same test.
        if (failingServer != null) failingServer.stop(0);
        // Port 0 lets the system pick a free port, which is read back below to form the URL.
        failingServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failingServer.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body, and 0 would mean a chunked body of any
            // length, so an empty body has to use -1.
            exchange.sendResponseHeaders(500, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        failingServer.start();
        // Later API builds go to this server; the GameServer keeps running and is still stopped in
        // stopServer.
        System.setProperty("slitherlink.server", "http://127.0.0.1:" + failingServer.getAddress().getPort() + "/");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the callbacks posted to the main looper, where Retrofit delivers replies; the
            // sleep gives the network threads time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts the app as a user does and waits for the main menu. */
    protected MainActivity startApp() throws InterruptedException {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> menuShown(activity));
        return activity;
    }

    protected static boolean menuShown(MainActivity activity) {
        // The menu counts as shown once the content view's first child is a LinearLayout.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout;
    }

    /** Clicks the button that shows this text, as a user does. */
    protected static void clickButton(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match only, and throws IndexOutOfBoundsException when no view shows the
        // text.
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ActivityController<GameActivity> openGame(String difficulty, int level) {
        Intent intent = new Intent().putExtra("difficulty", difficulty).putExtra("level", level);
        // setup takes the activity through creation up to resumed and visible.
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }
}
