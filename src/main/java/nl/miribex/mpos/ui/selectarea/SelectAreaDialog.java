/*
 * A dialog that lets the user browse a tree of areas and pick one or more items from it. The
 * presenter, injected through a graph extended from the target fragment, loads the children of a
 * parent id and pushes them back through setData. Clicking an item either toggles its selection or
 * descends into its children, while the back button and back key call presenter.goBack. OK returns
 * the selection to the DialogResult callback inside the arguments bundle. The order of lifecycle
 * steps matters: onCreateDialog builds the views, onActivityCreated injects, and onShow wires the
 * buttons and starts the first load.
 */
package nl.miribex.mpos.ui.selectarea;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.AreaItem;

import dagger.ObjectGraph;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.DialogResult;

public class SelectAreaDialog extends DialogFragment implements SelectAreaView, View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnKeyListener, DialogInterface.OnShowListener {

    public static final int CANCEL = 1;

    /**
     * setData uses single-choice rows for MODE_SINGLE and MODE_ROOMSELECT and multiple choice for
     * any other value, while DataAdapter shows multiple-choice rows only for exactly MODE_MULTI.
     * These are equality tests, not bit tests.
     */
    public static final int MODE_MULTI = 4;
    public static final int MODE_SINGLE = 2;

    public static final int MODE_ROOMSELECT = 16;
    public static final int MODE_EXCLUDE_SOURCE = 4096;

    /**
     * Keys in the arguments bundle; TAG_SELECTED_AREAS is public because callers read the
     * selection from the result bundle under it.
     */
    private static final String MODE = "Mode";
    public static final String TAG_SELECTED_AREAS = "SelectedFacilities";

    private static final String PARENT_FACILITY_ID = "ParentFacilityId";
    private final static String SELECTED_FACILITY_ID = "SelectedFacilityId";

    private static final String IS_ALL_SELECTED = "IsAllSelected";

    /**
     * Package-visible so the generated inject adapter can assign it.
     */
    @Inject SelectAreaPresenter mPresenter;

    @Inject DialogResult mCallback;

    /**
     * A child graph built per dialog in onActivityCreated and dropped in onDestroyView.
     */
    private ObjectGraph mDialogObjectGraph;

    private TextView mTitleTextView;
    private TextView mEmptyView;
    ListView mListView;
    private Button mPositiveButton;
    private Button mBackButton;

    /**
     * When args is given, the values are written into the caller's own bundle. Because onClick
     * reuses the arguments as the result, any caller extras come back with the selection.
     */
    public static SelectAreaDialog newInstance(int mode, UUID parentId, UUID selectedAreaId, boolean allSelected, Bundle args) {
        SelectAreaDialog result = new SelectAreaDialog();
        Bundle bundle = (args != null) ? args : new Bundle();
        bundle.putInt(MODE, mode);
        bundle.putBoolean(IS_ALL_SELECTED, allSelected);
        bundle.putSerializable(PARENT_FACILITY_ID, parentId);
        bundle.putSerializable(SELECTED_FACILITY_ID, selectedAreaId);
        result.setArguments(bundle);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no window title because the inflated layout carries its own title text view.
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme()); // override default style
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A null parent is used because AlertDialog places the view itself.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_selection_list, null);

        mTitleTextView = (TextView)view.findViewById(R.id.dialog_title_text);
        mEmptyView = (TextView)view.findViewById(R.id.empty_view);
        mListView = (ListView)view.findViewById(R.id.drawer_list);
        mListView.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Buttons are created without listeners; onShow later gives the back and OK buttons View
        // listeners, so clicking them does not auto-dismiss the dialog. The blank neutral label
        // still makes AlertDialog create that button.
        builder.setPositiveButton(R.string.common_confirm_ok, null);
        builder.setNegativeButton(R.string.common_confirm_cancel, null);
        builder.setNeutralButton(" ", null);
        view.setTag(getTag());
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this);
        dialog.setOnKeyListener(this);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // getDialog is already set here because DialogFragment calls onCreateDialog before
        // onCreateView.
        dialog.setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create the object graph by extending the graph from the target fragment, then
        // perform injection on ourself to get all the dagger-provided instances ready.
        Fragment parentFragment = getTargetFragment();
        // Injection happens only when the target fragment exposes an object graph; otherwise
        // mPresenter and mCallback stay null.
        if (parentFragment instanceof HasObjectGraph) {
            ObjectGraph parentObjectGraph = ((HasObjectGraph) parentFragment).getObjectGraph();
            mDialogObjectGraph = parentObjectGraph.plus(new SelectAreaModule(this));
            mDialogObjectGraph.inject(this);
        }

        // The Dagger Object Graph has been created and this dialog has been injected.
        // Attempt to restore the saved state out of the received savedInstanceState.
        if (savedInstanceState != null) {
            // Restoring must wait until after injection, because the presenter only exists from
            // this point.
            mPresenter.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {

        // The back and cancel roles swap between the negative and neutral slots depending on SDK
        // level. The slot picked for back gets blank text and this listener. The other slot gets
        // the cancel label and keeps AlertDialog's default dismiss.
        int indexBackBtn = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
        int indexCancelBtn = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE;
        mBackButton = ((AlertDialog) getDialog()).getButton(indexBackBtn);
        mBackButton.setText(" ");
        mBackButton.setOnClickListener(this);
        // Back starts disabled until setBackButtonEnabled(true) arrives through the view
        // interface. OK stays disabled until setData finds a selectable item.
        setBackButtonEnabled(false);

        mPositiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        mPositiveButton.setOnClickListener(this);
        mPositiveButton.setEnabled(false);

        ((AlertDialog) getDialog()).getButton(indexCancelBtn).setText(R.string.common_confirm_cancel);

        // tricky code to set image for back button from theme
        int[] attrs = new int[]{R.attr.btn_dialog_undo};
        // The back icon comes from a theme attribute; the TypedArray is recycled once the drawable
        // has been taken.
        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
        Drawable drawableFromTheme = ta.getDrawable(0);
        mBackButton.setCompoundDrawablesWithIntrinsicBounds(drawableFromTheme, null, null, null);
        ta.recycle();

        // This is the first load without restarting the loader. Because onSaveInstanceState
        // rewrites this argument, a recreated dialog starts at the level the user was viewing.
        UUID parentId = (UUID) getArguments().getSerializable(PARENT_FACILITY_ID);
        mPresenter.load(parentId, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Retrieve the current parentFacilityId to save out. based on where user is right now.
        // Update the arguments passed in with the parentId where the user is right now,
        // so that dialog recreation starts off with the same parentFacilityId as we have now.
        Bundle args = getArguments();
        // The current level is written into the arguments rather than outState, so newInstance's
        // bundle carries it through recreation.
        UUID parentFacilityId = mPresenter.getParentFacilityId();
        args.putSerializable(PARENT_FACILITY_ID, parentFacilityId);

        mPresenter.saveState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDialogObjectGraph = null;
    }

    @Override
    public void onClick(View v) {
        // The selection is stored in the arguments bundle, which also holds the mode, ids and any
        // caller extras, and the bundle is sent with BUTTON_POSITIVE before the dialog closes. The
        // cast requires the presenter's list to be Serializable.
        if (v.getId() == mPositiveButton.getId()) {
            Bundle result = getArguments();
            result.putSerializable(TAG_SELECTED_AREAS, (Serializable)mPresenter.getSelection());
            mCallback.onDialogResult(getTag(), Dialog.BUTTON_POSITIVE, result);
            dismiss();
        } else if (v.getId() == mBackButton.getId()) {
            mPresenter.goBack();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // ListView updates its checked positions before calling this listener, so isItemChecked
        // reflects the click. AREA items only navigate. Other items toggle selection, and any item
        // with children also reloads the list with its id, so an item can be both selected and
        // entered.
        SelectableAreaItem itemData = (SelectableAreaItem) mListView.getAdapter().getItem(position);
        AreaItem item = itemData.facilityItem();
        if (!itemData.hasType(AreaItem.Type.AREA)) {
            mPresenter.selectItem(item, isItemChecked(position));
        }
        if (item.hasChildren()) {
            mPresenter.load(itemData.id(),true);
        }
    }

    private boolean isItemChecked(int position) {
        // Positions that were never checked read as false.
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        return checked.get(position);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Both the down and up events of the back key are consumed, so the dialog is not
        // cancelled. goBack runs only on the up event, giving one call per press. Other keys
        // return false and keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mPresenter.goBack();
            }
            return true;
        }
        return false;
    }

    @Override
    public void setBackButtonEnabled(boolean enabled) {
        mBackButton.setClickable(enabled);
        mBackButton.setEnabled(enabled);
    }

    @Override
    public void setData(String title, List<SelectableAreaItem> areaItems, int mode) {
        mTitleTextView.setText(title);
        if (mode == SelectAreaDialog.MODE_SINGLE || mode == SelectAreaDialog.MODE_ROOMSELECT) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        if (areaItems.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
            boolean isDataAvailable = false;
            for (SelectableAreaItem item : areaItems) {
                if (!item.hasType(AreaItem.Type.AREA)) {
                    isDataAvailable = true;
                    break;
                }
            }

            mPositiveButton.setEnabled(isDataAvailable);

            mListView.setAdapter(new DataAdapter(getActivity(), areaItems, mode));
            for (int i = 0; i < areaItems.size(); i++) {
                mListView.setItemChecked(i, areaItems.get(i).isSelected());
            }
            for (AreaItem selectedItem :mPresenter.getSelection()) {
                for (int i = 0; i < areaItems.size(); i++) {
                    SelectableAreaItem item = areaItems.get(i);
                    if (selectedItem.id().compareTo(item.id())==0) {
                        mListView.setItemChecked(i, true);
                    }
                }
            }
        } else {
            mPositiveButton.setEnabled(false);
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.setText(R.string.dialog_select_drawer_no_data);
            // With no rows, the adapter is removed and the list shows the empty view with the
            // no-data text.
            mListView.setAdapter(null);
            mListView.setEmptyView(mEmptyView);
        }
    }

    /**
     * Two view types keep recycled plain AREA rows from being reused as checkable rows, and the
     * reverse. The mode is fixed for each adapter, so a recycled checkable row always has the
     * layout this mode needs.
     */
    private static class DataAdapter extends BaseAdapter {

        private final List<SelectableAreaItem> mData;
        private final LayoutInflater mInflater;
        private final String titleFmt1;
        private final String titleFmt2;

        private final int mMode;

        DataAdapter(Context context, List<SelectableAreaItem> area, int mode) {
            super();
            mData = area;
            mInflater = LayoutInflater.from(context);
            mMode = mode;
            titleFmt1 = context.getString(R.string.facility_dialog_table_name1);
            titleFmt2 = context.getString(R.string.facility_dialog_table_name2);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mData.get(position).hasType(AreaItem.Type.AREA) ? 0 : 1;
        }


        @Override
        public boolean isEnabled(int position) {
            SelectableAreaItem item = mData.get(position);
            return item.isEnabled();
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return mData != null ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SelectableAreaItem itemData = mData.get(position);
            View result = null;
            if (itemData.hasType(AreaItem.Type.AREA)) {
                if (convertView == null) {
                    result = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                } else {
                    result = convertView;
                }
            } else {
                int viewID = mMode == SelectAreaDialog.MODE_MULTI ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice;

                if (convertView == null) {
                    result = mInflater.inflate(viewID, parent, false);
                } else {
                    result = convertView;
                }
            }
            // The cast holds because each platform row layout used here is a single TextView.
            TextView textView = (TextView) result;
            // Rows with orders use the second format with marker, name and count; other rows use
            // the first format with marker and name. Locale.US keeps the number formatting fixed.
            if (itemData.ordersCount() > 0) {
                textView.setText(String.format(Locale.US, titleFmt2, itemData.getMarker(), itemData.name(), itemData.ordersCount()));
            } else {
                textView.setText(String.format(Locale.US, titleFmt1, itemData.getMarker(), itemData.name()));
            }

            boolean isEnabled = itemData.isEnabled();

            // Enabled state is also applied to the text so disabled rows look disabled.
            textView.setEnabled(isEnabled);
            return result;
        }


    }

}
