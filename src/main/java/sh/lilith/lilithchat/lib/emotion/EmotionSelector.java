/*
 * Builds a vertical layout of an image grid above a row of pack tabs. setEmotionPackList creates
 * one equal-width cover per pack and shows the first; showPack swaps the grid's adapter for the
 * chosen pack. Grid clicks go to onCellClicked, which either edits the bound EditText, handing
 * inserted tags to EmotionManager, or calls the listener, depending on the current pack. The pack
 * list, current pack, EditText and listener are state shared by these paths.
 */
package sh.lilith.lilithchat.lib.emotion;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The emotion keyboard: a grid of the selected pack's images and a row of pack covers to switch
 * packs. Packs that can go into the input box insert their tag into the bound EditText (with a
 * delete key when the pack has one); other packs hand the chosen item to the listener.
 */
public class EmotionSelector extends LinearLayout {
    public interface OnEmotionSelectedListener {
        void onEmotionSelected(EmotionItem item);
    }

    private final GridView grid;
    private final LinearLayout tabs;
    private List<EmotionPack> packs = new ArrayList<EmotionPack>();
    private EmotionPack current;
    private EditText editText;
    private OnEmotionSelectedListener listener;

    public EmotionSelector(Context context) {
        this(context, null);
    }

    public EmotionSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        grid = new GridView(context);
        tabs = new LinearLayout(context);
        // Zero height with weight 1 lets the grid take all the height left after the tab row.
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCellClicked(position);
            }
        });
    }

    public void setEmotionPackList(List<EmotionPack> list) {
        // A null list counts as empty; a non-null list is kept as given, not copied.
        packs = list == null ? new ArrayList<EmotionPack>() : list;
        // Clears old tabs so repeated calls do not stack covers.
        tabs.removeAllViews();
        for (final EmotionPack pack : packs) {
            ImageView cover = new ImageView(getContext());
            cover.setImageBitmap(pack.loadCover(getContext()));
            cover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPack(pack);
                }
            });
            tabs.addView(cover, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // With no packs the current pack becomes null and the grid shows no cells.
        showPack(packs.isEmpty() ? null : packs.get(0));
    }

    public void bindEditText(EditText editText) {
        this.editText = editText;
    }

    public void setOnEmotionSelectedListener(OnEmotionSelectedListener listener) {
        this.listener = listener;
    }

    private void showPack(EmotionPack pack) {
        current = pack;
        if (pack != null) {
            // Columns fall back to 7 when the pack gives zero or fewer; a null pack keeps the
            // previous column count.
            grid.setNumColumns(pack.columns > 0 ? pack.columns : 7);
        }
        // A fresh adapter makes the grid reload its cells from the new current pack.
        grid.setAdapter(new Adapter());
    }

    private boolean hasDeleteCell() {
        // The delete cell appears only for packs that both ask for one and insert into the input
        // box.
        return current != null && current.hasDeleteButton && current.canAppendToInputBox;
    }

    private void onCellClicked(int position) {
        if (current == null) {
            return;
        }
        // The delete cell sits after the last item: with 20 items it is position 20, the 21st
        // cell.
        if (hasDeleteCell() && position == current.getItemCount()) {
            if (editText != null) {
                // Sends a full press and release of the delete key, so the EditText deletes as a
                // keyboard backspace would.
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return;
        }
        EmotionItem item = current.getItems().get(position);
        if (current.canAppendToInputBox && editText != null) {
            Editable text = editText.getText();
            // With no selection getSelectionStart gives -1, clamped to 0 so the tag goes in at the
            // start.
            int start = Math.max(editText.getSelectionStart(), 0);
            text.insert(start, item.getTag());
            // Passes only the inserted range, start to start plus the tag's length, to
            // EmotionManager's replaceTags.
            EmotionManager.getInstance().replaceTags(text, start, start + item.getTag().length());
        } else if (listener != null) {
            listener.onEmotionSelected(item);
        }
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One extra cell for delete, e.g. 20 items plus delete gives 21.
            return current == null ? 0 : current.getItemCount() + (hasDeleteCell() ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // The position past the items, the delete cell, gives null, which getView draws as the
            // system delete icon.
            return position < current.getItemCount() ? current.getItems().get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view when it is an ImageView, so scrolling does not allocate a
            // view per cell.
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
            EmotionItem item = (EmotionItem) getItem(position);
            if (item != null) {
                view.setImageBitmap(item.loadBitmap(getContext()));
            } else {
                view.setImageResource(android.R.drawable.ic_input_delete);
            }
            return view;
        }
    }
}
