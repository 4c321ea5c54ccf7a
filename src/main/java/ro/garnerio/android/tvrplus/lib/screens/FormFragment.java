/*
 * Base for form screens that place a subclass layout inside a scrolling root and adjust its
 * spacing for phone or tablet. onCreateView builds the ScrollView once. afterActivityCreated then
 * inflates the subclass layout into it, sets side padding, and calls createContent before
 * adjustLayout, which finds the optional title and Facebook button by id. Subclasses post their
 * data through FormRequest, which wraps the network call in the activity's work state and passes
 * the reply to answered on the main thread. Tapping the Facebook button disables it and hands it
 * to the activity to unblock later.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.common.Common;

import ro.garnerio.android.tvrplus.lib.MainActivity;
import ro.garnerio.android.tvrplus.lib.R;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;
import ro.garnerio.android.tvrplus.lib.TVRPlusUtil;

public abstract class FormFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener
{
  private ImageView m_facebookButton; 
    
  protected abstract void createContent();
  protected abstract int getLayoutResource();
  protected abstract String getGAClassName();
   
  @Override
  protected int getRootViewResource()
  {
    // The root is built in code by onCreateView rather than inflated from a layout resource.
    return -1;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The root is reused when the view is recreated, so the ScrollView is built only the first
    // time.
    if (m_rootView == null)
      m_rootView = new ScrollView(inflater.getContext());
    
    return m_rootView;
  }
  
  @Override
  protected void afterActivityCreated()
  {
    super.afterActivityCreated();
    
    s_inflater.inflate(getLayoutResource(), (ViewGroup) m_rootView);
    
    // The sides default to 32 dp, and on tablets adjustLayout may widen this.
    int padding = (int) (32 * TVRPlusGlobal.s_dpScale);
    m_rootView.setPadding(padding, 0, padding, 0);
    
    createContent();
    // adjustLayout runs after inflation and createContent, so findViewById sees the final views; a
    // missing title or button is skipped.
    adjustLayout();
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    
    // The analytics key is sent each time the screen starts, not only on first creation.
    sendGAKey(getGAClassName());
  }
  
  @Override
  boolean loadsDataOnStartup()
  {
    return false;
  }

  void adjustLayout()
  {
    TextView title = ((TextView) findViewById(R.id.title));
    
    if (title != null)
    {
      // Phones keep a quarter of the layout's top margin, and the cast assumes the title sits in a
      // LinearLayout.
      if (TVRPlusGlobal.s_isPhone)
        ((LinearLayout.LayoutParams) title.getLayoutParams()).topMargin /= 4;      
    }
    
    m_facebookButton = (ImageView) findViewById(R.id.facebook_login_button);
    
    if (m_facebookButton != null)
    {
      if (TVRPlusGlobal.s_isPhone)
        ((LinearLayout.LayoutParams) m_facebookButton.getLayoutParams()).topMargin /= 4;
      
      // The button image is replaced by one that changes alpha while pressed.
      m_facebookButton.setImageDrawable(TVRPlusUtil.makeAlphaPressedDrawable(m_facebookButton.getDrawable()));
      m_facebookButton.setOnClickListener(this);
    }
    
    if (!TVRPlusGlobal.s_isPhone)
    {
      int marginSize = (int) (290 * TVRPlusGlobal.s_dpScale);
      
      // Wide margins apply only when the middle column stays wider than one margin, that is width
      // > 3 × margin. With s_dpScale 2 the margin is 580 px: an 1800 px display gives 1800 − 1160
      // = 640 > 580, so the padding becomes 580. At 1600 px the result is 440, the test fails, and
      // the 64 px padding from afterActivityCreated stays.
      if (TVRPlusGlobal.s_displaySize.x - 2 * marginSize > marginSize)
        m_rootView.setPadding(marginSize, 0, marginSize, 0);
    }
  }
  
  /**
   * Posts the form off the main thread; the progress overlay holds the form until answered runs
   * with the server's answer.
   */
  abstract class FormRequest extends AsyncTask<Void, Void, JSONObject>
  {
    private final String m_url;
    private final List<NameValuePair> m_nameValues;
    
    FormRequest(String url, List<NameValuePair> nameValues)
    {
      m_url = url;
      m_nameValues = nameValues;
    }
    
    abstract void answered(JSONObject response);
    
    @Override
    protected void onPreExecute()
    {
      // This runs on the main thread before the request, so the activity shows its busy state
      // while the form is posted.
      m_activity.startWork();
    }
    
    @Override
    protected JSONObject doInBackground(Void... args)
    {
      return Common.directJsonDictWithContentsOfURL(m_url, m_nameValues);
    }
    
    @Override
    protected void onPostExecute(JSONObject response)
    {
      // endWork runs first, so the busy state is cleared before answered acts on the reply.
      m_activity.endWork();
      answered(response);
    }
  }
  
  @Override
  public void onClick(View v)
  {
    if (m_facebookButton != null && v == m_facebookButton)
    {
      MainActivity activity = (MainActivity) getActivity();
      
      activity.setMustSendFacebookTokenToServer(true);
      
      // The button is disabled to stop repeated taps, and the activity keeps the view so it can
      // enable it again.
      v.setEnabled(false);
      activity.setFacebookButtonToUnblock(v);
      activity.executeFacebookOperations();
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // Any touch on a view using this listener hides the keyboard. Returning true consumes the
    // event, so the view does no further handling of it.
    m_activity.dismissKeyboard();
    return true;
  }
}
