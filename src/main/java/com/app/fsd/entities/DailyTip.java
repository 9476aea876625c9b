/*
 * Holds one daily tip's fields together with its own ProductList, which is created empty in the
 * constructor and filled through addProduct. The Category enum lists garment kinds, but the tip's
 * category is stored as a plain String that this class never checks against the enum. isNew is not
 * a constructor argument, so it stays false until setIsNew is called.
 */
package com.app.fsd.entities;

public class DailyTip {

    public enum Category {
    	Top,
    	Skirt,
    	Pant,
    	Dress,
    	Jumpsuit,
    	Shorts,
    	Shoes,
    	Bag,
    	Outerwear,
    	Accessories,
    	Swimwear,
    	Lingerie
    }
	
	private int id;
	private String headline;
	private String description;
	private String ilustration;
	private String ilustrationThumb;
	private String dayOfDaily;
	private String category;
	private boolean isNew, isLast;
	private String pinterestUrl;
	private String updatedAt;
	private String createdAt;
	/**
	 * Created per tip and returned as the same instance by getProducts, so changes a caller makes
	 * to it show up here.
	 */
	private ProductList productList;
	
	public DailyTip(int id, String headline, String description, String ilustration, String ilustrationThumb, String dayOfDaily, String category, boolean isLast, String pinterestUrl, String updatedAt, String createdAt) {
		this.id = id;
		this.headline = headline;
		this.description = description;
		this.ilustration = ilustration;
		this.ilustrationThumb = ilustrationThumb;
		this.dayOfDaily = dayOfDaily;
		this.category = category;
		this.isLast = isLast;
		this.pinterestUrl = pinterestUrl;
		this.updatedAt = updatedAt;
		this.createdAt = createdAt;
		// Every tip starts with an empty product list; Favorites rebuilds tips without products,
		// so products are attached only through addProduct.
		productList = new ProductList();
	}

	public String getPinterestUrl() {
		return pinterestUrl;
	}

	public boolean getIsLast() {
		return isLast;
	}
	
	public void setIsLast(boolean isLast) {
		this.isLast = isLast;
	}
	
	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	public boolean isNew() {
		return isNew;
	}
	
	public int getId() {
		return id;
	}

	public String getHeadline() {
		return headline;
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
	
	public String getDayOfDaily() {
		return dayOfDaily;
	}

	public void setDayOfDaily( String dayOfDaily) {
		this.dayOfDaily = dayOfDaily;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getCreatedAt() {
		return createdAt;
	}
	
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	
	public String getUpdatedAt() {	
		return updatedAt;
	}
	
	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
	
	public ProductList getProducts() {
		return productList;
	}

	public void addProduct(Product product) {
		productList.add(product);
	}

	/**
	 * Convenience overload that builds the Product with the same argument order as the Product
	 * constructor and then appends it.
	 */
	public void addProduct(int id, int dailyTipId, String name, String description, String ilustration, String ilustrationThumb, Double price, String eshopURL, String createdAt) {
		Product product = new Product(id, dailyTipId, name, description, ilustration, ilustrationThumb, price, eshopURL, createdAt);
		productList.add(product);
	}
	
}
