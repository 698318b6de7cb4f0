/*
 * Builds the About screen: the logo opens an external link, one button opens the licenses
 * activity, and four buttons share the app by Facebook, Twitter, mail or the store app. The
 * Facebook and Twitter buttons try a direct app launch and open a web share page in the browser if
 * that launch throws. When the window first gains focus, the background image's on-screen height
 * is compared with the drawable's own height. If they differ, the container width and the six
 * listed views' sizes and margins are scaled by the same factor so they stay aligned with the
 * image.
 */
package com.sylerio.farmaciasahorazgz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Activity to show the About screen.
 */
public class About extends Activity {
	
	// Background image scaling
	int[] scaledViewIds = {R.id.about_sylerio, R.id.about_licenses, R.id.about_facebook, R.id.about_twitter, R.id.about_mail, R.id.about_market};
	
	/**
	 * Focus changes repeat, so this flag limits the scaling to one pass; without it each focus
	 * change would multiply the sizes again.
	 */
	boolean scaled = false;
	
	/**
	 * Sets the link of the logo, the licenses button
	 * and prepares all share buttons.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// Logo click action
		findViewById(R.id.about_sylerio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The link comes from a string resource and is handed to whatever app handles
				// ACTION_VIEW for that URI.
				intent.setData(Uri.parse(getString(R.string.constant_about_sylerio_link)));
				startActivity(intent);
			}
		});
		
		// Licenses button
		findViewById(R.id.about_licenses).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(About.this, Licenses.class);
				startActivity(intent);
			}
		});
		
		// Store link
		final String link = "http://play.google.com/store/apps/details?id=" + getPackageName();
		
		// Facebook share button
		findViewById(R.id.about_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get link
				String message = String.format(getString(R.string.constant_about_facebook_link));
				// Open facebook for message
				try {
					// Naming the Facebook component explicitly makes startActivity throw if that
					// activity cannot be started, which sends control to the browser fallback
					// below.
					Intent facebookIntent = new Intent(android.content.Intent.ACTION_SEND);
					facebookIntent.setClassName("com.facebook.katana", "com.facebook.katana.ShareLinkActivity");
					facebookIntent.addCategory("android.intent.category.DEFAULT");
					facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					facebookIntent.putExtra(Intent.EXTRA_TEXT, message);
					facebookIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
					facebookIntent.setType("text/plain");
					startActivity(facebookIntent);
				} catch (Exception ex) {
					// Fallback; link in web
					String sharerUrl = "https://www.facebook.com/sharer.php?u=" + Uri.encode(message);
					// The message is URL-encoded so it can travel as the u query parameter of the
					// sharer URL.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(sharerUrl));
					startActivity(browserIntent);
				}
			}
		});
		// Twitter share button
		findViewById(R.id.about_twitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get tweet
				String tweet = String.format(getString(R.string.about_twitter_message), link);
				// Open twitter for tweet
				try {
					// As with Facebook, the explicit component fails when the app is absent, and
					// the catch opens the web share page with the tweet encoded as the text
					// parameter.
					Intent twitterIntent = new Intent(android.content.Intent.ACTION_SEND);
					twitterIntent.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
					twitterIntent.addCategory("android.intent.category.LAUNCHER");
					twitterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					twitterIntent.putExtra(Intent.EXTRA_TEXT, tweet);
					startActivity(twitterIntent);
				} catch (Exception ex) {
					// Fallback; link in web
					String tweetUrl = "https://twitter.com/share?text=" + Uri.encode(tweet);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(tweetUrl));
					startActivity(browserIntent);
				}
			}
		});
		// Mail share button
		findViewById(R.id.about_mail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get message and subject
				String message = String.format(getString(R.string.about_mail_body), link);
				// The subject format receives the app name, while the body above receives the
				// store link.
				String subject = String.format(getString(R.string.about_mail_subject), getString(R.string.app_name));
				// Open intent chooser
				Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// The MIME type for email messages makes the chooser list apps that handle mail.
				mailIntent.setType("message/rfc822");
				mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				// The chooser shows the app picker each time rather than using a saved default.
				startActivity(Intent.createChooser(mailIntent, getString(R.string.about_intentchooser)));
			}
		});
		// Store share button
		findViewById(R.id.about_market).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				// The market scheme opens this package's listing in the store app.
				marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(marketIntent);
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!scaled) {
			scaled = true;
			ImageView bg = (ImageView) findViewById(R.id.about_bg);
			// The view is measured here because layout has finished by the time the window has
			// focus; in onCreate the height would still be 0.
			int h = bg.getHeight();
			// Get original metrics
			Bitmap bitmap = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.bg_about));
			// These are the pixel dimensions of the raw resource stream.
			int oH = bitmap.getHeight();
			int oW = bitmap.getWidth();
			// Resize if needed
			if (oH != h) {
				// Example: view height 800 and image height 1000 give factor 0.8, so an image 1200
				// wide gives a container width of 960.
				final float factor = ((float) h) / oH;
				// Resize container
				RelativeLayout container = (RelativeLayout) bg.getParent();
				ViewGroup.LayoutParams cl = container.getLayoutParams();
				cl.width = (int) (oW * factor);
				container.setLayoutParams(cl);
				// Resize all views
				for (int id : scaledViewIds) {
					// The cast requires each listed view's parent to be a RelativeLayout; the
					// changed values are truncated to whole pixels.
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(id).getLayoutParams();
					lp.height = (int) (lp.height * factor);
					lp.width = (int) (lp.width * factor);
					lp.leftMargin = (int) (lp.leftMargin * factor);
					lp.topMargin = (int) (lp.topMargin * factor);
				}
			}
		}
	}
}
