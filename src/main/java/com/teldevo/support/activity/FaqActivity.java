/*
 * Shows a list that holds either the FAQ categories, one category's articles, or the articles
 * FaqDbManager finds for the search text. One ArrayAdapter of strings backs the list. reload and
 * showArticles refill it together with the categories or articles list it mirrors, and the
 * showingArticles flag says which of the two a row position points into. Typing in the search box,
 * a finished sync reported by DaikeBackgroundService, and Back from a category all go through
 * reload. Tapping a category shows its articles, and tapping an article opens ArticleActivity with
 * it.
 */
package com.teldevo.support.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.teldevo.support.R;
import com.teldevo.support.Support;
import com.teldevo.support.bean.Article;
import com.teldevo.support.bean.Category;
import com.teldevo.support.database.FaqDbManager;
import com.teldevo.support.listener.KeyBoardHideListener;
import com.teldevo.support.service.DaikeBackgroundService;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The FAQ: its categories, a category's articles, or the articles matching the search text. It
 * reloads when a FAQ sync ends.
 */
public class FaqActivity extends AppCompatActivity implements Observer {

    private FaqDbManager manager;
    private EditText search;
    private ArrayAdapter<String> adapter;
    private final List<Category> categories = new ArrayList<>();
    private final List<Article> articles = new ArrayList<>();
    /**
     * True while the rows are articles (a category's or search results) and false while they are
     * categories; the click listener uses it to pick which list a position indexes.
     */
    private boolean showingArticles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dk__activity_faq);
        manager = new FaqDbManager(this);
        search = (EditText) findViewById(R.id.dk__faq_search);
        search.setOnKeyListener(new KeyBoardHideListener(this));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reloads, including clearing the box: non-blank text lists search
                // results, and blank text returns to the categories.
                reload();
            }
        });
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.dk__faq_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match because showArticles and reload add rows to the adapter in the
                // same order as they fill articles or categories.
                if (showingArticles) {
                    Intent intent = new Intent(FaqActivity.this, ArticleActivity.class);
                    // Article is Serializable, which lets it travel as an Intent extra.
                    intent.putExtra("article", articles.get(position));
                    startActivity(intent);
                } else {
                    // The category's articles are copied into articles and showingArticles becomes
                    // true, so the next tap opens an article.
                    showArticles(categories.get(position).getArticles());
                }
            }
        });
        findViewById(R.id.dk__faq_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Support.startConversation(FaqActivity.this);
            }
        });
        final String email = Support.getEmailAddr();
        View emailButton = findViewById(R.id.dk__faq_email);
        // Without an email address the button is GONE and can't be tapped, so the mailto intent is
        // only started when an address exists.
        emailButton.setVisibility(email != null ? View.VISIBLE : View.GONE);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
            }
        });
        // Registers for sync results before the first load. The matching deleteObserver in
        // onDestroy stops the shared service instance from holding this activity and reloading it
        // after it is gone.
        DaikeBackgroundService.getInstance().addObserver(this);
        reload();
    }

    @Override
    protected void onDestroy() {
        DaikeBackgroundService.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // From a category's articles, back returns to the categories.
        if (showingArticles && TextUtils.isEmpty(search.getText())) {
            reload();
        } else {
            // With search text present, Back leaves the screen instead of clearing the search.
            super.onBackPressed();
        }
    }

    @Override
    public void update(Observable observable, Object result) {
        // Sync results arrive on the sync's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // reload reads the database and refills the adapter, and adapter changes have to
                // happen on the UI thread.
                reload();
            }
        });
    }

    private void reload() {
        // The text is trimmed, so text of only spaces counts as empty and shows the categories.
        String keyword = search.getText().toString().trim();
        if (!keyword.isEmpty()) {
            showArticles(manager.getArticlesWithKeyword(keyword));
            return;
        }
        // Categories are read again on every reload, so a sync that added or removed categories
        // shows up here.
        showingArticles = false;
        categories.clear();
        categories.addAll(manager.getCategories());
        adapter.clear();
        for (Category category : categories) {
            adapter.add(category.getName());
        }
    }

    /**
     * Takes either a category's list or search results. found is copied into articles, so later
     * changes to it don't shift the rows under the click listener.
     */
    private void showArticles(List<Article> found) {
        showingArticles = true;
        articles.clear();
        articles.addAll(found);
        adapter.clear();
        for (Article article : articles) {
            adapter.add(article.getTitle());
        }
    }
}
