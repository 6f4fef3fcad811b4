/*
 * Shows a settings screen whose single row, when tapped, opens the system screen for granting
 * notification-listener access; the host activity must be a HomeActivity because onCreateView
 * casts it.
 */
package com.welberel.wellfit.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welberel.wellfit.HomeActivity;
import com.welberel.wellfit.R;

public class EmailNotifySettingFragment extends Fragment implements View.OnClickListener{
	final String TAG = "Welberel/EmailNotifySettingFragment";
	private LinearLayout toNotifySetting;
	private HomeActivity mBaseActivity;
	

    public EmailNotifySettingFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		// Throws ClassCastException if the fragment is attached to any activity other than
		// HomeActivity.
		mBaseActivity = (HomeActivity) getActivity();
		return initViews(inflater.inflate(R.layout.fragment_email_notify_setting, container, false));
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	private View initViews(View view) {
		toNotifySetting = (LinearLayout) view.findViewById(R.id.goto_notify_setting);
		toNotifySetting.setOnClickListener(this);

		return view;
	}
	
	@Override
	public void onClick(View v) {
		// Only the settings row has this fragment as its listener, so other views never reach the
		// branch.
		if(v == toNotifySetting){
			Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			startActivity(intent);
		}
		
	}

}
