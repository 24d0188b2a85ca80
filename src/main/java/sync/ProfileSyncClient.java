/*
 * Sends the profile's user name and password as a form-encoded body to the sync page under the
 * profile's base URL, and returns the raw reply text.
 */
package sync;

import com.cylara.mobiaudit.dao.Profile;

import http.HttpRequest;
import network.SurveyApi;
import util.UrlUtils;

/**
 * The login call: sends the profile's credentials and returns the server's XML reply.
 */
public class ProfileSyncClient {

	/**
	 * Null when no reply came.
	 */
	public static String sendProfile(Profile profile) {
		HttpRequest request = new HttpRequest();
		request.setUrl(SurveyApi.getBaseUrl(profile) + "/mobiaudit/sync.asp");
		// Both values are URL-encoded, so an & or = inside a password cannot split the key=value
		// pairs.
		request.setBody("username=" + UrlUtils.encode(profile.getUsername()) + "&password=" + UrlUtils.encode(profile.getPassword()));
		return request.execute();
	}
}
