/*
 * Hosts one web page in a WebView built in onCreateView, with JavaScript on and a bridge from
 * DefaultWebBridgeFactory attached before the page loads. The address, title, order and name all
 * come from the arguments bundle, so setArguments must be called before the fragment is used. The
 * title and order feed MainActivity's title and slide direction through TextProvider and
 * ValueProvider. goBack lets the activity send the back key into the page's history.
 */
package com.cylara.maj.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.cylara.mobiaudit.MainActivity;

import app.dialogs.TextProvider;
import app.dialogs.ValueProvider;

/**
 * Shows the page of ARG_URL, with the native bridges attached. ARG_TITLE is its title,
 * ARG_FRAGMENT_ORDER its place in the navigation and ARG_FRAGMENT its name.
 */
public class WebFragment extends Fragment implements TextProvider, ValueProvider
{
	private WebView webView;
	private WebBridge bridge;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		// Links stay in this view
		webView.setWebViewClient(new WebViewClient());
		// The cast means the fragment works only inside MainActivity. attach runs before loadUrl,
		// so the bridge is set up before the first page starts loading.
		bridge = new DefaultWebBridgeFactory().create((MainActivity)getActivity(), this, webView);
		bridge.attach();
		webView.loadUrl(getUrl());
		return webView;
	}

	@Override
	public void onDestroyView()
	{
		// The bridge is destroyed before the WebView it was created with.
		bridge.destroy();
		webView.destroy();
		super.onDestroyView();
	}

	@Override
	public String getText()
	{
		return getArguments().getString("ARG_TITLE");
	}

	@Override
	public int getValue()
	{
		// Bundle.getInt returns 0 when the key is missing.
		return getArguments().getInt("ARG_FRAGMENT_ORDER");
	}

	public String getFragmentName()
	{
		return getArguments().getString("ARG_FRAGMENT");
	}

	public String getUrl()
	{
		return getArguments().getString("ARG_URL");
	}

	/**
	 * Steps back in the page's history; with none left the activity is told the page is finished.
	 */
	public void goBack()
	{
		// Before the view exists webView is null, and back then goes straight to
		// onFragmentFinished.
		if (webView != null && webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			((MainActivity)getActivity()).onFragmentFinished();
		}
	}
}
