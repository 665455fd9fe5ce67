/*
 * Lists the dial-code table from the same raw resource the phone screen uses. A tap on a valid
 * entry returns that entry's weight under EXTRA_PHONE_CODE_RESULT with RESULT_OK. Every tap
 * finishes the activity; a tap with no matching entry finishes without setting a result, so the
 * caller receives RESULT_CANCELED.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.RawConfigTable;

import java.util.Locale;

public class RegionSelectActivity extends BaseDialogActivity implements AdapterView.OnItemClickListener {
    public static final String EXTRA_PHONE_CODE_RESULT = "ATTR_RESULT_PHONE_CODE";

    private RawConfigTable phoneCodes;
    private ListView regionList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleRes(R.string.lilith_sdk_region_select_title);
        phoneCodes = RawConfigTable.loadResource(this, R.raw.lilith_sdk_phone_code_list);

        setContentView(R.layout.lilith_sdk_region_select_layout);
        regionList = (ListView) findViewById(R.id.list);
        regionList.setAdapter(new RegionAdapter());
        regionList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against a missing table or a position past its end. A result is set only for a
        // non-null entry.
        if (phoneCodes != null && position < phoneCodes.size()) {
            RawConfigTable.ConfigEntry entry = phoneCodes.get(position);
            if (entry != null) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_PHONE_CODE_RESULT, entry.weight);
                setResult(RESULT_OK, intent);
            }
        }
        finish();
    }

    class RegionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A missing table shows an empty list instead of failing.
            return phoneCodes == null ? 0 : phoneCodes.size();
        }

        @Override
        public Object getItem(int position) {
            return phoneCodes == null ? null : phoneCodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RegionViewHolder holder = null;

            // Only a new row is inflated and gets a holder caching its two text views; a recycled
            // row reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.lilith_sdk_region_select_item, null);
                holder = new RegionViewHolder();
                holder.regionNameView = (TextView) convertView.findViewById(R.id.region_name);
                holder.phoneCodeView = (TextView) convertView.findViewById(R.id.phone_code);
                convertView.setTag(holder);
            } else {
                holder = (RegionViewHolder) convertView.getTag();
            }

            RawConfigTable.ConfigEntry entry = (RawConfigTable.ConfigEntry) getItem(position);
            // A row whose entry is null keeps whatever text its recycled view already held.
            if (entry != null) {
                holder.regionNameView.setText(entry.value);
                holder.phoneCodeView.setText(String.format(Locale.US, "+%d", entry.weight));
            }
            return convertView;
        }
    }

    static class RegionViewHolder {
        TextView regionNameView;
        TextView phoneCodeView;
    }
}
