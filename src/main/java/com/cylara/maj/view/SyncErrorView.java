/*
 * Builds a full-screen error panel in code and adds it on top of a given root view. Callers then
 * set its message and button labels, wire the Retry and Logout buttons, and show or hide it.
 * attach must run first, because every other method uses the views it creates and would throw a
 * NullPointerException before it. The root is cast to ViewGroup and given FrameLayout params, so
 * it should be a container that stacks its children, such as a FrameLayout.
 */
package com.cylara.maj.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gigspot.R;

/**
 * A panel over the screen that tells of a failed sync, with Retry and Logout. Hidden until shown.
 */
public class SyncErrorView
{
	private LinearLayout panel;
	private TextView message;
	private Button retryButton;
	private Button logoutButton;

	public void attach(View root)
	{
		Context context = root.getContext();
		int padding = context.getResources().getDimensionPixelSize(R.dimen.dialog_text_box_margin);
		panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER);
		panel.setPadding(padding, padding, padding, padding);
		panel.setBackgroundColor(context.getResources().getColor(R.color.color_maj_error_bg));
		// Catches touches, so the screen below cannot be used while the panel shows
		panel.setClickable(true);
		message = new TextView(context);
		message.setGravity(Gravity.CENTER);
		panel.addView(message);
		retryButton = new Button(context);
		panel.addView(retryButton);
		logoutButton = new Button(context);
		panel.addView(logoutButton);
		// Starts GONE, so it takes no space and blocks nothing until show is called.
		panel.setVisibility(View.GONE);
		((ViewGroup)root).addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMessage(String text)
	{
		message.setText(text);
	}

	public void setRetryText(String text)
	{
		retryButton.setText(text);
	}

	public void setLogoutText(String text)
	{
		logoutButton.setText(text);
	}

	public void setOnRetryClickListener(View.OnClickListener listener)
	{
		retryButton.setOnClickListener(listener);
	}

	public void setOnLogoutClickListener(View.OnClickListener listener)
	{
		logoutButton.setOnClickListener(listener);
	}

	public void show()
	{
		panel.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		panel.setVisibility(View.GONE);
	}
}
