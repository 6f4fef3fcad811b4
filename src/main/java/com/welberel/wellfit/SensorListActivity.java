/*
 * Lists nearby Bluetooth LE devices for one sensor type, named by the "SensorType" extra, and
 * returns the device the user picks to the caller. onCreate reads the type, chooses a service UUID
 * filter and starts a delayed scan, first asking the user to turn Bluetooth on if it is off. Each
 * scan result passes a type-specific filter in mLeScanCallback, is de-duplicated by address
 * against mItems and shown through ItemAdapter. Tapping a row disconnects the service's current
 * device of that type, then exit() stops the scan and sends address, name and type back with
 * RESULT_OK. exit() is also reached by Back, a declined enable request and the detectConnected
 * poll, and the doExit flag keeps pending work from running afterwards.
 */
package com.welberel.wellfit;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.welberel.wellfit.entity.BleListItem;
import com.welberel.wellfit.entity.ScanRecord;
import com.welberel.wellfit.entity.SensorTypeEnum;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.GattAttributes;
import com.welberel.wellfit.util.TypeFaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SensorListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	final String TAG = "Welberel/" + SensorListActivity.class.getSimpleName();
	// Initializes Bluetooth adapter.
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Request code that onActivityResult matches to recognise the answer to the enable-Bluetooth
	 * prompt.
	 */
	private final int REQUEST_ENABLE_BT = 1;

	private ImageView mImageViewRefresh;
	private TextView mTextViewBack;

	private ListView mListView;
	private ItemAdapter mItemAdapter;
	/**
	 * The same list instance is held by ItemAdapter and searched by isAdded, so it must never be
	 * replaced; rows are only appended inside a runOnUiThread block.
	 */
	private List<BleListItem> mItems = new ArrayList<BleListItem>();

	private SensorTypeEnum mSensorTypeEnum;
	/**
	 * Filled only when a row is tapped, so leaving the screen any other way sends both extras as
	 * null.
	 */
	private String mDeviceAddress;
	private String mDeviceName;

	/**
	 * Set once exit() or onDestroy runs. It tells detectConnected to stop rescheduling itself, and
	 * a scan still waiting to begin not to start.
	 */
	private boolean doExit = false;
	/**
	 * Filter passed to startLeScan; null means no filtering, so every advertisement reaches the
	 * callback.
	 */
	private UUID[] mServiceUuids;
	/**
	 * Set true only when a cycle computer is recognised through the raw scan record rather than
	 * the parsed one.
	 */
	boolean needSetUUID = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_list);
		Intent intent = getIntent();
		mSensorTypeEnum = SensorTypeEnum.get(intent.getStringExtra("SensorType"));

		initActionBar();
		initViews();
		// Must run before startDiscovery so that the scan gets this type's filter.
		obtainServiceUUID();

		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, getString(R.string.bt_not_support_tip), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// When Bluetooth is off, the scan waits for onActivityResult, which starts discovery on
		// RESULT_OK and exits on RESULT_CANCELED.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

		} else {
			startDiscovery();
		}
	}

	/**
	 * Maps the sensor type to the single service UUID the scan filters on: CSC, HR and POWER each
	 * get one, while CYCLE_COMPUTER and any other type get null, so their devices are matched
	 * later in the scan callback.
	 */
	private void obtainServiceUUID() {
		if (mSensorTypeEnum == SensorTypeEnum.CYCLE_COMPUTER) {
			mServiceUuids = null;
		} else if (mSensorTypeEnum == SensorTypeEnum.CSC) {
			mServiceUuids = new UUID[1];
			mServiceUuids[0] = UUID.fromString(GattAttributes.CSC_SERVICE);
		} else if (mSensorTypeEnum == SensorTypeEnum.HR) {
			mServiceUuids = new UUID[1];
			mServiceUuids[0] = UUID.fromString(GattAttributes.HEART_RATE_SERVICE);
		} else if (mSensorTypeEnum == SensorTypeEnum.POWER) {
			mServiceUuids = new UUID[1];
			mServiceUuids[0] = UUID.fromString(GattAttributes.POWER_SERVICE);
		} else {
			mServiceUuids = null;
		}
	}

	/**
	 * The scan begins 500 ms after this call, unless the screen has been left by then, and the
	 * spinner starts after the same delay.
	 */
	private void startDiscovery() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!doExit) {
					mBluetoothAdapter.startLeScan(mServiceUuids, mLeScanCallback);
				}
			}
		}, 500);
		startRotateRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen destroyed without exit() (rotation, the system) ends its scan and its poll too.
		doExit = true;
		// Drops any pending poll so it cannot fire after the screen is gone.
		mDetectConnectedHandler.removeCallbacks(detectConnected);
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice newDevice, int rssi, byte[] scanRecord) {
			// Called once per advertisement received, often many times for the same device.
			DebugUtil.d(TAG, "Found BLE with name = " + newDevice.getName() + ", address = " + newDevice.getAddress());

			ScanRecord parsedRecord = ScanRecord.parseFromBytes(scanRecord);

			if (mSensorTypeEnum == SensorTypeEnum.CYCLE_COMPUTER) {

				boolean isCycleComputer = false;
				if (parsedRecord != null) {
					if (parsedRecord.getServiceUuids() != null) {

						// Version 1: match the first advertised service UUID and the name
						String deviceName = getString(R.string.unknown);
						if (newDevice.getName() != null) {
							deviceName = newDevice.getName().replaceAll("\\s", "");
						}

						// Only the first advertised service UUID is compared. The name, with all
						// whitespace removed and upper-cased, must also start with "MIRROR100" or
						// "ECBL": for example "Mirror 100 X" becomes "MIRROR100X" and matches.
						UUID uuidFromBLE = parsedRecord.getServiceUuids().get(0).getUuid();
						UUID requiredUUID = UUID.fromString("7905f431-b5ce-4e99-a40f-4b1e122d00d0");

						if (uuidFromBLE.compareTo(requiredUUID) == 0) {

							if (deviceName.toUpperCase(Locale.getDefault()).startsWith("MIRROR100")
									|| deviceName.toUpperCase(Locale.getDefault()).startsWith("ECBL")) {
								isCycleComputer = true;
							}
						}

					}
				}

				// Runs only if the parsed check failed. A 128-bit UUID in an advertisement is
				// stored least significant byte first, so reversing the whole record, e.g. D0 00
				// to 00 D0, lays it out in the order of the UUID string before hex conversion.
				if (isCycleComputer == false && scanRecord != null) {
					// Version 2: search the UUID in the raw scan record
					byte[] reversedScanrecord = reverseBytes(scanRecord);
					String scanRecordHex = bytes2HexString(reversedScanrecord);
					String scanCompareUUID = "7905f431b5ce4e99a40f4b1e122d00d0";
					// bytes2HexString emits upper case, so the hex is lowered to match the
					// lower-case constant.
					int index = scanRecordHex.toLowerCase().indexOf(scanCompareUUID);
					if (index >= 0) {
						// this is real 100 mirror cycle computer
						String deviceName = getString(R.string.unknown);
						if (newDevice.getName() != null) {
							deviceName = newDevice.getName().replaceAll("\\s", "");
							DebugUtil.d(TAG, "Second function to search device, name = " + deviceName);
						}

						if (deviceName.toUpperCase(Locale.getDefault()).startsWith("MIRROR100")
								|| deviceName.toUpperCase(Locale.getDefault()).startsWith("ECBL")) {
							isCycleComputer = true;
							needSetUUID = true;
							DebugUtil.d(TAG, "Show real in here MAC 2: " + newDevice.getAddress());
						}

					}
				}

				// Anything not recognised as a cycle computer is dropped before the duplicate
				// check.
				if (isCycleComputer == false) {
					// is not mirror100 cycle computer
					return;
				}

			} else if (mSensorTypeEnum == SensorTypeEnum.HR) {
				// HR scans skip a device named exactly "MI" whose address starts with that prefix,
				// and any device named "MI BAND" in any letter case.
				if ("MI".equals(newDevice.getName()) && newDevice.getAddress().startsWith("88:0F:10")) {
					return;
				}
				if (newDevice.getName() != null && newDevice.getName().toUpperCase().equals("MI BAND")) {
					return;
				}
			}
			// First duplicate check by MAC address, since the same device is reported on every
			// advertisement.
			if (isAdded(newDevice)) {
				return;
			}

			BleListItem bleListItem = new BleListItem();
			bleListItem.setAddress(newDevice.getAddress());

			if (parsedRecord != null && parsedRecord.getServiceUuids() != null) {
				bleListItem.setParcelUuids(parsedRecord.getServiceUuids());
			}
			// A device with no name is listed under the localized "unknown" text.
			bleListItem.setName(newDevice.getName() != null ? newDevice.getName() : getString(R.string.unknown));
			// The scan callback may run off the UI thread, so the new row and the adapter refresh
			// are posted to it; the row is checked again there, where mItems changes.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isAdded(newDevice)) {
						mItems.add(bleListItem);
					}
					updateListView();
				}
			});

			DebugUtil.e(TAG, "Update BLE device list");

		}
	};

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_back_refresh);

		TextView textView = (TextView) actionBar.getCustomView().findViewById(R.id.textView_title);
		textView.setTypeface(TypeFaceUtil.getTypeface1(this));
		// Relies on mSensorTypeEnum, which onCreate sets before calling this.
		textView.setText(mSensorTypeEnum.toString());
		mTextViewBack = (TextView) actionBar.getCustomView().findViewById(R.id.textView_back);
		mTextViewBack.setTypeface(TypeFaceUtil.getTypeface3(this));
		mTextViewBack.setOnClickListener(this);
		mImageViewRefresh = (ImageView) actionBar.getCustomView().findViewById(R.id.imageView_refresh);
		mImageViewRefresh.setOnClickListener(this);
	}

	private void initViews() {
		mListView = (ListView) findViewById(R.id.listView);
		// The adapter wraps mItems directly, so notifyDataSetChanged is enough to show appended
		// rows.
		mItemAdapter = new ItemAdapter(mItems);
		mListView.setAdapter(mItemAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mTextViewBack) {
			exit();
		} else if (v == mImageViewRefresh) {
			// Refresh stops the current scan and spinner, and startDiscovery restarts both 500 ms
			// later; mItems is not cleared, so devices already listed stay.
			stopRotateRefreshAnimation();
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			startDiscovery();
		}
	}

	/**
	 * Returns a new array with the bytes in reverse order and leaves the input unchanged; an empty
	 * array gives an empty array.
	 */
	private static byte[] reverseBytes(byte[] b) {
		// Set a new byte array with same length
		byte[] bRev = new byte[b.length];

		// Fill the new byte array with the byte array backwards
		for (int i = 0; i < bRev.length; i++) {
			bRev[i] = b[b.length - 1 - i];
		}

		return bRev;
	}

	public static String bytes2HexString(byte[] b) {
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xFF turns a negative byte into 0 to 255, e.g. (byte) 0xFF, which is
			// -1, becomes 255 and prints as "ff".
			String hex = Integer.toHexString(b[i] & 0xFF);
			// Pads to two digits per byte, so {0x0A, 0xFF} gives "0AFF".
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are matched by identity against the adapter's item: the tapped row is checked and
		// every other row unchecked.
		BleListItem bleListItem = (BleListItem) mListView.getItemAtPosition(position);

		for (BleListItem item : mItems) {
			if (item == bleListItem) {
				item.setChecked(true);

				mDeviceAddress = item.getAddress();
				mDeviceName = item.getName();

				// The service's current device of this type is disconnected before the new address
				// is handed back.
				doDisconnectAndConnectNewDevice();

				// Blocks the UI thread for 100 ms; after exit() returns, the loop still runs over
				// the rest of the rows.
				try {
					// Short wait before leaving the list
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				exit();
			} else {
				item.setChecked(false);
			}

		}
		mItemAdapter.notifyDataSetChanged();
	}

	/**
	 * For each type the disconnect is called only when the service holds an address of that type;
	 * any other type does nothing.
	 */
	private void doDisconnectAndConnectNewDevice() {

		// Disconnect old device
		if (mSensorTypeEnum == SensorTypeEnum.CYCLE_COMPUTER) {
			if (mWellfitService.getCycleComputerAddress() != null) {
				mWellfitService.disconnectToBleCycleComputer();
			}
		} else if (mSensorTypeEnum == SensorTypeEnum.CSC) {
			if (mWellfitService.getCscAddress() != null) {
				mWellfitService.disconnectToBleCSC();
			}
		} else if (mSensorTypeEnum == SensorTypeEnum.HR) {
			if (mWellfitService.getHrAddress() != null) {
				mWellfitService.disconnectToBleHr();
			}

		} else if (mSensorTypeEnum == SensorTypeEnum.POWER) {

			if (mWellfitService.getPowerAddress() != null) {
				mWellfitService.disconnectToBlePOWER();
			}
		}

	}

	private void exit() {
		// Set first, so that a delayed scan not yet started and the poll both stop.
		doExit = true;

		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		// Short delay before finishing
		try {
			// Blocks the calling thread, the UI thread here, for 400 ms before the result is set.
			Thread.sleep(400);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(this, SensorSettingActivity.class);
		intent.putExtra("Address", mDeviceAddress);
		intent.putExtra("Name", mDeviceName);
		intent.putExtra("SensorType", mSensorTypeEnum.toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	@Override
	protected void onWellfitServiceConnected() {
		// Removing first keeps repeated service connections from running two polls at once; delay
		// 0 runs the first check on the next loop pass.
		mDetectConnectedHandler.removeCallbacks(detectConnected);
		mDetectConnectedHandler.postDelayed(detectConnected, 0);
	}

	/**
	 * Shows each row's name and its first advertised service UUID, or the MAC address when it has
	 * none, plus a checkbox icon from isChecked; recycled views are reused.
	 */
	private class ItemAdapter extends BaseAdapter {
		private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private List<BleListItem> items;

		public ItemAdapter(List<BleListItem> items) {
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BleListItem item = items.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_device, null);
			}

			TextView name = (TextView) convertView.findViewById(R.id.textView1);
			ImageView isChecked = (ImageView) convertView.findViewById(R.id.imageView_DropDownMenu);
			TextView address = (TextView) convertView.findViewById(R.id.textView2);

			name.setTypeface(TypeFaceUtil.getTypeface3(SensorListActivity.this));
			address.setTypeface(TypeFaceUtil.getTypeface3(SensorListActivity.this));

			name.setText(item.getName());
			if (item.getParcelUuids() != null && item.getParcelUuids().size() > 0) {
				address.setText(item.getParcelUuids().get(0).toString());
			} else {
				address.setText(item.getAddress());
			}

			if (item.isChecked()) {
				isChecked.setImageResource(R.drawable.img_checkbox2);
			} else {
				isChecked.setImageResource(R.drawable.img_checkbox1);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}
	}

	/**
	 * Created with the activity, so it is tied to the UI thread's looper; onDestroy removes
	 * detectConnected from it.
	 */
	private Handler mDetectConnectedHandler = new Handler();
	// Polls the service every second and leaves once the sensor is connected
	private Runnable detectConnected = new Runnable() {

		@Override
		public void run() {

			// POWER and any other type have no check here, so for them the poll only reschedules
			// itself until doExit is set.
			if (mSensorTypeEnum == SensorTypeEnum.CYCLE_COMPUTER) {
				if (mWellfitService.isCycleComputerConnected()) {
					mDetectConnectedHandler.removeCallbacks(detectConnected);
					exit();
				}
			} else if (mSensorTypeEnum == SensorTypeEnum.CSC) {
				if (mWellfitService.isCscConnected()) {
					mDetectConnectedHandler.removeCallbacks(detectConnected);
					exit();
				}
			} else if (mSensorTypeEnum == SensorTypeEnum.HR) {
				if (mWellfitService.isHrConnected()) {
					mDetectConnectedHandler.removeCallbacks(detectConnected);
					exit();
				}

			}
			// Once exit() has set doExit, the else branch clears every pending message on this
			// handler; otherwise the next check runs 1000 ms later.
			if (!doExit) {
				mDetectConnectedHandler.postDelayed(this, 1000);

				DebugUtil.d(TAG, TAG + "stop mDetectConnectedHandler still alive");
			} else {
				mDetectConnectedHandler.removeCallbacksAndMessages(null);
				DebugUtil.d(TAG, TAG + "stop mDetectConnectedHandler killed");
			}

		}
	};

	/**
	 * Notifies the adapter twice: once posted to the UI thread and once at once on the calling
	 * thread.
	 */
	private void updateListView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mItemAdapter != null) {
					mItemAdapter.notifyDataSetChanged();
					mListView.refreshDrawableState();
				}
			}
		});

		if (mItemAdapter != null) {
			mItemAdapter.notifyDataSetChanged();
			mListView.refreshDrawableState();
		}
	}

	/**
	 * Linear search by exact string equality of addresses, so the cost grows with the list.
	 */
	private boolean isAdded(BluetoothDevice device) {

		for (BleListItem bleListItem : mItems) {
			if (bleListItem.getAddress().equals(device.getAddress())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same 500 ms delay as the scan in startDiscovery and refreshes the list when the
	 * spin starts.
	 */
	private void startRotateRefreshAnimation() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation rotate = AnimationUtils.loadAnimation(SensorListActivity.this, R.anim.anim_rotate);
				mImageViewRefresh.startAnimation(rotate);
				updateListView();
			}
		}, 500);
	}

	/**
	 * Posted, so it runs after any work already queued on this thread.
	 */
	private void stopRotateRefreshAnimation() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mImageViewRefresh.clearAnimation();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// While the service is not connected, the result is ignored: neither a scan nor exit()
		// follows.
		if (mWellfitService == null) {
			return;
		}

		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				// In case of Bluetooth is turn off during this app running.
				final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				// The adapter is fetched again because Bluetooth was off when onCreate ran.
				mBluetoothAdapter = bluetoothManager.getAdapter();
				startDiscovery();
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				exit();
			}
			break;
		}
	};
}
