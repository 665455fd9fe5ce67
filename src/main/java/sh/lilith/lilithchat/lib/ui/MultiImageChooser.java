/*
 * Shows a grid of image paths loaded off the main thread from an ImageSource, where each cell's
 * checkbox toggles its path in a selection list. setup must be called first: it creates the
 * adapter and starts loadImages, whose task fills the adapter when it finishes. Selection changes,
 * item clicks and a return to idle scrolling all call notifyDataSetChanged so the cells rebind. A
 * TAKE_PHOTO marker path at the front of the list becomes a separate square cell type, and the
 * scroll state is passed to the image loader on each bind.
 */
package sh.lilith.lilithchat.lib.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.bitmap.BitmapHelper;
import sh.lilith.lilithchat.lib.image.cache.ImageSize;
import sh.lilith.lilithchat.lib.util.CommonUtil;

public class MultiImageChooser extends GridView implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	protected MultiImageChooser() {
		super(null);
	}

	public interface ImageSource {
		List<String> getImages();
		String getCameraPath();
	}

	public interface OnMultiChoiceListener {

		void onCheckChanged(int position, boolean checked);

	}

	private ImageSize imageOptions;
	private boolean isScrolling;
	private OnMultiChoiceListener multiChoiceListener;
	private ImageAdapter adapter;
	/**
	 * Selection is kept by path rather than by position, so it is not cleared when the list is
	 * reloaded; isSelected and toggleSelection look paths up through the adapter.
	 */
	private List<String> selectedItems = new ArrayList<String>();
	private ImageSource imageSource;
	private AsyncTask<Void, Void, List<String>> loadTask;
	private OnItemClickListener itemClickListener;

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		if (itemClickListener != null) {
			itemClickListener.onItemClick(arg0, view, position, id);
		}
		// Every click rebinds the visible cells after the caller's listener has run.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING
				|| scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			isScrolling = true;
		} else {
			// On becoming idle the cells rebind with isScrolling false, so getView asks the loader
			// again for the visible images.
			isScrolling = false;
			ListAdapter listAdapter = getAdapter();
			if (listAdapter instanceof BaseAdapter) {
				((BaseAdapter) listAdapter).notifyDataSetChanged();
			}
		}
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
		// The caller's listener is stored and this view registers itself in its place, so
		// onItemClick can forward each click and then refresh the grid.
		super.setOnItemClickListener(this);
	}

	public void setMultiChoiceListener(OnMultiChoiceListener listener) {
		this.multiChoiceListener = listener;
	}

	private boolean isSelected(int position) {
		String path = adapter.getPath(position);
		return selectedItems.contains(path);
	}

	public int getSelectedItemCount() {
		return selectedItems.size();
	}

	public List<String> getSelectedList() {
		return new ArrayList<String>(selectedItems);
	}

	public void setSelectedList(List<String> selected) {
		// A null or empty list, or a call before setup, leaves the current selection untouched, so
		// an empty list cannot be used to clear it.
		if (selected == null || selected.isEmpty() || adapter == null || adapter.items == null)
			return;
		selectedItems.clear();
		for(String item : selected) {
			selectedItems.add(item);
		}
		adapter.notifyDataSetChanged();
	}

	public void setup(ImageSource imageSource) {
		this.imageSource = imageSource;
		adapter = new ImageAdapter(getContext(), new ArrayList<String>() );
		this.setAdapter(adapter);
		loadImages();
	}

	public void loadImages() {
		cancelLoading();

		// The first child of the empty view is shown while loading and hidden again by showImages
		// when the result is empty.
		if (getEmptyView() instanceof ViewGroup) {
			ViewGroup emptyViewGroup = ((ViewGroup) getEmptyView());
			if (emptyViewGroup.getChildAt(0) != null) {
				emptyViewGroup.getChildAt(0).setVisibility(View.VISIBLE);
			}
		}

		loadTask = new AsyncTask<Void, Void, List<String>>() {

			@Override
			protected List<String> doInBackground(Void... params) {
				return loadImagePaths(params);
			}

			@Override
			protected void onPostExecute(List<String> result) {
				this.showImages(result);
			}

			// Runs on the background thread, and getImages must return a list that accepts an
			// insert at index 0. When the source has no camera path, the marker is put first so
			// the grid starts with the photo cell.
			protected List<String> loadImagePaths(Void... params) {
				if (imageSource != null) {
					List<String> paths = imageSource.getImages();
					if (imageSource.getCameraPath() == null) {
						final String TAKE_PHOTO = "TAKE_PHOTO";
						paths.add(0, TAKE_PHOTO);
					}
					return paths;
				}
				return null;
			}
			protected void showImages(List<String> paths) {
				// A null result happens only when there is no image source, and then the grid
				// keeps its current items.
				if (paths == null)
					return ; 
				if (paths.size() == 0) {
					if (getEmptyView() instanceof ViewGroup) {
						ViewGroup emptyViewGroup = ((ViewGroup) getEmptyView());
						if (emptyViewGroup.getChildAt(0) != null) {
							emptyViewGroup.getChildAt(0).setVisibility(View.GONE);
						}
					}
				}
				if (adapter != null) {
					adapter.setItems(paths);
				}
			}

		};
		loadTask.execute();
	}

	public void cancelLoading() {
		// Only a running task is cancelled; a cancelled AsyncTask skips onPostExecute, so its
		// result never reaches the adapter.
		if ( loadTask != null &&
			 !loadTask.isCancelled() &&
			 loadTask.getStatus() == AsyncTask.Status.RUNNING ) {
			loadTask.cancel(true);
		} 
	}

	private void toggleSelection(int position) {
		String path = adapter.getPath(position);
		boolean brm = false;
		if (selectedItems.contains(path)) {
			selectedItems.remove(path);
			brm = true;
		} else {
			selectedItems.add(path);
		}
		if (multiChoiceListener != null) {
			// The flag passed is the new checked state, true when the path was just added.
			multiChoiceListener.onCheckChanged(position, !brm);
		}
		adapter.notifyDataSetChanged();
	}

	class ImageAdapter extends BaseAdapter  {

		private List<String> items = null;
		private Context context;
		private LayoutInflater inflater;
		private int viewType;

        public ImageAdapter(Context c, List<String> items) {
			this.items = items;
			this.context = c;
			this.inflater = LayoutInflater.from(c);
        }

        public void setItems(List<String> items) {
        	this.items = items;
        	this.notifyDataSetChanged();
		}
        
        @Override
        public int getCount() {
        	return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
			return this.getPath(position);
        }

        @Override
        public long getItemId(int position) {
                return position;
        }

		public String getPath(int position) {
			String path = null;
			if ( items != null && position >=0 && position < items.size() )
				path = items.get(position);
			return path;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is the photo cell, matched by the marker string; every other path, null
			// included, gets a normal image cell.
			if (this.getPath(position) != null && this.getPath(position).equals("TAKE_PHOTO")) {
				return 1;
			}
			return 0;
		}

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	View rowView = convertView;
        	this.viewType = this.getItemViewType(position);
	        if (this.viewType == 0) {
	        	if (rowView == null) {
	        		rowView = inflater.inflate(R.layout.lilithchat_sdk_multi_image_selector_item, null);
	        	}
	        	ImageView pv = (ImageView) ViewFinder.findViewCached(rowView, R.id.lilithchat_sdk_image);
	        	CheckBox iv =  (CheckBox) ViewFinder.findViewCached(rowView, R.id.lilithchat_sdk_checkbox);
	        	ImageView evBg = (ImageView) ViewFinder.findViewCached(rowView, R.id.lilithchat_sdk_iv_checkbox_event);
	        	// The click listener is set on every bind, so a recycled cell toggles the position
	        	// it now shows and not the one it was built for.
	        	evBg.setOnClickListener(new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	toggleSelection(position);
	                }

	            });
        		iv.setChecked(isSelected(position));
        		BitmapHelper.getLoader().displayImageWithOptions(
        				pv, getPath(position), R.color.lilithchat_sdk_gray_text, 
        				isScrolling, imageOptions, false);
	        } else if (this.viewType == 1) {
	        	if (rowView == null) {
		            // The photo cell is built in code only when there is no recycled view, and a
		            // recycled one is returned without rebinding.
		            LinearLayout ll = new LinearLayout(this.context) {
						// keep the cell square
						@Override
						protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
							// The width from the grid column is reused as an exact height spec, so
							// both sides match the column width.
							setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
							                     getDefaultSize(0, heightMeasureSpec));
						    final int cellWidthSpec = MeasureSpec.makeMeasureSpec(
						            getMeasuredWidth(), MeasureSpec.EXACTLY);
						    super.onMeasure(cellWidthSpec, cellWidthSpec);
						}
						
					};
					rowView = ll;
					ll.setBackgroundColor(context.getResources().getColor(R.color.lilithchat_sdk_color_353));
					TextView tv = new TextView(context);
					tv.setText("拍照");
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					tv.setTextColor(context.getResources().getColor(R.color.lilithchat_sdk_white));
					tv.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(R.drawable.lilithchat_sdk_warthog_icon_sns_taking_pictures), null, null);
					tv.setCompoundDrawablePadding(CommonUtil.dpToPx(context, 5));
					tv.setGravity(Gravity.CENTER);
					ll.setGravity(Gravity.CENTER);
					ll.addView(tv);
		        }
	        }
	        return rowView;
        }
    }
}
