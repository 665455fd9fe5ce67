package net.neevek.android.lib.paginize;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Stand-in for Paginize's PageActivity: an activity whose content is a stack of pages (see
 * PageManager); back, menu, activity results and state go to the pages.
 */
public abstract class PageActivity extends AppCompatActivity {
    private PageManager pageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        pageManager = new PageManager(container);
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public int getPageCount() {
        return pageManager.getPageCount();
    }

    public Page getTopPage() {
        return pageManager.getTopPage();
    }

    @Override
    public void onBackPressed() {
        if (!pageManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && pageManager.onMenuPressed()) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Page top = pageManager.getTopPage();
        if (top != null) {
            top.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (Page page : pageManager.getPages()) {
            page.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        List<Page> pages = pageManager.getPages();
        for (int i = 0; i < pages.size(); ++i) {
            Bundle state = new Bundle();
            pages.get(i).onSaveInstanceState(state);
            outState.putBundle("paginize_page_state_" + i, state);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        List<Page> pages = pageManager.getPages();
        for (int i = 0; i < pages.size(); ++i) {
            Bundle state = savedInstanceState.getBundle("paginize_page_state_" + i);
            if (state != null) {
                pages.get(i).onRestoreInstanceState(state);
            }
        }
    }

    @Override
    protected void onDestroy() {
        pageManager.destroy();
        super.onDestroy();
    }
}
