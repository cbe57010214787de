package com.pelrenor.iptv;

/**
 * A live or movie category from the panel, with the priority that orders its tab.
 */
public class Category {

    private int categoryId;
    private String categoryName;
    private int catPriority;

    public Category(int categoryId, String categoryName, int catPriority) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.catPriority = catPriority;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getCatPriority() {
        return catPriority;
    }

    public void setCatPriority(int catPriority) {
        this.catPriority = catPriority;
    }
}
