package com.ralrinix.fps.help;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrinix.fps.R;
import com.ralrinix.fps.custom.TouchWebView;
import com.ralrinix.fps.utils.BaseActivity;
import com.ralrinix.fps.utils.BaseFragment;
import com.ralrinix.fps.utils.FpsUtils;
import com.ralrinix.fps.utils.PreferencesUtils;

/**
 * A fragment that displays a help content (terms and etc).
 *
 */
public class HelpFragment extends BaseFragment {

    /** A reference to the WebView. */
    private TouchWebView webView;

    /** The type of help content to display. */
    private int type = 0;

    /**
     * @return A new instance of this fragment.
     */
    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onActivityCreated(
     *      android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialize view
        onFragmentReady();

        // Fully transparent, so whatever lies behind the WebView shows until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT);
        String url;
        // The type must be set through setType before this runs. The default 0 and any value not
        // listed fall through to the terms-and-conditions path.
        switch (type) {
            // privacy policy
            case 4:
                url = PreferencesUtils.getString(getContext(), "TERM_PRIVACY_LINK", "https://www.bank.example/tch/main/internet-privacy-policy.jsp");
                break;

            // security tips
            case 6:
                // The path part comes from a string resource, so it can differ per locale.
                url = "https://fps.bank.example/" + getString(R.string.help_security_tips_link);
                break;

            default:
                url = PreferencesUtils.getString(getContext(), "TERM_CONDITION_PATH", "https://www.bank.example/tch/main/internet-privacy-policy.jsp");
                break;
        }

        // When there is no network, nothing is loaded and the WebView stays empty. The cast
        // assumes the host is a BaseActivity.
        if (FpsUtils.isNetworkAvailable(getActivity())) {
            webView.loadUrl(url);
        } else {
            ((BaseActivity) getActivity()).showNoNetworkDialog(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_webview,
                container, false);
    }

    /**
     * Only takes effect if called before onActivityCreated, which reads it once.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        // Needs getView(), so this must run after onCreateView.
        webView = getView().findViewById(R.id.webView);
    }

}
