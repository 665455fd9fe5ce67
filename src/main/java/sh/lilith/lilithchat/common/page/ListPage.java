/*
 * A list page built on ToolbarStatePage. It inserts a list layout into the content container and
 * handles item clicks and long clicks itself. Two taps on the toolbar within 300 ms scroll the
 * list back to the top. The list's scroll state is written to the saved bundle and read back into
 * listState. restoreListState then applies that pending state once, through a posted runnable.
 */
package sh.lilith.lilithchat.common.page;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.ui.OverScrollListViewWrapper;

@InsertPageLayoutByName(
        value = "lilithchat_sdk_page_common_listview",
        parent = "lilithchat_sdk_layout_content_container"
)
public abstract class ListPage extends ToolbarStatePage implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * The listener types named here match the two AdapterView interfaces this class implements.
     */
    @InjectViewByName(
            value = "lilithchat_sdk_lv_general_list",
            listenerTypes = {AdapterView.OnItemClickListener.class, AdapterView.OnItemLongClickListener.class}
    )
    private OverScrollListViewWrapper listView;

    @InjectViewByName("lilithchat_sdk_vs_top_bar")
    private ViewStub topBarStub;
    /**
     * Holds list state restored from the bundle until restoreListState consumes it. Null means
     * nothing is pending.
     */
    private Parcelable listState;

    private int initialPosition = 1;

    public ListPage(PageActivity context) {
        super(context);

        // This runs inside the superclass constructor chain of any subclass. A subclass override
        // sees its own fields before their initializers have run.
        onTopBarStubReady(topBarStub);
        findViewById(R.id.lilithchat_sdk_toolbar).setOnTouchListener(new View.OnTouchListener() {
            private long lastClickTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A lastClickTime of 0 means there was no earlier tap. The second ACTION_UP
                    // within 300 ms of the first counts as a double tap.
                    if (lastClickTime != 0 && System.currentTimeMillis() - lastClickTime <= 300) {
                        // double click
                        if (listView.getFirstVisiblePosition() > 10) {
                            // When the list is far down it first jumps to row 10, so the smooth
                            // scroll stays short. For example, with the first visible row at 50,
                            // it jumps to 10 and then scrolls to 0 over a 5 ms duration.
                            listView.setSelection(10);
                        }
                        listView.smoothScrollToPositionFromTop(0, 0, 5);
                        lastClickTime = 0;
                    }
                    lastClickTime = System.currentTimeMillis();
                }
                // Returning true consumes every touch on the toolbar, not only the taps counted
                // here.
                return true;
            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final Parcelable state = this.listView.onSaveInstanceState();
        // The key must match the one read in onRestoreInstanceState.
        outState.putParcelable("listview_state", state);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        listState = savedState.getParcelable("listview_state");
    }

    protected void restoreListState() {
        if (listState != null) {
            // Posting delays the restore until after work already queued on the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    // The check is repeated because an earlier posted runnable may already have
                    // consumed the state. If restoreListState is called twice before either
                    // runnable runs, only the first one applies it.
                    if (listState != null) {
                        listView.onRestoreInstanceState(listState);
                        listState = null;
                    }
                }
            });
        }
    }

    protected OverScrollListViewWrapper getListView() {
        return listView;
    }

    /**
     * Hook that receives the top-bar ViewStub during construction. By default it leaves the stub
     * uninflated.
     */
    protected void onTopBarStubReady(ViewStub topBarStub) {}

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long click unconsumed.
        return false;
    }
}
