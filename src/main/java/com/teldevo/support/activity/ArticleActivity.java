/*
 * Reads the article's id, locale and title from the serialized extra and looks up its HTML by id
 * and locale in the FAQ database. The HTML is shown in a web view, or a not-found title appears
 * when there is none. A vote click queues a VoteTask on the background job runner and disables
 * both buttons.
 */
package com.teldevo.support.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.teldevo.support.R;
import com.teldevo.support.bean.Article;
import com.teldevo.support.database.FaqDbManager;
import com.teldevo.support.service.task.VoteTask;
import com.teldevo.support.service.worker.AsyncJob;
import com.teldevo.support.widget.DKWebView;

/**
 * One FAQ article (the "article" extra) from the local cache, with buttons to vote it helpful or
 * not.
 */
public class ArticleActivity extends AppCompatActivity implements View.OnClickListener {

    private Article article;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dk__activity_article);
        // The extra is required, since its id and locale are used right below.
        article = (Article) getIntent().getSerializableExtra("article");
        TextView title = (TextView) findViewById(R.id.dk__article_title);
        DKWebView content = (DKWebView) findViewById(R.id.dk__article_content);
        String html = new FaqDbManager(this).getContentByIdAndLocale(article.getId(), article.getLocale());
        // With no cached content the title says so and the web view stays empty; the vote buttons
        // still work.
        if (html == null) {
            title.setText(R.string.dk__article_not_found);
        } else {
            title.setText(article.getTitle());
            content.loadUrlData(html);
        }
        findViewById(R.id.dk__article_vote_up).setOnClickListener(this);
        findViewById(R.id.dk__article_vote_down).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The vote is "up" for the up button and "down" for any other view; the task runs off the
        // UI thread.
        AsyncJob.build(new VoteTask(article.getId(), v.getId() == R.id.dk__article_vote_up)).perform();
        // One vote per visit.
        findViewById(R.id.dk__article_vote_up).setEnabled(false);
        findViewById(R.id.dk__article_vote_down).setEnabled(false);
    }
}
