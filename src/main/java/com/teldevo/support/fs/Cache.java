/*
 * Acts as a process-wide store with two back ends. String, int, boolean and JSON values go through
 * a MetaDbManager keyed by string, while byte content and streams are files under a subdirectory
 * of the app's cache dir. init must run before getInstance, which throws otherwise; init creates
 * the singleton and its directory. translateKeyToPath maps file keys to flat file names, and clear
 * removes the files but leaves the database values.
 */
package com.teldevo.support.fs;

import android.content.Context;
import android.text.TextUtils;

import com.teldevo.support.database.MetaDbManager;
import com.teldevo.support.utils.FileUtils;
import com.teldevo.support.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cache {

    private static Cache cache;

    /**
     * The field is static but is assigned in the constructor, so it is created together with the
     * single instance.
     */
    private static MetaDbManager metaDbManager;

    private static String ROOT_DIR = "__dk_cache";

    private final Context context;

    private final File rootDir;

    private Cache(Context ctx) {
        context = ctx;
        metaDbManager = new MetaDbManager(context);
        // The root sits inside the app cache directory, which the system may reclaim when storage
        // runs low.
        rootDir = new File(context.getCacheDir().getAbsolutePath(), ROOT_DIR);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls keep the
     * first Context.
     */
    public static synchronized void init(Context context) {
        if (cache == null) {
            cache = new Cache(context);
            cache.prepareDir();
        }
    }

    /**
     * Callers must have run init first, or this throws IllegalStateException.
     */
    public static Cache getInstance() {
        if (cache == null) {
            throw new IllegalStateException("Cache did not initialized.");
        }

        return cache;
    }

    /**
     * Makes sure rootDir is a directory: it creates the directory when missing and replaces a
     * plain file of that name with a directory.
     */
    private void prepareDir() {
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        } else if (!rootDir.isDirectory()) {
            rootDir.delete();
            rootDir.mkdirs();
        }
    }

    /**
     * Deletes the whole file tree and then recreates the empty root, so later file writes still
     * have a parent directory.
     */
    public void clear() {
        FileUtils.deleteDir(rootDir);
        prepareDir();
    }

    /**
     * Logs the path of each regular file under the root, as collected by the recursive helper.
     */
    public void listAll() {
        List<File> files = new ArrayList<>();
        listAll(rootDir.getAbsolutePath(), files);
        for (File file : files) {
            LogUtils.d((file.isDirectory() ? "d: " : "f: ") + file.getAbsolutePath());
        }
    }

    private void listAll(String path, List<File> files) {
        // listFiles returns null for a missing directory, which is treated as empty.
        File[] fs = new File(path).listFiles();
        if (fs == null) {
            return;
        }
        for (File file : fs) {
            if (file.isFile()) {
                files.add(file);
            } else if (file.isDirectory()) {
                listAll(file.getAbsolutePath(), files);
            }
        }
    }

    /**
     * Only builds the File for the extracted HTML tree; it does not create the directory.
     */
    public File getHTMLDir() {
        return new File(rootDir.getAbsolutePath() + File.separator + "html");
    }

    /**
     * Removes only the file for the key; the database value under the same key stays, and delete
     * handles that.
     */
    public void deleteFile(String key) {
        File file = new File(translateKeyToPath(key));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 清除对应的key-value
     *
     * @param key 对应的key
     */
    public void delete(String key) {
        metaDbManager.delete(key);
    }

    /**
     * 对文本进行缓存进
     *
     * @param key     对应的key
     * @param content 对应的文本内容
     * @return 是否成功缓存
     */
    public boolean put(String key, String content) {
        return metaDbManager.putString(key, content);
    }

    /**
     * 基于文本化的JSON，生成JSONObject对象
     *
     * @param key 对应的key，用于获取对应的数据
     * @return 返回对应的JSONObject对象，如果没有对应内容则为null
     * @throws JSONException 无法获取json格式异常
     */
    public JSONObject getJSONObject(String key) throws JSONException {
        String jsonStr = metaDbManager.getString(key);
        // A missing or empty value gives null without a parse attempt; malformed text still throws
        // JSONException.
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        return new JSONObject(jsonStr);
    }

    /**
     * 基于文本化的JSON，生成JSONArray对象
     *
     * @param key 对应的key，用于获取对应的数据
     * @return 返回对应的JSONArray对象，如果没有对应内容则为null
     * @throws JSONException 无法获取json格式异常
     */
    public JSONArray getJSONArray(String key) throws JSONException {
        String jsonStr = metaDbManager.getString(key);

        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        return new JSONArray(jsonStr);
    }

    /**
     * 将JSONObject对象以文本化的JSON缓存
     *
     * @param key    对应的key，用于获取对应的数据
     * @param object 对应的JSONObject对象
     * @return 返回是否成功
     */
    public boolean putJson(String key, JSONObject object) {
        if (object == null) {
            return false;
        }
        return metaDbManager.putString(key, object.toString());
    }

    /**
     * 将JSONArray对象以文本化的JSON缓存
     *
     * @param key    对应的key，用于获取对应的数据
     * @param object 对应的JSONArray对象
     * @return 返回是否成功
     */
    public boolean putJson(String key, JSONArray object) {
        if (object == null) {
            return false;
        }
        return metaDbManager.putString(key, object.toString());
    }

    /**
     * 对应的string内容
     *
     * @param key 用于获取对应的数值
     * @return 返回的内容
     */
    public String get(String key) {
        return metaDbManager.getString(key);
    }

    /**
     * 基于key，获取对应的整型值
     *
     * @param key 对应的key
     * @return 对应的整型值
     */
    public int getInt(String key) {
        return metaDbManager.getInt(key);
    }

    public boolean putInt(String key, int value) {
        return metaDbManager.putInt(key, value);
    }

    /**
     * 基于key，获取对应的布尔型值
     *
     * @param key 对应的key
     * @return 对应的布尔型值
     */
    public boolean getBoolean(String key) {
        return metaDbManager.getBoolean(key);
    }

    public boolean putBoolean(String key, boolean value) {
        return metaDbManager.putBoolean(key, value);
    }

    public boolean contains(String key) {
        return metaDbManager.contains(key);
    }

    /**
     * 对字节内容进行缓存
     *
     * @param key     对应的key
     * @param content 对应的字节内容
     * @return 是否成功缓存
     */
    public boolean put(String key, byte[] content) {
        // Writes the whole array to the key's file and replaces any earlier content; any I/O
        // failure returns false, and the stream is closed in every case.
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(translateKeyToPath(key));
            fileOutputStream.write(content);

            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据对应的key，获取对应的字节数组
     *
     * @param key 对应的缓存key
     * @return 返回的字节数组，读取失败则为null
     */
    public byte[] getBytes(String key) {
        byte[] buffer = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(translateKeyToPath(key));
            // For a local file, available() gives its length, so the buffer is sized to the whole
            // file (1200 bytes for a 1200-byte file) and then read in one call.
            buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
        } catch (FileNotFoundException e) {
            // A missing file leaves buffer null, so the caller gets null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return buffer;
    }

    /**
     * Returns an open stream that the caller must close, or null if the file cannot be opened.
     */
    public OutputStream write(String key) {
        try {
            return new FileOutputStream(translateKeyToPath(key));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Follows the same contract as write: the caller closes the stream, and the result is null
     * when the file is missing.
     */
    public InputStream read(String key) {
        try {
            return new FileInputStream(translateKeyToPath(key));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Flattens a key into one file name directly under the root. Leading slashes are stripped and
     * each remaining slash becomes a dot, so faq/html.zip maps to root/faq.html.zip and /a/b maps
     * to root/a.b. Keys a/b and a.b therefore share one file. Null or empty keys are rejected.
     */
    private String translateKeyToPath(String key) {

        if (null == key || key.length() == 0) {
            throw new IllegalArgumentException("cache key must not be empty or null");
        }

        return TextUtils.join(File.separator, new String[]{rootDir.getAbsolutePath(), TextUtils.join(".", key.replaceAll("^/+", "").split("/"))});
    }

}
