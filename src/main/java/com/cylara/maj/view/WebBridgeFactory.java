/*
 * Declares how a web bridge is built from an activity, fragment and WebView.
 */
package com.cylara.maj.view;

import android.webkit.WebView;

import com.cylara.mobiaudit.MainActivity;

public interface WebBridgeFactory
{
	WebBridge create(MainActivity appContext, WebFragment fragment, WebView webView);
}
