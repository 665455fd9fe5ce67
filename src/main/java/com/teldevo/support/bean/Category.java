/*
 * Groups a category's name, id and locale with the articles it lists. FaqActivity shows the name
 * and, on a tap, the articles.
 */
package com.teldevo.support.bean;

import java.util.List;

/**
 * One FAQ category with its articles in one locale.
 */
public class Category {

    private final String name;
    private final String id;
    private final String locale;
    private final List<Article> articles;

    /**
     * articles is kept as passed in, and getArticles returns that same list.
     */
    public Category(String name, String id, String locale, List<Article> articles) {
        this.name = name;
        this.id = id;
        this.locale = locale;
        this.articles = articles;
    }

    public String getName() {
        return name;
    }

    public List<Article> getArticles() {
        return articles;
    }
}
