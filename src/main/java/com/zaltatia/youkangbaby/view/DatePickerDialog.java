/*
 * Builds a date dialog each time dateTimePicKDialog is called. The call parses the start text
 * given to the constructor, sets a DatePicker to that date, and retitles the dialog whenever the
 * user changes the date. The positive button writes the chosen date into the given TextView.
 */
package com.zaltatia.youkangbaby.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 选择日期的对话框，选好后把日期按 年-月-日 写进输入框
 */
public class DatePickerDialog {

	private Activity activity;
	private String initDateTime;

	/**
	 * @param initDateTime 初始日期，如"2015年1月1日 12:00"
	 */
	public DatePickerDialog(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	public void dateTimePicKDialog(final TextView inputDate) {
		Calendar calendar = Calendar.getInstance();
		try {
			// The pattern must match initDateTime exactly. On ParseException the calendar keeps
			// the current date and time, so the picker opens on today.
			calendar.setTime(new SimpleDateFormat("yyyy年M月d日 HH:mm").parse(initDateTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		final DatePicker datePicker = new DatePicker(activity);
		final AlertDialog ad = new AlertDialog.Builder(activity)
				.setTitle(initDateTime)
				.setView(datePicker)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DatePicker months start at 0, hence the +1. Fields are not zero-padded,
						// so 5 March 2015 becomes 2015-3-5.
						inputDate.setText(datePicker.getYear() + "-"
								+ (datePicker.getMonth() + 1) + "-"
								+ datePicker.getDayOfMonth());
					}
				})
				.setNegativeButton("取消", null).create();
		// init comes after the dialog is built so the listener can refer to ad. The title stays
		// initDateTime until the user changes the date.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						ad.setTitle(year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日");
					}
				});
		ad.show();
	}
}
