/*
 * Shows a wizard dialog where the user chooses extra options for one menu item. newInstance stores
 * the title, the menu item id and the earlier choices in the arguments, and onActivityCreated
 * injects the fields through the target fragment's graph. onResume registers on the bus and asks
 * for the item's options tree asynchronously, tagging the request with the dialog id.
 * onDataReceived turns the tree into wizard pages with earlier choices preselected. On confirm,
 * pages are validated and the chosen items are merged with earlier choices from outside this tree,
 * then returned through ChildDialogResult.
 */
package nl.miribex.mpos.ui.common.wizard;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.tree.TreeNode;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import dagger.Module;
import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.POSApp;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.MenuAction;
import nl.miribex.mpos.data.ChildDialogResult;
import nl.miribex.mpos.eventbus.DataReceivedEvent;
import nl.miribex.mpos.eventbus.NFCScanEvent;
import nl.miribex.mpos.ui.main.MainActivity;
import nl.miribex.mpos.ui.wizard.model.AbstractWizardModel;
import nl.miribex.mpos.ui.wizard.model.ModelCallbacks;
import nl.miribex.mpos.ui.wizard.model.MultipleChoiceOptionsPage;
import nl.miribex.mpos.ui.wizard.model.MultipleChoicePage;
import nl.miribex.mpos.ui.wizard.model.Page;
import nl.miribex.mpos.ui.wizard.model.PageList;
import nl.miribex.mpos.ui.wizard.model.SingleChoicePage;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.ObjectUtils;

public class MenuExtraOptionsDialog extends BaseWizardDialog {

    /**
     * Key under which the confirmed option list is put into the arguments bundle that is passed to
     * mCallback.
     */
    public static final String OPTIONS = "WizardChosenOptions";

    private static final String TAG_DIALOG_WIDTH = "WizardDlgWidth";
    private static final String TAG_DIALOG_HEIGHT = "WizardDlgHeight";
    private static final String TAG_TITLE = "WizardTitle";
    private static final String TAG_MENU_ITEM_ID = "WizardMenuItemId";
    private static final String TAG_SELECTED_OPTIONS = "WizardSelectedOptions";
    private static final String STATE_MODEL_DATA = "WizardModelData";

    @Inject
    ActionFactory mActionFactory;
    @Inject
    Bus mEventBus;
    @Inject
    ChildDialogResult mCallback;

    private TreeNode<ExtraOptionsItem> data;
    private AbstractWizardModel<ModelCallbacks> model;

    /**
     * When extra is given, that same bundle gets the dialog's keys and becomes its arguments, so
     * the caller's own entries come back in the result bundle.
     */
    public static MenuExtraOptionsDialog newInstance(String title, UUID menuItemId,
                                                     List<ExtraOptionsItem> selectedOptions, Bundle extra)  {
        MenuExtraOptionsDialog dialog = new MenuExtraOptionsDialog();

        Bundle args;
        if (extra != null)
            args = extra;
        else {
            args = new Bundle();
        }
        args.putString(TAG_TITLE, title);
        args.putSerializable(TAG_MENU_ITEM_ID, menuItemId);
        args.putSerializable(TAG_SELECTED_OPTIONS, (Serializable) selectedOptions);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Must be called after newInstance, because it writes into the arguments; both values are
     * fraction resource ids that onResume reads.
     */
    public void setDimensions(int widthResId, int heightResId) {
        getArguments().putInt(TAG_DIALOG_WIDTH, widthResId);
        getArguments().putInt(TAG_DIALOG_HEIGHT, heightResId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Injection needs a target fragment that implements HasObjectGraph; onResume and the
        // result handling use the injected fields.
        Fragment target = getTargetFragment();
        if (target instanceof HasObjectGraph) {
            ((HasObjectGraph)target).getObjectGraph()
                    .plus(new MenuExtraOptionsModule())
                    .inject(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getArguments().containsKey(TAG_DIALOG_WIDTH) && getDialog().getWindow() != null) {
            Resources res = getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            // getFraction with base 1 gives the plain fraction, so a width of 80% on a 1080-pixel
            // screen gives 864 pixels; the height is worked out the same way.
            int width = (int)(metrics.widthPixels * res.getFraction(getArguments().getInt(TAG_DIALOG_WIDTH),
                                                                         1, 1));
            int height = (int) (metrics.heightPixels *
                                res.getFraction(getArguments().getInt(TAG_DIALOG_HEIGHT), 1, 1));
            getDialog().getWindow().setLayout(width, height);
        }

        // Registration happens before the early returns, so bus events reach the dialog even when
        // no new request is made here; onPause unregisters.
        mEventBus.register(this);
        // The host activity must be a MainActivity; while it holds an NFC intent, no options
        // request is sent.
        if (((MainActivity)getActivity()).hasNFCIntent())
            return;
        // A model that already exists means the tree has been loaded, so the options are not
        // requested again.
        if (model != null)
            return;
        UUID menuItemId = (UUID)getArguments().getSerializable(TAG_MENU_ITEM_ID);
        mActionFactory
                .get(MenuAction.class)
                .getExtraOptionsTree(menuItemId)
                .setTag(getDialogId().toString())
                .execAsync();
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (model != null) {
            outState.putBundle(STATE_MODEL_DATA, model.save());
        }
    }

    @Override
    protected int getCustomTheme() {
        // Tablets keep the dialog's normal theme, while other devices use the app's full-screen
        // dialog theme.
        return UiUtils.isTablet(getContext()) ? getTheme() :
                ((POSApp) getContext().getApplicationContext())
                        .getAppTheme().getDialogFullscreenTheme();
    }

    @Subscribe
    public void onNFCScanEvent(NFCScanEvent evt) {
        Log.d("Tag", "NFC received");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Subscribe
    public void onDataReceived(final DataReceivedEvent<TreeNode<ExtraOptionsItem>> ev) {

        // Replies for other dialogs are ignored, and so are tags that are not UUIDs.
        if (!thisDialogResponse(ev.getTag())) {
            return;
        }
        data = ev.getData();
        // A tree without children closes the dialog at once with a positive result that carries
        // the "EmptyMenu" flag, and no wizard is shown.
        if (!data.hasChildren()) {
            // nothing to do here..
            Bundle args = getArguments();
            args.putBoolean("EmptyMenu", true);
            mCallback.onDialogResult(getTag(), Dialog.BUTTON_POSITIVE,  args);
            dismiss();
            return;
        }

        @SuppressWarnings("unchecked")
        List<ExtraOptionsItem> selectedOptions =
                (List<ExtraOptionsItem>)getArguments().getSerializable(TAG_SELECTED_OPTIONS);
        model = new AbstractWizardModel<ModelCallbacks>() {
            @Override
            protected PageList onNewRootPageList() {
                return recursiveBuildPageList(new PageList(), MenuExtraOptionsDialog.this.data);
            }

            // Walks the tree depth first. Children that have children of their own become their
            // own pages, added before this node's page, and leaf children become the choices of
            // one page for this node. The page is created at the first leaf, so a node with only
            // branch children adds no page.
            private PageList recursiveBuildPageList(PageList pageList,
                                                    TreeNode<ExtraOptionsItem> data) {
                Page item = null;
                boolean singleChoice = false;
                for (TreeNode<ExtraOptionsItem> node : data.children()) {
                    if (node.hasChildren()) {
                        recursiveBuildPageList(pageList, node);
                        continue;
                    }
                    if (item == null) {
                        ExtraOptionsItem opt = data.getData();
                        // min 1 and max 1 give a mandatory single-choice page; min 0 and max 3,
                        // for example, give a multiple-choice page limited to 0 to 3 picks.
                        singleChoice = (opt.min() == 1 && opt.max() == 1);
                        if (singleChoice) {
                            item = new SingleChoicePage<ExtraOptionsItem>(
                                    this,
                                    opt.id().toString(),
                                    opt.title()).setMandatory(true);
                        }
                        else {
                            item = new MultipleChoiceOptionsPage(
                                    this,
                                    opt.id().toString(),
                                    opt.title())
                                    .setConstraints(opt.min(), opt.max());
                        }
                    }
                    ExtraOptionsItem dataItem = node.getData();
                    String key = dataItem.id().toString();
                    if (singleChoice)
                        ((SingleChoicePage<ExtraOptionsItem>)item).addChoice(key, dataItem);
                    else
                        ((MultipleChoiceOptionsPage)item).addChoice(key, dataItem);
                    // Earlier choices are matched with ExtraOptionsItem's equals, so an item is
                    // preselected only if it compares equal to an item in the new tree.
                    if (selectedOptions != null && selectedOptions.contains(dataItem)) {
                        Page page = item;
                        if (singleChoice)
                            ((SingleChoicePage)item).setValue(dataItem);
                        else
                            ((MultipleChoicePage)page).addValue(dataItem);
                    }
                }
                if (item != null)
                    pageList.add(item);
                return pageList;
            }
        };
        // When an edited page is valid and complete, the wizard moves on by itself to the next
        // page or to confirmation.
        model.registerListener(new ModelCallbacks() {
            @Override
            public void onPageTreeChanged() {}

            @Override
            public void onPageDataChanged(Page page) {
                if (page.isValid()) {
                    if (page.hasCompleted()) {
                        gotoNextPageOrConfirm();
                    }
                }
            }
        });
        setPageSequence(model.getCurrentPageSequence());
    }

    @Override
    protected void onDialogConfirmed() {
        List<Page> pageList = model.getCurrentPageSequence();
        // Stops at the first page that fails validation and shows it instead of confirming.
        for (int i = 0; i < pageList.size(); i++) {
            Page p = pageList.get(i);
            if (!onValidatePage(p)) {
                gotoPage(i);
                return;
            }
        }

        List<ExtraOptionsItem> chosenItems = getSelectedOptions();
        @SuppressWarnings("unchecked")
        List<ExtraOptionsItem> selectedOptions =
                (List<ExtraOptionsItem>)getArguments().getSerializable(TAG_SELECTED_OPTIONS);
        // Earlier choices that belong to this dialog's tree are dropped because the current
        // choices replace them, and the rest are kept. For example, earlier {A from this tree, X
        // from elsewhere} with B chosen now gives [B, X]. The list read from the arguments is
        // changed in place.
        if (selectedOptions != null) {
            for (Iterator<ExtraOptionsItem> iter = selectedOptions.iterator();
                    iter.hasNext();) {
                ExtraOptionsItem item = iter.next();
                if (thisDialogOption(item)) {
                    iter.remove();
                }
            }
            chosenItems.addAll(selectedOptions);
        }

        Bundle args = getArguments();
        args.putSerializable(OPTIONS, (Serializable)chosenItems);
        mCallback.onDialogResult(getTag(), Dialog.BUTTON_POSITIVE,  args);
        // The result is sent to mCallback before the base class finishes confirming.
        super.onDialogConfirmed();
    }

    /* Collect the chosen values of all pages in the current page sequence
     */
    @SuppressWarnings("unchecked")
    private List<ExtraOptionsItem> getSelectedOptions() {
        List<ExtraOptionsItem> result = new ArrayList<>();

        // Only pages that have a value add items; a multiple-choice page adds all its values and a
        // single-choice page adds its one value.
        for (Page page : this.model.getCurrentPageSequence()) {
            if (page.hasValue()) {
                if (page instanceof MultipleChoicePage) {
                    result.addAll(((MultipleChoicePage) page).getValues());
                }
                else if (page instanceof SingleChoicePage) {
                    result.add((ExtraOptionsItem) ((SingleChoicePage) page).getValue());
                }
            }
        }
        return result;
    }

    private boolean thisDialogOption(ExtraOptionsItem option) {
        // The lambda returns 0 when the ids are equal, and ObjectUtils.equals also counts two null
        // ids as equal; a non-null node is taken to mean the option belongs to this tree.
        TreeNode<ExtraOptionsItem> node = data.findNode(o -> {
            return !ObjectUtils.equals(option.id(), o.id()) ? 1 : 0;
        });
        return node != null;
    }

    private boolean thisDialogResponse(String tag) {
        try {
            // A null or malformed tag throws here and is treated as not this dialog's reply.
            UUID uuid = UUID.fromString(tag);
            return uuid.compareTo(getDialogId()) == 0;
        } catch (Exception ignore) {
            return false;
        }
    }


    /**
     * complete = false lets the graph this module is added to supply the injected dependencies.
     */
    @Module(
            injects = MenuExtraOptionsDialog.class,
            complete = false
    )
    static class MenuExtraOptionsModule {
    }
}
