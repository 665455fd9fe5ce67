/*
 * Downloads the FAQ archive named by the manifest endpoint into the cache, unpacks it and saves
 * its categories and articles. The manifest version is recorded only when every step succeeds.
 */
package com.teldevo.support.service.task;

import com.teldevo.support.Support;
import com.teldevo.support.database.FaqDbManager;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.fs.FAQDepot;
import com.teldevo.support.net.Request;

import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

public class FAQSyncTask extends Completable<Boolean> {

  private static final String TAG = "DaiKe";
  private static final String ENDPOINT = "/api/manifests/faq";

  public FAQSyncTask() {
    super();
  }

  public FAQSyncTask(final OnCompleteListener<Boolean> l) {
    super(l);
  }

  @Override
  public Boolean execute() throws Exception {
    boolean result = false;
    final Request request = Request.getInstance();
    final JSONObject responseJson = request.get(ENDPOINT, null);
    // A null manifest, a cache stream that cannot open or a failed download returns false and
    // leaves the stored version unchanged.
    if (responseJson == null) return false;

    final Cache cache = Cache.getInstance();
    final URL url = new URL(responseJson.getString("url"));
    final String path = url.getPath();
    final OutputStream os = cache.write(path);
    if (os == null) return false;
    try {
      if (!request.download(url.toString(), os))
        return false;
      // Articles are saved only if unzipping succeeds.
      result = FAQDepot.extractZip(path)
          && new FaqDbManager(Support.getContext()).saveCategoriesAndArticles(responseJson);
    } finally {
      os.close();
    }

    // The archive file is removed after the stream closes, whether extraction returned true or
    // false.
    cache.deleteFile(path);

    if (result) {
      cache.putInt("stored_faq_version", responseJson.getInt("version"));
      cache.putBoolean("faq_need_update", false);
      FAQDepot.clear();
    }

    return result;
  }
}
