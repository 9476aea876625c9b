/*
 * Posts the message passed in the launching intent as a Twitter status through twitter4j, handling
 * OAuth on first use. onCreate sets the consumer credentials, then either restores a saved access
 * token and posts at once, or fetches a request token and opens its authentication URL in a
 * browser. When the browser returns, onActivityResult starts TweetPinActivity. The PIN it returns
 * is exchanged, with the same request token, for an access token that is saved to preferences
 * before posting. The activity finishes after posting or after the PIN step.
 */
package com.app.fsd.utils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.app.fsd.ApplicationSettings;
import com.app.fsd.BaseWindow;
import com.app.fsd.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TweetToTwitterActivity extends BaseWindow {

    // Constants
    private static final String LOG_TAG = "FSD::TweetToTwitterActivity";
    /**
     * Read once when the class is initialized, so later changes to ApplicationSettings are not
     * seen here.
     */
    private static final String CONSUMER_KEY = ApplicationSettings.instance.twitterConsumerKey;
    private static final String CONSUMER_SECRET = ApplicationSettings.instance.twitterConsumerSecret;
    private static final String PREF_ACCESS_TOKEN = "accessToken";
    private static final String PREF_ACCESS_TOKEN_SECRET = "accessTokenSecret";
    /**
     * Request codes that tell the browser login result apart from the PIN result in
     * onActivityResult; they must differ.
     */
    public static final int TWITTER_LOGIN_REQUEST = 1337;
    public static final int TWITTER_PIN_REQUEST = 1338;

    // Vars
    private String messageToPost = "";
    private String imageToPost = "";
    private Twitter mTwitter;
    private RequestToken mReqToken;
    private SharedPreferences mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "Loading TweetToTwitterActivity");
        setContentView(R.layout.activity_twitter);

        titleText.setText(getResources().getText(R.string.title_activity_main));
        titleLeftButton.setVisibility(View.VISIBLE);


        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            // getString yields null for a missing key, so messageToPost can become null if the
            // intent has extras but no "message".
            messageToPost = extras.getString("message");
            imageToPost = extras.getString("image");
        }
        // Create a new shared preference object to remember if the user has 
        // already given us permission to post to Twitter
        mPrefs = getSharedPreferences("twitterPrefs", MODE_PRIVATE);

        Log.i(LOG_TAG, "Got Preferences");

        // Start building the configuration to send request to Twitter
        mTwitter = new TwitterFactory().getInstance();

        Log.i(LOG_TAG, "Got Twitter4j");

        // Set the consumer key/secret used for the OAuth requests
        mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);

        Log.i(LOG_TAG, "Login Pressed");

        // If we have already got authorization
        if (mPrefs.contains(PREF_ACCESS_TOKEN)) {
            Log.i(LOG_TAG, "Repeat User"); 
            loginAuthorisedUser();
        } else {
            // Otherwise authorize user
            Log.i(LOG_TAG, "New User");	
            loginNewUser();
        }
    }

    private void loginNewUser() {
        // If the user has not given permission to post to Twitter 
        // ask them for permission

        // Create a new token with the stored consumer and secret key
        // to send this request to twitter
        try {
            Log.i(LOG_TAG, "Request App Authentication");  

            // The request token is kept in a field because authoriseNewUser must later exchange
            // this same token together with the PIN.
            mReqToken = mTwitter.getOAuthRequestToken();
            Log.i(LOG_TAG, "Starting Webview to login to twitter");   
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mReqToken.getAuthenticationURL()));
            startActivityForResult(webIntent, TWITTER_LOGIN_REQUEST);

        } catch (TwitterException te) {
            Log.e(LOG_TAG, te.getMessage(), te);
            Toast.makeText(this, "Twitter Login error, try again later", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts right away with the stored credentials and finishes whether or not the post succeeds;
     * tweetMessage reports the outcome with a Toast.
     */
    private void loginAuthorisedUser() {
        String token = mPrefs.getString(PREF_ACCESS_TOKEN, null);
        String secret = mPrefs.getString(PREF_ACCESS_TOKEN_SECRET, null);

        // Create the twitter access token from the credentials we got previously
        AccessToken at = new AccessToken(token, secret);
        mTwitter.setOAuthAccessToken(at);
        tweetMessage();
        this.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(LOG_TAG, "New Intent Arrived");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /** Authorise the user */
    private void authoriseNewUser(String oauth_verifier) {
        try {

            // If the exchange throws, the token is neither saved nor used, and nothing is posted.
            AccessToken at = mTwitter.getOAuthAccessToken(mReqToken, oauth_verifier);
            mTwitter.setOAuthAccessToken(at);  
            saveAccessToken(at);
            tweetMessage();

        }catch (TwitterException te) {
            Log.e(LOG_TAG, te.getMessage(), te);
            Toast.makeText(this, "Twitter auth error try again later", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Errors are caught and shown as a Toast, so callers carry on and finish regardless.
     */
    private void tweetMessage() {
        try {
            mTwitter.updateStatus(messageToPost);  
            Toast.makeText(this, "Tweet Successful!", Toast.LENGTH_SHORT).show();
        }catch (TwitterException te) {
            Log.e(LOG_TAG, te.getMessage(), te);
            Toast.makeText(this, "Tweet error, try again later", Toast.LENGTH_SHORT).show();
        }
    }


    /** Save the access token so we can get back in again */
    private void saveAccessToken(AccessToken at){
        String token = at.getToken();
        String secret = at.getTokenSecret();
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_ACCESS_TOKEN, token);
        editor.putString(PREF_ACCESS_TOKEN_SECRET, secret);
        // Both keys are written in one edit, and commit writes them synchronously, so the next
        // onCreate finds the token.
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code from the browser moves on to the PIN screen.
        if (requestCode == TWITTER_LOGIN_REQUEST) {
            Intent tPINIntent = new Intent(getBaseContext(), TweetPinActivity.class);
            startActivityForResult(tPINIntent, TWITTER_PIN_REQUEST);	
        }
        if (requestCode == TWITTER_PIN_REQUEST) {
            // The PIN is only used on RESULT_OK; a cancelled PIN screen just closes this activity.
            if (resultCode == RESULT_OK) {
                String pin = data.getStringExtra("result");
                authoriseNewUser(pin);
            }
            finish();
        }
    }

}
