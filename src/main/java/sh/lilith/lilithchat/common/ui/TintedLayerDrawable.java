/*
 * Applies one SRC_ATOP colour filter to the whole layer stack, chosen from the drawable state on
 * each state change. isStateful returns true so that the framework delivers those changes.
 */
package sh.lilith.lilithchat.common.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.ColorInt;

/**
 * Layer drawable tinted with the selected colour while selected or checked,
 * and with the normal colour otherwise.
 */
public class TintedLayerDrawable extends LayerDrawable {

    @ColorInt
    private int selectedColor;

    @ColorInt
    private int normalColor;

    public TintedLayerDrawable(Drawable[] layers, @ColorInt int normalColor) {
        // A selected colour of 0 makes the selected and checked states fall back to the normal
        // colour.
        this(layers, 0 ,normalColor);
    }

    public TintedLayerDrawable(Drawable[] layers, @ColorInt int selectedColor, @ColorInt int normalColor) {
        super(layers);
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // Each non-matching state re-applies the normal colour, and the first selected or checked
        // state ends the loop, so the last filter set wins. An empty state set leaves the current
        // filter unchanged.
        for (int state : stateSet) {
            if (state == android.R.attr.state_selected || state == android.R.attr.state_checked) {
                if (this.selectedColor != 0) {
                    setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_ATOP);
                } else {
                    setColorFilter(this.normalColor, PorterDuff.Mode.SRC_ATOP);
                }
                break;
            } else {
                setColorFilter(this.normalColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        return super.onStateChange(stateSet);
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
