/*
 * Drives the Resumos (row 3), Horas (row 4) and Sobre (row 5) screens from pages written for each
 * test. It checks what each screen builds from the element ids it finds and the ACTION_VIEW intent
 * that a pick starts. Further tests rebuild a screen's view to check that reports are not added
 * twice. One test holds the downloads back so they finish after the screen is gone.
 */
package br.brasanix.agromet.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screens that list the station's PDF reports, and the about screen. */
public class ReportsTest extends AgrometTestBase {

    void assertViewStarted(String url) {
        // Reads the next activity start that Robolectric recorded, instead of opening a viewer.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void resumosListsEachYearWithItsMonthsAndAMonthOpensItsPdf() throws IOException {
        // Only ids of the form vResumo plus year and month are listed: vPaginaInicio and outro are
        // ignored, and a nested span still counts. Years come out newest first. Thus 201512 gives
        // group 2015 with Dezembro, and 201403 with 201404 give 2014 with Março and Abril.
        page("Resumos_Mensais.htm", "<div id=\"vResumo201403\"></div><div id=\"vResumo201404\"></div>"
                + "<p id=\"vPaginaInicio\"></p><div id=\"outro\"></div><div><span id=\"vResumo201512\"></span></div>");
        start();
        openFromDrawer(3);

        ExpandableListView list = (ExpandableListView) view("expandableListView");
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("2015", adapter.getGroup(0));
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals("Dezembro", adapter.getChild(0, 0));
        assertEquals("2014", adapter.getGroup(1));
        assertEquals("Março", adapter.getChild(1, 0));
        assertEquals("Abril", adapter.getChild(1, 1));

        list.expandGroup(1);
        // Flat positions count only visible rows, so the group must be expanded first. With group
        // 0 collapsed, March sits at flat position 2.
        int march = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.performItemClick(null, march, 0);
        // The month name appears in the file name without its accent: Março gives marco2014.pdf.
        assertViewStarted("http://reports.example/online/reports/marco2014.pdf");
    }

    @Test
    public void horasShowsAButtonPerYearThatOpensItsPdf() throws IOException {
        // vPagina2015 is skipped. The layout ends up with one other child plus buttons for 2014
        // and 2016, so child 2 is the 2016 button.
        page("Horas_Frio.htm", "<div id=\"vHoras2014\"></div><div id=\"vPagina2015\"></div><div id=\"vHoras2016\"></div>");
        start();
        openFromDrawer(4);

        LinearLayout layout = (LinearLayout) view("LayoutHoras");
        assertEquals(3, layout.getChildCount());
        Button button = (Button) layout.getChildAt(2);
        assertEquals("Relatório - ano 2016", button.getText().toString());
        button.performClick();
        assertViewStarted("http://weatherstation.example/online/reports/horasfrio2016.pdf");
    }

    @Test
    public void aRecreatedViewListsEachReportOnce() throws IOException {
        page("Horas_Frio.htm", "<div id=\"vHoras2014\"></div>");
        page("Resumos_Mensais.htm", "<div id=\"vResumo201403\"></div><div id=\"vResumo201404\"></div>");
        start();
        openFromDrawer(4);
        recreateView();
        // With a single year the layout has two children; still two after the rebuild shows the
        // buttons were not added again.
        assertEquals(2, ((LinearLayout) view("LayoutHoras")).getChildCount());

        openFromDrawer(3);
        recreateView();
        ExpandableListAdapter adapter = ((ExpandableListView) view("expandableListView")).getExpandableListAdapter();
        // After the rebuild there is still one year with two months, not a doubled list.
        assertEquals(1, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
    }

    @Test
    public void aReportDownloadEndingAfterTheScreenIsLeftShowsNothing() throws IOException {
        page("Horas_Frio.htm", "<div id=\"vHoras2014\"></div>");
        page("Resumos_Mensais.htm", "<div id=\"vResumo201403\"></div>");
        start();
        List<Runnable> downloads = new ArrayList<>();
        // From here on, tasks are queued instead of run, so the screens can be left while their
        // downloads are pending.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        openFromDrawer(4);
        openFromDrawer(3);
        openFromDrawer(5);
        // Two downloads are queued, for Horas and for Resumos; opening Sobre adds none.
        assertEquals(2, downloads.size());

        // Running both after moving to Sobre must neither throw nor change the Sobre title.
        downloads.forEach(Runnable::run);
        idle(Duration.ZERO);
        assertEquals("Sobre o Agromet", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void sobreShowsTheAboutText() {
        start();
        openFromDrawer(5);

        WebView webView = (WebView) view("webViewSobre");
        // The html passed to loadData is compared with the label_sobre string resource.
        assertEquals(activity.getString(br.brasanix.agromet.R.string.label_sobre), shadowOf(webView).getLastLoadData().data);
        assertEquals(14, webView.getSettings().getDefaultFontSize());
        assertEquals("Sobre o Agromet", activity.getSupportActionBar().getTitle().toString());
    }
}
