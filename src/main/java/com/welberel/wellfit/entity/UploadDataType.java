/*
 * The three kinds of upload record: header, data and lap.
 */
package com.welberel.wellfit.entity;

public enum UploadDataType {
	HEADER, DATA, LAP
}
