/*
 * Lets the user pick skins from a list loaded from SkingSettingDataHolder, where each tap toggles
 * a row's selection. Done saves only when exactly four rows are selected, numbering them 1 to 4 in
 * list order, then closes this screen and opens SkinSettingActivity2. Back closes the screen
 * without saving. While alive, the activity registers itself in ActivityInstanceDataHolder.
 */
package com.welberel.wellfit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welberel.wellfit.dataholder.ActivityInstanceDataHolder;
import com.welberel.wellfit.dataholder.SkingSettingDataHolder;
import com.welberel.wellfit.entity.SkingSettingItem;
import com.welberel.wellfit.util.TypeFaceUtil;

import java.util.List;

public class SkinSettingActivity1 extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	final String TAG = "Welberel/" + SkinSettingActivity1.class.getSimpleName();
	private TextView mTextViewBack;
	private TextView mTextViewDone;

	private ListView mListView;
	private ItemAdapter mItemAdapter;
	private List<SkingSettingItem> mItems;

	/**
	 * Created in onCreate; getAll supplies mItems and set stores them back.
	 */
	private SkingSettingDataHolder mSkingSettingDataHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sking_setting1);
		mSkingSettingDataHolder = new SkingSettingDataHolder(this);

		initActionBar();
		initViews();
		// Static reference to this instance, cleared again in onDestroy.
		ActivityInstanceDataHolder.SkinSettingActivity1 = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityInstanceDataHolder.SkinSettingActivity1 = null;
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_back_done);
		TextView textView = (TextView) actionBar.getCustomView().findViewById(R.id.textView_title);
		textView.setTypeface(TypeFaceUtil.getTypeface1(this));
		textView.setText(getString(R.string.menu_skin_setting));
		mTextViewBack = (TextView) actionBar.getCustomView().findViewById(R.id.textView_back);
		mTextViewBack.setTypeface(TypeFaceUtil.getTypeface3(this));
		mTextViewBack.setOnClickListener(this);
		mTextViewDone = (TextView) actionBar.getCustomView().findViewById(R.id.textView_done);
		mTextViewDone.setTypeface(TypeFaceUtil.getTypeface3(this));
		mTextViewDone.setOnClickListener(this);
	}

	private void initViews() {
		mListView = (ListView) findViewById(R.id.listView);
		// The same list is shown by the adapter and written by save(), so a toggle changes both.
		mItems = mSkingSettingDataHolder.getAll();
		mItemAdapter = new ItemAdapter(mItems);
		mListView.setAdapter(mItemAdapter);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void onWellfitServiceConnected() {

	}

	/**
	 * Draws each skin image with a checkbox icon chosen by isSelected, reusing recycled views.
	 */
	private class ItemAdapter extends BaseAdapter {
		private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private List<SkingSettingItem> items;

		public ItemAdapter(List<SkingSettingItem> items) {
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SkingSettingItem item = items.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_skin, null);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView_skin);
			imageView.setImageResource(item.getImageResourceId());

			ImageView checkbox = (ImageView) convertView.findViewById(R.id.imageView_checkbox);
			if (item.isSelected()) {
				checkbox.setImageResource(R.drawable.img_checkbox2);
			} else {
				checkbox.setImageResource(R.drawable.img_checkbox1);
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
			return position;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SkingSettingItem item = (SkingSettingItem) mListView.getItemAtPosition(position);
		// Nothing limits the count when a row is tapped; only save() checks it.
		item.setSelected(!item.isSelected());
		mItemAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v == mTextViewBack) {
			finish();
		} else if (v == mTextViewDone) {
			// On success this screen finishes and the next one starts; on failure it stays open
			// with the dialog shown.
			if (save()) {
				finish();
				startActivity(new Intent(this, SkinSettingActivity2.class));
			}
		}
	}

	// Saves only when exactly four items are selected
	private boolean save() {
		// Counts the selected rows; three or five selected shows the dialog and returns false
		// without saving.
		int c = 0;
		for (SkingSettingItem item : mItems) {
			if (item.isSelected()) {
				c = c + 1;
			}
		}

		if (c == 4) {
			// Orders must be set before set() so the stored items carry them.
			setDefaultOrders();
			mSkingSettingDataHolder.set(mItems);
			return true;
		}

		showDialog();
		return false;
	}

	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.need_four_items_tip)).setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog dialog = builder.show();

		// The message view exists only after the dialog is shown, so it is looked up after show()
		// to centre the text.
		TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}

	/**
	 * Numbers selected rows 1, 2, 3 in list order and gives 0 to the rest: flags true, false,
	 * true, true, true become 1, 0, 2, 3, 4.
	 */
	private void setDefaultOrders() {
		int count = 0;
		for (SkingSettingItem item : mItems) {
			if (item.isSelected()) {
				count = count + 1;
				item.setOrder(count);
			} else {
				item.setOrder(0);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back goes through onClick and finishes without saving.
		mTextViewBack.performClick();
	}

}
