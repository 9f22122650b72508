/*
 * Covers MainActivity's main flows against a generated Current_Monitor.htm. These are the first
 * load filling the Dados table, the 30-second reload and its end on back, the drawer's toggle and
 * rows, and the case with no network. Each label's text is its own id plus a suffix, so every
 * table cell can be traced to the label it came from.
 */
package br.brasanix.agromet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.GravityCompat;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

public class MainActivityTest extends AgrometTestBase {

    /** A Current_Monitor.htm whose every label holds its own id and the given suffix. */
    void monitorPage(String suffix) throws IOException {
        StringBuilder body = new StringBuilder();
        // Eight labels of each kind are written, though the table reads 8 real, 7 occurrence and 6
        // accumulated values. For example, the suffix " novo" gives the text "lblRealV1 novo".
        for (String id : new String[] {"lblRealV", "lblOcorrenciaV", "lblOcorrenciaH", "lblAcumuladoV"}) {
            for (int i = 1; i <= 8; i++) {
                body.append("<label id=\"").append(id).append(i).append("\">").append(id).append(i).append(suffix).append("</label>");
            }
        }
        page("Current_Monitor.htm", body.toString());
    }

    @Test
    public void startShowsTheStationValuesInTheDadosTable() throws IOException {
        monitorPage("");
        start();

        // Only the HH:MM format is checked, since the hour comes from the clock.
        assertTrue(text("labelHoraAtual").matches("\\d\\d:\\d\\d"));
        for (int i = 1; i <= 8; i++) {
            assertEquals("lblRealV" + i, text("tbRealV" + i));
        }
        for (int i = 1; i <= 7; i++) {
            // An occurrence cell joins the V and H labels of the same index with " - ".
            assertEquals("lblOcorrenciaV" + i + " - lblOcorrenciaH" + i, text("tbOcorrenciaV" + i));
        }
        for (int i = 1; i <= 6; i++) {
            assertEquals("lblAcumuladoV" + i, text("tbAcumuladoV" + i));
        }

        Spanned title = (Spanned) activity.getSupportActionBar().getTitle();
        assertEquals("Agromet", title.toString());
        assertEquals(0.7f, title.getSpans(0, title.length(), RelativeSizeSpan.class)[0].getSizeChange(), 0f);
        // The background is read by reflection from the action bar container's field; an opaque
        // green ARGB colour is expected.
        assertEquals(0xff006f35, ((ColorDrawable) ReflectionHelpers.getField(view("action_bar_container"), "mBackground")).getColor());
        assertFalse(activity.mDrawerLayout.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void reloadsEvery30SecondsUntilBackClosesTheApp() throws IOException {
        monitorPage("");
        start();
        // The page is rewritten after start, so only the next timed reload can show the new text.
        monitorPage(" novo");
        idle(Duration.ofSeconds(30));
        assertEquals("lblRealV1 novo", text("tbRealV1"));

        // After back, 60 s would span two more reload periods. tbRealV1 still holding "novo" shows
        // that none ran.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        monitorPage(" depois");
        idle(Duration.ofSeconds(60));
        assertEquals("lblRealV1 novo", text("tbRealV1"));
    }

    @Test
    public void homeTogglesTheDrawerAndARowShowsItsScreenAndTitle() throws IOException {
        monitorPage("");
        start();
        // The drawer has six rows; the tests pick screens by rows 1 to 5.
        assertEquals(6, activity.mDrawerList.getCount());
        assertEquals("Horas de frio", ((ObjectDrawerItem) activity.mDrawerList.getItemAtPosition(4)).name);

        pressHome();
        assertTrue(activity.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        pressHome();
        assertFalse(activity.mDrawerLayout.isDrawerOpen(GravityCompat.START));

        openFromDrawer(1);
        assertFalse(activity.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals("Dados", activity.getSupportActionBar().getTitle().toString());
        ViewGroup content = (ViewGroup) view("relativeLayout");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(content.getId()) instanceof FragmentConsulta);
        assertEquals("lblRealV1", text("tbRealV1"));
    }

    @Test
    public void withoutNetworkNothingLoadsAndEachScreenShowsOffline() throws IOException {
        monitorPage("");
        offline();
        start();
        // With no network the first load leaves the Dados cells empty.
        assertEquals("", text("labelHoraAtual"));
        assertEquals("", text("tbRealV1"));

        String[] screens = {"LayoutGrafico", "LayoutResumos", "LayoutHoras"};
        // Each row from 2 to 4 maps to screens[position - 2]. Each of those screens hides its
        // content layout and shows LayoutOffline.
        for (int position = 2; position <= 4; position++) {
            openFromDrawer(position);
            assertEquals(ViewGroup.GONE, view(screens[position - 2]).getVisibility());
            assertEquals(ViewGroup.VISIBLE, view("LayoutOffline").getVisibility());
        }
    }
}
