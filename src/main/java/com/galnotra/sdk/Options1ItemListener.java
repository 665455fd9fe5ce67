/*
 * Cascades a first-wheel selection. It swaps the second wheel's list for linkedOptions2Items at
 * the chosen index and clamps the previous second-wheel index to that list's last index. With a
 * third level, it then hands that index to listener2 so the third wheel follows.
 */
package com.galnotra.sdk;

import java.util.List;

class Options1ItemListener implements OnItemSelectedListener {
    final OptionsPicker picker;

    Options1ItemListener(OptionsPicker optionspicker) {
        super();
        picker = optionspicker;
    }

    @Override
    public void onItemSelected(int index) {
        int opt2Select = 0;
        if (picker.linkedOptions2Items != null) {
            opt2Select = picker.wheelOptions2.getCurrentItem();
            if (opt2Select >= ((List) picker.linkedOptions2Items.get(index)).size() - 1)
                opt2Select = ((List) picker.linkedOptions2Items.get(index)).size() - 1;
            picker.wheelOptions2.setAdapter(new ArrayWheelAdapter((List) picker.linkedOptions2Items.get(index)));
            picker.wheelOptions2.setCurrentItem(opt2Select);
        }
        if (picker.linkedOptions3Items != null)
            picker.listener2.onItemSelected(opt2Select);
    }
}
