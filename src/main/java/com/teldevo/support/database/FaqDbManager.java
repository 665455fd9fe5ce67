/*
 * Keeps a local SQLite copy of FAQ categories and articles and answers queries on it for the
 * current UI language. saveCategoriesAndArticles replaces both tables from a JSON payload in one
 * transaction. For each article it reads the HTML body from a file and also stores a tag-free copy
 * for searching. Each locale-aware read first calls findSystemLocale, which picks one locale value
 * from those stored in the categories table, then filters rows by that exact value. Categories and
 * articles therefore have to be saved with the same locale strings.
 */
package com.teldevo.support.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.TextUtils;

import com.teldevo.support.bean.Article;
import com.teldevo.support.bean.Category;
import com.teldevo.support.core.SupportInternal;
import com.teldevo.support.fs.FAQDepot;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqDbManager {
	/**
	 * Process-wide instance from SupportDbOpenHelper.getInstance, so every manager works on the
	 * same database.
	 */
	private SupportDbOpenHelper helper;

	public FaqDbManager(Context context) {
		helper = SupportDbOpenHelper.getInstance(context);
	}

	/**
	 * 寻找本地的locale
	 */
	private String findSystemLocale(SQLiteDatabase db) {
		// Builds the target locale: Chinese with country SG or CN gives zh_CN, any other Chinese
		// gives zh_TW, and other languages keep only the language, so fr_CA becomes fr.
		Locale uiLocale = SupportInternal.uiConfig().locale;
		Locale targetLocale;
		if (Locale.CHINESE.getLanguage().equals(uiLocale.getLanguage())) {
			// 中文：需要区分简体字和繁体字
			if ("SG".equals(uiLocale.getCountry()) || "CN".equals(uiLocale.getCountry())) {
				// 中文：简体字
				targetLocale = Locale.SIMPLIFIED_CHINESE;
			} else {
				// 中文：繁体字
				targetLocale = Locale.TRADITIONAL_CHINESE;
			}
		} else {
			// 非中文
			targetLocale = new Locale(uiLocale.getLanguage(), "");
		}
		// 从本地Cursor查
		Cursor cursor = db.query(true, SupportDatabase.Category.TABLE_NAME,
				new String[]{SupportDatabase.Category.LOCALE}, null, null, null, null, null, null);
		// The query is DISTINCT on locale, so each saved language appears once in the cursor.
		try {
			// The first pass wants an exact match such as zh_TW. After it the cursor sits past the
			// last row, so the second loop walks back over every row and takes the first locale
			// whose text begins with the target language. For target zh_TW with only zh_CN stored,
			// zh_CN is returned.
			while (cursor.moveToNext()) {
				if (cursor.getString(0).equals(targetLocale.toString())) {
					// 完全匹配
					return targetLocale.toString();
				}
			}
			// 找不到，查看是否包含相同语言
			while (cursor.moveToPrevious()) {
				// 只匹配语言
				if (cursor.getString(0).startsWith(targetLocale.getLanguage())) {
					// The stored locale is returned (e.g. "fr_CA" for target "fr"), since later
					// queries compare by equality.
					return cursor.getString(0);
				}
			}
		} finally {
			// With no match, or an empty table, the method returns "en" even when no English rows
			// exist, and the readers then find nothing.
			cursor.close();
		}
		// 找不到
		// 最不济返回英语
		return "en";
	}

	/**
	 * 保存 category 信息到本地数据库
	 */
	public boolean saveCategoriesAndArticles(JSONObject contents) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Everything from the deletes to the last insert is one transaction. Unless
		// setTransactionSuccessful is reached, endTransaction rolls back and the previous
		// categories and articles stay.
		try {
			// 封装为一个事务
			db.beginTransaction();
			// 删除原来数据
			deleteCategories(db);
			deleteArticles(db);
			// A missing or mistyped field anywhere in the payload throws JSONException, which
			// aborts the whole save.
			JSONArray categories = contents.getJSONArray("categories");
			// categories 结构为：
			// [{
			// 'id': 必填, 分类id
			// 'name': 必填, 分类名称
			// 'locale': 必填，语言 locale
			// 'articles': 必填，文章列表{
			// 'id': article id
			// 'title': 文章标题
			// 'keywords': ['a', 'b']，文章关键词
			// 'path': 文件路径
			// }
			// }]
			for (int i = 0; i < categories.length(); i++) {
				// 插入分类信息
				JSONObject category = categories.getJSONObject(i);
				String categoryId = category.getString("id");
				// The category's locale is copied onto each of its articles; that is how
				// getArticles and the keyword search match articles to the locale from
				// findSystemLocale.
				String categoryLocale = category.getString(SupportDatabase.Category.LOCALE);
				// categories._id is not a primary key, so the same category id may be stored once
				// per locale.
				addCategory(db,
						categoryId,
						category.getString(SupportDatabase.Category.NAME),
						categoryLocale);
				// 插入文章信息
				JSONArray articles = category.getJSONArray("articles");
				for (int j = 0; j < articles.length(); j++) {
					JSONObject article = articles.getJSONObject(j);
					String articleId = article.getString("id");
					String articleKey = article.getString(SupportDatabase.Article.TITLE);
					// Keywords are stored as JSON array text, e.g. ["a","b"], and parsed back into
					// a list by the read methods.
					String keywords = article.getJSONArray(SupportDatabase.Article.KEYWORDS).toString();
					//拿到文章内容后的处理
					String key = article.getString("path");
					// readFile yields "" when FAQDepot gives no path or the read fails, so content
					// is never null, as the NOT NULL content column requires.
					String s = readFile(key);
					String striped_content = "";
					// Html.fromHtml drops the markup, so the LIKE search only sees visible text;
					// "<b>Reset</b>" is stored as Reset.
					if (!TextUtils.isEmpty(s)) {
						striped_content = (Html.fromHtml(s).toString());
					}
					// The empty string satisfies the NOT NULL updated_at column.
					addArticle(db,
							articleId,
							articleKey,
							keywords,
							"",
							categoryId,
							categoryLocale,
							s,
							striped_content);
				}
			}
			// 设置事务标志为成功，当结束事务时就会提交事务
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			// Returning here still runs the finally block, where endTransaction rolls back because
			// the success flag was never set.
			e.printStackTrace();
			return false;
		} finally {
			// 结束事务
			db.endTransaction();
		}
		return true;
	}

	private long addCategory(SQLiteDatabase db, String id, String name, String locale) {
		ContentValues values = new ContentValues();
		values.put(SupportDatabase.Category._ID, id);
		values.put(SupportDatabase.Category.NAME, name);
		values.put(SupportDatabase.Category.LOCALE, locale);
		// The nullColumnHack argument only matters for an empty ContentValues, which cannot occur
		// since three columns are always set.
		return db.insert(SupportDatabase.Category.TABLE_NAME, "category", values);
	}

	/**
	 * articles._id is the primary key, so a second article with an id already stored is rejected
	 * and insert returns -1 without throwing.
	 */
	private long addArticle(SQLiteDatabase db, String id, String title, String keywords,
							String updatedAt/* 目前没有提供更新日期*/, String categoryId,
							String locale, String content, String striped_content) {
		ContentValues values = new ContentValues();
		values.put(SupportDatabase.Article._ID, id);
		values.put(SupportDatabase.Article.TITLE, title);
		values.put(SupportDatabase.Article.KEYWORDS, keywords);
		values.put(SupportDatabase.Article.UPDATED_AT, updatedAt);
		values.put(SupportDatabase.Article.CATEGORY_ID, categoryId);
		values.put(SupportDatabase.Article.LOCALE, locale);
		values.put(SupportDatabase.Article.CONTENT, content);
		values.put(SupportDatabase.Article.STRIPED_CONTENT, striped_content);
		return db.insert(SupportDatabase.Article.TABLE_NAME, "article", values);
	}

	//获取所有category
	//category结构为：
	// {
	// 'id': 必填, 分类id
	// 'name': 必填, 分类名称
	// 'locale': 必填，语言 locale
	// 'articles': 必填，文章列表{
	// 'id': article id
	// 'title': 文章标题
	// 'keywords': ['a', 'b']，文章关键词
	// }
	// }
	public List<Category> getCategories() {
		// Only categories in the chosen locale that have at least one article in that locale are
		// returned.
		List<Category> cates = new ArrayList<Category>();
		SQLiteDatabase db = helper.getReadableDatabase();
		// The locale is resolved here and again inside each getArticles call; both read the same
		// table, so they agree unless a save runs in between.
		String locale = findSystemLocale(db);
		Cursor cursor = db.query(SupportDatabase.Category.TABLE_NAME, null,
				SupportDatabase.Category.LOCALE + " = ?", new String[]{locale}, null, null, null);
		while (cursor.moveToNext()) {
			String id = cursor.getString(cursor.getColumnIndex(SupportDatabase.Category._ID));
			String name = cursor.getString(cursor.getColumnIndex(SupportDatabase.Category.NAME));
			// One extra article query plus a locale lookup per category, so the cost grows with
			// the category count.
			List<Article> articles = getArticles(id);
			//判断这个category的article是否为空，不为空才加入到category结构中
			if (articles != null && articles.size() > 0) {
				Category category = new Category(name, id, locale, articles);
				cates.add(category);
			}
		}
		cursor.close();
		return cates;
	}

	/**
	 * 获取文章关键字列表
	 */
	private List<String> getArticleKeys(String key) {
		// If the keywords text is not a valid JSON array, this returns an empty list instead of
		// throwing.
		List<String> res = new ArrayList<String>();
		try {
			JSONArray keyObj = new JSONArray(key);
			//取出article的key关键字
			for (int i = 0; i < keyObj.length(); i++) {
				res.add(keyObj.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 获取某个 category 的文章列表
	 *
	 * @param cid　必填，被查询的分类ID。
	 */
	public List<Article> getArticles(String cid) {
		// Returns id, title and keywords only; the HTML body is fetched separately with
		// getContentByIdAndLocale.
		SQLiteDatabase db = helper.getReadableDatabase();
		//调用寻找系统本地的locale
		String locale = findSystemLocale(db);
		String table = SupportDatabase.Article.TABLE_NAME;
		String[] columns = new String[]{SupportDatabase.Article._ID,
				SupportDatabase.Article.TITLE,
				SupportDatabase.Article.KEYWORDS};
		String selection = SupportDatabase.Article.CATEGORY_ID + " = ? AND "
				+ SupportDatabase.Article.LOCALE + " = ?";
		// Both category id and locale must match, since one category id may be stored under
		// several locales.
		String[] selectionArgs = new String[]{cid, locale};
		Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, null);
		List<Article> response = new ArrayList<Article>();
		while (cursor.moveToNext()) {
			String aid = cursor.getString(cursor.getColumnIndex(SupportDatabase.Article._ID));
			String title = cursor.getString(cursor.getColumnIndex(SupportDatabase.Article.TITLE));
			String keywordsStr = cursor.getString(cursor.getColumnIndex(SupportDatabase.Article.KEYWORDS));
			List<String> keywords = new ArrayList<String>();
			try {
				// Keywords that are not valid JSON leave this article with an empty keyword list,
				// but the article is still returned.
				JSONArray keywordsArr = new JSONArray(keywordsStr);
				for (int i = 0; i < keywordsArr.length(); i++) {
					keywords.add(keywordsArr.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The Article carries the resolved locale, which callers can pass to
			// getContentByIdAndLocale.
			Article article = new Article(aid, title, keywords, cid, locale);
			response.add(article);
		}
		cursor.close();
		return response;
	}

	//参数是article对象的id
	/**
	 * 获取某篇具体的文章
	 * Article article{
	 * 'id': 必填，文章ID
	 * 'category_id': 必填，所属分类ID
	 * 'keywords': 必填，文章关键词
	 * 'locale': 必填，语言 locale
	 * 'title': 必填，文章标题
	 * }
	 */
	public Article getArticle(String aid) {
		// Looks up by id alone, with no locale filter, and takes the locale from the row itself.
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] columns = new String[]{SupportDatabase.Article.TITLE,
				SupportDatabase.Article.CATEGORY_ID,
				SupportDatabase.Article.LOCALE,
				SupportDatabase.Article.KEYWORDS};
		Cursor cursor = db.query(SupportDatabase.Article.TABLE_NAME, columns,
				SupportDatabase.Article._ID + " = ?", new String[]{aid}, null, null, null);
		if (cursor.moveToFirst()) {
			// Indexes 0 to 3 follow the columns array: title, category id, locale, keywords. The
			// constructor takes category id before locale.
			return new Article(aid, cursor.getString(0), getArticleKeys(cursor.getString(3)),
					cursor.getString(1), cursor.getString(2));
		} else {
			// null means no row has this id.
			return null;
		}
	}


	/**
	 * 模糊搜索相关的 Articles
	 *
	 * @param keyword 用户输入的关键字
	 */
	public List<Article> getArticlesWithKeyword(String keyword) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String locale = findSystemLocale(db);
		String table = SupportDatabase.Article.TABLE_NAME;
		String[] columns = new String[]{SupportDatabase.Article._ID,
				SupportDatabase.Article.TITLE, SupportDatabase.Article.KEYWORDS,
				SupportDatabase.Article.CATEGORY_ID};
		// Only striped_content is searched, so titles and keywords do not produce matches on their
		// own.
		String selection = SupportDatabase.Article.LOCALE + " = ? AND "
				+ SupportDatabase.Article.STRIPED_CONTENT + " LIKE ?";
		// The keyword is wrapped in %, so "reset" becomes "%reset%" and matches anywhere in the
		// text. A % or _ typed by the user acts as a LIKE wildcard, and SQLite's LIKE ignores case
		// for ASCII letters only.
		String[] selectionArgs = new String[]{locale, "%" + keyword + "%"};
		Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, null);
		List<Article> response = new ArrayList<Article>();
		while (cursor.moveToNext()) {
			String aid = cursor.getString(cursor.getColumnIndex(SupportDatabase.Article._ID));
			String title = cursor.getString(cursor.getColumnIndex(SupportDatabase.Article.TITLE));
			String keywordsStr = cursor.getString(cursor
					.getColumnIndex(SupportDatabase.Article.KEYWORDS));
			List<String> keywords = new ArrayList<String>();
			try {
				JSONArray keywordsArr = new JSONArray(keywordsStr);
				for (int i = 0; i < keywordsArr.length(); i++) {
					keywords.add(keywordsArr.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The category id is read from each row because search results can span categories.
			String cid = cursor.getString(cursor.getColumnIndex(SupportDatabase.Article.CATEGORY_ID));
			Article article = new Article(aid, title, keywords, cid, locale);
			response.add(article);
		}
		cursor.close();
		return response;
	}

	/**
	 * 根据 articles id 和 locale 获得 content, 它是Html格式网页。
	 */
	public String getContentByIdAndLocale(String id, String locale) {
		// Returns the stored HTML body, or null when no row has this id and locale. The locale is
		// matched exactly, with no fallback.
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] columns = new String[]{SupportDatabase.Article.CONTENT};
		Cursor cursor = db.query(SupportDatabase.Article.TABLE_NAME, columns,
				SupportDatabase.Article._ID + " = ? AND " + SupportDatabase.Article.LOCALE + " = ?",
				new String[]{id, locale}, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0): null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * 删除本地数据库表Category的数据
	 */
	private void deleteCategories(SQLiteDatabase db) {
		// A null where clause deletes every row.
		db.delete(SupportDatabase.Category.TABLE_NAME, null, null);
	}

	/**
	 * 删除本地数据库表Article的数据
	 */
	private void deleteArticles(SQLiteDatabase db) {
		db.delete(SupportDatabase.Article.TABLE_NAME, null, null);
	}

	/**
	 * 通过地址读取File
	 */
	private String readFile(String key) {
		// 获取本地文件
		String path = FAQDepot.getPath(key);
		// Without a path there is nothing to read, and the article is stored with empty content.
		if (TextUtils.isEmpty(path)) {
			return "";
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			// Decoded as UTF-8 whatever the platform default charset is.
			BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			// readLine strips line endings and each line gets "\n" back, so "a\r\nb" becomes
			// "a\nb\n".
			while ((line = br.readLine()) != null) {
				//拼接字符串
				stringBuilder.append(line).append("\n");
			}
			return stringBuilder.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// On a read error partial content is discarded and "" is returned; the stream is closed
		// either way.
		return "";
	}
}
