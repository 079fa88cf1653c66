package com.lorrinor.fragments.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.lorrinor.R;

/**
 * The webview destination: a WebView filling the screen that loads the link given as "Url".
 */
public class WebViewFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_webview, container, false);
        ((WebView) view.findViewById(R.id.webview)).loadUrl(getArguments().getString("Url"));
        return view;
    }
}
