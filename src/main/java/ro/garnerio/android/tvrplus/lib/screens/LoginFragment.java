/*
 * Login screen form that reads email, password and a "remember me" flag and passes them to the
 * activity's login. It also opens the password-recovery and registration views with their global
 * URLs. createContent wires the views, and onClick dispatches by comparing the clicked view with
 * the stored buttons.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import ro.garnerio.android.tvrplus.lib.R;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;

public class LoginFragment extends FormFragment implements View.OnClickListener {
    
    private View m_loginButton, m_registerButton, m_recoverButton;
    private EditText m_emailField, m_passField;
    private CheckBox m_rememberCheck;
    
    @Override
    protected int getLayoutResource() {
        return R.layout.screen_login;
    }

    @Override
    public void createContent() {
        // authentication buttons
        m_recoverButton = findViewById(R.id.recover_button);
        m_recoverButton.setOnClickListener(this);
        
        m_registerButton = findViewById(R.id.register_button);
        m_registerButton.setOnClickListener(this);
        
        if(TVRPlusGlobal.s_isPhone) {
            // On phones, the recover and register buttons are half their layout height.
            m_recoverButton.getLayoutParams().height /= 2;
            m_registerButton.getLayoutParams().height /= 2;
        }
        
        m_loginButton = findViewById(R.id.login_button);
        m_loginButton.setOnClickListener(this);
        
        m_emailField = (EditText) findViewById(R.id.email_input);
        m_passField = (EditText) findViewById(R.id.password_input);
        m_rememberCheck = (CheckBox) findViewById(R.id.remember_me);
    }

    public void onClick(View v) {
        // The base class handles the click first. Then it is matched by view identity, and a click
        // on any other view does nothing more here.
        super.onClick(v);
        if(v == m_recoverButton) {
            m_activity.openNextView(VIEWTYPE_RECOVER_PASSWORD, TVRPlusGlobal.s_userRecoveryUrl);
        } else if(v == m_registerButton) {
            m_activity.openNextView(VIEWTYPE_REGISTER, TVRPlusGlobal.s_registerUrl);
        } else if(v == m_loginButton) {
            // The raw field text is passed as is: no trimming or empty check is done here.
            String email = m_emailField.getText().toString();
            String pass = m_passField.getText().toString();
            boolean remember = m_rememberCheck.isChecked();
            m_activity.login(email, pass, remember);
        }
    }

    protected String getGAClassName() {
        return "LoginScreen";
    }
}
