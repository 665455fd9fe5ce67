/*
 * Drives three wheel views, found in the given layout, as a one-to-three level option picker.
 * setPicker takes nested lists: each second-level list belongs to a first-level item, and each
 * third-level list to a second-level pair. setPickerUnlinked takes three independent flat lists.
 * In linked mode, Options1ItemListener and Options2ItemListener read the package-visible wheels
 * and lists to refresh lower wheels as upper ones move. Style setters store a value and push it to
 * all three wheels at once.
 */
package com.galnotra.sdk;

import android.graphics.Typeface;
import android.view.View;

import com.galnotra.sdk.base.pickerview.lib.WheelView;

import java.util.List;

public class OptionsPicker<T> {
    private View view;
    /**
     * Package-visible so the two item listeners can read these wheels and rebuild their lists.
     */
    WheelView wheelOptions1;
    WheelView wheelOptions2;
    WheelView wheelOptions3;
    private List<T> options1Items;
    List<List<T>> linkedOptions2Items;
    List<List<List<T>>> linkedOptions3Items;
    /**
     * Created in setPicker, the same place listener1 is attached, so it exists whenever
     * Options1ItemListener calls it directly.
     */
    OnItemSelectedListener listener2;
    private OnItemSelectedListener listener1;

    private List<T> options2Items;
    private List<T> options3Items;
    /**
     * Decides whether setPicker attaches the cascading listeners and whether setCurrentItems
     * refreshes the lower lists first.
     */
    private boolean linked;

    /**
     * Style values kept so the apply methods can push one value to all three wheels; only
     * lineSpacingMultiplier starts with a non-default value.
     */
    float lineSpacingMultiplier = 1.6F;
    int textColorOut;
    int textColorCenter;
    int dividerColor;
    private WheelView.DividerType dividerType;

    /**
     * The layout must contain wheels with ids options1, options2 and options3; linked is unboxed,
     * so passing null throws.
     */
    public OptionsPicker(View view, Boolean linked) {
        super();
        this.linked = linked;
        this.view = view;

        // 初始化wheelView
        wheelOptions1 = (WheelView) view.findViewById(R.id.options1);
        wheelOptions2 = (WheelView) view.findViewById(R.id.options2);
        wheelOptions3 = (WheelView) view.findViewById(R.id.options3);
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * 联动情况下调用此方法
     */
    public void setPicker(List<T> options1Items, List<List<T>> linkedOptions2Items,
                          List<List<List<T>>> linkedOptions3Items) {

        this.options1Items = options1Items;
        this.linkedOptions2Items = linkedOptions2Items;
        this.linkedOptions3Items = linkedOptions3Items;
        // The second adapter argument is 4 with all three levels and 8 when only the third is
        // missing. It is 12 whenever the second is missing, since that check runs last and
        // overrides the one before.
        int len = 4;
        if (this.linkedOptions3Items == null) {
            len = 8;
        }
        if (this.linkedOptions2Items == null) {
            len = 12;
        }

        wheelOptions1.setAdapter(new ArrayWheelAdapter<T>(this.options1Items, len));

        wheelOptions1.setCurrentItem(0);

        if (this.linkedOptions2Items != null) {
            // Each wheel starts on the lists under index 0, so any non-null nested list must have
            // at least one entry here.
            wheelOptions2.setAdapter(new ArrayWheelAdapter<T>(this.linkedOptions2Items.get(0)));
        }
        // The first wheel was just set to 0, so this puts the second wheel at 0 as well.
        wheelOptions2.setCurrentItem(wheelOptions1.getCurrentItem());

        if (this.linkedOptions3Items != null) {
            wheelOptions3.setAdapter(new ArrayWheelAdapter<T>(this.linkedOptions3Items.get(0).get(0)));
        }
        // Sets the third wheel to its own current index, keeping whatever position it had.
        wheelOptions3.setCurrentItem(wheelOptions3.getCurrentItem());

        wheelOptions1.setIsOptions(true);
        wheelOptions2.setIsOptions(true);
        wheelOptions3.setIsOptions(true);

        // Absent levels are hidden with GONE, so they take no layout space.
        if (this.linkedOptions2Items == null) {
            wheelOptions2.setVisibility(View.GONE);
        } else {
            wheelOptions2.setVisibility(View.VISIBLE);
        }
        if (this.linkedOptions3Items == null) {
            wheelOptions3.setVisibility(View.GONE);
        } else {
            wheelOptions3.setVisibility(View.VISIBLE);
        }

        // Both listeners are always created, but each is attached only when the picker is linked
        // and its lower level exists; with linked false, the wheels move independently over the
        // index-0 lists.
        listener1 = new Options1ItemListener(OptionsPicker.this);
        listener2 = new Options2ItemListener(OptionsPicker.this);

        // 联动监听器
        if (linkedOptions2Items != null && linked) {
            wheelOptions1.setOnItemSelectedListener(listener1);
        }
        if (linkedOptions3Items != null && linked) {
            wheelOptions2.setOnItemSelectedListener(listener2);
        }
    }

    /**
     * Independent mode: each wheel shows its own flat list and no cascading listeners are
     * attached. The len rule matches setPicker, with the second and third lists in place of the
     * nested ones.
     */
    public void setPickerUnlinked(List<T> options1Items, List<T> options2Items, List<T> options3Items) {
        this.options1Items = options1Items;
        this.options2Items = options2Items;
        this.options3Items = options3Items;

        int len = 4;
        if (this.options3Items == null) {
            len = 8;
        }
        if (this.options2Items == null) {
            len = 12;
        }

        wheelOptions1.setAdapter(new ArrayWheelAdapter<T>(this.options1Items, len));

        wheelOptions1.setCurrentItem(0);

        if (this.options2Items != null) {
            wheelOptions2.setAdapter(new ArrayWheelAdapter<T>(this.options2Items));
        }
        wheelOptions2.setCurrentItem(wheelOptions1.getCurrentItem());

        if (this.options3Items != null) {
            wheelOptions3.setAdapter(new ArrayWheelAdapter<T>(this.options3Items));
        }
        wheelOptions3.setCurrentItem(wheelOptions3.getCurrentItem());

        wheelOptions1.setIsOptions(true);
        wheelOptions2.setIsOptions(true);
        wheelOptions3.setIsOptions(true);

        if (this.options2Items == null) {
            wheelOptions2.setVisibility(View.GONE);
        } else {
            wheelOptions2.setVisibility(View.VISIBLE);
        }
        if (this.options3Items == null) {
            wheelOptions3.setVisibility(View.GONE);
        } else {
            wheelOptions3.setVisibility(View.VISIBLE);
        }
    }

    public void setTextSize(int textSize) {
        this.wheelOptions1.setTextSize(textSize);
        this.wheelOptions2.setTextSize(textSize);
        this.wheelOptions3.setTextSize(textSize);
    }

    private void applyTextColorOut() {
        this.wheelOptions1.setTextColorOut(textColorOut);
        this.wheelOptions2.setTextColorOut(textColorOut);
        this.wheelOptions3.setTextColorOut(textColorOut);
    }

    private void applyTextColorCenter() {
        this.wheelOptions1.setTextColorCenter(textColorCenter);
        this.wheelOptions2.setTextColorCenter(textColorCenter);
        this.wheelOptions3.setTextColorCenter(textColorCenter);
    }

    private void applyDividerColor() {
        this.wheelOptions1.setDividerColor(dividerColor);
        this.wheelOptions2.setDividerColor(dividerColor);
        this.wheelOptions3.setDividerColor(dividerColor);
    }

    private void applyDividerType() {
        this.wheelOptions1.setDividerType(dividerType);
        this.wheelOptions2.setDividerType(dividerType);
        this.wheelOptions3.setDividerType(dividerType);
    }

    private void applyLineSpacing() {
        this.wheelOptions1.setLineSpacingMultiplier(lineSpacingMultiplier);
        this.wheelOptions2.setLineSpacingMultiplier(lineSpacingMultiplier);
        this.wheelOptions3.setLineSpacingMultiplier(lineSpacingMultiplier);
    }

    public void setLabels(String label1, String label2, String label3) {
        if (label1 != null) {
            wheelOptions1.setLabel(label1);
        }
        if (label2 != null) {
            wheelOptions2.setLabel(label2);
        }
        if (label3 != null) {
            wheelOptions3.setLabel(label3);
        }
    }

    public void setCyclic(boolean cyclic) {
        wheelOptions1.setCyclic(cyclic);
        wheelOptions2.setCyclic(cyclic);
        wheelOptions3.setCyclic(cyclic);
    }

    public void setTypeface(Typeface font) {
        wheelOptions1.setTypeface(font);
        wheelOptions2.setTypeface(font);
        wheelOptions3.setTypeface(font);
    }

    public void setCyclicEach(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
        wheelOptions1.setCyclic(cyclic1);
        wheelOptions2.setCyclic(cyclic2);
        wheelOptions3.setCyclic(cyclic3);
    }

    /**
     * Returns the indexes of the three wheels, resetting a linked lower index to 0 when it points
     * past the list under the current upper selection. For example, with the first wheel on 1,
     * linkedOptions2Items.get(1) of size 3 and the second wheel on 4, index 1 of the result is 0.
     */
    public int[] getCurrentItems() {
        int[] currentItems = new int[3];
        currentItems[0] = wheelOptions1.getCurrentItem();

        if (linkedOptions2Items != null && linkedOptions2Items.size() > 0) {
            currentItems[1] = wheelOptions2.getCurrentItem() > (linkedOptions2Items.get((currentItems[0])).size() - 1) ? 0
                    : wheelOptions2.getCurrentItem();
        } else {
            currentItems[1] = wheelOptions2.getCurrentItem();
        }

        // Uses the possibly reset second index to pick the third-level list, so both results
        // describe one path.
        if (linkedOptions3Items != null && linkedOptions3Items.size() > 0) {
            currentItems[2] = wheelOptions3.getCurrentItem() > (linkedOptions3Items.get(currentItems[0]).get(currentItems[1])
                    .size() - 1) ? 0 : wheelOptions3.getCurrentItem();

        } else {
            currentItems[2] = wheelOptions3.getCurrentItem();
        }

        return currentItems;
    }

    /**
     * In linked mode, the lower wheels first get the lists belonging to option1 and option2, so
     * the indexes set afterwards land in the right lists; option1 and option2 must be valid
     * indexes into the nested lists.
     */
    public void setCurrentItems(int option1, int option2, int option3) {

        if (linked) {
            refreshSubAdapters(option1, option2, option3);
        }

        wheelOptions1.setCurrentItem(option1);
        wheelOptions2.setCurrentItem(option2);
        wheelOptions3.setCurrentItem(option3);
    }

    private void refreshSubAdapters(int option1, int option2, int option3) {
        if (linkedOptions2Items != null) {
            wheelOptions2.setAdapter(new ArrayWheelAdapter<T>(linkedOptions2Items.get(option1)));
            wheelOptions2.setCurrentItem(option2);
        }

        if (linkedOptions3Items != null) {
            wheelOptions3.setAdapter(new ArrayWheelAdapter<T>(linkedOptions3Items.get(option1).get(option2)));
            wheelOptions3.setCurrentItem(option3);
        }
    }

    /**
     * Each style setter stores the value and applies it to all three wheels, hidden ones included.
     */
    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        this.lineSpacingMultiplier = lineSpacingMultiplier;
        applyLineSpacing();
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        applyDividerColor();
    }

    public void setDividerType(WheelView.DividerType dividerType) {
        this.dividerType = dividerType;
        applyDividerType();
    }

    public void setTextColorCenter(int textColorCenter) {
        this.textColorCenter = textColorCenter;
        applyTextColorCenter();
    }

    public void setTextColorOut(int textColorOut) {
        this.textColorOut = textColorOut;
        applyTextColorOut();
    }

    public void setTextVisible(Boolean textVisible){
        wheelOptions1.setTextVisible(textVisible);
        wheelOptions2.setTextVisible(textVisible);
        wheelOptions3.setTextVisible(textVisible);
    }
}
