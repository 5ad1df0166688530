/*
 * Contract the presenter uses to read its launch arguments under these bundle keys, toggle the
 * back button and show the filtered rows.
 */
package nl.miribex.mpos.ui.selectarea;

import android.os.Bundle;

import java.util.List;

public interface SelectAreaView {
    String TAG_MODE = "Mode";
    String TAG_IS_ALL = "IsAllSelected";
    String TAG_PARENT_ID = "ParentFacilityId";
    String TAG_SELECTED_ID = "SelectedFacilityId";

    Bundle getArguments();
    void setBackButtonEnabled(boolean enable);
    void setData(String title, List<SelectableAreaItem> areaItems, int mode);
}
