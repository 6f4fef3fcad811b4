/*
 * Lists the stored ride history records with bike icon, start time, duration and distance, and
 * lets the user open or delete them. A plain tap marks one record and opens an action dialog whose
 * choice shows the detail screen or deletes that record. A long press toggles a delete mode in
 * which taps toggle selection and an action-bar button deletes every selected record. Each
 * deletion removes the record through the three DAOs, along with its laps and sub data looked up
 * by its id, then recycles its icon and drops it from mItems. The adapter holds the same list
 * object as mItems, so calling notifyDataSetChanged is enough to redraw after a change.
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

import com.welberel.wellfit.dao.HistoryDataDao;
import com.welberel.wellfit.dao.HistoryLapDao;
import com.welberel.wellfit.dao.HistorySubDataDao;
import com.welberel.wellfit.dataholder.CycleSettingDataHolder;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.entity.Bike;
import com.welberel.wellfit.entity.HistoryData;
import com.welberel.wellfit.entity.Unit;
import com.welberel.wellfit.handler.CycleBitmapHandler;
import com.welberel.wellfit.util.DateUtil;
import com.welberel.wellfit.util.DebugUtil;
import com.welberel.wellfit.util.TypeFaceUtil;
import com.welberel.wellfit.util.UnitLimitConvertUtil;
import com.welberel.wellfit.view.ShapeImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryDataListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    final String TAG = "Welberel/" + HistoryDataListActivity.class.getSimpleName();

    /**
     * These values match the item indexes in the history_dataList_items array, which the action
     * dialog reports as which, so the array order must stay in step with them.
     */
    final int ACTION_DETAIL = 0;
    final int ACTION_DELETE = 1;
    final int ACTION_CANCEL = 2;

    private HistoryDataDao mHistoryDataDao;
    private HistorySubDataDao mHistorySubDataDao;
    private HistoryLapDao mHistoryLapDao;
    private CycleSettingDataHolder mCycleSettingDataHolder;
    private UserProfileSettingDataHolder mUserProfileSettingDataHolder;
    private ListView mListView;
    private ItemAdapter mItemAdapter;
    private TextView mTextViewBack;
    private TextView mTextViewDelete;
    private List<HistoryData> mItems = new ArrayList<HistoryData>();
    private Bike mBike;
    /**
     * Id of the record last tapped outside delete mode; both the single delete and the detail
     * screen act on it.
     */
    private long mSelectedId;
    /**
     * True while multi-select is active; the delete button in the action bar is visible exactly
     * when this is true.
     */
    private boolean mDeleteMode = false;
    private AlertDialog mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_data_list);

        mHistoryDataDao = new HistoryDataDao(this);
        mHistorySubDataDao = new HistorySubDataDao(this);
        mHistoryLapDao = new HistoryLapDao(this);

        mCycleSettingDataHolder = new CycleSettingDataHolder(this);
        mBike = mCycleSettingDataHolder.getPreferredBike();

        mUserProfileSettingDataHolder = new UserProfileSettingDataHolder(this);

        initActionBar();

        initViews();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_back_delete);
        TextView textViewTitle = (TextView) actionBar.getCustomView().findViewById(R.id.textView_title);
        textViewTitle.setTypeface(TypeFaceUtil.getTypeface1(this));
        textViewTitle.setText(getString(R.string.menu_history));

        mTextViewBack = (TextView) actionBar.getCustomView().findViewById(R.id.textView_back);
        mTextViewBack.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewBack.setOnClickListener(this);

        mTextViewDelete = (TextView) actionBar.getCustomView().findViewById(R.id.textView_delete);
        mTextViewDelete.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewDelete.setOnClickListener(this);
        // Hidden until a long press enters delete mode.
        mTextViewDelete.setVisibility(View.GONE);
    }

    private void initViews() {
        // mItems is replaced before the adapter is built, so the adapter gets this loaded list and
        // not the empty initial one.
        mItems = mHistoryDataDao.getAll();
        for (HistoryData historyData : mItems) {
            Bitmap icon = CycleBitmapHandler.load(this, historyData.getBikeId());
            // A record whose bike has no stored bitmap gets the default bike image, so every row
            // has an icon.
            if (icon == null) {
                historyData.setIcon(BitmapFactory.decodeResource(getResources(), R.drawable.img_icon_default_bike));
            } else {
                historyData.setIcon(icon);
            }
        }
        mListView = (ListView) findViewById(R.id.listView);
        mItemAdapter = new ItemAdapter(mItems);
        mListView.setAdapter(mItemAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mTextViewBack) {
            if (mDeleteMode) {
                // In delete mode, back leaves that mode and clears every selection instead of
                // leaving the screen.
                mDeleteMode = !mDeleteMode;
                mTextViewDelete.setVisibility(View.GONE);
                for (HistoryData item : mItems) {
                    item.setSelected(false);
                }
                mItemAdapter.notifyDataSetChanged();
            } else {
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            }
        } else if (v == mTextViewDelete) {
            showYesNoAlertDialog(false);
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the on-screen back, so in delete mode it only
        // exits that mode.
        mTextViewBack.performClick();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HistoryData historyData = (HistoryData) mListView.getItemAtPosition(position);
        if (mDeleteMode) {
            historyData.setSelected(!historyData.isSelected());
            int count = 0;
            for (HistoryData item : mItems) {
                if (item.isSelected()) count++;
            }
            // Deselecting the last item leaves delete mode; for example, with one item selected,
            // tapping it gives a count of 0 and hides the delete button.
            if (count == 0) {
                mDeleteMode = !mDeleteMode;
                mTextViewDelete.setVisibility(View.GONE);
            }
        } else {
            // Outside delete mode only the tapped item is marked, so its row shows the checked box
            // while the dialog is open.
            mSelectedId = historyData.getId();
            for (HistoryData item : mItems) {
                if (item == historyData) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }
            showActionDialog();
        }
        mItemAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Each long press flips the mode; entering marks the pressed item, while leaving marks
        // only the pressed item and hides the delete button.
        mDeleteMode = !mDeleteMode;
        if (mDeleteMode) {
            HistoryData historyData = (HistoryData) mListView.getItemAtPosition(position);
            historyData.setSelected(true);
            mTextViewDelete.setVisibility(View.VISIBLE);
        } else {
            mTextViewDelete.setVisibility(View.GONE);
            HistoryData historyData = (HistoryData) mListView.getItemAtPosition(position);
            for (HistoryData item : mItems) {
                if (item == historyData) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }
        }
        mItemAdapter.notifyDataSetChanged();
        return true;
    }

    private void showActionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setItems(
                        getResources().getStringArray(R.array.history_dataList_items),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index of the tapped entry in the string array.
                                switch (which) {
                                    case ACTION_DETAIL:
                                        System.gc();
                                        // The list finishes before the detail screen starts, so it
                                        // does not stay in the back stack behind it.
                                        finish();
                                        Intent intent = new Intent(HistoryDataListActivity.this, HistoryDataDetailActivity.class);
                                        intent.putExtra("HistoryDataId", mSelectedId);
                                        startActivity(intent);
                                        break;
                                    case ACTION_DELETE:
                                        try {
                                            // Passing true makes the confirmation delete only the
                                            // record in mSelectedId.
                                            showYesNoAlertDialog(true);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            DebugUtil.d(TAG, "Error : " +e.getMessage());
                                        }
                                        break;
                                    case ACTION_CANCEL:
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                );
        mAlertDialog = builder.create();
        mAlertDialog.show();
        mAlertDialog.setCanceledOnTouchOutside(true);
    }

    private void showYesNoAlertDialog(final boolean isSingle) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getString(R.string.delete_history_tip));
        alert.setPositiveButton(
                getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // isSingle decides which records go: the one in mSelectedId when coming
                        // from the action dialog, or every selected item when coming from the
                        // delete button.
                        if (isSingle) {
                            deleteSingleRecord();
                        } else {
                            deleteSelectedRecords();
                        }
                    }
                })
                .setNegativeButton(
                        getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    private void deleteSingleRecord() {
        // Laps and sub data are deleted by this record's id as their parent id.
        mHistoryDataDao.delete(mSelectedId);
        mHistoryLapDao.deleteBySuperId(mSelectedId);
        mHistorySubDataDao.deleteBySuperId(mSelectedId);
        HistoryData historyData = null;
        // The loop keeps the last item with a matching id; if none matches, the list is left
        // unchanged.
        for (HistoryData item : mItems) {
            if (item.getId() == mSelectedId) {
                historyData = item;
            }
        }
        if (historyData != null) {
            // The bitmap is recycled once its row is gone, which frees its pixel memory; the
            // isRecycled check keeps any bitmap from being recycled twice.
            if (historyData.getIcon() != null && !historyData.getIcon().isRecycled()) {
                historyData.getIcon().recycle();
            }
            mItems.remove(historyData);
            mItemAdapter.notifyDataSetChanged();
        }
    }

    private void deleteSelectedRecords() {
        // Matches are collected first and removed after the loop, because removing from mItems
        // while the for-each iterates over it would throw ConcurrentModificationException.
        List<HistoryData> toDeleteItems = new ArrayList<HistoryData>();
        for (HistoryData item : mItems) {
            if (item.isSelected()) {
                mHistoryDataDao.delete(item.getId());
                mHistoryLapDao.deleteBySuperId(item.getId());
                mHistorySubDataDao.deleteBySuperId(item.getId());
                if (item.getIcon() != null && !item.getIcon().isRecycled()) {
                    item.getIcon().recycle();
                }
                toDeleteItems.add(item);
            }
        }
        for (HistoryData toDeleteItem : toDeleteItems) {
            mItems.remove(toDeleteItem);
        }
        mItemAdapter.notifyDataSetChanged();
        mTextViewDelete.setVisibility(View.GONE);
        // This runs only from the delete button, which is visible only in delete mode, so the flip
        // leaves that mode.
        mDeleteMode = !mDeleteMode;
    }

    @Override
    protected void onWellfitServiceConnected() {

    }

    private class ItemAdapter extends BaseAdapter {

        private LayoutInflater inflater = (LayoutInflater) HistoryDataListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private List<HistoryData> items;

        public ItemAdapter(List<HistoryData> items) {
            this.items = items;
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
            // The row position serves as the id; the record's own id is read from the item itself.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryData historyData = items.get(position);

            // Rows are recycled, so every view below is set on each call, including both checkbox
            // states; otherwise a reused row would show the previous record.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_history_data, null);
            }

            ShapeImageView imageView = (ShapeImageView) convertView.findViewById(R.id.roundedImageView_my_bike);
            imageView.setImageBitmap(historyData.getIcon());

            TextView textViewTitle = (TextView) convertView.findViewById(R.id.textView_title);
            textViewTitle.setTypeface(TypeFaceUtil.getTypeface3(HistoryDataListActivity.this));
            // The start time is narrowed to int before DateUtil turns it into a Date.
            textViewTitle.setText(dateToString(DateUtil.toStartRidingDate((int) historyData.getStartRidingTime())));

            TextView textViewBikeName = (TextView) convertView.findViewById(R.id.textView_bike_name);
            textViewBikeName.setTypeface(TypeFaceUtil.getTypeface3(HistoryDataListActivity.this));
            textViewBikeName.setText(historyData.getBikeName());
            textViewBikeName.setSelected(true);

            TextView textViewDuration = (TextView) convertView.findViewById(R.id.textView_duration);
            textViewDuration.setTypeface(TypeFaceUtil.getTypeface3(HistoryDataListActivity.this));
            textViewDuration.setText(toHour(historyData.getRidingTime()));

            TextView textViewDistance = (TextView) convertView.findViewById(R.id.textView_distance);
            textViewDistance.setTypeface(TypeFaceUtil.getTypeface3(HistoryDataListActivity.this));

            ImageView imageViewCheckbox = (ImageView) convertView.findViewById(R.id.imageView_checkbox);
            if (historyData.isSelected()) {
                imageViewCheckbox.setImageResource(R.drawable.img_checkbox3);
            } else {
                imageViewCheckbox.setImageResource(R.drawable.img_checkbox1);
            }

            // The stored distance is scaled by 0.01 before unit conversion, so 1234 becomes 12.34;
            // the "#0.##" pattern then prints at most two decimals and keeps a leading 0 below 1.
            double distance = 0.01 * (historyData.getDist());
            if (mUserProfileSettingDataHolder.getUnit() == Unit.IMPERIAL) {
                DecimalFormat df = new DecimalFormat("#0.##");
                // true selects the imperial conversion, shown with the mile suffix; the other
                // branch passes false and appends km.
                distance = UnitLimitConvertUtil.distanceLimitConvert(true, distance);
                textViewDistance.setText(df.format(distance) + getString(R.string.mile));
            } else {
                DecimalFormat df = new DecimalFormat("#0.##");
                distance = UnitLimitConvertUtil.distanceLimitConvert(false, distance);
                textViewDistance.setText(df.format(distance) + getString(R.string.km));
            }
            return convertView;
        }

        private String toHour(int seconds) {
            // For example, 5400 s gives 1.5 and prints "1.5"; 5399 s gives 1.4997, which is cut to
            // 1.4; 3600 s prints "1", since "#0.#" drops a zero decimal.
            double hour = seconds / 3600.0;
            // truncate to one decimal place
            hour = Math.floor(hour * 10.0) / 10.0;
            DecimalFormat df = new DecimalFormat("#0.#");

            return df.format(hour) + getString(R.string.time_hr);
        }

        private String dateToString(Date date) {
            // The first ten characters hold the date part "yyyy/MM/dd". For a date in 2014 that
            // part is replaced while the time is kept, so "2014/06/03 08:15" becomes "2015/01/01
            // 08:15".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            String string = sdf.format(date);
            if (string.startsWith("2014")) {
                return string.replace(string.subSequence(0, 10), "2015/01/01");
            } else {
                return string;
            }
        }

    }


}
