/*
 * Shows a change-password form and submits it. createContent binds the three inputs and the
 * button, and a click on that button posts the old, new and repeated passwords as form fields to
 * TVRPlusGlobal.s_changePasswordUrl through a FormRequest. A reply whose "success" is true is
 * logged, the new password is saved to preferences, feedback is shown and the app returns home.
 * Any other reply, null included, is logged as failed and only shown as feedback. createContent
 * must run before any click, since onClick compares the clicked view with the bound button.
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

public class ChangePasswordFragment extends FormFragment implements View.OnClickListener
{
	private EditText 	m_oldPasswordInput;
	private EditText 	m_newPasswordInput;
	private EditText 	m_confirmPasswordInput;
	private View 		m_changePasswordButton;

	@Override
	protected int getLayoutResource() {
		return R.layout.screen_change_password;
	}


	@Override
	protected void createContent() {
		m_oldPasswordInput = (EditText)findViewById(R.id.old_password_input);
		m_newPasswordInput = (EditText)findViewById(R.id.new_password_input);
		m_confirmPasswordInput = (EditText)findViewById(R.id.confirm_password_input);
		
		m_changePasswordButton = findViewById(R.id.change_password_button);
		m_changePasswordButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The base FormFragment handler runs first for every click; only the button bound in
		// createContent goes on to build a request.
		super.onClick(v);
		if (v == m_changePasswordButton)
		{
			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("password", m_oldPasswordInput.getText().toString()));
			final String newPassword = m_newPasswordInput.getText().toString();
			nvp.add(new BasicNameValuePair("new_password", newPassword));
			nvp.add(new BasicNameValuePair("repeatPass", m_confirmPasswordInput.getText().toString()));
			
			new FormRequest(TVRPlusGlobal.s_changePasswordUrl, nvp) {
				@Override
				void answered(JSONObject response) {
					// A null response, a missing "success" key or a false value all take the
					// failure branch, which leaves the stored password unchanged.
					if (response != null && response.optBoolean("success")) {
						TVRPlusGlobal.sendGAEvent(m_activity, "ChangePassword", "submit", "succeeded", 0L, "");
						// The stored password changes only after the server reports success, to the one
						// sent.
						TVRPlusGlobal.getInstance().m_pass = newPassword;
						TVRPlusGlobal.getInstance().writePreferences(m_activity);
						m_activity.showRequestFeedbackAlert(response, "Schimbare de parola");
						m_activity.goBackToHomeScreen();
					}
					else
					{
						TVRPlusGlobal.sendGAEvent(m_activity, "ChangePassword", "submit", "failed", 0L, "");
						m_activity.showRequestFeedbackAlert(response, "Schimbare de parola esuata");
					}
				}
			}.execute();
		}
	}

	@Override
	protected String getGAClassName()
	{
		return "ChangePasswordScreen";
	}
}
