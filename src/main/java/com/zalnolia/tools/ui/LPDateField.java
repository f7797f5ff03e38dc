package com.zalnolia.tools.ui;

import android.app.Activity;
import android.text.method.DateKeyListener;

/**
 * 日期输入框: 总是以日期格式显示, 点击弹出 LPDateFieldView 滚轮; 表单提交时以 attrName_ (name 属性) 为参数名.
 */
public class LPDateField extends LPTextField {

	/** 提交的参数名 */
	public String attrName_;

	@Override
	public void initRealView(Activity activity, String address) {
		super.initRealView(activity, address);
		attrName_ = getPropertyByName("name");
		MyLPTextField field = (MyLPTextField) realView_;
		// Skipped when the view is already a date field, so the date format and key listener are
		// applied only once.
		if (!field.isDateField_) {
			field.formatDate();
			field.setKeyListener(new DateKeyListener());
		}
	}
}
