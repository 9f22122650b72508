/*
 * Shows a grid of weather-station chart images, downloaded from one base URL and refreshed every
 * 30 seconds while the view exists. onCreateView inflates the layout, fills two HTML text panes
 * and starts the loop. Each pass of mStatusChecker calls carregaDados, which either shows the
 * offline layout or starts one LoadImageFromUrl task per ImageView. Each task downloads one GIF on
 * a background thread, scales it by its layout type and the screen size, and sets it on its view
 * on the UI thread. mHandler holds the handler of the pending pass and stopRepeatingTask cancels
 * through it, so stopping must come after startRepeatingTask.
 */
package br.brasanix.agromet.view;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.brasanix.agromet.R;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FragmentGrafico extends Fragment{

    /**
     * Base directory for every chart; carregaDados appends each GIF file name to it.
     */
    String imageUrl = "http://weatherstation.example/online/images/";
    View rootView;
    LinearLayout linearLayoutTodo, linearLayoutOffline;
    /**
     * Replaced on each pass, so it always holds the handler that posted the pending pass.
     * removeCallbacks in stopRepeatingTask needs exactly that handler, since a handler removes
     * only the posts it made itself. It stays null until the first pass ends.
     */
    private Handler mHandler;

    /**
     * Loads the charts now and schedules itself again 30000 ms later, so one call to run starts a
     * chain that lasts until stopRepeatingTask removes the pending post.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                carregaDados();
            } finally {
                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                mHandler = new Handler();
                int mInterval = 30000; //30 Segundos
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_grafico,container,false);

        linearLayoutTodo = (LinearLayout) rootView.findViewById(R.id.LayoutGrafico);
        linearLayoutOffline = (LinearLayout) rootView.findViewById(R.id.LayoutOffline);

        WebView webViewG = (WebView) rootView.findViewById(R.id.webViewGraficos);
        WebView webViewL = (WebView) rootView.findViewById(R.id.webViewLegendas);
        // One integer resource sets the base font size of both panes; the legend pane uses one
        // point less.
        Integer fontSize =  getResources().getInteger(R.integer.FonteTextoWeb);

        webViewG.loadData(getString(R.string.label_intrograficos),"text/html; charset=utf-8", "utf-8");
        webViewG.getSettings().setDefaultFontSize(fontSize);

        webViewL.loadData(getString(R.string.label_legendasgraficos),"text/html; charset=utf-8", "utf-8");
        webViewL.getSettings().setDefaultFontSize(fontSize - 1);
        // A transparent background lets the layout behind the legend pane show through.
        webViewL.setBackgroundColor(Color.TRANSPARENT);

        // Runs the first pass synchronously, which calls carregaDados and queues the next pass in
        // 30 s; the call below then starts one more set of downloads at once.
        startRepeatingTask();
        carregaDados();

        return rootView;
    }

    /**
     * Must run before stopRepeatingTask, because only a finished pass sets mHandler.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    /**
     * With mHandler still null, which is the case before any pass has run, this throws
     * NullPointerException.
     */
    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Reads rootView, so onCreateView must have run first. When there is no network, it only swaps
     * the visible layout and starts no download.
     */
    public void carregaDados() {

        if (verificaConexao()) {

            linearLayoutTodo.setVisibility(View.VISIBLE);
            linearLayoutOffline.setVisibility(View.GONE);

            final String strUrl;
            String strWindChill="";
            // The pattern has no year, so both parsed dates fall in 1970 and after() compares only
            // month and day.
            final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
            Calendar now = Calendar.getInstance();
            strUrl = imageUrl;

            try {

                // Calendar.MONTH is zero-based, hence the +1. For 5 March this builds "3-5", and
                // MM accepts the single digit.
                Date dtCorrente = sdf.parse(String.valueOf(now.get(Calendar.MONTH) + 1) +
                        "-" + String.valueOf(now.get(Calendar.DAY_OF_MONTH)));
                Date dtTHW = sdf.parse("03-22");

                // The comparison is strict: 22 March and every earlier day pick THW.gif, and 23
                // March through 31 December pick WindChill.gif.
                if (dtCorrente.after(dtTHW)) {
                    strWindChill = "WindChill.gif";
                } else {
                    strWindChill = "THW.gif";
                }

            } catch (ParseException e) {
                // If parsing fails, strWindChill stays empty and that view is requested from the
                // bare base URL.
                e.printStackTrace();
            }

            ImageView imgOutsideTemp = (ImageView) rootView.findViewById(R.id.imgOutsideTemp);
            // Each view gets its own task, and the tasks finish independently. The second argument
            // picks the sizing branch in LoadImageFromUrl; all images up to ET use type 1.
            new LoadImageFromUrl(imgOutsideTemp, 1).execute(strUrl + "OutsideTemp.gif");

            ImageView imgOutsideHumidity = (ImageView) rootView.findViewById(R.id.imgOutsideHumidity);
            new LoadImageFromUrl(imgOutsideHumidity, 1).execute(strUrl + "OutsideHumidity.gif");

            ImageView imgAirDensity = (ImageView) rootView.findViewById(R.id.imgAirDensity);
            new LoadImageFromUrl(imgAirDensity, 1).execute(strUrl + "AirDensity.gif");

            ImageView imgWindChill = (ImageView) rootView.findViewById(R.id.imgWindChill);
            new LoadImageFromUrl(imgWindChill, 1).execute(strUrl + strWindChill);

            ImageView imgDewPoint = (ImageView) rootView.findViewById(R.id.imgDewPoint);
            new LoadImageFromUrl(imgDewPoint, 1).execute(strUrl + "DewPoint.gif");

            ImageView imgSolarRad = (ImageView) rootView.findViewById(R.id.imgSolarRad);
            new LoadImageFromUrl(imgSolarRad, 1).execute(strUrl + "SolarRad.gif");

            ImageView imgRain = (ImageView) rootView.findViewById(R.id.imgRain);
            new LoadImageFromUrl(imgRain, 1).execute(strUrl + "Rain.gif");

            ImageView imgMonthlyRain = (ImageView) rootView.findViewById(R.id.imgMonthlyRain);
            new LoadImageFromUrl(imgMonthlyRain, 1).execute(strUrl + "MonthlyRain.gif");

            ImageView imgYearlyRain = (ImageView) rootView.findViewById(R.id.imgYearlyRain);
            new LoadImageFromUrl(imgYearlyRain, 1).execute(strUrl + "YearlyRain.gif");

            ImageView imgBarometer = (ImageView) rootView.findViewById(R.id.imgBarometer);
            new LoadImageFromUrl(imgBarometer, 1).execute(strUrl + "Barometer.gif");

            ImageView imgET = (ImageView) rootView.findViewById(R.id.imgET);
            new LoadImageFromUrl(imgET, 1).execute(strUrl + "ET.gif");

            ImageView imgWindDirection = (ImageView) rootView.findViewById(R.id.imgWindDirection);
            // The two wind images use type 2.
            new LoadImageFromUrl(imgWindDirection, 2).execute(strUrl + "WindDirection.gif");

            ImageView imgWindSpeed = (ImageView) rootView.findViewById(R.id.imgWindSpeed);
            new LoadImageFromUrl(imgWindSpeed, 2).execute(strUrl + "WindSpeed.gif");

            ImageView imgSoilTemp1 = (ImageView) rootView.findViewById(R.id.imgSoilTemp1);
            new LoadImageFromUrl(imgSoilTemp1, 1).execute(strUrl + "SoilTemp1.gif");

            ImageView imgSoilTemp2 = (ImageView) rootView.findViewById(R.id.imgSoilTemp2);
            new LoadImageFromUrl(imgSoilTemp2, 1).execute(strUrl + "SoilTemp2.gif");

            ImageView imgSoilTemp3 = (ImageView) rootView.findViewById(R.id.imgSoilTemp3);
            new LoadImageFromUrl(imgSoilTemp3, 1).execute(strUrl + "SoilTemp3.gif");

            ImageView imgOutsideTempHistory = (ImageView) rootView.findViewById(R.id.imgOutsideTempHistory);
            // All history charts use type 3.
            new LoadImageFromUrl(imgOutsideTempHistory, 3).execute(strUrl + "OutsideTempHistory.gif");

            ImageView imgOutsideHumidityHistory = (ImageView) rootView.findViewById(R.id.imgOutsideHumidityHistory);
            new LoadImageFromUrl(imgOutsideHumidityHistory, 3).execute(strUrl + "OutsideHumidityHistory.gif");

            ImageView imgSolarRadHistory = (ImageView) rootView.findViewById(R.id.imgSolarRadHistory);
            new LoadImageFromUrl(imgSolarRadHistory, 3).execute(strUrl + "SolarRadHistory.gif");

            ImageView imgSolarEnergyHistory = (ImageView) rootView.findViewById(R.id.imgSolarEnergyHistory);
            new LoadImageFromUrl(imgSolarEnergyHistory, 3).execute(strUrl + "SolarEnergyHistory.gif");

            ImageView imgRainHistory = (ImageView) rootView.findViewById(R.id.imgRainHistory);
            new LoadImageFromUrl(imgRainHistory, 3).execute(strUrl + "RainHistory.gif");

            ImageView imgRainRateHistory = (ImageView) rootView.findViewById(R.id.imgRainRateHistory);
            new LoadImageFromUrl(imgRainRateHistory, 3).execute(strUrl + "RainRateHistory.gif");

            ImageView imgWindSpeedHistory = (ImageView) rootView.findViewById(R.id.imgWindSpeedHistory);
            new LoadImageFromUrl(imgWindSpeedHistory, 3).execute(strUrl + "WindSpeedHistory.gif");

            ImageView imgETHistory = (ImageView) rootView.findViewById(R.id.imgETHistory);
            new LoadImageFromUrl(imgETHistory, 3).execute(strUrl + "ETHistory.gif");

            ImageView imgBarometerHistory = (ImageView) rootView.findViewById(R.id.imgBarometerHistory);
            new LoadImageFromUrl(imgBarometerHistory, 3).execute(strUrl + "BarometerHistory.gif");

        }else{
            // The loop keeps running while offline, so a later pass shows the charts again once a
            // network is back.
            linearLayoutTodo.setVisibility(View.GONE);
            linearLayoutOffline.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Downloads and resizes one image for one ImageView. carregaDados creates a new instance per
     * image because an AsyncTask executes only once, and so every field starts null.
     */
    private class LoadImageFromUrl extends AsyncTask<String, String, Bitmap> {

        ImageView imageView;
        Bitmap bitmapImage, resizedBitmap;
        /**
         * intTipoImagem chooses the sizing branch; the other Integers only hold values for the
         * current run.
         */
        Integer intLarguraImg, intAlturaImg, intTipoImagem, intLarguraTela;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public LoadImageFromUrl(ImageView imageView, Integer intTipo) {
            this.imageView = imageView;
            intTipoImagem = intTipo;
            // Tipo 1 = 3 imagens por linha (OutSideTemp)
            // Tipo 2 = 2 imagens por linha (WindSpeed)
            // Tipo 3 = 1 imagem por linha (OutsideTempHistory)
        }

        @Override
        protected Bitmap doInBackground(String... args) {

            try {
                InputStream inputStream = (InputStream)new URL(args[0]).getContent();
                bitmapImage = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                //Identifica o tamanho da tela do aparelho
                DisplayMetrics metrics = new DisplayMetrics();
                // Reads display metrics through getActivity() from the background thread. If the
                // fragment is detached, this throws, the catch below absorbs it, and the task
                // yields null.
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                float yInches = metrics.heightPixels/metrics.ydpi;
                float xInches = metrics.widthPixels/metrics.xdpi;
                intLarguraTela = metrics.widthPixels;
                // Physical diagonal from pixels and dpi. For example, 1080 x 1920 at 420 dpi gives
                // about 2.57 by 4.57 inches, a 5.2-inch diagonal, which is under 6.5, so the phone
                // rules apply.
                double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);

                //Redimensiona a imagem conforme o tipo e o tamanho da tela
                switch (intTipoImagem){

                    // A 1080-wide phone gets (1080 - 100) / 3 = 326 by 652. A 480-wide phone falls
                    // to the other rule, (480 - 25) / 3 = 151 by 302. A 1600-wide tablet gets 320
                    // by 615.
                    case 1:
                        if ( diagonalInches >= 6.5){ //IS A TABLET
                            intLarguraImg = intLarguraTela / 5;
                            intAlturaImg =  (intLarguraImg * 2) - 25;
                        }else{ //IS A SMARTPHONE
                            if (intLarguraTela > 480) {
                                intLarguraImg = (intLarguraTela - 100) / 3;
                            } else {
                                intLarguraImg = (intLarguraTela - 25) / 3;
                            }
                            intAlturaImg = intLarguraImg * 2;
                        }
                        // filter false scales by nearest-neighbour sampling, without smoothing.
                        resizedBitmap = Bitmap.createScaledBitmap(bitmapImage, intLarguraImg, intAlturaImg, false);
                        break;
                    // A 1080-wide phone gets 490 by 510; a 1600-wide tablet gets 533 by 533.
                    case 2:
                        if ( diagonalInches >= 6.5){ //IS A TABLET
                            intLarguraImg = intLarguraTela / 3;
                            intAlturaImg =  intLarguraTela / 3;
                        }else{ //IS A SMARTPHONE
                            intLarguraImg = (intLarguraTela / 2) - 50;
                            intAlturaImg = (intLarguraTela / 2) - 30;
                        }
                        resizedBitmap = Bitmap.createScaledBitmap(bitmapImage, intLarguraImg, intAlturaImg, false);
                        break;
                    // A 1080-wide phone gets 980 by 540; a 1600-wide tablet gets 1066 by 633.
                    case 3:
                        if ( diagonalInches >= 6.5){ //IS A TABLET
                            intLarguraImg = (intLarguraTela / 3) * 2;
                            intAlturaImg = (intLarguraImg / 2) + 100;
                        }else{ //IS A SMARTPHONE
                            intLarguraImg = intLarguraTela - 100;
                            intAlturaImg = intLarguraTela / 2;
                        }
                        resizedBitmap = Bitmap.createScaledBitmap(bitmapImage, intLarguraImg, intAlturaImg, false);
                        break;
                    // Any other type gets a fixed 300 by 550, whatever the screen size.
                    default:
                        resizedBitmap = Bitmap.createScaledBitmap(bitmapImage, 300, 550, false);
                }

            } catch (Exception e) {
                // Any failure in download, decoding, metrics or scaling ends here and leaves
                // resizedBitmap null.
                e.printStackTrace();
            }
            return resizedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap image) {

            // null means the task failed, and the view keeps whatever image it already shows.
            if(image != null){
                imageView.setImageBitmap(image);
            }
        }
    }

    /**
     * True only when an active network exists and reports itself both available and connected. The
     * fragment must be attached, since getActivity() supplies the service.
     */
    public boolean verificaConexao() {
        boolean conectado;
        ConnectivityManager conectivtyManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conectivtyManager.getActiveNetworkInfo() != null
                && conectivtyManager.getActiveNetworkInfo().isAvailable()
                && conectivtyManager.getActiveNetworkInfo().isConnected()) {
            conectado = true;
        } else {
            conectado = false;
        }
        return conectado;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final ImageView iv11, iv12, iv13, iv21, iv22, iv23, iv31, iv32, iv33, iv41, iv42, iv51, iv52, iv61, iv62, iv63;
        final ImageView iv71, iv72, iv73, iv74, iv75, iv76, iv77, iv78, iv79;
        // The views are looked up through the activity, not rootView, and are final so that the
        // delayed runnable below can use them.
        iv11 = (ImageView) getActivity().findViewById(R.id.imgOutsideTemp);
        iv12 = (ImageView) getActivity().findViewById(R.id.imgOutsideHumidity);
        iv13 = (ImageView) getActivity().findViewById(R.id.imgAirDensity);
        iv21 = (ImageView) getActivity().findViewById(R.id.imgWindChill);
        iv22 = (ImageView) getActivity().findViewById(R.id.imgDewPoint);
        iv23 = (ImageView) getActivity().findViewById(R.id.imgSolarRad);
        iv31 = (ImageView) getActivity().findViewById(R.id.imgRain);
        iv32 = (ImageView) getActivity().findViewById(R.id.imgMonthlyRain);
        iv33 = (ImageView) getActivity().findViewById(R.id.imgYearlyRain);
        iv41 = (ImageView) getActivity().findViewById(R.id.imgBarometer);
        iv42 = (ImageView) getActivity().findViewById(R.id.imgET);
        iv51 = (ImageView) getActivity().findViewById(R.id.imgWindDirection);
        iv52 = (ImageView) getActivity().findViewById(R.id.imgWindSpeed);
        iv61 = (ImageView) getActivity().findViewById(R.id.imgSoilTemp1);
        iv62 = (ImageView) getActivity().findViewById(R.id.imgSoilTemp2);
        iv63 = (ImageView) getActivity().findViewById(R.id.imgSoilTemp3);

        iv71 = (ImageView) getActivity().findViewById(R.id.imgOutsideTempHistory);
        iv72 = (ImageView) getActivity().findViewById(R.id.imgOutsideHumidityHistory);
        iv73 = (ImageView) getActivity().findViewById(R.id.imgSolarRadHistory);
        iv74 = (ImageView) getActivity().findViewById(R.id.imgSolarEnergyHistory);
        iv75 = (ImageView) getActivity().findViewById(R.id.imgRainHistory);
        iv76 = (ImageView) getActivity().findViewById(R.id.imgRainRateHistory);
        iv77 = (ImageView) getActivity().findViewById(R.id.imgWindSpeedHistory);
        iv78 = (ImageView) getActivity().findViewById(R.id.imgETHistory);
        iv79 = (ImageView) getActivity().findViewById(R.id.imgBarometerHistory);

        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Takes the top activity of the most recent task; get(0) expects getRunningTasks to return
        // at least one entry.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        // Charts are reloaded and paddings changed only when that component name contains
        // MainActivity; otherwise this method does nothing further.
        if (cn.toString().contains("MainActivity")){

            Handler handler = new Handler();
            // The 3 ms delay runs the work as a later message, after the current configuration
            // dispatch has returned.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Reloads so that the new tasks size each image from the rotated screen width.
                    carregaDados();

                    // In landscape, negative top padding in pixels pulls each image up: 20 for
                    // most, 22 for barometer and ET, 30 for the wind pair and 24 for the three
                    // soil images.
                    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        iv11.setPadding(0, -20, 0, 0);
                        iv12.setPadding(0, -20, 0, 0);
                        iv13.setPadding(0, -20, 0, 0);
                        iv21.setPadding(0, -20, 0, 0);
                        iv22.setPadding(0, -20, 0, 0);
                        iv23.setPadding(0, -20, 0, 0);
                        iv31.setPadding(0, -20, 0, 0);
                        iv32.setPadding(0, -20, 0, 0);
                        iv33.setPadding(0, -20, 0, 0);
                        iv41.setPadding(0, -22, 0, 0);
                        iv42.setPadding(0, -22, 0, 0);
                        iv51.setPadding(0, -30, 0, 0);
                        iv52.setPadding(0, -30, 0, 0);
                        iv61.setPadding(0, -24, 0, 0);
                        iv62.setPadding(0, -24, 0, 0);
                        iv63.setPadding(0, -24, 0, 0);

                        iv71.setPadding(0, -20, 0, 0);
                        iv72.setPadding(0, -20, 0, 0);
                        iv73.setPadding(0, -20, 0, 0);
                        iv74.setPadding(0, -20, 0, 0);
                        iv75.setPadding(0, -20, 0, 0);
                        iv76.setPadding(0, -20, 0, 0);
                        iv77.setPadding(0, -20, 0, 0);
                        iv78.setPadding(0, -20, 0, 0);
                        iv79.setPadding(0, -20, 0, 0);

                    } else {
                        // Any other orientation resets every top padding to 0, undoing the
                        // landscape shift.
                        iv11.setPadding(0, 0, 0, 0);
                        iv12.setPadding(0, 0, 0, 0);
                        iv13.setPadding(0, 0, 0, 0);
                        iv21.setPadding(0, 0, 0, 0);
                        iv22.setPadding(0, 0, 0, 0);
                        iv23.setPadding(0, 0, 0, 0);
                        iv31.setPadding(0, 0, 0, 0);
                        iv32.setPadding(0, 0, 0, 0);
                        iv33.setPadding(0, 0, 0, 0);
                        iv41.setPadding(0, 0, 0, 0);
                        iv42.setPadding(0, 0, 0, 0);
                        iv51.setPadding(0, 0, 0, 0);
                        iv52.setPadding(0, 0, 0, 0);
                        iv61.setPadding(0, 0, 0, 0);
                        iv62.setPadding(0, 0, 0, 0);
                        iv63.setPadding(0, 0, 0, 0);

                        iv71.setPadding(0, 0, 0, 0);
                        iv72.setPadding(0, 0, 0, 0);
                        iv73.setPadding(0, 0, 0, 0);
                        iv74.setPadding(0, 0, 0, 0);
                        iv75.setPadding(0, 0, 0, 0);
                        iv76.setPadding(0, 0, 0, 0);
                        iv77.setPadding(0, 0, 0, 0);
                        iv78.setPadding(0, 0, 0, 0);
                        iv79.setPadding(0, 0, 0, 0);

                    }
                }
            }, 3);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Ends the reload loop with the view it fills; onCreateView starts a new one with the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopRepeatingTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the reload loop if it still runs. Without this, queued runs keep calling
        // carregaDados after the fragment is destroyed.
        stopRepeatingTask();
    }

}
