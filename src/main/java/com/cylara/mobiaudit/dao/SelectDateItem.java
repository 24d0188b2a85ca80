/*
 * Pairs a date with an enabled flag; the item's text is the date as DateUtils.formatDisplayDate
 * formats it.
 */
package com.cylara.mobiaudit.dao;

import java.util.Date;

import util.DateUtils;

/**
 * One entry of the reschedule dialog's date list.
 */
public class SelectDateItem {
	public Date date;
	public boolean enabled;

	public SelectDateItem(Date date, boolean enabled) {
		this.date = date;
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return DateUtils.formatDisplayDate(date);
	}
}
