/*
 * A CheckBoxPreference whose title can wrap over several lines; its four constructors only pass
 * their arguments to the superclass.
 */
package com.garnotia.lagu_galau_romantis_offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomCheckboxPreference(Context context) {
		super(context);
	}
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
                super(context, attrs, defStyleAttr, defStyleRes);
        }

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		// The title view is looked up after the superclass has bound the row, and
		// setSingleLine(false) lets long titles wrap; the null check covers layouts that have no
		// view with this id.
		TextView textView = (TextView)holder.findViewById(android.R.id.title);
		if (textView != null)
		{
			textView.setSingleLine(false);
		}
	}

}
