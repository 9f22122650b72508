/*
 * Tests the Gráficos screen, drawer row 2. Before each test the chart GIFs are copied from
 * stubs/www into online/images. Each ImageView's bitmap size then shows how its chart type was
 * scaled. The name arrays group the charts by the size they share, and each view id is "img" plus
 * the name. Further tests cover a missing chart, rotation, and leaving the screen after its view
 * was rebuilt.
 */
package br.brasanix.agromet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

public class FragmentGraficoTest extends AgrometTestBase {

    /**
     * In portrait these come out 98x196; in landscape, 148x296.
     */
    static final String[] TYPE1 = {"OutsideTemp", "OutsideHumidity", "AirDensity", "WindChill", "DewPoint",
            "SolarRad", "Rain", "MonthlyRain", "YearlyRain", "Barometer", "ET", "SoilTemp1", "SoilTemp2", "SoilTemp3"};
    static final String[] TYPE2 = {"WindDirection", "WindSpeed"};
    static final String[] TYPE3 = {"OutsideTempHistory", "OutsideHumidityHistory", "SolarRadHistory",
            "SolarEnergyHistory", "RainHistory", "RainRateHistory", "WindSpeedHistory", "ETHistory", "BarometerHistory"};

    String windChillToday;

    /** Serves every chart GIF but the wind-chill one that today's date does not ask for. */
    @Before
    public void charts() throws IOException {
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        // Only one of the two wind-chill GIFs is served, chosen by date. From January to 22 March
        // the date picks THW.gif; from 23 March on it picks WindChill.gif. On 22 March, for
        // example, month is 3 and the day is not over 22, so THW.gif is served.
        boolean afterMarch22 = month > 3 || (month == 3 && now.get(Calendar.DAY_OF_MONTH) > 22);
        windChillToday = afterMarch22 ? "WindChill.gif" : "THW.gif";
        String notToday = afterMarch22 ? "THW.gif" : "WindChill.gif";
        // try-with-resources closes the directory stream, and the cast lets a for loop walk it.
        try (var gifs = Files.list(Paths.get("stubs/www/online/images"))) {
            for (Path gif : (Iterable<Path>) gifs::iterator) {
                if (!gif.getFileName().toString().equals(notToday)) {
                    Files.copy(gif, online("images/" + gif.getFileName()));
                }
            }
        }
    }

    void assertCharts(String[] names, int width, int height) {
        for (String name : names) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view("img" + name)).getDrawable()).getBitmap();
            // Width and height are compared as one string, so a failure names the chart and shows
            // both sizes.
            assertEquals(name, width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    @Test
    public void eachChartIsScaledByItsTypeToThePhoneScreen() {
        start();
        openFromDrawer(2);

        // Robolectric's screen is a 320 px wide phone.
        assertCharts(TYPE1, 98, 196);
        assertCharts(TYPE2, 110, 130);
        assertCharts(TYPE3, 220, 160);
        assertEquals("Gráficos", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void withoutTodaysWindChillChartItsViewStaysEmpty() throws IOException {
        // Deleting the single GIF that the date picks leaves the wind-chill view with no drawable,
        // while the other charts still load.
        Files.delete(online("images/" + windChillToday));
        start();
        openFromDrawer(2);

        assertNull(((ImageView) view("imgWindChill")).getDrawable());
        assertCharts(new String[] {"OutsideTemp"}, 98, 196);
    }

    @Test
    public void rotationReloadsAtTheNewWidthAndPadsTheCharts() {
        start();
        openFromDrawer(2);
        // MainActivity is set as the top running task that ActivityManager reports before the
        // configuration changes.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, MainActivity.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));

        // In landscape the width grows, so the charts scale up and each gets its own negative top
        // padding.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Advancing 3 ms runs the tasks posted shortly after the change, so the asserts see the
        // reloaded charts.
        idle(Duration.ofMillis(3));
        assertCharts(TYPE1, 148, 296);
        assertEquals(-20, view("imgOutsideTemp").getPaddingTop());
        assertEquals(-22, view("imgET").getPaddingTop());
        assertEquals(-30, view("imgWindSpeed").getPaddingTop());
        assertEquals(-24, view("imgSoilTemp3").getPaddingTop());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        idle(Duration.ofMillis(3));
        assertCharts(TYPE1, 98, 196);
        // Back in portrait the charts return to the phone size and the padding returns to 0.
        assertEquals(0, view("imgWindSpeed").getPaddingTop());
    }

    @Test
    public void aRecreatedViewLeavesNoReloadRunningOnceTheScreenIsLeft() {
        start();
        openFromDrawer(2);
        recreateView();
        openFromDrawer(5);
        // This test has no assert: it passes unless a task run during 30 s of idling on the Sobre
        // screen throws.
        idle(Duration.ofSeconds(30));
    }
}
