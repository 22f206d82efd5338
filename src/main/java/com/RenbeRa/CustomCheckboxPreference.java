/*
 * A checkbox preference whose title can wrap over several lines: after the standard binding,
 * onBindViewHolder finds the title view and turns off single-line mode. The four constructors pass
 * their arguments straight to CheckBoxPreference.
 */
package com.RenbeRa;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference
		extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		// The layout may have no view with the title id, so the null check skips the change then.
		TextView titleView = (TextView) holder.findViewById(android.R.id.title);
		if (titleView != null)
		{
			titleView.setSingleLine(false);
		}
	}
}
