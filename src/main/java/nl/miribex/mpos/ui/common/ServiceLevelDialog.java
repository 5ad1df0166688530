/*
 * newInstance packs a title, the active level's UUID and the list of levels into the arguments.
 * onCreateDialog copies the list into mItems, pre-checks the in-use row whose id matches the UUID,
 * and routes OK and Cancel to onClick. A row click stores mLastSelectedLevel. OK is enabled only
 * while that level has a non-null id, a rule applied in onStart and again after each click. OK
 * reports the arguments plus the chosen UUID, while Cancel reports null data.
 */
package nl.miribex.mpos.ui.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.data.ServiceLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.DialogResult;

/**
 * Shows the current active service level and allows the user to change active serviceLevel.
 * The result is delivered through the injected DialogResult.
 */
public class ServiceLevelDialog extends DialogFragment
    implements DialogInterface.OnClickListener,
    AdapterView.OnItemClickListener
{

    private static final String TAG_SERVICE_LEVEL = "DlgServiceLevel";
    private static final String TAG_SERVICE_LEVELS_LIST = "DlgLevelsList";
    private static final String TAG_TITLE = "DlgTitle";
    /**
     * Result key holding the chosen level's UUID, not the ServiceLevel object.
     */
    public static final String TAG_SELECTED_LEVEL = "SelectedLevel";

    @Inject
    DialogResult mCallback;

    /**
     * Assigned in onStart; performUpdateUI uses it, so item clicks are expected only after
     * onStart.
     */
    private Button mPositiveButon;
    /**
     * Null until a row is clicked. The pre-checked row does not set it, so OK starts disabled even
     * when the active level is shown checked.
     */
    private ServiceLevel mLastSelectedLevel;
    /**
     * Backs both the adapter and onItemClick, so a list position indexes straight into this list.
     */
    private final List<ServiceLevel> mItems = new ArrayList<>();


    public static ServiceLevelDialog newInstance(String title,
                                                 UUID serviceLevel,
                                                 List<ServiceLevel> serviceLevels,
                                                 Bundle extra) {
        ServiceLevelDialog dlg = new ServiceLevelDialog();

        Bundle args;
        // When extra is given it becomes the arguments, so its keys come back in the OK result
        // bundle.
        if (extra != null)
            args = extra;
        else
            args = new Bundle();

        args.putString(TAG_TITLE, title);
        args.putSerializable(TAG_SERVICE_LEVEL, serviceLevel);
        // The cast needs the list's runtime class to be Serializable.
        args.putSerializable(TAG_SERVICE_LEVELS_LIST, (Serializable)serviceLevels);
        dlg.setArguments(args);

        return dlg;
    }

    @Override @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();

        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_service_level, null);
        TextView tvTitle = customView.findViewById(R.id.dialog_title_text);
        tvTitle.setText(args.getString(TAG_TITLE));

        builder.setView(customView);

        ListView lvLevels = customView.findViewById(R.id.service_list);
        lvLevels.setOnItemClickListener(this);
        lvLevels.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // May be null, in which case no row is pre-checked.
        UUID serviceLevel = (UUID)args.getSerializable(TAG_SERVICE_LEVEL);
        int checkPosition = -1;
        List<ServiceLevel> levels = (List<ServiceLevel>)args.getSerializable(TAG_SERVICE_LEVELS_LIST);
        // Copies every level into mItems and remembers the index of an in-use level whose id
        // equals serviceLevel, with the last match winning. For levels A, B, C where only B is in
        // use and matches, checkPosition ends as 1.
        for (int index = 0; index < levels.size(); index++) {
            ServiceLevel item = levels.get(index);
            mItems.add(item);
            if (item.inUse() && serviceLevel != null && item.id() != null && item.id().compareTo(serviceLevel) == 0) {
                checkPosition = index;
            }
        }

        // With no levels, no adapter is set and the empty view is shown, but the OK and Cancel
        // buttons are still added.
        if (mItems.size() > 0) {
            // The platform single-choice row shows each item's toString text.
            lvLevels.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, mItems));
            if (checkPosition >= 0) {
                lvLevels.setItemChecked(checkPosition, true);
            }
        } else {
            TextView emptyView = customView.findViewById(R.id.empty_view);
            emptyView.setVisibility(View.VISIBLE);
        }
        builder.setNegativeButton(R.string.common_confirm_cancel, this);
        builder.setPositiveButton(R.string.common_confirm_ok, this);

        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Injects mCallback only when the target fragment has an object graph; otherwise it stays
        // null.
        Fragment target = getTargetFragment();
        if (target instanceof HasObjectGraph) {
            ((HasObjectGraph)target).getObjectGraph().inject(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The positive button is only reachable through the AlertDialog once it is shown
        AlertDialog d = (AlertDialog)getDialog();
        if(d != null) {
            mPositiveButon = d.getButton(Dialog.BUTTON_POSITIVE);
            // On a fresh dialog nothing is selected, so OK starts disabled; a later onStart keeps
            // the last click stored in the field and enables OK to match it.
            mPositiveButon.setEnabled(mLastSelectedLevel != null && mLastSelectedLevel.id() != null);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OK with no selection sends no result, which matches the button being disabled in that
        // state.
        if (which == DialogInterface.BUTTON_POSITIVE && mLastSelectedLevel != null) {

            // The result bundle is the arguments object itself, with the selected UUID added.
            dismiss();
            Bundle data = getArguments();
            data.putSerializable(TAG_SELECTED_LEVEL, mLastSelectedLevel.id());
            mCallback.onDialogResult(getTag(), which, data);

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dismiss();
            // Cancel passes null data, unlike the OK path, so receivers cannot read the extra keys
            // from it.
            mCallback.onDialogResult(getTag(), which, null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mItems directly because the adapter was built over this same list.
        mLastSelectedLevel = mItems.get(position);
        performUpdateUI();
    }


    /**
     * Applies the onStart rule again: OK is enabled only while the selected level has an id.
     */
    private void performUpdateUI() {
        UUID id = mLastSelectedLevel.id();
        if (id == null)
            mPositiveButon.setEnabled(false);
        else
            mPositiveButon.setEnabled(true);
    }

}
