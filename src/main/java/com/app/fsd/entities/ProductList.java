/*
 * Wraps an ArrayList of Product that keeps insertion order, and finds or removes entries by
 * comparing getId values in a linear scan.
 */
package com.app.fsd.entities;

import java.util.ArrayList;

/**
 * List of products; lookups and removal go by product id.
 */
public class ProductList {

	private ArrayList<Product> list = new ArrayList<Product>();

	public void add(Product product) {
		this.list.add(product);
	}

	/**
	 * Appends all products of the given list.
	 */
	public void add(ProductList products) {
		for (int i = 0; i < products.size(); i++) {
			this.list.add(products.get(i));
		}
	}

	public Product get(int index) {
		return this.list.get(index);
	}

	public int size() {
		return this.list.size();
	}

	public void clear() {
		this.list.clear();
	}

	/**
	 * Returns null when no product has the id.
	 */
	public Product getProductById(int id) {
		// Scans from the front, so when ids repeat the earliest product wins.
		for (int i = 0; i < this.list.size(); i++) {
			Product product = this.list.get(i);
			if (product.getId() == id) {
				return product;
			}
		}
		return null;
	}

	public void remove(Product product) {
		if (product != null) {
			// Removal goes by id, so the entry removed is the first one with that id, which need
			// not be the same object as the argument. A null argument or an unknown id changes
			// nothing.
			Product found = getProductById(product.getId());
			if (found != null) {
				this.list.remove(found);
			}
		}
	}
}
