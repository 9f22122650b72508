/*
 * Shows an introductory HTML text and, when a network connection is available, downloads a remote
 * HTML page in the background and collects year-month codes from the ids of its elements. It then
 * lists them in an expandable list, grouped by year with the newest year first. Touching a month
 * opens a PDF whose name is built from that month's name and year. The lists arrAnoMes, arrAno and
 * arrAnoSort are shared state: doInBackground fills the first two and onPostExecute sorts and
 * reads them on the UI thread.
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
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import br.brasanix.agromet.R;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragmentResumos extends Fragment {

    View rootView;
    LinearLayout linearLayoutTodo;
    LinearLayout linearLayoutOffline;
    /**
     * Page whose element ids are scanned for summary codes.
     */
    String htmlResumoUrl = "http://reports.example/online/Resumos_Mensais.htm";
    Document htmlResumo;
    /**
     * Six-character year-month codes such as "201404", one per matching element in page order,
     * with duplicates kept.
     */
    ArrayList<String> arrAnoMes = new ArrayList<>();
    /**
     * Distinct four-character years in order of first appearance until onPostExecute sorts them
     * newest first; this order becomes the list's group order.
     */
    ArrayList<String> arrAno = new ArrayList<>();
    /**
     * Integer copy of arrAno, rebuilt on each post-execute and used to walk the years.
     */
    ArrayList<Integer> arrAnoSort = new ArrayList<>();
    ExpandableListView expandableListView;
    ExpandableListAdapter expandableListAdapter;


    public FragmentResumos() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both layouts must be looked up before carregaDados runs, because it toggles their
        // visibility.
        rootView = inflater.inflate(R.layout.fragment_resumos, container, false);
        linearLayoutTodo = (LinearLayout) rootView.findViewById(R.id.LayoutResumos);
        linearLayoutOffline = (LinearLayout) rootView.findViewById(R.id.LayoutOffline);

        WebView webView = (WebView) rootView.findViewById(R.id.webViewResumos);
        Integer fontSize = getResources().getInteger(R.integer.FonteTextoWeb);
        webView.loadData(getString(R.string.label_introresumos), "text/html; charset=utf-8", "utf-8");
        webView.getSettings().setDefaultFontSize(fontSize);

        // Runs on every view creation, so each new view triggers a fresh download.
        carregaDados();

        return rootView;
    }

    /**
     * With a connection, shows the content layout and starts the download; without one, shows only
     * the offline layout.
     */
    public void carregaDados() {
        if (verificaConexao()) {
            linearLayoutTodo.setVisibility(View.VISIBLE);
            linearLayoutOffline.setVisibility(View.GONE);
            try {
                // A new task is created on each call because an AsyncTask instance can be executed
                // only once.
                JsoupAsyncTask jsoupAsyncTask = new JsoupAsyncTask();
                jsoupAsyncTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            linearLayoutTodo.setVisibility(View.GONE);
            linearLayoutOffline.setVisibility(View.VISIBLE);
        }
    }

    public boolean verificaConexao() {
        // getActivity() must be non-null here; onCreateView calls this while the fragment is
        // attached.
        ConnectivityManager conectivtyManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; otherwise the network must be both available
        // and connected.
        return conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isAvailable() && conectivtyManager.getActiveNetworkInfo().isConnected();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class JsoupAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared first so that a reload does not repeat the entries of an earlier run.
            arrAnoMes.clear();
            arrAno.clear();
            try {
                htmlResumo = Jsoup.connect(htmlResumoUrl).get();

                Elements elements = htmlResumo.select("body *");
                for (Element element : elements) {
                    String tagId = element.id();
                    // An id must hold the seven-character prefix plus the year and month; for
                    // "vResumo201404", characters 7 to 13 give "201404" and characters 7 to 11
                    // give the year "2014".
                    if (!tagId.equals("") && tagId.length() > 6) {
                        if (tagId.substring(0, 7).equals("vResumo")) {
                            arrAnoMes.add(tagId.substring(7, 13));
                            if (!arrAno.contains(tagId.substring(7, 11))) {
                                arrAno.add(tagId.substring(7, 11));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // On a network failure the lists stay empty, so onPostExecute finds no months and
                // leaves the list untouched.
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
            // Maps each year string, in the same form as the arrAno entries, to its month names in
            // page order.
            final HashMap<String, List<String>> expandableListDetail = new HashMap<String, List<String>>();
            arrAnoSort.clear();
            for (String temp : arrAno) {
                arrAnoSort.add(Integer.valueOf(temp));
            }
            // Years are compared as integers and ordered newest first, e.g. 2013, 2015, 2014
            // become 2015, 2014, 2013. arrAno, which the adapter shows, takes the same order.
            Collections.sort(arrAnoSort, Collections.<Integer>reverseOrder());
            Collections.sort(arrAno, Collections.<String>reverseOrder());
            // For each year, newest first, every code in arrAnoMes with a matching year prefix
            // adds one month name.
            for (int j = 0; j < arrAnoSort.size(); j++) {
                ArrayList<String> arrMes = new ArrayList<>();
                String strAno = String.valueOf(arrAnoSort.get(j));
                String strMesExtenso = "";
                for (int k = 0; k <= arrAnoMes.size() - 1; k++) {
                    String strNovoAno = arrAnoMes.get(k).substring(0, 4);
                    if (strAno.equals(strNovoAno)) {
                        // Characters 4 to 6 of a code are the month, for example "04" in "201404"
                        // becomes "Abril".
                        switch (arrAnoMes.get(k).substring(4, 6)) {    // Saida deve ficar por exemplo 201404 onde (04 representa a posicao 5 e 6) abril
                            case "01":
                                strMesExtenso = "Janeiro";
                                break;
                            case "02":
                                strMesExtenso = "Fevereiro";
                                break;
                            case "03":
                                strMesExtenso = "Março";
                                break;
                            case "04":
                                strMesExtenso = "Abril";
                                break;
                            case "05":
                                strMesExtenso = "Maio";
                                break;
                            case "06":
                                strMesExtenso = "Junho";
                                break;
                            case "07":
                                strMesExtenso = "Julho";
                                break;
                            case "08":
                                strMesExtenso = "Agosto";
                                break;
                            case "09":
                                strMesExtenso = "Setembro";
                                break;
                            case "10":
                                strMesExtenso = "Outubro";
                                break;
                            case "11":
                                strMesExtenso = "Novembro";
                                break;
                            case "12":
                                strMesExtenso = "Dezembro";
                                break;
                            default:
                                break;
                        }
                        arrMes.add(strMesExtenso);
                        // The same arrMes list is stored again on each match, so the map entry
                        // grows with the list.
                        expandableListDetail.put(strAno, arrMes);

                        expandableListView = (ExpandableListView) getActivity().findViewById(R.id.expandableListView);
                        // The adapter takes arrAno as its group order, so a group position indexes
                        // arrAno directly; this only lines up with the map because both lists were
                        // sorted newest first.
                        expandableListAdapter = new CustomExpandableListAdapter(getContext(), arrAno, expandableListDetail);
                        expandableListView.setAdapter(expandableListAdapter);
                        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                            @Override
                            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                String linkPDF = "";
                                // The PDF name is the lowercased month without accents followed by
                                // the year, for example "Março" under "2014" gives "marco2014".
                                linkPDF = removeAcentos(expandableListDetail.get(arrAno.get(groupPosition)).get(childPosition).toLowerCase());
                                linkPDF += arrAno.get(groupPosition);
                                createLink(linkPDF);
                                // Returning false tells the list that the click was not consumed.
                                return false;
                            }
                        });
                    }
                }
            }
        }

        /**
         * NFD splits an accented letter into its base letter plus a combining mark, and the regex
         * then strips every non-ASCII character, so "março" becomes "marco"; null is returned as
         * given.
         */
        public String removeAcentos(String string){
            if (string != null) {
                String str = Normalizer.normalize(string, Normalizer.Form.NFD);
                str = str.replaceAll("[^\\p{ASCII}]", "");
                return str;
            }
            return string;
        }

        protected void createLink(String arq) {
            // The name from onChildClick gets ".pdf" appended under the reports path.
            String url = "http://reports.example/online/reports/" + arq + ".pdf";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // Hands the URL to whatever app handles ACTION_VIEW for it, such as a browser or PDF
            // viewer.
            startActivity(i);
        }
    }
}
