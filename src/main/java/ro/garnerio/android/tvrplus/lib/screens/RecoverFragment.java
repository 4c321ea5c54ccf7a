/*
 * Shows a password-recovery form with one email field, and posts that email to the recovery URL
 * when the send button is clicked. If the response has success set to true, it logs a succeeded
 * analytics event, shows the server's feedback, hides the keyboard and navigates back. Any other
 * outcome, including a null response, logs a failed event and shows the feedback under a failure
 * title, leaving the form open for another try.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ro.garnerio.android.tvrplus.lib.R;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;

public class RecoverFragment extends FormFragment implements View.OnClickListener
{
        
    private EditText m_emailInput;
    
    private View m_sendButton;
    
    @Override
    protected int getLayoutResource()
    {
        return R.layout.screen_recover_password;
    }

    @Override
    protected void createContent()
    {
        m_emailInput = (EditText)findViewById(R.id.email_input);
        m_sendButton = findViewById(R.id.send_button);
        m_sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // The base onClick runs for every click before the send-button check, so the form base
        // class sees clicks on any view.
        super.onClick(v);
        
        if (v == m_sendButton)
        {
            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
            nvp.add(new BasicNameValuePair("email", m_emailInput.getText().toString()));
            
            new FormRequest(TVRPlusGlobal.s_userRecoveryUrl, nvp)
            {
                @Override
                void answered(JSONObject response)
                {
                    // optBoolean returns false when "success" is missing or not a boolean, so such
                    // a response takes the failure branch.
                    if (response != null && response.optBoolean("success"))
                    {                
                        TVRPlusGlobal.sendGAEvent(m_activity, "Recover", "submit", "succeeded", 0L, "");
                        m_activity.showRequestFeedbackAlert(response, "Recuperare parola");
                        m_activity.dismissKeyboard();
                        m_activity.goBack();
                    }
                    else
                    {                
                        TVRPlusGlobal.sendGAEvent(m_activity, "Recover", "submit", "failed", 0L, "");
                        m_activity.showRequestFeedbackAlert(response, "Recuperare esuata");
                    }
                }
            }.execute();
        }        
    }
    
    @Override
    protected String getGAClassName()
    {
        return "RecoverScreen";
    }
}
