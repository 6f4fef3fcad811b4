/*
 * Lists the stored bikes, lets the user mark one as preferred, edit or delete it, and create new
 * ones. onCreate reads the preferred bike from CycleSettingDataHolder and loads every bike from
 * BikeDao, giving each its saved icon or a default picture. Tapping a row stores that bike in
 * mSelectedBike and opens an action menu, and the chosen action works on that bike. Create and
 * edit open CycleSettingActivity for a result; on return the list is reloaded in place, because
 * the adapter holds the same list object.
 */
package com.welberel.wellfit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welberel.wellfit.dao.BikeDao;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.handler.CycleBitmapHandler;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.ToastUtil;
import com.welberel.wellfit.util.TypeFaceUtil;
import com.welberel.wellfit.view.ShapeImageView;

import java.util.ArrayList;
import java.util.List;

public class MyBikeAcitivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	final String TAG = "Welberel/MyBikeAcitivity";

	//Request code
	private final int ACTION_UPDATE_USER_AND_BIKE_DATA = 171;
	
	/**
	 * Indexes of the entries in R.array.my_bike_menu_items, matched against the index passed to
	 * the menu's click listener, so they must follow the array's order.
	 */
	final int ACTION_USE_THIS_BIKE = 0;
	final int ACTION_EDIT = 1;
	final int ACTION_DELETE = 2;
	
	final int ACTION_CANCEL = 3;
	
	private TextView mTextViewBack;
	private TextView mTextViewCreate;
	private ListView mListView;
	private ItemAdapter mItemAdapter;
	private List<Bike> mItems = new ArrayList<Bike>();
	/**
	 * Starts as the preferred bike, is replaced by each row tap, and is the target of the use,
	 * edit and delete actions.
	 */
	private Bike mSelectedBike;
	private BikeDao mBikeDao;
	
	private AlertDialog mAlertDialog;
	
	private CycleSettingDataHolder mCycleSettingDataHolder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_bike);
		
		mCycleSettingDataHolder = new CycleSettingDataHolder(this);
		// Before any tap, an edit therefore opens the preferred bike.
		mSelectedBike = mCycleSettingDataHolder.getPreferredBike();
		
		mBikeDao = new BikeDao(this);
		initActionBar();
		initViews();
	}
	
	@Override
	protected void onWellfitServiceConnected() {
	}

	private void initActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		// Setting only DISPLAY_SHOW_CUSTOM hides the default title and home items, so the inflated
		// actionbar_back_create layout fills the bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_back_create);
		
		TextView tv = (TextView)actionBar.getCustomView().findViewById(R.id.textView_title);
		tv.setTypeface(TypeFaceUtil.getTypeface1(this));
		tv.setText(getString(R.string.menu_my_bike));
		
		mTextViewBack = (TextView)actionBar.getCustomView().findViewById(R.id.textView_back);
		mTextViewBack.setTypeface(TypeFaceUtil.getTypeface3(this));
		mTextViewBack.setOnClickListener(this);
		
		mTextViewCreate = (TextView)actionBar.getCustomView().findViewById(R.id.textView_create);
		mTextViewCreate.setTypeface(TypeFaceUtil.getTypeface3(this));
		mTextViewCreate.setOnClickListener(this);
	}
	
	private void initViews() {
		mItems = mBikeDao.getAll();
		
		// Icons are looked up by bike id; when none is stored, the default drawable is decoded so
		// the row still shows a picture.
		for (Bike bike : mItems) {
			Bitmap icon = CycleBitmapHandler.load(this, bike.getId());
			if (icon == null) {
				bike.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.img_icon_default_bike));
			} else {
				bike.setIcon(icon);
			}
		}
		
		mListView = (ListView)findViewById(R.id.listView);
		// The adapter keeps a reference to this list object, so later edits to mItems followed by
		// notifyDataSetChanged update the rows.
		mItemAdapter = new ItemAdapter(mItems);
		mListView.setAdapter(mItemAdapter);
		
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Adapter to add items into list view.
	 *
	 */
	private class ItemAdapter extends BaseAdapter {
		
		private List<Bike> items;
		/**
		 * Taken from the enclosing activity when the adapter is built.
		 */
		private LayoutInflater inflater = (LayoutInflater) getSystemService(
		      Context.LAYOUT_INFLATER_SERVICE);
		
		public ItemAdapter(List<Bike> items) {
			this.items = items;
		}

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	Bike bike = items.get(position);
	    	View v = null;
	    	// Reuses the row view the ListView recycles, and inflates list_item_bike without a
	    	// parent only when none is passed.
	    	if(convertView == null) {
	    		v = inflater.inflate(R.layout.list_item_bike, null);
	    	} else {
	    		v = convertView;
	    	}
    		ShapeImageView imageView = (ShapeImageView)v.findViewById(R.id.roundedImageView_my_bike);
    		imageView.setImageBitmap(bike.getIcon());

	        TextView textView = ((TextView)v.findViewById(R.id.textView_bike_name));
	        textView.setTypeface(TypeFaceUtil.getTypeface3(MyBikeAcitivity.this));
	        textView.setText(bike.getBikeName());
	        // Being selected lets a TextView with marquee ellipsizing scroll long names.
	        textView.setSelected(true);
	        
	        ImageView imageViewCheckbox = ((ImageView)v.findViewById(R.id.imageView_checkbox));
	        // The preferred id is read from the data holder on every bind, so after useThisBike a
	        // notifyDataSetChanged moves the ticked box to the new bike.
	        if (bike.getId() == mCycleSettingDataHolder.getPreferredBikeId()) {
	        	imageViewCheckbox.setImageResource(R.drawable.img_checkbox2);
	        } else {
	        	imageViewCheckbox.setImageResource(R.drawable.img_checkbox1);
	        }
	        
	        return v;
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
	        // The row id is the position, not the bike id; onItemClick reads the Bike itself from
	        // the list.
	        return position;
	    }
	}

	@Override
	public void onClick(View v) {
		if (v == mTextViewBack) {
			setResult(RESULT_OK);
			finish();
		} else if (v == mTextViewCreate) {
			goToCycleSettingActivity(true);
		}		
	}
	
	private void goToCycleSettingActivity(boolean isCreate) {
		Intent intent = new Intent(this, CycleSettingActivity.class);
		// Only an edit passes the bike id under "BikeId"; a create, or an edit with no selected
		// bike, opens the setting screen without it.
		if (mSelectedBike != null && !isCreate) {
			intent.putExtra("BikeId", mSelectedBike.getId());
		}
		startActivityForResult(intent, ACTION_UPDATE_USER_AND_BIKE_DATA);
	}
	
	private void useThisBike() {
		if (mSelectedBike != null) {
			// Persists the choice, then redraws the rows so the ticked box follows it.
			mCycleSettingDataHolder.setPreferredBike(mSelectedBike);
			mItemAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped bike must be stored before the menu opens, since each menu action reads
		// mSelectedBike.
		mSelectedBike = (Bike) mListView.getItemAtPosition(position);
		showActionDialog();
	}

	private void showActionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(getResources().getStringArray(R.array.my_bike_menu_items),
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped entry; any index without a case just
						// lets the dialog close with no action.
						switch (which) {
						case ACTION_USE_THIS_BIKE:
							useThisBike();
							break;
						case ACTION_EDIT:
							goToCycleSettingActivity(false);
							break;
						case ACTION_DELETE:
							// Deletion needs confirmation; deleteRecord runs only from the yes
							// button.
							showYesNoAlertDialog(getString(R.string.delete_bike_tip));
							break;
						} 
					}
			});
		mAlertDialog = builder.create();
		mAlertDialog.show();
		mAlertDialog.setCanceledOnTouchOutside(true);
	}
	
	private void showYesNoAlertDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
			.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteRecord();
				}
			})
			.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
	 
				}
			});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugUtil.d(TAG, "onActivityResult() requestCode =" + requestCode + ", resultCode = " + resultCode);
		DebugUtil.d(TAG, "onActivityResult() refresh listview");
		// Refills the existing list instead of assigning a new one, which would leave the adapter
		// showing the old rows. This runs for any request and result code, including a cancelled
		// edit.
		mItems.clear();
		mItems.addAll(mBikeDao.getAll());
		for (Bike bike : mItems) {
			Bitmap icon = CycleBitmapHandler.load(this, bike.getId());
			if (icon == null) {
				bike.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.img_icon_default_bike));
			} else {
				bike.setIcon(icon);
			}
		}
		mItemAdapter.notifyDataSetChanged();
    }
	
	private void deleteRecord() {
		
		// The preferred bike cannot be deleted: this case, and a missing selection, only show
		// use_bike_tip and leave the list unchanged.
		if (mSelectedBike == null || mSelectedBike.getId() == mCycleSettingDataHolder.getPreferredBikeId()) {
			ToastUtil.show(MyBikeAcitivity.this, getString(R.string.use_bike_tip), true, false);
			return;
		}
		
		if (mBikeDao.delete(mSelectedBike.getId())) {
			// The row is dropped only after the DAO reports success, and its icon bitmap is then
			// recycled because no row displays it any more.
			mItems.remove(mSelectedBike);
			
			if (mSelectedBike.getIcon() != null && !mSelectedBike.getIcon().isRecycled())
				mSelectedBike.getIcon().recycle();
				
        	ToastUtil.show(MyBikeAcitivity.this, 
        			getString(R.string.delete_success_tip, false), 
        			true,
        			false);
       		mItemAdapter.notifyDataSetChanged();
		} else {
			// On failure nothing is removed from the list.
			ToastUtil.show(MyBikeAcitivity.this, getString(R.string.delete_fail_tip), true,false);
		}
	}

}
