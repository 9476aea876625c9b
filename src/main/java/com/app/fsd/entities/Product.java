/*
 * Holds one product's fields, which are set once in the constructor and have no setters.
 * getPriceString formats the price in US style, so a price of 12.5 becomes "$12.50".
 */
package com.app.fsd.entities;

import java.util.Locale;

public class Product {

	private int id;
	private int dailyTipId;
	private String name;
	private String description;
	private String ilustration;
	private String ilustrationThumb;
	/**
	 * Boxed, so it may be null; Favorites.Save writes 0 in place of a null price.
	 */
	private Double price;
	private String eshopURL;
	private String createdAt;
	
	public Product(int id, int dailyTipId, String name, String description, String ilustration, String ilustrationThumb, Double price, String eshopURL, String createdAt) {
		this.id = id;
		this.dailyTipId = dailyTipId;
		this.name = name;
		this.description = description;
		this.ilustration = ilustration;
		this.ilustrationThumb = ilustrationThumb;
		this.price = price;
		this.eshopURL = eshopURL;
		this.createdAt = createdAt;
	}

	public int getId() {
		return id;
	}

	public int getDailyTipId() {
		return dailyTipId;
	}
	
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
	
	public String getIlustration() {
		return ilustration;
	}
	
	public String getIlustrationThumb() {
		return ilustrationThumb;
	}
	
	public Double getPrice() {
		return price;
	}
	
	public String getPriceString() {
		return String.format(Locale.US, "$%.2f", price) ;
	}
	
	public String getEshopUrl() {
		return eshopURL;
	}
	
	public String getCreatedAt() {
		return createdAt;
	}
}
