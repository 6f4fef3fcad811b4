/*
 * A BLE device entry for a checkable list: address, name, a list of ParcelUuid values and a
 * checked flag that starts false.
 */
package com.welberel.wellfit.entity;

import android.os.ParcelUuid;
import java.util.List;

public class BleListItem {
	private String address;
	private String name;
	/**
	 * The setter keeps the caller's list itself, so later changes to that list show here.
	 */
	private List<ParcelUuid> parcelUuids;
	private boolean checked;


	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ParcelUuid> getParcelUuids() {
		return parcelUuids;
	}

	public void setParcelUuids(List<ParcelUuid> parcelUuids) {
		this.parcelUuids = parcelUuids;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
