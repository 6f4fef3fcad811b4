/*
 * Checks two helpers that need Android under Robolectric. SharedPreferencesUtil getters must read
 * what UserProfileSettingDataHolder and the debug page's list write. TagReader must pull the NDEF
 * text or MIME payload out of an NFC intent, or give an empty string when there is none or it is
 * malformed.
 */
package com.welberel.wellfit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welberel.wellfit.DebugPageActivity;
import com.welberel.wellfit.R;
import com.welberel.wellfit.dataholder.UserProfileSettingDataHolder;
import com.welberel.wellfit.nfcConnect.TagReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UtilAndroidTest {

	@Test
	public void specialGettersReadWhatTheirWritersWrite() {
		Context context = RuntimeEnvironment.getApplication();
		UserProfileSettingDataHolder holder = new UserProfileSettingDataHolder(context);
		// GPS reads false until the holder writes true.
		assertFalse(SharedPreferencesUtil.getGPSEnableBoolean(context));
		holder.setGPS(true);
		assertTrue(SharedPreferencesUtil.getGPSEnableBoolean(context));

		// setup() takes the activity through create, start and resume, so its list is in place.
		DebugPageActivity page = Robolectric.buildActivity(DebugPageActivity.class).setup().get();
		ListView list = page.getListView();
		// populateItems lays out the rows so one can be clicked by its text, and calling it again
		// after the click rebinds them to the new value.
		shadowOf(list).populateItems();
		assertFalse(SharedPreferencesUtil.getStopClearMeterMemory(context));
		shadowOf(list).clickFirstItemContainingText("Stop Clear Meter Memory");
		assertTrue(SharedPreferencesUtil.getStopClearMeterMemory(context));
		shadowOf(list).populateItems();
		// The subtitle of the row at index 2 shows the toggled value.
		TextView subtitle = list.getChildAt(2).findViewById(R.id.textView_debug_entry_subtitle);
		assertEquals("True", subtitle.getText().toString());
	}

	@Test
	public void tagReaderReadsNdefTextOrGivesEmpty() {
		String json = "{\"Type\":\"HR\",\"Name\":\"Strap\",\"Address\":\"00:11:22:33:44:55\"}";
		Intent text = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] { new NdefMessage(NdefRecord.createTextRecord("en", json)) });
		// A text record loses its status byte and language code, and a MIME record gives its raw
		// UTF-8 payload, so both yield the same JSON.
		assertEquals(json, TagReader.readTag(null, text));
		Intent mime = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] { new NdefMessage(NdefRecord.createMime("application/json",
						json.getBytes(StandardCharsets.UTF_8))) });
		assertEquals(json, TagReader.readTag(null, mime));

		// An intent without NDEF messages yields an empty string.
		assertEquals("", TagReader.readTag(null, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)));
		// a text record whose language length runs past its payload
		Intent broken = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] { new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT,
						new byte[0], new byte[] { 0x3F, 'a' })) });
		// Status byte 0x3F gives a language length of 63, past the two-byte payload, and the
		// reader returns empty rather than failing.
		assertEquals("", TagReader.readTag(null, broken));
	}
}
