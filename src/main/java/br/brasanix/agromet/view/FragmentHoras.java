/*
 * Builds a list of report buttons from a remote HTML page. onCreateView fills the intro pane and
 * calls carregaDados once. When a network is available, carregaDados starts JsoupAsyncTask, which
 * fetches the page off the UI thread and collects a four-character label from each element id
 * starting with vHoras into arrListaHoras. Back on the UI thread, the task adds one button per
 * label to LayoutHoras, and a tap opens the matching PDF URL through an ACTION_VIEW intent.
 */
package br.brasanix.agromet.view;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import br.brasanix.agromet.R;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentHoras extends Fragment  {

    /**
     * The page whose element ids list the available reports.
     */
    String strUrl = "http://weatherstation.example/online/Horas_Frio.htm";
    View rootView;
    LinearLayout linearLayoutTodo, linearLayoutOffline;
    Document htmlHorasFrio;
    /**
     * Filled on the background thread and read in onPostExecute; it is cleared at the start of
     * each download.
     */
    ArrayList<String> arrListaHoras = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_horas,container,false);

        linearLayoutTodo = (LinearLayout) rootView.findViewById(R.id.LayoutHoras);
        linearLayoutOffline = (LinearLayout) rootView.findViewById(R.id.LayoutOffline);

        WebView webView = (WebView) rootView.findViewById(R.id.webViewHoras);
        Integer fontSizeTexto =  getResources().getInteger(R.integer.FonteTextoWeb);

        webView.loadData(getString(R.string.label_introhoras),"text/html; charset=utf-8", "utf-8");
        webView.getSettings().setDefaultFontSize(fontSizeTexto);

        // Runs once per view creation; this fragment has no periodic reload.
        carregaDados();

        return rootView;

    }

    public void carregaDados(){

        if (verificaConexao()) {

            linearLayoutTodo.setVisibility(View.VISIBLE);
            linearLayoutOffline.setVisibility(View.GONE);

            try {
                // A fresh task each time, since an AsyncTask instance executes only once.
                JsoupAsyncTask jsoupAsyncTask = new JsoupAsyncTask();
                jsoupAsyncTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            linearLayoutTodo.setVisibility(View.GONE);
            linearLayoutOffline.setVisibility(View.VISIBLE);
        }
    }

    private class JsoupAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            arrListaHoras.clear();
            try {
                htmlHorasFrio = Jsoup.connect(strUrl).get();
                // "body *" selects every element under body at any depth, in document order, so
                // the buttons follow page order.
                Elements elements = htmlHorasFrio.select("body *");

                for (Element element : elements){
                    String strId = element.id();
                    if (!strId.equals("")){
                        // A length over 6 lets the prefix check fit. substring(6, 10) further
                        // needs at least 10 characters: id vHorasABCD yields ABCD, and a longer id
                        // is cut to four characters.
                        if (strId.length() > 6) {
                            if (strId.substring(0, 6).equals("vHoras")) {
                                arrListaHoras.add(strId.substring(6, 10));
                            }
                        }
                    }
                }

            } catch (IOException e) {
                // The IOException can only come from the fetch, before the loop, so a failed fetch
                // leaves the cleared list empty and no buttons are added.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The user left the screen before the download ended.
            if (getActivity() == null) {
                return;
            }
            // Looked up in the activity's view tree; new buttons are appended without removing
            // earlier ones.
            LinearLayout layoutHoras = (LinearLayout) getActivity().findViewById(R.id.LayoutHoras);

            for(int i=0; i <= arrListaHoras.size()-1; i++){

                // A final copy, so each click listener keeps its own button's label.
                final String fileLink = arrListaHoras.get(i);

                Button btnRelatorio= new Button(getContext());
                // Ids are the list positions, 0 to size - 1.
                btnRelatorio.setId(i);
                btnRelatorio.setText("Relatório - ano " + arrListaHoras.get(i));
                btnRelatorio.setBackgroundResource(R.drawable.style_button);
                btnRelatorio.setTextAppearance(getContext(), R.style.BotaoRelatorio);
                btnRelatorio.setClickable(true);
                // setTextSize with a plain number uses scaled pixels, and because it comes after
                // setTextAppearance, 12 sp replaces the style's size.
                Integer fontSizeBotao = 12;
                btnRelatorio.setTextSize(fontSizeBotao);

                btnRelatorio.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // perform action on click
                        createLink(fileLink);
                    }
                });

                layoutHoras.addView(btnRelatorio);

            }
        }
        protected void createLink(String arq) {

            // Label ABCD gives a URL ending in horasfrioABCD.pdf; the system picks the app that
            // opens it.
            String url = "http://weatherstation.example/online/reports/horasfrio" + arq + ".pdf";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * True only when an active network exists and reports itself both available and connected;
     * getActivity() must be non-null here.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
