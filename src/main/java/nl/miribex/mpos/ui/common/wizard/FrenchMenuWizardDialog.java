/*
 * A wizard dialog fragment for choosing the dishes of a set menu, one page per course.
 * onActivityCreated extends the target fragment's object graph with a module that binds this
 * dialog as the ChildDialogResult, then injects the dialog. onResume loads the menu tree and the
 * capacity data together and builds one page per top-level menu node, preselecting any choices
 * from an existing order. Note and extra-option child dialogs are opened with the page id in their
 * bundle; their answers come back through onDialogResult, which updates that page. On confirm, the
 * chosen items are added to the arguments bundle and sent to resultCallback.
 */
package nl.miribex.mpos.ui.common.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;

import com.zalteto.epos.services.MenuService;
import com.zalteto.epos.services.ServicesFactory;
import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.MenuData;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.tree.TreeNode;
import com.zalteto.epos.services.utils.RxUtils;
import com.squareup.otto.Bus;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import hu.akarnokd.rxjava2.consumers.MaybeConsumers;

import io.reactivex.Maybe;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.ChildDialogResult;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.ui.common.SelectOptionsTreeDialog;
import nl.miribex.mpos.ui.common.TakeNoteDialog;
import nl.miribex.mpos.ui.wizard.model.AbstractWizardModel;
import nl.miribex.mpos.ui.wizard.model.FrenchMenuModelCallbacks;
import nl.miribex.mpos.ui.wizard.model.FrenchMenuPage;
import nl.miribex.mpos.ui.wizard.model.FrenchMenuWizardModel;
import nl.miribex.mpos.ui.wizard.model.Page;
import nl.miribex.mpos.ui.wizard.model.PageList;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Fragment used for managing interactions for and presentation of a wizard.
 */
public class FrenchMenuWizardDialog extends BaseWizardDialog
        implements HasObjectGraph, ChildDialogResult<Bundle> {
    /**
     * These tags are used both as the fragment tag of each child dialog and as the case labels in
     * onDialogResult, so the two must stay the same.
     */
    private static final String TAG_EXTRA_NOTE = "ExtraNote";
    private static final String TAG_EXTRA_GLOBAL_OPTIONS = "ExtraGlobalOptions";
    private static final String TAG_EXTRA_SPECIFIC_OPTIONS = "ExtraSpecificOptions";
    /**
     * This key stores the confirmed list of FrenchMenuItem values in the bundle that is passed to
     * resultCallback.
     */
    public static final String TAG_FRENCH_MENU_CHOICES = "FrenchMenuChoices";
    private static final String TAG_PRODUCT_ID = "ProductId";
    private static final String TAG_FRENCH_ITEM = "FrenchItem";
    /**
     * Bundle key carrying a page's id to a child dialog and back, so the result can be matched to
     * its page with findByKey.
     */
    private static final String TAG_PAGE_ID = "PageId";

    /**
     * These fields are set only when the target fragment implements HasObjectGraph. onResume calls
     * servicesFactory, so the dialog needs such a target fragment.
     */
    @Inject
    ServicesFactory servicesFactory;
    @Inject
    DialogResult resultCallback;
    @Inject
    Bus eventBus;

    /**
     * Null until the menu data has loaded. onResume treats null as "not loaded yet", and both
     * onDialogResult and onDialogConfirmed expect the model to be set.
     */
    private AbstractWizardModel<FrenchMenuModelCallbacks> model;

    /**
     * Child graph that includes FrenchMenuWizardModule. It is exposed through getObjectGraph, so
     * dialogs that target this fragment can inject from it.
     */
    private ObjectGraph objectGraph;

    /**
     * Holds the pending load subscription so that onPause can dispose it.
     */
    private final CompositeDisposable composite = new CompositeDisposable();

    public FrenchMenuWizardDialog() {
    }

    @Override
    public ObjectGraph getObjectGraph() {
        return objectGraph;
    }

    /**
     * Static factory of FrenchMenu wizard
     *
     * @param productId id of the menu product
     * @param orderItem previously ordered menu, or null
     * @param extra data passed to the dialog resulting in this wizard
     * @return new instance of a FrenchMenuWizardDialog
     */
    @NonNull
    public static FrenchMenuWizardDialog newInstance(
            UUID productId, FrenchOrderItem orderItem, @Nullable Bundle extra) {
        // The caller's bundle is reused rather than copied, so it becomes the arguments and later
        // also the result data in onDialogConfirmed.
        if (extra == null) {
            extra = new Bundle();
        }
        extra.putSerializable(TAG_PRODUCT_ID, productId);
        // orderItem may be null for a new menu. onResume reads back null and then loads the tree
        // with a null order id and preselects nothing.
        extra.putSerializable(TAG_FRENCH_ITEM, orderItem);
        FrenchMenuWizardDialog dlg = new FrenchMenuWizardDialog();
        dlg.setArguments(extra);
        return dlg;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        Fragment target = getTargetFragment();
        if (target instanceof HasObjectGraph) {
            // plus adds a module that overrides the ChildDialogResult binding with this dialog,
            // and inject then fills the @Inject fields from that combined graph.
            objectGraph = ((HasObjectGraph) target).getObjectGraph()
                    .plus(new FrenchMenuWizardModule(this));
            objectGraph.inject(this);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume until the model is built, because onPause disposes a load still in
        // flight. A built model is kept so the choices made so far remain.
        if (model != null) {
            return;
        }
        UUID productId = (UUID) getArguments().getSerializable(TAG_PRODUCT_ID);
        FrenchOrderItem orderedFrenchItem =
                (FrenchOrderItem) getArguments().getSerializable(TAG_FRENCH_ITEM);
        // The two service calls are zipped, so the success handler runs only when both emit; an
        // error from either goes to handleRxError. The subscription is added to composite so that
        // onPause can cancel it.
        MaybeConsumers.subscribeAutoDispose(
                Maybe.zip(
                        servicesFactory.obtain(MenuService.class)
                                .map((s) -> s.getFrenchMenuTree(productId,
                                        orderedFrenchItem != null ? orderedFrenchItem.id() : null)),
                        servicesFactory.obtain(MenuService.class)
                                .map((s) -> s.getProductCapacity(2, 1)),
                        (x, y) -> Pair.create(x, y))
                        .compose(RxUtils.applyMaybeSchedulers()),
                composite,
                pair -> {
                    // onNewRootPageList builds its pages from the zipped pair captured in the
                    // lambda, so it needs no further service calls.
                    this.model = new FrenchMenuWizardModel() {
                        @Override
                        protected PageList onNewRootPageList() {
                            MenuData menuData = pair.first;
                            CapacityData capacityData = pair.second;
                            PageList pages = new PageList();
                            // create a page for each menu node
                            for (TreeNode<MenuItem> pageNode : menuData.menu.children()) {
                                MenuItem pageData = pageNode.getData();
                                FrenchMenuPage page = new FrenchMenuPage(
                                        this, pageData.id().toString(), pageData.title(), capacityData);
                                // create the menuItems for this page
                                for (TreeNode<MenuItem> optionNode : pageNode.children()) {
                                    MenuItem optionData = optionNode.getData();
                                    page.addChoice(
                                            optionData.id().toString(), new FrenchMenuItem.Builder(optionData)
                                                    .groupId(pageData.id())
                                                    .build());
                                    if (orderedFrenchItem != null) {
                                        // check if this choice is preselected by the incoming data
                                        for (FrenchMenuItem alreadyChosenItem :
                                                orderedFrenchItem.menuItems()) {
                                            // A previous choice matches only when both the item id
                                            // and the group id are equal. ObjectUtils.equals
                                            // treats two nulls as equal and does not throw on
                                            // null.
                                            if (ObjectUtils.equals(alreadyChosenItem.id(), optionData.id()) &&
                                                    ObjectUtils.equals(alreadyChosenItem.groupId(),
                                                            pageData.id())) {
                                                // The preselected value is rebuilt from the ordered
                                                // item, with its attributes replaced by those of the
                                                // current menu option. The break keeps only the
                                                // first match.
                                                page.setValue((FrenchMenuItem) alreadyChosenItem.newBuilder()
                                                        .attributes(optionData.attributes())
                                                        .build());
                                                break;
                                            }
                                        }
                                    }
                                }
                                pages.add(page);
                            }
                            return pages;
                        }
                    };
                    // Only note and extra-option requests are acted on here. Each one opens a
                    // child dialog for the page's current value.
                    model.registerListener(new FrenchMenuModelCallbacks() {
                        @Override
                        public void onPageTreeChanged() {
                        }

                        @Override
                        public void onPageDataChanged(Page page) {
                        }

                        @Override
                        public void onExtraNoteRequested(FrenchMenuPage page) {
                            showExtraNoteDialog(page.getPageId(), page.getValue());
                        }

                        @Override
                        public void onExtraOptionsRequested(FrenchMenuPage page, int optionsKind) {
                            showExtraOptionsDialog(page.getPageId(), page.getValue(), optionsKind);
                        }
                    });
                    // Hands the built pages to the base wizard for display.
                    setPageSequence(model.getCurrentPageSequence());
                },
                throwable -> handleRxError("Get french menu data", throwable));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disposing a load that is still running leaves model null, so the next onResume starts
        // the load again.
        composite.clear();
    }

    @Override
    public void onDialogResult(String tag, int resultCode, Bundle data) {
        // Non-OK results are ignored. The tag identifies which child dialog answered, and the page
        // id comes from the bundle set when that dialog was opened. If findByKey finds no page,
        // the result is dropped.
        if (resultCode == Activity.RESULT_OK) {
            String pageId = data.getString(TAG_PAGE_ID);
            FrenchMenuPage page;
            switch (tag) {
                case TAG_EXTRA_NOTE:
                    page = (FrenchMenuPage) model.findByKey(pageId);
                    if (page != null) {
                        String noteText = data.getString("NoteText");
                        page.setValue(page.getValue().newBuilder().remark(noteText).build());
                    }
                    break;
                case TAG_EXTRA_GLOBAL_OPTIONS:
                    page = (FrenchMenuPage) model.findByKey(pageId);
                    List<ExtraOptionsItem> chosenOptions =
                            (List<ExtraOptionsItem>) data.getSerializable("ChosenOptions");
                    if (page != null) {
                        page.setValue(page.getValue().newBuilder().extraOptions(chosenOptions).build());
                    }
                    break;
                case TAG_EXTRA_SPECIFIC_OPTIONS:
                    // "EmptyMenu" means the options dialog had nothing to offer. A toast is shown
                    // and the page is left unchanged.
                    if (data.containsKey("EmptyMenu")) {
                        UiUtils.showToast(getContext(), R.string.menu_dialog_no_extra_options);
                        return;
                    }
                    page = (FrenchMenuPage) model.findByKey(pageId);
                    // Specific options come back under "WizardChosenOptions", whereas global
                    // options use "ChosenOptions".
                    chosenOptions =
                            (List<ExtraOptionsItem>) data.getSerializable("WizardChosenOptions");
                    if (page != null) {
                        page.setValue(page.getValue().newBuilder().extraOptions(chosenOptions).build());
                    }
                    break;
            }
        }
    }

    @Override
    protected void onDialogConfirmed() {
        // get all pages with a value into a array and send to interested listeners of the wizard
        ArrayList<FrenchMenuItem> result = new ArrayList<>();
        // Only pages that have a value are added, in page-sequence order. Pages left empty are
        // skipped, so the list can be empty.
        for (Page page : model.getCurrentPageSequence()) {
            if (page.hasValue()) {
                result.add(((FrenchMenuPage) page).getValue());
            }
        }
        // The arguments bundle is reused, so the result also carries the product id, the original
        // order item and the caller's extras. The listener is called before the base class runs
        // its own confirm handling.
        Bundle data = getArguments();
        data.putSerializable(TAG_FRENCH_MENU_CHOICES, result);
        resultCallback.onDialogResult(getTag(), Activity.RESULT_OK, data);
        super.onDialogConfirmed();
    }

    @SuppressWarnings("ConstantConditions")
    final void showExtraNoteDialog(String pageId, FrenchMenuItem item) {
        // A null item means the page has no choice yet, so no dialog is opened.
        if (item != null) {
            String title = item.title();
            String message = getString(R.string.dialog_take_note_message);
            String noteValue = item.remark();
            Bundle data = new Bundle();
            data.putString(TAG_PAGE_ID, pageId);
            DialogFragment dlg = TakeNoteDialog.newInstance(title, message, noteValue, data);
            // Setting the target lets the note dialog inject from this fragment's graph, where
            // ChildDialogResult is this dialog. Its result then arrives in onDialogResult under
            // TAG_EXTRA_NOTE.
            dlg.setTargetFragment(this, 0);
            //noinspection ConstantConditions
            dlg.show(getFragmentManager(), TAG_EXTRA_NOTE);
        }
    }

    @SuppressWarnings("ConstantConditions")
    final void showExtraOptionsDialog(
            String pageId, FrenchMenuItem item, int extraOptionsKind) {
        if (item != null) {
            String title = item.title();
            List<ExtraOptionsItem> extraOptions = item.extraOptions();
            Bundle data = new Bundle();
            data.putString(TAG_PAGE_ID, pageId);
            // Kind 1 opens MenuExtraOptionsDialog, sized by the resource fractions and tagged as
            // specific options. Any other kind opens SelectOptionsTreeDialog, tagged as global
            // options. Both dialogs receive the item's current extra options.
            if (extraOptionsKind == 1) {
                MenuExtraOptionsDialog dlg =
                        MenuExtraOptionsDialog.newInstance(title, item.id(), extraOptions, data);
                dlg.setTargetFragment(this, 0);
                dlg.setDimensions(R.fraction.extra_options_dialog_width,
                        R.fraction.extra_options_dialog_height);
                //noinspection ConstantConditions
                dlg.show(getFragmentManager(), TAG_EXTRA_SPECIFIC_OPTIONS);
            } else {
                SelectOptionsTreeDialog dlg =
                        SelectOptionsTreeDialog.newInstance(title, null, extraOptions, data);
                dlg.setTargetFragment(this, 0);
                //noinspection ConstantConditions
                dlg.show(getFragmentManager(), TAG_EXTRA_GLOBAL_OPTIONS);
            }
        }
    }

    /**
     * A new module is created for each dialog, and overrides=true replaces the parent graph's
     * ChildDialogResult. Each listed class injected from this graph therefore reports to the
     * dialog that built it.
     */
    @Module(
            injects = {
                    FrenchMenuWizardDialog.class,
                    TakeNoteDialog.class,
                    MenuExtraOptionsDialog.class},
            overrides = true)
    static class FrenchMenuWizardModule {
        private final FrenchMenuWizardDialog dialog;

        FrenchMenuWizardModule(FrenchMenuWizardDialog dialog) {
            this.dialog = dialog;
        }

        @Provides
        ChildDialogResult provideChildDialogResult() {
            return dialog;
        }
    }
}
