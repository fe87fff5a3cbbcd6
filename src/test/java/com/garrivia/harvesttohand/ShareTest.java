/*
 * Covers sharing from the main menu: the share list with each service's login state, the Facebook
 * screen's login, wall posts and logout, and the Twitter screen's login, length count, reset, send
 * and logout. Each screen is started through startNext from the intent the previous screen fired,
 * and settleUntil repeats until a condition holds, for results that arrive later. signIn plays the
 * browser's part of the Twitter login against StubServer, whose log shows what reached it.
 */
package com.garrivia.harvesttohand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class ShareTest extends AppHarness {

	ActivityController<ShareListActivity> openShareList() throws Exception {
		launch();
		clickMenu(R.id.share);
		// The share menu item fires the intent that startNext turns into a running
		// ShareListActivity.
		return startNext(activity, ShareListActivity.class);
	}

	static String status(ShareListActivity share, int row) {
		// Each row's adapter item is a map with name and status keys, joined here as name, colon,
		// status.
		return ((Map<?, ?>) share.getListView().getAdapter().getItem(row)).get("name") + ": "
				+ ((Map<?, ?>) share.getListView().getAdapter().getItem(row)).get("status");
	}

	static void clickRow(ShareListActivity share, int row) {
		ListView list = share.getListView();
		// Passes the row's view with the same value for position and id.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	@Test
	public void shareListsFacebookAndTwitterWithLoginStatusAndOpensEach() throws Exception {
		ShareListActivity share = openShareList().get();
		assertEquals("Facebook: Not Logged In", status(share, 0));
		assertEquals("Twitter: Not Logged In", status(share, 1));
		clickRow(share, 0);
		assertEquals(FacebookActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		clickRow(share, 1);
		assertEquals(TwitterActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facebookLogsInShowsNamePostsToWallAndFriendAndLogsOut() throws Exception {
		ActivityController<ShareListActivity> shareController = openShareList();
		ShareListActivity share = shareController.get();
		clickRow(share, 0);
		final FacebookActivity facebook = startNext(share, FacebookActivity.class).get();
		// Builds the options menu so that clickMenu can reach its items.
		optionsMenu(facebook);
		final TextView status = (TextView) facebook.findViewById(R.id.login_status);
		assertEquals("Not Logged In", status.getText().toString());

		facebook.findViewById(R.id.facebookLogin).performClick();
		// Login finishes later; the status then shows the account name and the login button hides.
		settleUntil(() -> status.getText().toString().equals("Marla Vandekamp"));
		assertEquals(View.GONE, facebook.findViewById(R.id.facebookLogin).getVisibility());
		// Pausing and resuming the share list makes it read the login state again, so its row
		// shows the name.
		shareController.pause().resume();
		assertEquals("Facebook: Marla Vandekamp", status(share, 0));

		facebook.findViewById(R.id.post).performClick();
		// A wall post reports its result as a toast.
		assertEquals("Message posted on the wall.", ShadowToast.getTextOfLatestToast());

		facebook.findViewById(R.id.postToFriendsWall).performClick();
		// Posting to a friend's wall first waits until the screen starts the friends list.
		settleUntil(() -> shadowOf(facebook).peekNextStartedActivity() != null);
		FacebookFriendsListActivity friends = startNext(facebook, FacebookFriendsListActivity.class).get();
		ListView list = (ListView) friends.findViewById(R.id.friends_list);
		assertEquals("[Dana Osterhaus, Decorah, Iowa, Luis Carrillo, Des Moines, Iowa, Tom Brekke, Ames, Iowa]",
				texts(list).toString());
		// The third friend's row; the post's last log line under the tag read below must name that
		// friend.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("Message posted on the wall.", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("FacebookStandIn").get(ShadowLog.getLogsForTag("FacebookStandIn").size() - 1).msg
				.contains("on the wall of Tom Brekke"));

		// A logout that fails says so, and its dialog goes.
		AsyncFacebookRunner runner = app.mAsyncFacebookRunner;
		// This runner fails the logout at once with an IOException, and the screen must close its
		// dialog and toast the error's message.
		app.mAsyncFacebookRunner = new AsyncFacebookRunner(app.mFacebook) {
			@Override
			public void logout(Context context, RequestListener listener) {
				listener.onIOException(new IOException("Network is unreachable"), null);
			}
		};
		clickMenu(facebook, R.id.logOut);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Facebook Error: Network is unreachable", ShadowToast.getTextOfLatestToast());
		// Restored so the next logout goes through the normal runner.
		app.mAsyncFacebookRunner = runner;

		clickMenu(facebook, R.id.logOut);
		settleUntil(() -> status.getText().toString().equals("Not Logged In"));
		// After logout the login button returns, and once resumed the share list shows Not Logged
		// In.
		assertEquals(View.VISIBLE, facebook.findViewById(R.id.facebookLogin).getVisibility());
		shareController.pause().resume();
		assertEquals("Facebook: Not Logged In", status(share, 0));
	}

	@Test
	public void twitterLogsInCountsSendsResetsAndLogsOutAndSendsATweetTypedBeforeLogin() throws Exception {
		ShareListActivity share = openShareList().get();
		clickRow(share, 1);
		ActivityController<TwitterActivity> twitterController = startNext(share, TwitterActivity.class);
		TwitterActivity twitter = twitterController.get();
		optionsMenu(twitter);
		assertEquals("Not Logged In", ((TextView) twitter.findViewById(R.id.login_status)).getText().toString());
		assertEquals(View.VISIBLE, twitter.findViewById(R.id.twitterLogin).getVisibility());

		// A tweet typed before logging in goes along to the login and is sent when it completes.
		twitter.editText.setText("Sweet corn is in at Skunk River Acres");
		// Tweeting while logged out leads to the login screen; the pause and stop stand for
		// leaving this screen for it.
		clickMenu(twitter, R.id.tweet);
		twitterController.pause().stop();
		signIn(twitter, "ames_grower");
		// The typed text reached the server as a tweet once the login completed.
		assertTrue(StubServer.log().contains("TWEET @ames_grower: Sweet corn is in at Skunk River Acres"));

		// Back from the login, the screen starts itself again.
		twitterController.restart().resume();
		// Back from the login a new TwitterActivity is started, so the fresh instance is used from
		// here on.
		twitter = startNext(twitter, TwitterActivity.class).get();
		optionsMenu(twitter);
		assertEquals("ames_grower", ((TextView) twitter.findViewById(R.id.login_status)).getText().toString());
		assertEquals("ames_grower", app.twitterStatus);
		assertEquals(View.VISIBLE, twitter.editText.getVisibility());
		// 123 is 140 minus 17, the length of the reset text "#harvest_to_hand " with its space.
		assertEquals("123", twitter.tweetLengthText.getText().toString());

		StringBuilder full = new StringBuilder();
		while (full.length() < 140) {
			full.append('a');
		}
		twitter.editText.setText(full);
		// 140 characters leave 0, and the count turns opaque red, 0xFFFF0000 in ARGB.
		assertEquals("0", twitter.tweetLengthText.getText().toString());
		assertEquals(0xFFFF0000, twitter.tweetLengthText.getCurrentTextColor());
		clickMenu(twitter, R.id.reset);
		// Reset puts the 17-character prefix back.
		assertEquals("#harvest_to_hand ", twitter.editText.getText().toString());

		twitter.editText.append("Pumpkins this weekend");
		clickMenu(twitter, R.id.tweet);
		settleUntil(() -> "Tweet sent !".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(StubServer.log().contains("TWEET @ames_grower: #harvest_to_hand Pumpkins this weekend"));
		// After a send the box returns to the prefix and the count to 123.
		assertEquals("#harvest_to_hand ", twitter.editText.getText().toString());
		assertEquals("123", twitter.tweetLengthText.getText().toString());

		// A tweet the service refuses, an empty one, is not sent, and the screen says so.
		twitter.editText.setText("");
		clickMenu(twitter, R.id.tweet);
		settleUntil(() -> "Tweet not sent !".equals(ShadowToast.getTextOfLatestToast()));

		clickMenu(twitter, R.id.logOut);
		assertEquals(View.VISIBLE, twitter.findViewById(R.id.twitterLogin).getVisibility());
		// Logout also removes the stored oauth_token preference, not only the visible status.
		assertEquals(null, PreferenceManager.getDefaultSharedPreferences(app).getString("oauth_token", null));
		assertEquals("Not Logged In", ((TextView) twitter.findViewById(R.id.login_status)).getText().toString());
	}

	/** The login screen, with the browser's part done as a user signing in as screenName. */
	static void signIn(TwitterActivity twitter, String screenName) throws Exception {
		ActivityController<PrepareRequestTokenActivity> login = startNext(twitter, PrepareRequestTokenActivity.class);
		// The login screen must first fire its browser intent.
		settleUntil(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
		Intent browse = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// Opens the URL from that intent with the screen name added, with redirects off so the
		// callback address can be read from the 302 response's Location header.
		HttpURLConnection page = (HttpURLConnection) new URL(browse.getDataString() + "&screen_name=" + screenName).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// The callback arrives as a new intent to the same login screen, as a browser's redirect
		// would deliver it.
		login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		// Waits until the login screen finishes.
		settleUntil(() -> login.get().isFinishing());
	}
}
