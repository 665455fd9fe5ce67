/*
 * Rebuilds the third wheel when the second wheel changes, but only in three-level mode. It clamps
 * the first wheel's index and the incoming index to the last valid position, then clamps the third
 * wheel's own index to the size of the chosen third-level list. Finally it installs that list with
 * the clamped selection.
 */
package com.galnotra.sdk;

import java.util.List;

class Options2ItemListener implements OnItemSelectedListener {
    final OptionsPicker picker;

    Options2ItemListener(OptionsPicker optionspicker) {
        super();
        picker = optionspicker;
    }

    @Override
    public void onItemSelected(int index) {
        int selectedIndex0;
        if (picker.linkedOptions3Items != null) {
            selectedIndex0 = picker.wheelOptions1.getCurrentItem();

            if (selectedIndex0 >= picker.linkedOptions3Items.size() - 1) {
                selectedIndex0 = picker.linkedOptions3Items.size() - 1;
            }

            // This reads linkedOptions2Items without a null check, so a three-level setup needs a
            // second level too.
            if (index >= ((List) picker.linkedOptions2Items.get(selectedIndex0)).size() - 1) {
                index = ((List) picker.linkedOptions2Items.get(selectedIndex0)).size() - 1;
            }

            int opt3Select = picker.wheelOptions3.getCurrentItem();

            if (opt3Select >= ((List) ((List) picker.linkedOptions3Items.get(selectedIndex0)).get(index)).size() - 1) {
                opt3Select = ((List) ((List) picker.linkedOptions3Items.get(selectedIndex0)).get(index)).size() - 1;
            }

            picker.wheelOptions3.setAdapter(new ArrayWheelAdapter((List) ((List) picker.linkedOptions3Items.get(picker.wheelOptions1
                    .getCurrentItem())).get(index)));
            picker.wheelOptions3.setCurrentItem(opt3Select);
        }
    }
}
