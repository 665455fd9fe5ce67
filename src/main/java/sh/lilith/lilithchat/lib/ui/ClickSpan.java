/*
 * Marks a run of text as clickable, drawing it in a fixed link color with optional underline and
 * highlight background, and passing its payload string to a listener when tapped. The two boolean
 * constructors set no payload or listener, so those spans only restyle text and clear the parent's
 * pressed state on click.
 */
package sh.lilith.lilithchat.lib.ui;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickSpan extends ClickableSpan {

	private final String payload;
	private boolean underlined = true;
	private OnClickListener listener;
	private boolean highlighted = false;

	public interface OnClickListener {
		void onClick(String payload);
	}

	public ClickSpan(String payload, OnClickListener listener) {
		super();
		this.payload = payload;
		this.listener = listener;
	}

	public ClickSpan(boolean underlined, boolean highlighted) {
		super();
		this.payload = null;
		this.underlined = underlined;
		this.highlighted = highlighted;
	}

	public ClickSpan(boolean underlined) {
		this(underlined, false);
	}

	/*
	 * @see android.text.style.ClickableSpan#onClick(android.view.View)
	 */
	@Override
	public void onClick(View widget) {
		// Reset the parent's pressed state.
		View parent = ((View)widget.getParent());
		// The widget is the view holding the span; its parent's pressed state is cleared before
		// the listener runs.
		if (parent != null) {
			parent.setPressed(false);
		}
		if (this.listener != null) {
			this.listener.onClick(this.payload);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(Color.rgb(87, 107, 149));
		ds.setUnderlineText(this.underlined);

		if (this.highlighted) {
			ds.bgColor = Color.rgb(164, 208, 178);
		}
	}
}
