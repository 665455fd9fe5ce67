/*
 * Holds one cached FAQ article's id, title, keywords, category id and locale. It is Serializable
 * so FaqActivity can pass it to ArticleActivity as an Intent extra.
 */
package com.teldevo.support.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One FAQ article of the local cache; its HTML content is read separately by id and locale.
 */
public class Article implements Serializable {

    private final String id;
    private final String title;
    private final List<String> keywords;
    private final String categoryId;
    private final String locale;

    /**
     * Keeps the keywords list that was passed in, not a copy.
     */
    public Article(String id, String title, List<String> keywords, String categoryId, String locale) {
        this.id = id;
        this.title = title;
        this.keywords = keywords;
        this.categoryId = categoryId;
        this.locale = locale;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLocale() {
        return locale;
    }
}
