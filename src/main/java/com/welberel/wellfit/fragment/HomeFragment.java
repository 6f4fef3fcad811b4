/*
 * Runs the home screen: cached and live weather, a summary of the preferred bike's last ride, and
 * a Go button that readies the service and cycle computer and then opens the riding view.
 * onCreateView builds the data holders, gets a starting location from HomeActivity while
 * registering this fragment for updates, and inflates the views; initViews shows cached weather
 * and starts a fetch. Fetch results go through onSuccess into WeatherDataHolder and back to
 * updateWeather, and each new location triggers another fetch. onResume reloads the preferred bike
 * and redraws the ride summary, and onPause stops location updates.
 */
package com.welberel.wellfit.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welberel.wellfit.CycleSettingActivity;
import com.welberel.wellfit.HomeActivity;
import com.welberel.wellfit.R;
import com.welberel.wellfit.RidingViewActivity;
import com.welberel.wellfit.WellfitService;
import com.welberel.wellfit.asynctask.WeatherAsyncTask;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.dataholder.WeatherDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.entity.UserProfile;
import com.welberel.wellfit.entity.Weather;
import com.welberel.wellfit.handler.CycleBitmapHandler;
import com.welberel.wellfit.util.DateUtil;
import com.welberel.wellfit.util.MusicControl;
import com.welberel.wellfit.util.SharedPreferencesUtil;
import com.welberel.wellfit.util.ToastUtil;
import com.welberel.wellfit.util.Tools;
import com.welberel.wellfit.util.TypeFaceUtil;
import com.welberel.wellfit.util.UnitLimitConvertUtil;
import com.welberel.wellfit.view.ShapeImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class HomeFragment extends Fragment implements WeatherAsyncTask.AsyncTaskResultListener, View.OnClickListener, LocationListener {
	final String TAG = "Welberel/HomeFragment";
	private ShapeImageView mImageViewMyBike;
	private ImageView mImageViewWeather;
	private TextView mTextViewTemperatureUnit, mTextViewCity, mTextViewTemperature, mTextViewBikeName, mTextViewRidingTime, 
					 mTextViewDistance, mTextViewRecord;
	private Button mButtonGo;
	private HomeActivity mBaseActivity;
	private WeatherDataHolder mWeatherDataHolder;
	private CycleSettingDataHolder mCycleSettingDataHolder;
	private Bike mBike;
	private Location mLocation;
	private UserProfileSettingDataHolder mUserProfileSettingDataHolder; 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		mWeatherDataHolder = new WeatherDataHolder(getActivity());
		mCycleSettingDataHolder = new CycleSettingDataHolder(getActivity());
		mBaseActivity = (HomeActivity) getActivity();
		// The returned Location may be null, and no weather fetch starts until one is known here
		// or arrives through onLocationChanged.
		mLocation = mBaseActivity.initLocationManager(this);
		mUserProfileSettingDataHolder = new UserProfileSettingDataHolder(getActivity());
		return initViews(inflater.inflate(R.layout.fragment_home, container, false));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mBaseActivity != null && mBaseActivity.mLocationManager != null) {
			mBaseActivity.locationServiceInitial();
		}
		mBaseActivity.startDownloadHistoryService();
		// The bike is read again on every resume so edits made in CycleSettingActivity show up,
		// and it must be set before the update calls below because all of them read mBike.
		mBike = mCycleSettingDataHolder.getPreferredBike();
		updateStartRidingTime();
		updateDistance();
		updateRidingTime();
		updateBikeInfo();
		updateWeather();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mBaseActivity != null && mBaseActivity.mLocationManager != null) {
			mBaseActivity.mLocationManager.removeUpdates(this);
		}
	}
	
	private View initViews(View view) {
		mImageViewMyBike = (ShapeImageView) view.findViewById(R.id.imageView_my_bike);
		mImageViewWeather = (ImageView) view.findViewById(R.id.imageView_waether);
		mTextViewTemperatureUnit = (TextView) view.findViewById(R.id.textView_temperature_unit);
		// The unit label is set here for first display and again in updateWeather once weather has
		// been fetched.
		if(mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL)
			mTextViewTemperatureUnit.setText("℉");
		else
			mTextViewTemperatureUnit.setText("℃");
		mTextViewTemperatureUnit.setTypeface(TypeFaceUtil.getTypeface2(getActivity()));
		mTextViewCity = (TextView) view.findViewById(R.id.textView_city);
		mTextViewCity.setTypeface(TypeFaceUtil.getTypeface1(getActivity()));
		mTextViewTemperature = (TextView) view.findViewById(R.id.textView_temperature);
		mTextViewTemperature.setTypeface(TypeFaceUtil.getTypeface4(getActivity()));
		((TextView) view.findViewById(R.id.textView_riding_time_label)).setTypeface(TypeFaceUtil.getTypeface1(getActivity())); 
		((TextView) view.findViewById(R.id.textView_distance_label)).setTypeface(TypeFaceUtil.getTypeface1(getActivity())); 
		((TextView) view.findViewById(R.id.textView_record_label)).setTypeface(TypeFaceUtil.getTypeface1(getActivity()));
		mTextViewBikeName = (TextView) view.findViewById(R.id.textView_bike_name);
		mTextViewBikeName.setTypeface(TypeFaceUtil.getTypeface3(getActivity()));
		mTextViewRidingTime = (TextView) view.findViewById(R.id.textView_riding_time);
		mTextViewRidingTime.setTypeface(TypeFaceUtil.getTypeface3(getActivity()));
		mTextViewDistance = (TextView) view.findViewById(R.id.textView_distance);
		mTextViewDistance.setTypeface(TypeFaceUtil.getTypeface3(getActivity()));
		mTextViewRecord = (TextView) view.findViewById(R.id.textView_record);
		mTextViewRecord.setTypeface(TypeFaceUtil.getTypeface3(getActivity()));
		mButtonGo = (Button) view.findViewById(R.id.button_go);
		mButtonGo.setTypeface(TypeFaceUtil.getTypeface3(getActivity()));
		mButtonGo.setOnClickListener(this);
		// The cached weather is drawn first so the screen shows something while the network fetch
		// runs.
		updateWeather();
		startWeatherAsyncTask();
		
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == mButtonGo) {
			// With no preferred bike the ride cannot start, so the user is told, the calling
			// thread pauses 200 ms, and the bike settings screen opens instead.
			if(mBike == null){
				ToastUtil.show(mBaseActivity, getString(R.string.enter_bike_tip), true, false);
				try {
					Thread.sleep(200);  
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				mBaseActivity.startActivity(new Intent(mBaseActivity, CycleSettingActivity.class));
				return;
			}
			//reset riding time, speed, dis
			if(WellfitService.mBleCycleComputerHandler.isConnected()){
				//update zero
				byte[] zero = mBaseActivity.getWellfitService().getSensorData().toD4(false);
				mBaseActivity.getWellfitService().send(zero);
				try {
					Thread.sleep(200); 
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				mBaseActivity.getWellfitService().requestToResetRidingData();
				mBaseActivity.getWellfitService().requestToResetRidingData();	 
			}

			MusicControl.getPlayerState();
			
			//set bike and user info 
			UserProfile userProfile = mUserProfileSettingDataHolder.getUserProfile(mBike);
			mBaseActivity.getWellfitService().setBikeAndUserProfile(mBike, userProfile);
			if(userProfile != null && WellfitService.mBleCycleComputerHandler.isConnected()) {
				mBaseActivity.getWellfitService().send(userProfile.toD0());
				Tools.d0AndD1Delay();
				mBaseActivity.getWellfitService().send(userProfile.toD1());
			}
			
			//set riding mode 
			mBaseActivity.getWellfitService().reset();
			if(WellfitService.mBleCycleComputerHandler.isConnected()){
				try {
					Thread.sleep(200); 
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				mBaseActivity.getWellfitService().changeToRidingMode();
			}
			if(WellfitService.mBleCycleComputerHandler.isConnected()){
				try {
					Thread.sleep(200); 
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			
			}
			// History download is stopped and the Go flag set on the service before the riding
			// screen opens.
			mBaseActivity.stopDownloadHistoryService();
			mBaseActivity.getWellfitService().setGoClick(true);
			mBaseActivity.startActivity(new Intent(mBaseActivity, RidingViewActivity.class));
		}
	}
	
	private void startWeatherAsyncTask() {
	    // Weather results and location updates can arrive after the fragment is detached, when
	    // getActivity() would be null.
	    if(!isAdded())
	      return;
		if(mLocation != null) {
    		WeatherAsyncTask weatherAsyncTask = new WeatherAsyncTask(mLocation.getLongitude(), mLocation.getLatitude(), getActivity());
    		weatherAsyncTask.setAsyncTaskResultListener(this);
    		weatherAsyncTask.execute();
    	}
	}
	
	private void updateWeather(){
		// View updates are posted to the UI thread, so callers on any thread can use this method.
		final Weather weather = mWeatherDataHolder.load();
		if(getActivity() == null)
	     return;
		getActivity().runOnUiThread(new Runnable() {
    		  @Override
    		  public void run() {
    		    try {
    		    	mImageViewWeather.setImageAlpha(255);
    		    	mTextViewTemperatureUnit.setVisibility(View.VISIBLE);
    		    	long last_weather_time = SharedPreferencesUtil.getLong(getActivity(), WeatherDataHolder.KEY_LAST_WEATHER_TIME, 0);
    				// A stored time of 0 means weather was never saved, and both that case and a
    				// missing location show placeholders with the icon fully transparent.
    				if(last_weather_time == 0){
    					mTextViewCity.setText("");
    					mTextViewTemperature.setText("--");
    					mImageViewWeather.setImageAlpha(0);
    				}else if(mLocation == null){
    					mTextViewCity.setText("");
    					mTextViewTemperature.setText("--");
    					mImageViewWeather.setImageAlpha(0);
    		    	}else if(mLocation != null) {
    					mTextViewCity.setText(weather.getCity());
    					mImageViewWeather.setImageAlpha(255);
    					if(mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
        					mTextViewTemperatureUnit.setText("℉");
        					// Celsius to Fahrenheit, for example 25 * 9 / 5 + 32 = 77.
        					mTextViewTemperature.setText(String.valueOf(weather.getTemperature()*9/5+32));
        				} else {
        					mTextViewTemperatureUnit.setText("℃");
        					mTextViewTemperature.setText(String.valueOf(weather.getTemperature()));
        				}
    					mImageViewWeather.setImageResource(weather.getIconId());
    				}
    				// TextView only runs marquee scrolling while it is selected, so long city
    				// names can scroll.
    				mTextViewCity.setSelected(true);
    		    } catch (Exception e) {
    		      e.printStackTrace();
    		    }
    		  }
    		});
	}
	
	@Override
	public void onSuccess(Weather result) {
		// Returns early if the fragment is not attached, as in startWeatherAsyncTask.
		if(!isAdded())
	     return;
		// A null result leaves the previously saved weather in place, and the screen is still
		// redrawn from it.
		if(result != null) {
			mWeatherDataHolder.save(result);
		}
		updateWeather();
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
		ToastUtil.show(mBaseActivity, location.getLatitude()+","+location.getLongitude(), false, false);
		// Each location change starts a new fetch for the new coordinates.
		startWeatherAsyncTask();
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
	
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	private void updateStartRidingTime() {
		if(mBike == null) {
			mTextViewRecord.setText("----/--/-- --:--");
		}else{
			// A last riding time above zero is taken to mean a ride exists; otherwise a dashed
			// placeholder is shown.
			if(mBike.getLastRidingTime() > 0) {
    			SimpleDateFormat myFmt=new SimpleDateFormat("yyyy/MM/dd HH:mm"); 
    			String tmpStartRidingTime = myFmt.format(DateUtil.toStartRidingDate(mBike.getLastStartRidingTime()));
    			// Any date in 2014 is shown as 2015/01/01 with the time kept, so "2014/12/31
    			// 08:05" becomes "2015/01/01 08:05".
    			if(tmpStartRidingTime.startsWith("2014")){
    				tmpStartRidingTime = tmpStartRidingTime.replace(tmpStartRidingTime.subSequence(0, 10), "2015/01/01");
    			}
    			mTextViewRecord.setText(tmpStartRidingTime);
    		} else {
    			mTextViewRecord.setText("----/--/-- --:--");
    		}
		}
	}
	
	private void updateDistance() {
		String label = getString(R.string.km);
		if(mBike == null) {
			mTextViewDistance.setText("0.00");
		}else{
			double dis = mBike.getLastDist();
			// The stored distance is scaled by 0.01 before unit conversion, so 1234 becomes 12.34.
			dis = dis * 0.01;
			double km = dis ;
			if(mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {  
				km = UnitLimitConvertUtil.distanceLimitConvert(true, km);
				label = getString(R.string.mile);
			} else {
				km = UnitLimitConvertUtil.distanceLimitConvert(false, km);
			}
			if(mBike.getLastRidingTime() > 0) {
				// The "#0.##" pattern drops trailing zeros, so 12.30 prints as "12.3" followed by
				// the unit label.
				mTextViewDistance.setText(new DecimalFormat("#0.##").format(km) + label); 
			} else {
				mTextViewDistance.setText("0.00" + label);
			}
		}
	}
	
	private void updateRidingTime() {
		if(mBike == null) {
			mTextViewRidingTime.setText("00:00:00");
		}else{
			if(mBike.getLastRidingTime() > 0) {
    			int ridingTime = mBike.getLastRidingTime();		
    			// Seconds are split into days, hours, minutes and seconds; for example 90061 gives
    			// 1, 1, 1, 1.
    			int day = ridingTime / 86400;
    			int hour =  (ridingTime % 86400) / 3600;
    			int min = ((ridingTime % 86400) % 3600) / 60;
    			int sec = ((ridingTime % 86400) % 3600) % 60;
    			String strRidingTime = String.format("%02d", hour)+":"+String.format("%02d", min)+":"+String.format("%02d", sec);
    			// Days are folded back into hours, so 90061 s shows "25:01:01" and 360000 s shows
    			// "100:00:00" with a three-digit hour.
    			if(day>0) {
    				hour += (day*24);
    				if(hour>99) {
    					strRidingTime = String.format("%03d", hour)+":"+String.format("%02d", min)+":"+String.format("%02d", sec);
    				} else {
    					strRidingTime = String.format("%02d", hour)+":"+String.format("%02d", min)+":"+String.format("%02d", sec);
    				}
    			}
    			mTextViewRidingTime.setText(strRidingTime);
    		} else {
    			mTextViewRidingTime.setText("00:00:00");
    		}
		}
	}
	
	private void updateBikeInfo() {
		if(mBike != null) {
			mTextViewBikeName.setText(mBike.getBikeName());
			// A photo saved for this bike id is preferred, and the bundled default bike image is
			// used when none loads.
			Bitmap bitmap = CycleBitmapHandler.load(getActivity(), mBike.getId());
			if(bitmap != null) {
				mImageViewMyBike.setImageBitmap(bitmap);
			}else {
				Bitmap bitmapBike = BitmapFactory.decodeResource(getResources(), R.drawable.img_icon_default_bike); 
				mImageViewMyBike.setImageBitmap(bitmapBike);
			}
			mTextViewBikeName.setSelected(true);
		}
	}
	
	/**
	 * Sleeps the calling thread for mTime milliseconds and discards any exception.
	 */
	private void delay(int mTime) {
		try {
			Thread.sleep(mTime);
		} catch (Exception e) {
			
		}		    }
}
