/*
 * Sets up each view test with a new temporary folder. The folder is served by a StationServer on a
 * free port, and the JVM's http proxy points at that server, so the pages a test writes under
 * online/ are what the app downloads. Helpers then drive the app by hand: start builds the
 * activity and drains the looper, idle moves the paused main looper's clock, and the drawer
 * helpers open the drawer and tap rows. Pages that the first load needs must be written before
 * start; a page written later is read only by a later load.
 */
package br.brasanix.agromet.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import station.StationServer;

/**
 * Starts MainActivity as Android does, against the station stand-in serving a folder of the
 * test's own pages. Downloads run on the calling thread, so each task has finished when
 * execute returns and its result waits on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgrometTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    StationServer station;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startStation() throws IOException {
        // The folder is new for every test, so pages never carry over from one test to the next.
        station = new StationServer(folder.getRoot().toPath(), 0);
        station.useAsProxy();
        // AsyncTasks run inline on the calling thread; ReportsTest replaces this executor when it
        // needs to hold downloads back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopStation() {
        // Stopping the server frees its port, but the proxy properties stay set until the next
        // test's useAsProxy overwrites them.
        station.stop();
    }

    Path online(String name) throws IOException {
        // Parent folders are created first, so a nested name such as images/THW.gif can be written
        // directly.
        Path file = folder.getRoot().toPath().resolve("online").resolve(name);
        Files.createDirectories(file.getParent());
        return file;
    }

    void page(String name, String body) throws IOException {
        // The body is wrapped in a bare html page and written as UTF-8, matching the charset the
        // server sends for .htm files.
        Files.write(online(name), ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed ConnectivityManager reports a null active network as no connection at all.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    MainActivity start() {
        // setup runs the activity's lifecycle through resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A zero duration runs only the tasks already due, such as posted download results,
        // without moving the clock toward the next timed reload.
        idle(Duration.ZERO);
        return activity;
    }

    void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped as the display would. */
    void settleDrawer() {
        // The loop steps 60 frames of 16 ms each, about one second of sliding.
        for (int frame = 0; frame < 60; frame++) {
            activity.mDrawerLayout.computeScroll();
            idle(Duration.ofMillis(16));
        }
    }

    void pressHome() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settleDrawer();
    }

    void openFromDrawer(int position) {
        pressHome();
        // The view argument may be null; the list's click listener receives the position, and the
        // id passed here is the same number.
        activity.mDrawerList.performItemClick(null, position, position);
        settleDrawer();
    }

    /** Destroys and remakes the shown screen's view, as Android does for a fragment it keeps. */
    void recreateView() {
        FragmentManager manager = activity.getSupportFragmentManager();
        // relativeLayout is the container that holds the screen currently shown.
        Fragment fragment = manager.findFragmentById(br.brasanix.agromet.R.id.relativeLayout);
        // commitNow makes the detach tear the view down fully before attach builds a new one.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        idle(Duration.ZERO);
    }

    String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    View view(String idName) {
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }
}
