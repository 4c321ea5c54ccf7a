/*
 * Shows an update screen with a message and a button, both filled from shared global values, using
 * scaled padding and text size. Tapping the button logs an analytics event and opens the update
 * URL with a view intent. If no app can handle that intent, an error dialog offers a reload that
 * recreates this activity.
 */
package ro.garnerio.android.tvrplus.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ro.garnerio.android.commonlibrary.translations.Tr;

public class UpdateActivity extends Activity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);

		TVRPlusGlobal.setupActionBar(this, false);
		
		// Horizontal padding scales with the width multiplier and is tripled on tablets. Vertical
		// padding scales with height: a height multiplier of 1.5 gives 75px on top and 150px at
		// the bottom.
		int padding = (int) (25 * TVRPlusGlobal.s_widthMultiplier);
		int paddingV = (int) (50 * TVRPlusGlobal.s_heightMultiplier);
		if (TVRPlusGlobal.s_isTablet)
			padding *= 3;
		
		TextView message = (TextView) findViewById(R.id.update_message);
		message.setText(TVRPlusGlobal.s_updateMessage);
		// Pixel units make the size exactly 32 times the height multiplier, e.g. 48px at 1.5,
		// regardless of the user's font scale.
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (32*TVRPlusGlobal.s_heightMultiplier));
		message.setPadding(padding, paddingV, padding, paddingV*2);
		
		Button openButton = (Button) findViewById(R.id.update_button);
		openButton.setText(Tr.UPDATE_BUTTON.get());
		openButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		TVRPlusGlobal.sendGAEvent(getApplicationContext(), "UpdateScreen", "update clicked", "", 0L, "");
		
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TVRPlusGlobal.s_updateUrl)));
		}
		catch(ActivityNotFoundException e)
		{
			Log.e("Update", "The device is not capable to do this update: " + e.getMessage());
			TVRPlusGlobal.sendGAEvent(this, "CommFailureDialog", "shown", "", 0L, "");
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(getResources().getString(R.string.title_error))
        		.setMessage(getResources().getString(R.string.message_comm_failure))
        		.setNeutralButton(getResources().getString(R.string.button_reload),
        			new DialogInterface.OnClickListener()
        		{
        			@Override
        			public void onClick(DialogInterface dialog, int which)
        			{
        				dialog.dismiss();
        				// Recreating the activity rebuilds the screen so the button can be tried
        				// again.
        				recreate();
        			}
        		})
        		.show();
		}
	}
}
