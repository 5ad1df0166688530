/*
 * Shows a dialog for choosing the extra options of a menu item, laid out as a tree that the user
 * walks one level at a time. onActivityCreated injects the fields from the target fragment's
 * graph. onResume registers on the bus and sends an async request tagged with this dialog's UUID,
 * and onDataReceived accepts only the matching response, stores the tree and shows its root level.
 * validateLevel checks each level's min/max before the user enters a sub-menu, goes back or
 * confirms. The selection list and the UUID are kept across recreation through the saved state.
 */
package nl.miribex.mpos.ui.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.tree.TreeNode;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.inject.Inject;

import dagger.Module;
import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.MenuAction;
import nl.miribex.mpos.data.ChildDialogResult;
import nl.miribex.mpos.eventbus.DataReceivedEvent;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class SelectOptionsTreeDialog extends DialogFragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        DialogInterface.OnKeyListener,
        DialogInterface.OnShowListener {

    /**
     * Key under which the chosen options list is put into the argument bundle that is handed to
     * the callback on confirm.
     */
    public static final String OPTIONS = "ChosenOptions";

    private static final String STATE_DIALOG_ID = "DialogId";
    private static final String STATE_MENU_SELECTION = "MenuSelection";

    private static final String TAG_MENU_ITEM_ID = "CategoryId";
    private static final String TAG_SELECTED_OPTIONS = "SelectedOptions";
    private static final String TAG_TITLE = "TITLE";

    @Inject ActionFactory mActionFactory;
    @Inject Bus mEventBus;

    @Inject ChildDialogResult mCallback;

    private TextView mEmptyView;

    private ListView mOptionsList;
    private TextView mTitleText;
    private Button mBackButton;

    private Button mPositiveButton;
    /**
     * The whole options tree from the response. It is null until the response arrives, and the
     * positive button does nothing while it is null.
     */
    private TreeNode<ExtraOptionsItem> mExtraOptionsData;

    /**
     * Selected items across all levels, starting from any preselection in the arguments. The
     * single-choice clearing in onItemClick removes only entries found in this dialog's tree, so
     * other entries passed in stay.
     */
    private List<ExtraOptionsItem> mSelectedItems;
    /**
     * The level currently listed. It is null before data arrives and after showEmptyView, and back
     * and confirm check for that.
     */
    private TreeNode<ExtraOptionsItem> mSelectedLevel;
    private boolean mSingleChoiceLevel;

    /**
     * Tag for outgoing requests and the value incoming responses are matched against. It is
     * restored from saved state, so a recreated dialog keeps the same id.
     */
    private UUID mDialogId;

    /**
     * The extra bundle is reused as the arguments, so the caller's extras come back in the result
     * bundle next to OPTIONS. selectedOptions must be null or a Serializable list, or the cast
     * throws.
     */
    public static SelectOptionsTreeDialog newInstance(String title, UUID menuItemId, List<ExtraOptionsItem> selectedOptions, Bundle extra) {
        SelectOptionsTreeDialog fragment = new SelectOptionsTreeDialog();

        Bundle args = extra != null ? extra : new Bundle();
        args.putString(TAG_TITLE, title);
        args.putSerializable(TAG_MENU_ITEM_ID, menuItemId);
        args.putSerializable(TAG_SELECTED_OPTIONS, (Serializable) selectedOptions);

        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent is used because the AlertDialog takes ownership of the view through
        // setView.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_options, null);

        String title = getArguments().getString(TAG_TITLE);
        TextView titleText = (TextView) root.findViewById(R.id.dialog_title_text);
        titleText.setText(title);

        mTitleText = (TextView) root.findViewById(R.id.options_title);
        mEmptyView = (TextView) root.findViewById(R.id.empty_view);

        mOptionsList = (ListView) root.findViewById(R.id.options_list);
        mOptionsList.setOnItemClickListener(this);

        // On a fresh start a new id is made and the preselection is loaded. On recreation both the
        // id and the selection come from onSaveInstanceState.
        if (savedInstanceState == null) {
            mDialogId = UUID.randomUUID();
            mTitleText.setText(getString(R.string.menu_dialog_extra_options_default_title));

            List<ExtraOptionsItem> sel = (List<ExtraOptionsItem>) getArguments().getSerializable(TAG_SELECTED_OPTIONS);
            if (sel != null) {
                // A copy is made so that toggling items never changes the list object held in the
                // arguments.
                mSelectedItems = new ArrayList<>(sel);
            } else {
                mSelectedItems = new ArrayList<>(2);
            }
        } else {
            ParcelUuid dialogId = savedInstanceState.getParcelable(STATE_DIALOG_ID);
            mDialogId = dialogId.getUuid();
            mSelectedItems = (List<ExtraOptionsItem>) savedInstanceState.getSerializable(STATE_MENU_SELECTION);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(root);
        // The listeners are null here. onShow replaces the click listeners on the positive and
        // back buttons so that a click runs onClick instead of the builder's handler.
        builder.setPositiveButton(R.string.common_confirm_ok, null);
        builder.setNegativeButton(R.string.common_confirm_cancel, null);
        // The neutral button gets a blank label. onShow turns either it or the negative button
        // into the back button.
        builder.setNeutralButton(" ", null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(this);
        dialog.setOnKeyListener(this);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A touch outside the dialog cancels it without calling the callback.
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        setStyle(STYLE_NO_TITLE, getTheme());

        // Injection happens only when the target fragment implements HasObjectGraph. The bus,
        // factory and callback are used from onResume on, so the dialog needs such a target.
        Fragment target = getTargetFragment();

        if (target instanceof HasObjectGraph) {
            ((HasObjectGraph) target).getObjectGraph()
                    .plus(new SelectOptionsTreeModule())
                    .inject(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog is registered only while resumed and unregistered in onPause, so responses
        // that arrive while paused are not delivered.
        mEventBus.register(this);

        getDialog().setOnKeyListener(this);

        UUID menuItemId = (UUID) getArguments().getSerializable(TAG_MENU_ITEM_ID);
        // The tree is requested on every resume, so each resume shows the root level again while
        // mSelectedItems keeps the choices.
        requestMenuExtraOptions(menuItemId);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        int buttonBack, buttonNeg;
        // Which slot acts as back depends on the platform version. Below Lollipop the negative
        // slot is back and the neutral slot is cancel; from Lollipop on it is the other way round.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            buttonBack = DialogInterface.BUTTON_NEGATIVE;
            buttonNeg = DialogInterface.BUTTON_NEUTRAL;
        } else {
            buttonBack = DialogInterface.BUTTON_NEUTRAL;
            buttonNeg = DialogInterface.BUTTON_NEGATIVE;
        }
        mPositiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        mPositiveButton.setOnClickListener(this);

        ((AlertDialog) getDialog()).getButton(buttonNeg).setText(R.string.common_confirm_cancel);
        mBackButton = ((AlertDialog) getDialog()).getButton(buttonBack);
        // The back button shows only the drawable taken from the theme attribute btn_dialog_undo.
        mBackButton.setText(" ");
        mBackButton.setOnClickListener(this);

        int[] attrs = {R.attr.btn_dialog_undo};
        TypedArray ta = getActivity().obtainStyledAttributes(attrs);
        @SuppressWarnings("deprecation")
        Drawable drawableFromTheme = ta.getDrawable(0);
        mBackButton.setCompoundDrawablesWithIntrinsicBounds(drawableFromTheme, null, null, null);
        ta.recycle();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putParcelable(STATE_DIALOG_ID, new ParcelUuid(mDialogId));
        savedState.putSerializable(STATE_MENU_SELECTION, (Serializable) mSelectedItems);
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }

    @Override
    public void onClick(View view) {
        // If the tree was empty, or the shown level fails its bounds (validateLevel then also
        // shows a toast), the callback gets BUTTON_NEGATIVE with the same bundle. Only the level
        // currently shown is validated here.
        if (view.getId() == mPositiveButton.getId() && mExtraOptionsData != null) {
            Bundle data = getArguments();
            if (mSelectedLevel != null && validateLevel()) {
                // Give user result back
                data.putSerializable(OPTIONS, (Serializable) mSelectedItems);
                mCallback.onDialogResult(getTag(), DialogInterface.BUTTON_POSITIVE, data);
                dismiss();
            } else {
                // Invoke callback to announce cancel event
                mCallback.onDialogResult(getTag(), DialogInterface.BUTTON_NEGATIVE, data);
                dismiss();
            }
        } else if (view.getId() == mBackButton.getId()) {
            onBackButtonPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the shown level's children in the same order the Adapter lists them.
        List<TreeNode<ExtraOptionsItem>> children = mSelectedLevel.children();
        TreeNode<ExtraOptionsItem> child = children.get(position);
        ExtraOptionsItem childItem = child.getData();
        // Children with the MENU attribute are sub-menus: entering one first requires the current
        // level to be valid. Other children toggle in and out of the selection.
        if (childItem.hasAttribute(MenuItem.Attribute.MENU)) {
            if (validateLevel()) {
                selectTreeLevel(child);
            }
        } else if (!mSelectedItems.contains(childItem)) {
            // On a min == 1, max == 1 level, any item from this tree is removed, not only
            // siblings. For example, a choice made on another level is dropped when an item here
            // is picked.
            if (mSingleChoiceLevel) {
                // Remove other selected items that belong to this dialog's options tree
                for (Iterator<ExtraOptionsItem> iterator = mSelectedItems.iterator(); iterator.hasNext(); ) {
                    ExtraOptionsItem next = iterator.next();
                    if (isOptionBelongsToThisDialogOptions(next)) {
                        iterator.remove();
                    }
                }
            }
            mSelectedItems.add(childItem);
        } else {
            // contains and remove rely on ExtraOptionsItem equality. The ListView keeps its own
            // checked state, separate from this list.
            mSelectedItems.remove(childItem);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The back key is consumed on both down and up, and it acts only on up. So one press goes
        // up one level, and the key never closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackButtonPressed();
            }
            return true;
        }
        return false;
    }

    @Subscribe
    public void onDataReceived(DataReceivedEvent<TreeNode<ExtraOptionsItem>> ev) {
        // Responses tagged for other dialogs or other requests are ignored.
        if (isOurResponseReceived(ev.getTag())) {

            mExtraOptionsData = ev.getData();

            // A root with no children gets the empty view and leaves mSelectedLevel null.
            if (mExtraOptionsData.hasChildren()) {
                selectTreeLevel(mExtraOptionsData);
            } else {
                showEmptyView();
            }
        }
    }

    // region Helpers
    private boolean isOptionBelongsToThisDialogOptions(final ExtraOptionsItem option) {
        // The lambda yields 0 only for a node whose id equals the option's id, so the result is
        // non-null when the option appears anywhere in this tree.
        return mExtraOptionsData.findNode(other
                        -> !ObjectUtils.equals(option.id(), other.id()) ? 1 : 0) != null;
    }

    /**
     * A null tag or one that is not a UUID makes UUID.fromString throw, and that counts as not
     * ours.
     */
    private boolean isOurResponseReceived(String tag) {
        try {
            UUID id = UUID.fromString(tag);
            return id.compareTo(mDialogId) == 0;
        } catch (Exception ignore) {
            return false;
        }
    }

    private void onBackButtonPressed() {
        // No level is shown before the data arrives or when there are no options
        if (mSelectedLevel != null && !mSelectedLevel.isRoot() && validateLevel()) {
            selectTreeLevel(mSelectedLevel.getParent());
        }
    }

    private void requestMenuExtraOptions(UUID menuItemId) {
        // The tag carries this dialog's id so that isOurResponseReceived can recognise the reply.
        mActionFactory.get(MenuAction.class).getExtraOptionsTree(menuItemId)
                .setTag(mDialogId.toString())
                .execAsync();
    }

    private void selectTreeLevel(TreeNode<ExtraOptionsItem> treeNode) {
        // The level is stored first because the item-click, back and confirm handlers all read it.
        mSelectedLevel = treeNode;

        ExtraOptionsItem menuItem = treeNode.getData();

        // Only `min == 1 && max == 1` considered to be SingleChoice
        mSingleChoiceLevel = menuItem.min() == 1 && menuItem.max() == 1;

        // For example, a level with min 0 and max 1 still gets multiple-choice mode.
        int newChoiceMode = mSingleChoiceLevel ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE;
        if (mOptionsList.getChoiceMode() != newChoiceMode) {
            mOptionsList.setChoiceMode(newChoiceMode);
        }

        List<TreeNode<ExtraOptionsItem>> children = treeNode.children();

        // A new adapter is built for each level. It is passed the single-choice flag so its rows
        // use the matching checkable layout.
        mOptionsList.setAdapter(new Adapter(getActivity(), children, mSingleChoiceLevel));

        // The new adapter starts with nothing checked, so the checks are rebuilt from
        // mSelectedItems by position.
        for (int i = 0; i < children.size(); i++) {
            ExtraOptionsItem item = children.get(i).getData();
            if (mSelectedItems.contains(item)) {
                mOptionsList.setItemChecked(i, true);
            }
        }

        // The root falls back to a default title when its own title is empty. Back is disabled at
        // the root because there is no parent to go to.
        if (treeNode.isRoot()) {
            String title = treeNode.getData().title();
            mTitleText.setText(StringUtils.isNotEmpty(title) ? title : getString(R.string.menu_dialog_extra_options_default_title));
            mBackButton.setEnabled(false);
        } else {
            mTitleText.setText(treeNode.getData().title());
            mBackButton.setEnabled(true);
        }
    }

    private void showEmptyView() {
        // Clearing the level makes back do nothing and makes confirm report BUTTON_NEGATIVE.
        mSelectedLevel = null;
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyView.setText(R.string.menu_dialog_no_extra_options);
        mBackButton.setVisibility(View.GONE);
        mTitleText.setVisibility(View.GONE);
    }

    private boolean validateLevel() {
        ExtraOptionsItem levelItem = mSelectedLevel.getData();
        int count = 0;
        // The level node is found by id in the whole tree, and only its direct children are
        // counted.
        TreeNode<ExtraOptionsItem> levelNode = mExtraOptionsData.findNode(other -> ObjectUtils.equals(other.id(), levelItem.id()) ? 0 : -1);

        if (levelNode != null && levelNode.hasChildren()) {
            List<TreeNode<ExtraOptionsItem>> levelChildren = levelNode.children();
            for (TreeNode<ExtraOptionsItem> child : levelChildren) {
                if (mSelectedItems.contains(child.getData())) {
                    count++;
                }
            }
        }

        // A min or max of 0 means no bound. For example, with min 2, max 3 and one child selected,
        // count is 1, so the too-few message is shown with 2.
        int min = levelItem.min();
        int max = levelItem.max();

        if (min > 0 && count < min) {
            // Locale.US keeps the number in the message formatted the same way whatever the device
            // locale.
            String msg = String.format(Locale.US, getString(R.string.msg_too_few_options), min);
            UiUtils.showToast(getContext(), msg);
            return false;
        } else if (max > 0 && count > max) {
            String msg = String.format(Locale.US, getString(R.string.msg_too_much_options), max);
            UiUtils.showToast(getContext(), msg);
            return false;
        }

        return true;
    }
    // endregion

    private static class Adapter extends BaseAdapter {

        /**
         * View type ids must lie in the range 0 to getViewTypeCount() - 1, here 0 and 1.
         */
        private static final int MENU = 0;
        private static final int ITEM = 1;

        private final LayoutInflater mInflater;
        private final List<TreeNode<ExtraOptionsItem>> mData;
        private final boolean mSingleChoice;

        public Adapter(Context context, List<TreeNode<ExtraOptionsItem>> data, boolean singleChoice) {
            mInflater = LayoutInflater.from(context);
            mData = data;
            mSingleChoice = singleChoice;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public TreeNode<ExtraOptionsItem> getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids are stable only within one level's
            // adapter.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ExtraOptionsItem menuItem = mData.get(position).getData();
            return menuItem.hasAttribute(MenuItem.Attribute.MENU) ? MENU : ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ExtraOptionsItem menuItem = mData.get(position).getData();
            TextView text;
            // The ListView hands back only a recycled view of the same type, so a MENU row always
            // reuses a plain row. The title is set in both branches because a recycled view still
            // shows the old text.
            if (convertView == null) {
                if (menuItem.hasAttribute(MenuItem.Attribute.MENU)) {
                    text = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                } else if (mSingleChoice) {
                    text = (TextView) mInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
                } else {
                    text = (TextView) mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
                }
                text.setText(menuItem.title());
            } else {
                text = (TextView) convertView;
                text.setText(menuItem.title());
            }
            return text;
        }

    }

    @Module(
            injects = SelectOptionsTreeDialog.class,
            complete = false,
            library = false
    )
    static class SelectOptionsTreeModule {
    }
}
