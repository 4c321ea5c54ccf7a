/*
 * Shows a registration form and posts its email, password, repeated password and terms-acceptance
 * fields to the register URL when the register button is clicked. If the JSON response has success
 * set to true, it logs a succeeded analytics event, shows the server's feedback, hides the
 * keyboard and navigates back. Any other answer, including null, logs a failed event and shows the
 * feedback under a failure title, keeping the form on screen. The views are looked up in
 * createContent, so a click can only arrive after they are set.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ro.garnerio.android.tvrplus.lib.R;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;

public class RegisterFragment extends FormFragment implements View.OnClickListener
{
        
    private EditText m_emailInput;
    private EditText m_passwordInput;
    private EditText m_passwordConfirmInput;
    
    private CheckBox m_acceptTermsBox;
    
    private View m_registerButton;
    
    @Override
    protected int getLayoutResource()
    {
        return R.layout.screen_register;
    }

    @Override
    protected void createContent()
    {
        m_emailInput = (EditText)findViewById(R.id.email_input);
        m_passwordInput = (EditText)findViewById(R.id.password_input);
        m_passwordConfirmInput = (EditText)findViewById(R.id.password_confirm_input);
        
        m_acceptTermsBox = (CheckBox)findViewById(R.id.accept_terms);
        
        m_registerButton = findViewById(R.id.register_button);
        m_registerButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // The base onClick runs for every click first, and only a click on the register button
        // builds a request.
        super.onClick(v);
        
        if (v == m_registerButton)
        {
            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
            nvp.add(new BasicNameValuePair("email", m_emailInput.getText().toString()));
            nvp.add(new BasicNameValuePair("password", m_passwordInput.getText().toString()));
            // Both passwords are sent exactly as typed; nothing here compares them before posting.
            nvp.add(new BasicNameValuePair("repeatPass", m_passwordConfirmInput.getText().toString()));
            // The checkbox becomes the string "1" when checked and "0" otherwise, since the form
            // parameters are all strings.
            nvp.add(new BasicNameValuePair("terms", m_acceptTermsBox.isChecked() ? "1" : "0"));
            
            new FormRequest(TVRPlusGlobal.s_registerUrl, nvp)
            {
                @Override
                void answered(JSONObject response)
                {
                    // A null response or one whose "success" is missing, false or not a boolean
                    // all count as failure here.
                    if (response != null && response.optBoolean("success"))
                    {                
                        TVRPlusGlobal.sendGAEvent(m_activity, "Register", "submit", "succeeded", 0L, "");
                        m_activity.showRequestFeedbackAlert(response, "Inregistrare");
                        m_activity.dismissKeyboard();
                        m_activity.goBack();
                    }
                    else
                    {               
                        TVRPlusGlobal.sendGAEvent(m_activity, "Register", "submit", "failed", 0L, "");
                        m_activity.showRequestFeedbackAlert(response, "Inregistrare esuata");
                    }
                }
            }.execute();
        }        
    }

    @Override
    protected String getGAClassName()
    {
        return "RegisterScreen";
    }
}
