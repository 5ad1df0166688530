/*
 * Shows one client's record as a dialog: title, an optional photo, label/value lines, an optional
 * extra message and up to three action buttons. The ClientInfo travels in the fragment arguments
 * from newInstance and is read back in onCreate, before onCreateDialog builds the view from it.
 * The DialogResult callback is injected in onActivityCreated from the target fragment's object
 * graph. A button press maps back to the action's list position, and the dialog reports that
 * action's id and the dialog id through the callback.
 */
package nl.miribex.mpos.ui.winsale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalteto.epos.services.utils.ServicesUtils;
import com.zalteto.epos.services.winsale.data.ClientInfo;
import com.zalteto.epos.services.winsale.data.IdValuePair;
import com.zalteto.epos.services.winsale.data.NameValuePair;

import java.util.List;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.data.DialogResult;

import org.apache.commons.lang3.StringUtils;

public class ClientInfoDialog extends DialogFragment implements DialogInterface.OnClickListener {

  private static final int PHOTO_MAX_SIZE = 512;

  /**
   * Bundle key under which returnDialogChoice reports the chosen action's id; TAG_DIALOG_ID
   * carries the ClientInfo dialog id.
   */
  public static final String TAG_ACTION_ID = "ActionId";

  // Identifier for view state information to be passed to the fragment
  private static final String TAG_CLIENT_INFO = "ClientInfo";

  public static final String TAG_DIALOG_ID = "DialogId";

  /**
   * Stays null when the target fragment has no object graph, and then button presses report
   * nothing.
   */
  @Inject
  DialogResult mCallback;

  private ClientInfo mClientInfo;

  public ClientInfoDialog() {
    super();
  }

  @SuppressWarnings("unused")
  public static ClientInfoDialog newInstance(ClientInfo clientInfo) {
    ClientInfoDialog fragment = new ClientInfoDialog();

    Bundle args = new Bundle();
    args.putSerializable(TAG_CLIENT_INFO, clientInfo);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Assumes arguments set by newInstance; without them getArguments is null and this throws.
    mClientInfo = (ClientInfo) getArguments().getSerializable(TAG_CLIENT_INFO);
  }

  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View customView = inflater.inflate(R.layout.dialog_client_info, null);

    TextView title = (TextView) customView.findViewById(R.id.dialog_title_text);
    title.setText(mClientInfo.getTitle());

    ImageView image = (ImageView) customView.findViewById(R.id.client_image);
    // If decoding yields null, the image view keeps whatever its layout sets.
    Bitmap bm = ServicesUtils.decodeBitmap(mClientInfo.getPhotoBase64(), PHOTO_MAX_SIZE);
    if (bm != null) {
      image.setImageBitmap(bm);
    }

    ListView items = (ListView) customView.findViewById(R.id.client_fields_list);
    items.setDivider(null);
    items.setAdapter(new Adapter(getActivity(), mClientInfo.getInfoLines()));

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(customView);

    TextView msg = (TextView) customView.findViewById(R.id.client_message_text);
    // StringUtils.isEmpty treats null and empty text alike, so both hide the message view.
    if (StringUtils.isEmpty(mClientInfo.getExtraMessage())) {
      msg.setVisibility(View.GONE);
    } else {
      msg.setVisibility(View.VISIBLE);
      msg.setText(mClientInfo.getExtraMessage());
    }
    // Action position picks the button: 0 negative, 1 positive, 2 neutral, and actions past the
    // third get none. For actions [Cancel, Accept], Accept becomes the positive button and onClick
    // maps it back to 1.
    for (int i=0 ; i< mClientInfo.getActions().size(); i++) {
      IdValuePair buttonInfo = mClientInfo.getActions().get(i);
      switch (i) {
        case 0:
          builder.setNegativeButton(buttonInfo.getValue(), this);
          break;
        case 1:
          builder.setPositiveButton(buttonInfo.getValue(), this);
          break;
        case 2:
          builder.setNeutralButton(buttonInfo.getValue(), this);
          break;
      }

    }
    return builder.create();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // Touching outside closes the dialog without any button, so no result is sent.
    getDialog().setCanceledOnTouchOutside(true);
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setStyle(STYLE_NO_TITLE, getTheme());

    // Injection only happens when the target fragment implements HasObjectGraph.
    Fragment target = getTargetFragment();
    if (target instanceof HasObjectGraph) {
      ((HasObjectGraph) target).getObjectGraph().inject(this);
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Inverse of the mapping in onCreateDialog, so the index handed on is the action's position in
    // getActions.
    switch (which) {
      case Dialog.BUTTON_POSITIVE:
        // Handle positive button click
        returnDialogChoice(1);
        break;

      case Dialog.BUTTON_NEUTRAL:
        // Handle neutral button click
        returnDialogChoice(2);
        break;

      case Dialog.BUTTON_NEGATIVE:
        // Handle negative button click
        returnDialogChoice(0);
        break;
    }
  }

  private void returnDialogChoice(int index) {
    // An index with no matching action, such as a button beyond the list, is dropped silently.
    if (index < 0 || index >= mClientInfo.getActions().size()) {
      return;
    }
    if (mCallback != null) {
      IdValuePair action = mClientInfo.getActions().get(index);
      // The ids are written into the fragment's own argument bundle, so the receiver also gets the
      // ClientInfo under its key.
      Bundle data = getArguments();
      data.putInt(TAG_DIALOG_ID, mClientInfo.getDialogId());
      data.putInt(TAG_ACTION_ID, action.getID());
      // The fragment tag lets the receiver tell dialogs apart; the result code is always
      // RESULT_OK.
      mCallback.onDialogResult(this.getTag(), Activity.RESULT_OK, data);
    }
  }

  /**
   * Holds one row's label and value views, so a recycled row needs no new findViewById lookups.
   */
  private static class ViewHolder {
    private final TextView mLabel;
    private final TextView mValue;

    public ViewHolder(View v) {
      mLabel = (TextView) v.findViewById(R.id.client_label);
      mValue = (TextView) v.findViewById(R.id.client_value);
    }

    public void setData(NameValuePair data) {
      mLabel.setText(data.getName());
      mValue.setText(data.getValue());
    }
  }

  /**
   * Binds each NameValuePair to a row showing its name and value; the list is kept by reference.
   */
  public static class Adapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final List<NameValuePair> mData;

    public Adapter(Context context, List<NameValuePair> data) {
      mInflater = LayoutInflater.from(context);
      mData = data;
    }

    @Override
    public int getCount() {
      // A null list shows no rows, so getItem and getView, which do not check for null, are not
      // reached.
      return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
      return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;

      // New rows are inflated with attachToRoot false, since the ListView attaches them itself,
      // and get a ViewHolder as tag; recycled rows reuse theirs.
      if (convertView == null) {
        view = mInflater.inflate(R.layout.item_dialog_client_info, parent, false);
        view.setTag(new ViewHolder(view));
      } else {
        view = convertView;
      }

      ViewHolder holder = (ViewHolder) view.getTag();

      holder.setData(mData.get(position));

      return view;
    }
  }
}
