/*
 * Drives an area picker: it asks the model for one facility's data, turns the result into rows for
 * the view, and keeps the user's chosen AreaItems. Mode, the "all selected" flag and the
 * preselected facility come from the view's arguments once, in the constructor. When the model
 * calls back with data, onLoadFacilityData sets the back button and parent id, filters the items,
 * and passes them to the view; goBack reloads the stored parent. The selection list is shared by
 * filtering, selectItem, and saveState and restoreState, which carry it across a recreated
 * instance.
 */
package nl.miribex.mpos.ui.selectarea;

import android.os.Bundle;

import com.zalteto.epos.services.data.AreaData;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.Session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

public class SelectAreaPresenter implements SelectAreaModel.ModelCallback {

    private static final String TAG_SELECTION = "Selection";

    private final SelectAreaModel mModel;
    private final Session mSession;
    private final SelectAreaView mView;
    private final boolean mIsAllSelected;

    private final int mSelectionMode;
    private final UUID mSelectedFacilityId;

    private UUID mParentFacilityId;
    private boolean mEnableGoBack;
    private List<AreaItem> mSelection;


    @Inject
    public SelectAreaPresenter(Session session, SelectAreaModel model, SelectAreaView view) {
        super();

        mSession = session;

        mView = view;

        mModel = model;
        // Registering here routes each later loadFacilityData result back to onLoadFacilityData.
        mModel.setCallback(this);

        // A missing mode reads as 0, a missing flag as false and a missing selected id as null,
        // which then matches no item.
        final Bundle arguments = mView.getArguments();

        mSelectionMode = arguments.getInt(SelectAreaView.TAG_MODE);
        mIsAllSelected = arguments.getBoolean(SelectAreaView.TAG_IS_ALL);
        mSelectedFacilityId = (UUID) arguments.getSerializable(SelectAreaView.TAG_SELECTED_ID);
    }

    /**
     * Skips POS items, skips rooms outside room-select mode, and skips items that are both room
     * and area in room-select mode. The preselected facility is either a disabled, selected row
     * that is also added to the selection (multi mode) or a marked row that is left out entirely
     * when mIsAllSelected is true.
     */
    private List<SelectableAreaItem> filterFacilityData(final AreaData areaData) {
        final List<SelectableAreaItem> itemList = new ArrayList<>();

        // Created here so selectItem has a list to add to on the first load when restoreState
        // supplied none.
        if (mSelection == null)
            mSelection = new ArrayList<>();

        for (final AreaItem item : areaData.items()) {
            if (item.hasType(AreaItem.Type.POS))
                continue;

            // Rooms are only listed in mode 16
            if (mSelectionMode != SelectAreaDialog.MODE_ROOMSELECT && item.hasType(AreaItem.Type.ROOM))
                continue;

            // The currently selected facility is shown locked (mode 4) or marked
            if (item.id().equals(mSelectedFacilityId)) {
                if (mSelectionMode == SelectAreaDialog.MODE_MULTI) {

                    final SelectableAreaItem roomItem = new SelectableAreaItem(item);;
                    roomItem.setEnabled(false);
                    roomItem.setSelected(true);
                    itemList.add(roomItem);

                    // Keeps the locked row in mSelection, so getSelection reports it even though
                    // the user cannot toggle it.
                    selectItem(item, true);

                } else {

                    if (!mIsAllSelected) {
                        final SelectableAreaItem selectableAreaItem = new SelectableAreaItem(item);
                        selectableAreaItem.setMarker(true);
                        itemList.add(selectableAreaItem);
                    }
                }

            } else {

                // In room-select mode an item that is both a room and an area is skipped, while
                // plain rooms stay listed.
                if (mSelectionMode == SelectAreaDialog.MODE_ROOMSELECT && item.hasType(AreaItem.Type.ROOM) && item.hasType(AreaItem.Type.AREA))
                    continue;

                itemList.add(new SelectableAreaItem(item));
            }
        }

        return itemList;
    }

    public UUID getParentFacilityId() {
        return mParentFacilityId;
    }

    public List<AreaItem> getSelection() {
        return mSelection != null ? mSelection : Collections.<AreaItem>emptyList();
    }

    public void goBack() {
        if (mParentFacilityId != null) {
            mModel.loadFacilityData(mParentFacilityId, true);
        }
    }

    public void load(UUID facilityId, boolean forceRefresh) {
        mModel.loadFacilityData(facilityId, forceRefresh);
    }

    @Override
    public void onLoadFacilityData(AreaData data) {
        // Only the session's root area disables going back; any other area stores its parent so
        // goBack can climb one level.
        if (data.area().id().compareTo(mSession.rootAreaId()) == 0) {
            mEnableGoBack = false;
            mView.setBackButtonEnabled(false);

            mParentFacilityId = null;

        } else {
            mEnableGoBack = true;
            mView.setBackButtonEnabled(true);

            // Store parent facility Id
            mParentFacilityId = data.area().parentId();
        }

        // Filter
        final List<SelectableAreaItem> items = filterFacilityData(data);

        mView.setData(data.area().title(), items, mSelectionMode);
    }

    public void restoreState(Bundle savedInstanceState) {
        // Replaces the list wholesale; the saved value must be the list written by saveState.
        mSelection = (List<AreaItem>) savedInstanceState.getSerializable(TAG_SELECTION);
    }

    public void saveState(Bundle outState) {
        // The cast requires the list to be Serializable; it is an ArrayList whenever
        // filterFacilityData created it.
        outState.putSerializable(TAG_SELECTION, (Serializable) mSelection);
    }

    /**
     * Matches by id rather than object identity, so an equal item from a reload is still found;
     * returns -1 when absent.
     */
    private int selectedItemIndex(AreaItem item) {
        for (int i=0; i<mSelection.size(); i++) {
            AreaItem si = mSelection.get(i);
            if (si.id().compareTo(item.id()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Example: with selection [A] outside the literal mode 4, selecting B clears the list to give
     * [B]; in mode 4 it gives [A, B]. Selecting an item already present changes nothing, and
     * deselecting an absent one is ignored.
     */
    public void selectItem(AreaItem item, boolean selected) {
        if (selected) {
            if (selectedItemIndex(item) == -1) {
                // Only mode 4 allows multiple selected items
                if (mSelectionMode != 4) {
                    mSelection.clear();
                }

                mSelection.add(item);
            }

        } else {
            int index = selectedItemIndex(item);
            if (index >= 0) {
                mSelection.remove(index);
            }
        }
    }

}
