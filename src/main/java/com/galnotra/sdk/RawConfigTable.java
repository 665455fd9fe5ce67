package com.galnotra.sdk;

import android.content.Context;
import android.support.annotation.RawRes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *  <b>RawConfigTable<b/>
 * <p>Raw config table file with format:
 *  <pre class="note"><code class="plain">
 * name        value           weight
 * fname       123.456.789.0   10
 * </code></pre>
 * <p>Lines with fewer than three fields are skipped; an unparsable weight stays 0
 * <p>Use _TAB_ to split each entry field
 */
public class RawConfigTable extends ArrayList<RawConfigTable.ConfigEntry> {

    /**
     * Tables are kept per raw resource id for the life of the process; the map is unsynchronized,
     * so concurrent first loads of the same id may each parse and the last put wins.
     */
    private static final Map<Integer, RawConfigTable> CACHE = new HashMap<Integer, RawConfigTable>();

    /**
     *  Use {@link #loadResource(Context, int)} to lookup raw resources with id
     *  while already loaded, this method will return the cached table first
     * @return Table present the raw resource, use {@link #parseStream(InputStream)} to parse
     */
    public static RawConfigTable loadResource(Context context, @RawRes int rawId){
        if (context == null || rawId == 0){
            return null;
        }

        // A cached table is returned as the same mutable instance to every caller, so changes made
        // through one caller are seen by all later ones.
        if (CACHE.containsKey(rawId)){
            return CACHE.get(rawId);
        }

        InputStream input = context.getResources().openRawResource(rawId);
        RawConfigTable  table = parseStream(input);
        // parseStream never returns null, so every successful open is cached, including an empty
        // table from an empty or unreadable resource.
        if (table != null){
            CACHE.put(rawId, table);
        }
        return table;
    }

    public static RawConfigTable parseStream(InputStream input){
        RawConfigTable table = new RawConfigTable();
        if (input != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String line = null;
            try {
                while ((line = br.readLine()) != null) {
                    // Fields are split on a single tab; a line with spaces only yields one field
                    // and is skipped, and trailing empty fields are dropped by split.
                    String[] items = line.split("\t");
                    if (items.length < 3) {
                        continue;
                    }
                    ConfigEntry item = new ConfigEntry();
                    item.name = items[0];
                    item.value = items[1];
                    try {
                        // On a bad number the entry is still added with weight 0, e.g. "a\tb\tx"
                        // gives name a, value b, weight 0.
                        item.weight = Integer.parseInt(items[2]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    table.add(item);
                }
            } catch (IOException e) {
                // A read failure keeps the entries parsed so far and returns a partial table.
                e.printStackTrace();
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return table;
    }

    public ConfigEntry findByName(String name){
        if (name == null){
            return null;
        }

        // Matching ignores case and returns the first entry in file order, so a later duplicate
        // name is never found.
        for (ConfigEntry e:this){
            if (e != null && name.equalsIgnoreCase(e.name)){
                return e;
            }
        }
        return null;
    }

    public static class ConfigEntry{
        public String name;

        public String value;

        public int weight;
    }
}
