/*
 * Shows the second skin setting screen. It loads the stored values from SkingSettingDataHolder
 * into a SkinSettingView and writes the view's data back when Done is tapped. For its whole
 * lifetime the activity keeps itself in a static field of ActivityInstanceDataHolder, which lets
 * Done finish both this screen and SkinSettingActivity1 at once. Back instead finishes this screen
 * and opens SkinSettingActivity1 again.
 */
package com.welberel.wellfit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.welberel.wellfit.dataholder.ActivityInstanceDataHolder;
import com.welberel.wellfit.dataholder.SkingSettingDataHolder;
import com.welberel.wellfit.util.TypeFaceUtil;
import com.welberel.wellfit.view.SkinSettingView;

public class SkinSettingActivity2 extends BaseActivity implements View.OnClickListener {
    final String TAG = "Welberel/" + SkinSettingActivity2.class.getSimpleName();

    private TextView                 mTextViewBack;
    private TextView                 mTextViewDone;
    private SkinSettingView          mSkinSettingView;
    private SkingSettingDataHolder   mSkingSettingDataHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sking_setting2);

        // The holder is created before initViews(), which reads it to fill the view.
        mSkingSettingDataHolder = new SkingSettingDataHolder(this);

        initActionBar();
        initViews();
        // onDestroy() clears this field again, so it refers to this instance only while the
        // instance is alive.
        ActivityInstanceDataHolder.SkinSettingActivity2 = this;
    }

    @Override
    protected void onWellfitServiceConnected() {
        // Do not remove
        // Overrides BaseActivity.onWellfitServiceConnected()
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityInstanceDataHolder.SkinSettingActivity2 = null;
    }

    /**
     * Replaces the action bar with a custom layout that holds a title and Back and Done labels;
     * both labels report to onClick().
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_back_done);

        TextView textViewTitle = (TextView) actionBar.getCustomView().findViewById(R.id.textView_title);
        textViewTitle.setTypeface(TypeFaceUtil.getTypeface1(this));
        textViewTitle.setText(getString(R.string.menu_skin_setting));

        mTextViewBack = (TextView) actionBar.getCustomView().findViewById(R.id.textView_back);
        mTextViewBack.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewBack.setOnClickListener(this);

        mTextViewDone = (TextView) actionBar.getCustomView().findViewById(R.id.textView_done);
        mTextViewDone.setTypeface(TypeFaceUtil.getTypeface3(this));
        mTextViewDone.setOnClickListener(this);
    }

    private void initViews() {
        mSkinSettingView = (SkinSettingView) findViewById(R.id.skinSettingView);
        mSkinSettingView.setData(mSkingSettingDataHolder.getAll());
    }

    public void onClick(View v) {
        // Back finishes this screen and starts a new SkinSettingActivity1 instead of returning to
        // an existing one.
        if (v == mTextViewBack) {
            finish();
            Intent intent = new Intent(this, SkinSettingActivity1.class);
            startActivity(intent);
        }
        else if (v == mTextViewDone) {
            save();
            closeSettingActivity();
        }
    }

    private void save() {
        // Writes whatever the view currently holds; nothing is checked before storing.
        mSkingSettingDataHolder.set(mSkinSettingView.getData());
    }

    /**
     * Finishes both skin setting screens through their registered instances; the null checks skip
     * any screen that is not alive or has already been destroyed.
     */
    private void closeSettingActivity() {
        if (ActivityInstanceDataHolder.SkinSettingActivity1 != null) {
            ActivityInstanceDataHolder.SkinSettingActivity1.finish();
        }
        if (ActivityInstanceDataHolder.SkinSettingActivity2 != null) {
            ActivityInstanceDataHolder.SkinSettingActivity2.finish();
        }
    }
}
