/*
 * Wraps either one daily tip or one product and builds the names, share texts, links and image
 * paths used to share it. Each getter checks the product first, then the tip, and falls back to an
 * empty string, or to 0 for getId, when neither is set. The email body also draws the app's
 * Facebook, Twitter and Pinterest links from ApplicationSettings.instance.
 */
package com.app.fsd.entities;

import com.app.fsd.ApplicationSettings;

import java.util.Locale;

public class ShareEntity {

	private DailyTip dailyTip = null;
	private Product product = null;
	
	public ShareEntity(DailyTip dailyTip) {
		this.dailyTip = dailyTip;
		this.product = null;
	}

	public ShareEntity(Product product) {
		this.dailyTip = null;
		this.product = product;
	}

	public DailyTip getDailyTip() {
		return dailyTip;
	}

	public Product getProduct() {
		return product;
	}
	
	/**
	 * Uses the wrapped object's identity hash code, which matches what
	 * Favorites.getShareEntityByHashCode compares; it changes once Load recreates the objects.
	 */
	public int getId() {
		int id = ( product != null )? product.hashCode() : 
				 ( dailyTip != null )? dailyTip.hashCode() : 0;
		
		return id;
	}

	public String getName() {
		String name = ( product != null )? product.getName() : 
					( dailyTip != null )? dailyTip.getHeadline() : "";
		
		return name;
	}
	
	private String getAppStoreLinkIOS() {
		String playStoreLink = "<a href=http://www.googleplay.com>link here</a>";
		return playStoreLink;
	}

	private String getAppStoreLinkGP() {
		String playStoreLink = "<a href=http://www.googleplay.com>link here</a>";
		return playStoreLink;
	}
	
	public String getShareCaptionForFacebook() {
		String caption = "rstyle.me";
		return caption;
	}
	
	public String getShareDescriptionForFacebook() {
		String description = "My new fashion must from Fashion Scout Daily, the new app for iPhone and Android!";
		return description;
	}
	
	public String getShareLinkNameForFacebook() {
		// Uses US formatting, so a product named "Tee" priced 19.9 gives "Tee $19.90".
		String linkName = ( product != null )? String.format(Locale.US, "%s $%.2f", product.getName(), product.getPrice()) : 
			( dailyTip != null )? dailyTip.getHeadline() : "";
		return linkName;
	}

	public String getShareLinkForFacebook() {
		// Only products supply a link; tips and empty wrappers both give "".
		String link = ( product != null )? product.getEshopUrl() : 
			( dailyTip != null )? "" : "";
		return link;
	}

	public String getShareMessageForTwitter() {
		// Formatted without a locale, which is harmless here because the template has only a %s.
		String message = ( product != null )? String.format("Today's shopping must on #FashionScoutDaily! @StyleFinderApp (<a href='%s'>link</a> here)", product.getEshopUrl()) : 
			( dailyTip != null )? "Today's shopping must on #FashionScoutDaily! @StyleFinderApp" : "";
		return message;
	}
	
	public String getShareMessageForInstagram() {
		String message = ( product != null )? String.format("%s %s", product.getName(), product.getEshopUrl()) : 
			( dailyTip != null )? dailyTip.getHeadline() : "";
		return message;
	}

	public String getShareSubjectForEmail() {
		String emailSubject = "Found! Your next must-have wardrobe update";
		return emailSubject;
	}
	
	public String getShareMessageForEmail() {
		// The store links are joined into the template before formatting; the four %s slots then
		// take the item link, Facebook, Twitter and Pinterest, in that order.
		String emailMessage = "Hi!<br/>I saw this on Fashion Scout Daily and wanted to share it with you: %s Want to get the Fashion Scout Daily app for your iPhone or Android? Find us on the AppStore here (" + getAppStoreLinkIOS() + ") and at Google Play here (" + getAppStoreLinkGP() + ").<br/>Follow Fashion Scout Daily here: %s | %s | %s ";
		// Stays empty when the wrapper holds neither a product nor a tip.
		String formattedEmailMessage = "";
		if (product != null)
		{
			String eshopLink= "<a href=\""+ product.getEshopUrl() + "\">" + product.getEshopUrl() + "</a>";
			String fbLink = "<a href=\""+ ApplicationSettings.instance.fsdFacebook+ "\">Facebook</a>";
			String twLink = "<a href=\""+ ApplicationSettings.instance.fsdTwitter+ "\">Twitter</a>";
			String pinLink = "<a href=\""+ ApplicationSettings.instance.fsdPinterest+ "\">Pinterest</a>";
			formattedEmailMessage = String.format(emailMessage, eshopLink, fbLink, twLink, pinLink);
		}
		else if (dailyTip != null)
		{
			// For a tip, the item link is its Pinterest URL, used both as the target and as the
			// visible text.
			String pinterestUrl = "<a href=\""+ dailyTip.getPinterestUrl() + "\">" + dailyTip.getPinterestUrl() + "</a>";
			String fbLink = "<a href=\""+ ApplicationSettings.instance.fsdFacebook+ "\">Facebook</a>";
			String twLink = "<a href=\""+ ApplicationSettings.instance.fsdTwitter+ "\">Twitter</a>";
			String pinLink = "<a href=\""+ ApplicationSettings.instance.fsdPinterest+ "\">Pinterest</a>";
			formattedEmailMessage = String.format(emailMessage, pinterestUrl, fbLink, twLink, pinLink);
		}
		return formattedEmailMessage;
	}

	/**
	 * Builds the same text as getShareLinkNameForFacebook.
	 */
	public String getShareMessageWithoutUrl() {
		String message = ( product != null )? String.format(Locale.US, "%s $%.2f", product.getName(), product.getPrice()) : 
			( dailyTip != null )? dailyTip.getHeadline() : "";
		return message;
	}

	/**
	 * Returns the full-size illustration path; getIlustrationThumb below does the same for the
	 * thumbnail.
	 */
	public String getIlustration() {
		String illustration = ( product != null )? product.getIlustration() : 
			( dailyTip != null )? dailyTip.getIlustration() : "";
		return illustration;
	}

	public String getIlustrationThumb() {
		String illustration = ( product != null )? product.getIlustrationThumb() : 
			( dailyTip != null )? dailyTip.getIlustrationThumb() : "";
		return illustration;
	}

}
