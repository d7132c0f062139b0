package com.sylarix.lib;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * A web page shown in a WebView over the current activity's content. The close button or the
 * back key removes it.
 */
public class WebFragment extends Fragment
{
    private static final String TAG = "WebFragment";
    private static final String ARG_URL = "url";

    /**
     * Must run on the UI thread. Ignored when there is no usable activity.
     */
    public static void Show(final String url)
    {
        Activity activity = Sylarix.getActivity();
        if (!ActivityTools.isUsableActivity(activity)) {
            Log.e(TAG, "No activity to show " + url);
            return;
        }

        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        // On the back stack, so the activity's back key closes the page.
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, TAG)
                .addToBackStack(TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.WHITE);
        // Touches stay on the page and do not reach the game below.
        layout.setClickable(true);

        WebView webView = new WebView(activity);
        // Links open in this view instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString(ARG_URL));
        layout.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button close = new Button(activity);
        close.setText("\u00D7");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack(TAG, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
        layout.addView(close, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return layout;
    }
}
