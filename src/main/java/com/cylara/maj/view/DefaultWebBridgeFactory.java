/*
 * Builds a DefaultWebBridge for a given activity, web fragment and WebView, returning it
 * unattached so the caller decides when to attach.
 */
package com.cylara.maj.view;

import android.webkit.WebView;

import com.cylara.mobiaudit.MainActivity;

public class DefaultWebBridgeFactory implements WebBridgeFactory
{
	@Override
	public WebBridge create(MainActivity appContext, WebFragment fragment, WebView webView)
	{
		return new DefaultWebBridge(appContext, fragment, webView);
	}
}
