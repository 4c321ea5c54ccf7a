/*
 * Shows an HTML snippet from the loaded data in a WebView built in code instead of from a layout
 * resource.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;

public class WebInfoFragment extends BaseFragment
{
    @Override
    protected int getRootViewResource() {
        // -1 stands for no layout resource, because onCreateView builds the root view itself.
        return -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The WebView is created once and reused when the view is recreated.
        if(m_rootView==null) {
            m_rootView=new WebView(getActivity());
        }
        return m_rootView;
    }

    @Override
    public void afterActivityCreated()
    {
        super.afterActivityCreated();
    }

    @Override
    protected void dataLoaded(JSONObject data) {
        // The "text" field is loaded as UTF-8 HTML with no base URL.
        super.dataLoaded(data);

        ((WebView)m_rootView).loadDataWithBaseURL(null, data.optString("text"), "text/html", "utf-8", null);
    }
}
