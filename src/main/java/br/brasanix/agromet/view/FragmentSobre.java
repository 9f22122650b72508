package br.brasanix.agromet.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.brasanix.agromet.R;

public class FragmentSobre extends Fragment {

    public FragmentSobre() {
    }

    /**
     * Esta classe é responsável por receber a String com o html do texto a ser exibido na fragment e
     * atribui-lo ao objeto WebView no XML.
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sobre, container, false);

        WebView webView = (WebView) rootView.findViewById(R.id.webViewSobre);
        // The default font size comes from the FonteTextoWeb integer resource, the same one
        // FragmentResumos uses, so both pages show their HTML text at one size.
        Integer fontSize = getResources().getInteger(R.integer.FonteTextoWeb);
        webView.loadData(getString(R.string.label_sobre), "text/html; charset=utf-8", "utf-8");
        webView.getSettings().setDefaultFontSize(fontSize);

        return rootView;
    }
}
