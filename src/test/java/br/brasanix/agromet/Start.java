/*
 * Runs under the Robolectric runner so that MainActivity can be built and read on the JVM. Plain
 * http requests go through a StationServer on a port the system picks. After the activity starts,
 * the code polls until tbRealV1 has text, then prints the title and every label listed in LABELS.
 */
package br.brasanix.agromet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import br.brasanix.agromet.view.MainActivity;
import station.StationServer;

/**
 * Starts the app as Android does, against the station stand-in serving stubs/www, waits for the
 * first load and prints the Dados screen. Not part of the test run: README names its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * These are id names resolved at run time by getIdentifier. A name the layout lacks gives id
     * 0, so findViewById returns null and the print loop throws.
     */
    static final String[] LABELS = {"labelHoraAtual",
            "tbRealV1", "tbRealV2", "tbRealV3", "tbRealV4", "tbRealV5", "tbRealV6", "tbRealV7", "tbRealV8",
            "tbOcorrenciaV1", "tbOcorrenciaV2", "tbOcorrenciaV3", "tbOcorrenciaV4", "tbOcorrenciaV5",
            "tbOcorrenciaV6", "tbOcorrenciaV7",
            "tbAcumuladoV1", "tbAcumuladoV2", "tbAcumuladoV3", "tbAcumuladoV4", "tbAcumuladoV5", "tbAcumuladoV6"};

    @Test
    public void run() throws Exception {
        // Port 0 lets the system choose a free port; useAsProxy reads back the port that was
        // chosen.
        StationServer station = new StationServer(Paths.get("stubs/www"), 0);
        station.useAsProxy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView first = activity.findViewById(R.id.tbRealV1);
        // The loop runs at most 200 rounds of 50 ms, about 10 s. Each round idles the main looper
        // so that a posted result reaches the views. If the time runs out, whatever is shown gets
        // printed.
        for (int wait = 0; wait < 200 && first.getText().length() == 0; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Agromet - " + activity.getSupportActionBar().getTitle());
        for (String label : LABELS) {
            TextView view = activity.findViewById(activity.getResources().getIdentifier(label, "id", activity.getPackageName()));
            System.out.println(label + ": " + view.getText());
        }
        station.stop();
    }
}
