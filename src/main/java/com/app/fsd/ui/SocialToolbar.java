/*
 * Builds a horizontal strip of share buttons for one ShareEntity, inflated from social_toolbar,
 * with the option named in XML shown as already selected. The Facebook, Twitter and email buttons
 * first check connectivity. They then open a Yes/No dialog, and on Yes they log an analytics event
 * and pass the entity's share text and illustration to a sharing helper. The favorites button
 * toggles the entity in Favorites.instance and animates its icon. The Facebook path also fetches
 * the user's profile and posts it through SendUserInfoTask. The dialog handlers read the
 * shareEntity field only when Yes is pressed, so setShareEntity must have run by then.
 */
package com.app.fsd.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.fsd.ApplicationSettings;
import com.app.fsd.InternetConnectionStatus;
import com.app.fsd.R;
import com.app.fsd.WebClient;
import com.app.fsd.WebResponse;
import com.app.fsd.entities.Favorites;
import com.app.fsd.entities.ShareEntity;
import com.app.fsd.utils.FetchHandler;
import com.app.fsd.utils.ShareOnFacebook;
import com.app.fsd.utils.ShareOnTwitter;
import com.app.fsd.utils.Sharing;
import com.flurry.android.FlurryAgent;
import com.pinterest.pinit.PinItButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SocialToolbar extends LinearLayout {

	/**
	 * Action codes passed to OnActionListener.onAction; they are plain mutable statics, so
	 * listeners compare them by value.
	 */
	public static int ACT_FACEBOOK = 1;
	public static int ACT_TWITTER = 2;
	public static int ACT_INSTAGRAM = 3;
	public static int ACT_EMAIL = 4;
	public static int ACT_FAVORITES = 5;
	
	
	private static final String LOG_TAG = "FSD::SocialToolbar";
	private Button tabFacebook;
	private Button tabTwitter;
	private PinItButton tabPinterest;
	private Button tabEmail;
	private Button tabFavorites;
	/**
	 * Holds the last ShareOnTwitter built by the Twitter Yes handler, so it stays reachable after
	 * that handler returns.
	 */
	private ShareOnTwitter twitter = null;
	private ShareEntity shareEntity = null;
	
	/**
	 * Told which button was used; when null, the handlers skip the notification.
	 */
	private OnActionListener actionListener;

	public interface OnActionListener{
		public void onAction(int action);
	}
	
	/**
	 * The code-only constructor sets the Pinterest partner and nothing more: it inflates no layout
	 * and leaves every tab field null.
	 */
	public SocialToolbar(Context context) {
		super(context);
		PinItButton.setPartnerId(ApplicationSettings.fsdPinterestId);
		PinItButton.setDebugMode(true);
	}

	/**
	 * The XML constructor inflates the buttons, marks the selected option and attaches all click
	 * handlers.
	 */
	public SocialToolbar(final Context context, AttributeSet attrs) {
		super(context, attrs);
		PinItButton.setPartnerId(ApplicationSettings.fsdPinterestId);
		PinItButton.setDebugMode(true);
		
		// The SocialToolbar is horizontal
		setOrientation(LinearLayout.HORIZONTAL);
		
		setBackgroundColor(getResources().getColor(android.R.color.transparent));
		
		// Inflate the static view, so we have the tabs(buttons)
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's buttons as children, which is what
		// lets the findViewById calls below find them.
		inflater.inflate(R.layout.social_toolbar, this);

		// Get the attributes; the first one names the initially selected option.
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.SocialToolbar);
		// Index 0 of the styleable holds an id name, looked up by its full resource name; for
		// example, "soctabTwitter" becomes "com.app.fsd:id/soctabTwitter". If no view matches,
		// currentOption is null and nothing is marked.
		String option = a.getString(0);
		String resourceId = "com.app.fsd:id/" + option;
		int optionId = getResources().getIdentifier(resourceId, null, null);

		TextView currentOption = (TextView) findViewById(optionId);
		// The current option is recoloured and made non-focusable and non-clickable, so tapping it
		// does nothing.
		if (currentOption != null) {
			currentOption.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
			currentOption.setTextColor(getResources().getColor(R.color.ToolBarItemSelectedColor));
			currentOption.requestFocus();
			currentOption.setFocusable(false);
			currentOption.setClickable(false);
		}
		
		// Now setup the tabs(buttons)
		tabFacebook = (Button) findViewById(R.id.soctabFacebook);
		tabFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//if none then show message
				if(!InternetConnectionStatus.getInstance(context).isOnline(context)){				
					((Activity)context).runOnUiThread(new Runnable() {
			            public void run() {
			                Toast.makeText(getContext(), getResources().getText(R.string.message_internetconnection_problem), Toast.LENGTH_SHORT).show();
			            }
			        });
				}else{
					
					// The facebook_message layout adds a text field to the dialog for the user's
					// own message, which is read only when Yes is pressed.
					LayoutInflater factory = LayoutInflater.from(getContext());
					final View textEntryView = factory.inflate(R.layout.facebook_message, null);

					final EditText edtFacebookMessage = (EditText)textEntryView.findViewById(R.id.edtFacebookMessage);
					
			        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
					alertDialog.setView(textEntryView);
					alertDialog.setTitle(getContext().getResources().getText(R.string.title_question)); 
					alertDialog.setMessage(getContext().getResources().getText(R.string.question_sharethisproduct_on_facebook));
					
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getResources().getText(R.string.btn_Yes), new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					             // The dialog is dismissed before the share starts, so the
					             // Facebook screens are not shown under it.
					             dialog.cancel();
					         	// The analytics event carries the entity name as its only
					         	// parameter.
					         	if(shareEntity!=null)
					        	{
					          		Map<String, String> parameters = new HashMap<String, String>();
									parameters.put("Name", shareEntity.getName());
									FlurryAgent.logEvent("Share on Facebook", parameters);
					        	}					             	
					             	
					             	// Every share value is read from the entity at the moment Yes
					             	// is pressed, so a setShareEntity call made while the dialog
					             	// is open takes effect.
					             	String facebookMessage = edtFacebookMessage.getText().toString();
					             	String caption = shareEntity.getShareCaptionForFacebook();
					             	String description = shareEntity.getShareDescriptionForFacebook();
					             	String link = shareEntity.getShareLinkForFacebook();
					             	String linkName = shareEntity.getShareLinkNameForFacebook();
					             	String imageUrl = shareEntity.getIlustration();
					             	
					             	// getImageFile writes the cached illustration to a JPEG. That
					             	// file is decoded here and re-encoded as PNG bytes for the
					             	// post; PNG ignores the quality value. getImageFile returns null
					             	// when the write fails, and then the share fails with a toast.
					             	File imageFile = getImageFile(shareEntity);
					             	if (imageFile == null) {
					             		Toast.makeText(getContext(), getResources().getText(R.string.message_productsharedonfacebook_failed), Toast.LENGTH_SHORT).show();
					             		return;
					             	}
					                Bitmap bi = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
					             	ByteArrayOutputStream baos = new ByteArrayOutputStream();  
					             	bi.compress(Bitmap.CompressFormat.PNG, 100, baos);
					             	byte[] imageBytes = baos.toByteArray();
					             	
					                // The post gets both the illustration URL and the PNG bytes
					                // decoded from the saved file.
					                ShareOnFacebook facebook = new ShareOnFacebook((Activity)getContext(), facebookMessage, caption, description, link, linkName, imageUrl, imageBytes);
					                facebook.share();
                    				// Only a JSONObject result starts the upload; null or any
                    				// other data type is ignored.
                    				facebook.getUserInfo(new FetchHandler() {
					                	@Override
					                	public void onStart() {
					                	}

					                	@Override
					                	public void onEnd(boolean success, Object data) {
					                		if(data!=null && data instanceof JSONObject){
					                			JSONObject json = (JSONObject)data;
					                			(new SendUserInfoTask( (Activity) getContext(), json)).execute();
					                		}
					                	}
					        		});
					       }
					});
			        
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getResources().getText(R.string.btn_No), new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					             dialog.cancel();
					       }
					});
			        alertDialog.show();
			        
			        // The listener hears ACT_FACEBOOK as soon as the dialog is shown, before the
			        // user answers, so it means the dialog opened, not that anything was shared.
			        if (actionListener != null)
			        	actionListener.onAction(ACT_FACEBOOK);
				}
			}
		});

		tabTwitter = (Button) findViewById(R.id.soctabTwitter);
		// The Twitter flow is the same as Facebook but writes no image file; ShareOnTwitter gets
		// only the message and the illustration URL.
		tabTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//if none then show message
				if(!InternetConnectionStatus.getInstance(context).isOnline(context)){				
					((Activity)getContext()).runOnUiThread(new Runnable() {
			            public void run() {
			                Toast.makeText(getContext(), getResources().getText(R.string.message_internetconnection_problem), Toast.LENGTH_SHORT).show();
			            }
			        });
				}else{
					
			        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
					alertDialog.setTitle(getContext().getResources().getText(R.string.title_question)); 
					alertDialog.setMessage(getContext().getResources().getText(R.string.question_sharethisproduct_on_twitter));
					
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getResources().getText(R.string.btn_Yes), new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					             dialog.cancel();
					         	if(shareEntity!=null)
					        	{
					          		Map<String, String> parameters = new HashMap<String, String>();
									parameters.put("Name", shareEntity.getName());
									FlurryAgent.logEvent("Share on Twitter", parameters);
					        	}
					        	String message = shareEntity.getShareMessageForTwitter();
					        	twitter = new ShareOnTwitter((Activity) getContext(), message, shareEntity.getIlustration());
					        	twitter.share();
					       }
					});
					
			        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getResources().getText(R.string.btn_No), new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					             dialog.cancel();
					       }
					});
			        alertDialog.show();
			        
			        if (actionListener != null)
			        	actionListener.onAction(ACT_TWITTER);
				}
			}
		});
		
        // The Pinterest button has no click handler here; it shares whatever setShareEntity last
        // configured on it.
        tabPinterest = (PinItButton) findViewById(R.id.soctabPinterest);

		tabEmail = (Button) findViewById(R.id.soctabEmail);
		tabEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//if none then show message
				if(!InternetConnectionStatus.getInstance(context).isOnline(context)){				
					((Activity)getContext()).runOnUiThread(new Runnable() {
			            public void run() {
			                Toast.makeText(getContext(), getResources().getText(R.string.message_internetconnection_problem), Toast.LENGTH_SHORT).show();
			            }
			        });
				}else{
					
					AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
					alertDialog.setTitle(getContext().getResources().getText(R.string.title_question)); 
					alertDialog.setMessage(getContext().getResources().getText(R.string.question_sharethisproduct_on_email));

					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getResources().getText(R.string.btn_Yes), new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					    		 
					             dialog.cancel();
					             if(shareEntity!=null)
							        {
							          Map<String, String> parameters = new HashMap<String, String>();
							          parameters.put("Name", shareEntity.getName());
							          FlurryAgent.logEvent("Share on Email", parameters);
							        }
					             
					             // imageFile is null when the illustration could not be saved, and
					             // it is passed to shareEmail as is.
					             File imageFile = getImageFile(shareEntity);
					             Sharing sharing = new Sharing((Activity) getContext());
					             // Gmail is tried first; if shareEmail returns false, the same
					             // content is sent to the "email" target, and that second result
					             // is not checked.
					             boolean result = sharing.shareEmail("gmail", shareEntity.getShareSubjectForEmail(), shareEntity.getShareMessageForEmail(), imageFile);
					             if (!result)
					            	 sharing.shareEmail("email", shareEntity.getShareSubjectForEmail(), shareEntity.getShareMessageForEmail(), imageFile);
							 }
					});
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getResources().getText(R.string.btn_No), new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					             dialog.cancel();
					       }
					});
			        alertDialog.show();
			        
			        if (actionListener != null)
			        	actionListener.onAction(ACT_EMAIL);
				}
			}
		});

		// Favorites needs no connection: contains picks between add and remove, and the icon
		// animates toward the new state.
		tabFavorites = (Button) findViewById(R.id.soctabVaforites);
		tabFavorites.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!Favorites.instance.contains(shareEntity))
				{
					Favorites.instance.add(shareEntity, getContext());
					setIsInFavorites(true, true);
					Toast.makeText(getContext(), getContext().getResources().getText(R.string.message_addedtofavorites), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Favorites.instance.remove(shareEntity, getContext());
					setIsInFavorites(false, true);
					Toast.makeText(getContext(), getContext().getResources().getText(R.string.message_removedfromfavorites), Toast.LENGTH_SHORT).show();
				}
					
		        
		        if (actionListener != null)
		        	actionListener.onAction(ACT_FAVORITES);
			}
		});
	}

	/**
	 * Stores the entity for the dialog handlers and points the Pinterest button at it, using the
	 * illustration as both the page URL and the image URL and the Facebook description as its
	 * text. The entity is dereferenced at once, so it must not be null.
	 */
	public void setShareEntity(ShareEntity shareEntity){
		this.shareEntity = shareEntity;
		
		String description = shareEntity.getShareDescriptionForFacebook();
		tabPinterest.setUrl(shareEntity.getIlustration());
		tabPinterest.setImageUrl(shareEntity.getIlustration());
		tabPinterest.setDescription(description);
		tabPinterest.setImageResource(R.drawable.social_button_states_pinterest);
	}
	
	public void setOnActionListener(OnActionListener eventListener) {
		this.actionListener = eventListener;
	}

	public void visibleButtons(boolean visible) {
		
		// GONE rather than INVISIBLE, so hidden buttons give up their space in the row.
		int show = View.GONE;
		if (visible)
			show = View.VISIBLE;
		
		tabEmail.setVisibility(show);
		tabFacebook.setVisibility(show);
		tabTwitter.setVisibility(show);
		tabPinterest.setVisibility(show);
		tabFavorites.setVisibility(show);
	}
	
	public void setIsInFavorites(boolean favorite, boolean transition) {
		// The animated path casts the resource to TransitionDrawable and starts a 1000 ms
		// cross-fade before it becomes the background. The static path just shows the end-state
		// icon.
		if(transition) {
			int drawableId;
			if (favorite)
				drawableId = R.anim.favorite_transaction_to_p;
			else
				drawableId = R.anim.favorite_transaction_to_n;
			
			Drawable backgroundImage = 
				getResources().getDrawable(drawableId);
			((TransitionDrawable) backgroundImage).startTransition(1000);

			tabFavorites.setBackgroundDrawable(backgroundImage);
			
		} else {
			int drawableId = favorite ? R.drawable.ic_menu_favorites_p : R.drawable.ic_menu_favorites;
			Drawable backgroundImage = 
				getResources().getDrawable(drawableId);
			tabFavorites.setBackgroundDrawable(backgroundImage);
		}
	}
	
	/**
	 * Sends the Facebook profile fields to the app's user-info URL as a form POST, off the UI
	 * thread.
	 */
	private final class SendUserInfoTask extends AsyncTask<String, Void, WebResponse> {
		  private Activity activity;
		  private JSONObject json = null;
		  
		  public SendUserInfoTask( Activity activity,JSONObject json) {
		    this.activity = activity;
		    
		    this.json = json;
		  }	
		  
		  @Override
		  protected void onPreExecute() {
		  }
		  
		  @Override
		  protected WebResponse doInBackground(String... params) {
			  	// Each field starts empty, and optString also yields an empty string for a missing
			  	// key, so absent data is sent as empty values rather than null.
			  	String email = "";
			  	String name = "";
			  	String gender = "";
			  	String locale = "";
			  	String name_first = "";
			  	String name_last = "";
			  	
			  	try{
			  		
		  			email = json.optString("email");
		  			name = json.optString("name");
		  			gender = json.optString("gender");
		  			locale = json.optString("locale");
		  			name_first = json.optString("first_name");
		  			name_last = json.optString("last_name");
			  	}catch(Exception ex){
			  		Log.e(LOG_TAG, ex.getMessage());
			  	}
			  	
			    String url = ApplicationSettings.instance.getUserInfoUrl();
			    
			    // The capacity of 5 matches the five pairs added below.
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			    
				 // If the profile has no email, the name is sent in its place; for example,
				 // {"name":"x"} with no email sends email=x.
				 nameValuePairs.add(new BasicNameValuePair("email", (email.length() != 0 ? email : name)));
				 nameValuePairs.add(new BasicNameValuePair("gender", gender));
				 nameValuePairs.add(new BasicNameValuePair("name_first", name_first));
				 nameValuePairs.add(new BasicNameValuePair("name_last", name_last));
				 nameValuePairs.add(new BasicNameValuePair("locale", locale));
				 
			    // The WebResponse from WebClient is handed to onPostExecute on the UI thread.
			    return WebClient.executeHttpPost(url, nameValuePairs);
		  }
		
		  @Override
		  protected void onPostExecute(WebResponse result) {
			  
			  if (result != null) {
				  StatusLine status = result.getStatusLine();
				  
				  if (status.getStatusCode() != HttpStatus.SC_OK) {
				  }
			  }
			  	
		  }
	}
	
	/**
	 * Renders the cached illustration as a JPEG at quality 100 into the external storage root,
	 * named after the entity id. For example, id 42 gives "42.jpg", and sharing the same entity
	 * again overwrites it. Returns null if the illustration cannot be had or the file cannot be
	 * written.
	 */
	private File getImageFile(ShareEntity shareEntity){
		// Save the cached illustration to the external storage directory
		ImageLoader il = new ImageLoader(getContext(), null);
		Bitmap b = il.getBitmap(shareEntity.getIlustration(), 0);
		if (b == null)
			return null;
		
		String file_path = Environment.getExternalStorageDirectory().toString();
		
		File file = new File(file_path, shareEntity.getId() + ".jpg");
		try {
		    OutputStream fOut = new FileOutputStream(file);

		    b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		    // The stream is flushed and closed before the file is returned, so callers that decode
		    // it read a complete JPEG.
		    fOut.flush();
		    fOut.close();
		    return file;

		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    Log.e(LOG_TAG, e.getMessage());
		}
		
		return null;
	}
	
}
