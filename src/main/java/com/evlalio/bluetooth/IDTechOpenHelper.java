/*
 * Drives a Bluetooth serial-port card reader. It opens an RFCOMM socket on one background thread,
 * then reads replies on a second thread, and turns user choices made in dialogs into framed
 * setting commands. Each command method stores a type code in operationType before writing. When
 * bytes arrive, the reader thread copies that code into currentType and posts the bytes to
 * mHandler, so onReceive and every listener callback run on the thread that built the helper. A
 * one- or two-byte reply is handled as ACK or NAK and anything else as data, which for some types
 * opens a dialog preselecting the reader's current value.
 */
package com.evlalio.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class IDTechOpenHelper implements IDTechReader {

	/**
	 * Type code that the reply being handled belongs to, copied from operationType by the reader
	 * thread when bytes arrive. Its values are the codes the senders set, for example 6 from
	 * setDecodingMethod and 11 from the reset steps.
	 */
	private int currentType = 19;
	/**
	 * Set by each command method just before it writes. setDefaultType puts it back to 19, its
	 * starting value, after a non-reset reply has been handled.
	 */
	private int operationType = 19;
	// progress of the multi-step reset to default settings
	private int mCount = 0;
	/**
	 * Number of NAKs received during the reset since the last ACK. The current step is resent
	 * while this is below 4.
	 */
	private int failedCount = 0;
	/**
	 * Row to preselect in the settings dialog, or -1 for none. onReceive derives it from byte 4 of
	 * a data reply.
	 */
	private int mCheckedItem = -1;
	/**
	 * Set true by the read loop on every pass and polled by the connect timer. It is cleared when
	 * a read fails.
	 */
	private boolean isAvailable = false;
	
	/**
	 * Makes connect(BluetoothDevice) return early while a connection thread is held. destroy,
	 * close and a failed connection clear it.
	 */
	private boolean hasStarted = false;
	/**
	 * Only assigned here, so in onReceive the review dialogs depend on currentType alone.
	 */
	private boolean isControl = true;
	
	/**
	 * May be null. Every callback checks it and runs through mHandler.
	 */
	private OnReceiveListener receiveListener;
	private Context mContext = null;
	/**
	 * Assigned by ConnectionThread's constructor and again by ReceiverThread's constructor.
	 * close() closes it.
	 */
	private BluetoothSocket mBluetoothSocket = null;
	
	/**
	 * Both streams are assigned by ReceiverThread's constructor. Every write goes through
	 * mOutputStream.
	 */
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	
	/**
	 * A Handler built without a Looper argument binds to the constructing thread's Looper. The
	 * helper must therefore be created on a thread that has one, and all callbacks are delivered
	 * there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Null on devices without Bluetooth. Both connect overloads then report reason 0.
	 */
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
	/**
	 * Serial Port Profile UUID
	 */
	private UUID MYUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Both references are held so that destroy and close can drop them. write works only while
	 * mReceiverThread is set.
	 */
	private ConnectionThread mConnectionThread = null;
	private ReceiverThread mReceiverThread = null;

	public IDTechOpenHelper(Context c) {
		this.mContext = c;
	}

	/**
	 * 
	 * @param device
	 *            the paired device
	 */
	public synchronized void connect(BluetoothDevice device) {
		
		if (device == null) {
			connectErrorInfo("Can't find the com.evlalio.bluetooth device<null>.", 2);
			return;
		}
		
		if (mBluetoothAdapter == null) {
			connectErrorInfo("The com.evlalio.bluetooth is unsurpported in your device.", 0);
		} else {
			// A second call while a connection thread is held returns with no callback at all.
			// Call close() before reconnecting.
			if (hasStarted) {
				return;
			}
			// Returns at once. The outcome arrives later as onConnected or as onConnectedError
			// with reason 1.
			startConnectionThread(device);
		}
	}

	/**
	 * @param address
	 *            the paired device address
	 */
	public void connect(String address) {
		if (address == null) {
			connectErrorInfo("address is illegal<null>.", 3);
			return;
		}

		if (mBluetoothAdapter != null) {
			try {
				// getRemoteDevice throws IllegalArgumentException only for a malformed address,
				// which is mapped to reason 3. A well-formed address still yields a device and can
				// fail only when connecting.
				BluetoothDevice bd = mBluetoothAdapter.getRemoteDevice(address);
				connect(bd);
			} catch (IllegalArgumentException e) {
				connectErrorInfo("address is illegal<invalid>.", 3);
			}
		} else {
			connectErrorInfo("The com.evlalio.bluetooth is unsurpported in your device.", 0);
		}
	}
	
	/**
	 * Destroy the current connection thread and start a new thread.
	 * @param bd
	 */
	private void startConnectionThread(BluetoothDevice bd) {
		
		// The close() methods of both thread classes have empty bodies. This call therefore only
		// drops the references and clears hasStarted; the socket field is left as it is.
		this.destroy();
		
		ConnectionThread ct = new ConnectionThread(bd);
		ct.start();
		
		this.mConnectionThread = ct;
		this.hasStarted = true;
	}
	
	/**
	 * Release the receiver and connection threads
	 */
	private void destroy(){
		
		if(this.mReceiverThread!=null){
			this.mReceiverThread.close();
			this.mReceiverThread = null;
		}
		
		if(this.mConnectionThread!=null){
			this.mConnectionThread.close();
			this.mConnectionThread = null;
			this.hasStarted = false;
		}
	}

	/**
	 * The error messages of connecting to com.evlalio.bluetooth device
	 * 
	 * @param msg
	 *            the message
	 */
	private void connectErrorInfo( final String msg, final int reasion) {
		// Posting makes the error callback run on the handler thread even when it is raised from
		// ConnectionThread or ReceiverThread. Reason codes used in this class: 0 no adapter, 1
		// connect or stream failure, 2 null device, 3 bad address.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (receiveListener != null) {
					receiveListener.onConnectedError(reasion, msg);
				}
			}
		});
	}

	/**
	 * send Data
	 * 
	 * @param reviewDatas
	 *            the received datas
	 */
	private void receive(final byte[] reviewDatas, final int type) {
		// The type argument is 6 for ACK, 21 for NAK and 0 for data, as set by the reader thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onReceive(reviewDatas, type);
			}
		});
	}

	/**
	 * Drops the thread references, waits, flushes the output and closes the socket. Closing the
	 * socket makes a read blocked in ReceiverThread.run throw. That thread then posts
	 * onDisconnected and calls close() again, and the second pass finds most fields already null.
	 */
	public void close() {
		
		if(this.mReceiverThread!=null){
			this.mReceiverThread.close();
			this.mReceiverThread = null;
		}
		
		if(this.mConnectionThread!=null){
			this.mConnectionThread.close();
			this.mConnectionThread = null;
			this.hasStarted = false;
		}

		try {
			// This half-second sleep blocks whichever thread called close(), including the reader
			// thread on its failure path.
			Thread.sleep(500);
		} catch (Exception e) {
			System.out.println("Exceptoin happen");
			System.err.print(e);
		}

		// The input stream is only dereferenced here; closing the socket below also closes its
		// streams.
		if (mInputStream != null) {
			mInputStream = null;
		}
		
		if (mOutputStream != null) {
			try {
				// If flush throws, mOutputStream keeps its reference.
				mOutputStream.flush();
				mOutputStream = null;
			} catch (Exception e) {
			}
		}

		
		if (mBluetoothSocket != null) {
			try {
				// If close throws, mBluetoothSocket keeps its reference.
				mBluetoothSocket.close();
				mBluetoothSocket = null;
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Set the onReceiveListener
	 * 
	 * @param receiveListener
	 *            the listener
	 */
	public void setOnReceiveListener(OnReceiveListener receiveListener) {
		this.receiveListener = receiveListener;
	}

	/**
	 * Write the data to the com.evlalio.bluetooth device
	 * 
	 * @param bs
	 *            the written data
	 * @return
	 */
	public boolean write(byte[] bs) {
		// Returns false until a connected socket has produced a ReceiverThread, and again after
		// close().
		if (this.mReceiverThread != null) {
			return this.mReceiverThread.write(bs);
		}else{
			return false;
		}
	}

	/**
	 * create instance of the {@code BluetoothSocket}
	 * 
	 * @param bd
	 *            {@code BluetoothDevice}
	 * @return {@code BluetoothSocket} @throws IOException
	 */
	private BluetoothSocket getBluetoothSocket(BluetoothDevice bd) throws IOException {
		// Build.VERSION.SDK is the API level as a string. From level 10 the insecure RFCOMM
		// variant is used.
		if (Integer.parseInt(Build.VERSION.SDK) >= 10) {
			return bd.createInsecureRfcommSocketToServiceRecord(MYUUID);
		}
		return bd.createRfcommSocketToServiceRecord(MYUUID);
	}

	/**
	 * manager the {@code BluetoothSocket}
	 * @param mBluetoothSocket
	 */
	private void managerBluetoothSocket(BluetoothSocket mBluetoothSocket) {
		
		// Called from ConnectionThread.run only after connect() has succeeded.
		if (mBluetoothSocket == null){
			return;
		}
		
		if (this.mReceiverThread != null) {
			this.mReceiverThread.close();
		}
	
		// The constructor runs here on the connection thread. It takes over the shared socket and
		// stream fields and starts the onConnected timer.
		ReceiverThread rt = new ReceiverThread(mBluetoothSocket);
		rt.start();
		
		this.mReceiverThread = rt;

	}

	/**
	 * Called from the timer thread, which cancels itself right after, so onConnected is posted
	 * once per receiver.
	 */
	private void connected() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (receiveListener != null) {
					receiveListener.onConnected();
				}
			}
		});
	}

	/**
	 * The type argument chooses ACK, NAK or data handling, and currentType chooses which setting
	 * the reply belongs to.
	 */
	protected void onReceive(byte[] bs, int type) {
		switch (type) {
		case 6:
			// On ACK, every type except 11 simply reports success with its type code.
			switch (currentType) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
				if (receiveListener != null) {
					receiveListener.onReceivedSuccess(currentType);
				}
				break;
			case 11:
				// mCount counts acknowledged reset steps. Trace: setDefault() sends CMD1 with
				// mCount 0. Each ACK then sends the next command and increments, so the ACK at 0
				// sends CMD2 and the ACK at 3 sends CMD5, leaving 4. The next ACK resets mCount to
				// 0 and reports success.
				switch (mCount) {
				case 0:
					setDefault(IDTechReader.CHANGE_TO_DEFAULT_CMD2);
					mCount++;
					break;
				case 1:
					setDefault(IDTechReader.CHANGE_TO_DEFAULT_CMD3);
					mCount++;
					break;
				case 2:
					setDefault(IDTechReader.CHANGE_TO_DEFAULT_CMD4);
					mCount++;
					break;
				case 3:
					setDefault(IDTechReader.CHANGE_TO_DEFAULT_CMD5);
					mCount++;
					break;
				case 4:
					mCount = 0;
					if (receiveListener != null) {
						receiveListener.onReceivedSuccess(currentType);
					}
					break;
				default:
					break;
				}
				// Any ACK clears the retry count, so the retry limit applies to each step
				// separately.
				failedCount = 0;
				break;
			default:
				if (receiveListener != null) {
					receiveListener.onReceivedSuccess(currentType);
				}
				break;
			}

			break;
		case 21:
			switch (currentType) {
			case 11:
				// On NAK, the command of the step that mCount marks as pending is resent. Trace:
				// with failedCount 0 through 3 the step is resent, giving up to four resends. The
				// NAK that arrives at 4 reports onReceivedFailed. failedCount keeps rising, so any
				// later NAK also reports failure, and mCount is left unchanged.
				switch (mCount) {
				case 0:
					if (failedCount < 4) {
						setDefault(IDTechReader.CHANGE_TO_DEFAULT_CMD1);
					}
					break;
				case 1:
					if (failedCount < 4) {
						setDefault(IDTechReader.CHANGE_TO_DEFAULT_CMD2);
					}
					break;
				case 2:
					if (failedCount < 4) {
						setDefault(IDTechReader.CHANGE_TO_DEFAULT_CMD3);
					}
					break;
				case 3:
					if (failedCount < 4) {
						setDefault(IDTechReader.CHANGE_TO_DEFAULT_CMD4);
					}
					break;
				case 4:
					if (failedCount < 4) {
						setDefault(IDTechReader.CHANGE_TO_DEFAULT_CMD5);
					}
					break;
				default:
					break;
				}
				if (failedCount >= 4) {
					if (receiveListener != null) {
						receiveListener.onReceivedFailed(currentType);
					}
				}
				failedCount++;
				break;

			default:
				if (receiveListener != null) {
					receiveListener.onReceivedFailed(currentType);
				}
				break;
			}

			break;
		// Data reply. A reply shorter than five bytes throws on bs[4]; the exception is swallowed
		// and onReceivedData still fires.
		case 0:
			try {
				// Stays -1 when byte 4 matches no row, so the dialog opens with nothing checked.
				mCheckedItem = -1;
				int reviewType = this.currentType;
				if (reviewType == 6 && isControl) {
					// Byte 4 holds an ASCII digit. 48 to 52 map to rows 0 to 4, in the same order
					// as the array in setDecodingMethodReview.
					switch (bs[4]) {
					case 48:
						mCheckedItem = 0;
						break;
					case 49:
						mCheckedItem = 1;
						break;
					case 50:
						mCheckedItem = 2;
						break;
					case 51:
						mCheckedItem = 3;
						break;
					case 52:
						mCheckedItem = 4;
						break;
					default:
						break;
					}
					setDecodingMethodReview();
				} else if (reviewType == 10 && isControl) {
					// 49: TDES, 50: AES
					switch (bs[4]) {
					// The rows are swapped because setEncryptionReview lists 50 first: 50 gives
					// row 0 and 49 gives row 1.
					case 49:
						mCheckedItem = 1;
						break;

					case 50:
						mCheckedItem = 0;
						break;
					default:
						break;
					}
					setEncryptionReview();
				} else if (reviewType == 8 && isControl) {
					// 48: fix key, 49: DUKPT
					switch (bs[4]) {
					case 48:
						mCheckedItem = 0;
						break;
					case 49:
						mCheckedItem = 1;
						break;
					default:
						break;
					}
					setKeyManagementTypeReview();
				} else if (reviewType == 7 && isControl) {
					// CR(0Dh) 0, NONE(00h) 1, others 2
					switch (bs[4]) {
					// Row 2 is the "Others" entry of setTerminatorReview, so any other character
					// checks it.
					case 13: // 0x0D
						mCheckedItem = 0;
						break;
					case 0: // 0x00
						mCheckedItem = 1;
						break;
					default:
						mCheckedItem = 2;
					}
					setTerminatorReview();
				} else if (reviewType == 2 && isControl) {
					// Digits 48 to 57 map to rows 0 to 9, matching the order of
					// setMagneticTrackReview.
					switch (bs[4]) {
					case 48:
						mCheckedItem = 0;
						break;
					case 49:
						mCheckedItem = 1;
						break;
					case 50:
						mCheckedItem = 2;
						break;
					case 51:
						mCheckedItem = 3;
						break;
					case 52:
						mCheckedItem = 4;
						break;
					case 53:
						mCheckedItem = 5;
						break;
					case 54:
						mCheckedItem = 6;
						break;
					case 55:
						mCheckedItem = 7;
						break;
					case 56:
						mCheckedItem = 8;
						break;
					case 57:
						mCheckedItem = 9;
						break;
					default:
						break;
					}
					setMagneticTrackReview();
				} else if (reviewType == 3 && isControl) {
					// CR(0Dh) 0, NONE(00h) 1, others 2
					switch (bs[4]) {
					case 13:
						mCheckedItem = 0;
						break;
					case 0:
						mCheckedItem = 1;
						break;
					default:
						mCheckedItem = 2;
					}
					setMagneticTrackSeparatorReview();
				}
			} catch (Exception e) {
			}
			// Called after any dialog has been opened, and for every data reply, including types
			// that have no dialog.
			if (receiveListener != null) {
				receiveListener.onReceivedData(this.currentType, bs);
			}
			break;
		}
		// the reset to default keeps its type until all steps are done
		if (this.currentType != 11) {
			setDefaultType();
		}
	}

	/**
	 * Shows an input dialog for the given setting<BR>
	 * 0:postamble<BR>
	 * 1:preamble<BR>
	 * 2:track prefix<BR>
	 * 3:track suffix<BR>
	 * 4:magnetic track separator<BR>
	 * 5:terminator<BR>
	 * 
	 * @param type
	 *            the type in Setting
	 */
	public final void inputMethod(final int type) {
		final Context context =mContext;
		final EditText ev = new EditText(context);
		// Length limits: types 0 and 1 allow 15 characters and 2 and 3 allow 6. Every other type
		// allows 1, which matches the truncation in postamble, preamble, trackPrefix and
		// trackSuffix and the charAt(0) reads below.
		int number = 6;
		// create length filter
		if (type <= 3 && type >= 0) {
			if (type == 0 || type == 1) {
				number = 15;
			}
			InputFilter[] filters = { new InputFilter.LengthFilter(number) };
			ev.setFilters(filters);
			Toast.makeText(context, "Can only input " + number + " characters.", Toast.LENGTH_SHORT).show();
		} else {
			InputFilter[] filters = { new InputFilter.LengthFilter(1) };
			ev.setFilters(filters);
			Toast.makeText(context, "Can only input 1 character.", Toast.LENGTH_SHORT).show();
		}
		// create character filter
		ev.addTextChangedListener(new TextWatcher() {
			// Holds the text from before each edit. onTextChanged restores it when IDTechUtils
			// reports a restricted character, and that setText fires this watcher again with the
			// restored text.
			String beforeInput = ev.getText().toString();

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				beforeInput = arg0.toString();
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				String inputText = arg0.toString();
				if(IDTechUtils.hasRestrictedCharacter(inputText)){
					ev.setText(beforeInput);
					Toast.makeText(context, "Can't input \"% E ? ; +\" characters", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// build input dialog
		new AlertDialog.Builder(context).setTitle("Input").setView(ev)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String str = ev.getText().toString();
						// Empty input sends nothing.
						if (str != null && !"".equals(str)) {
							switch (type) {
							case 0:
								postamble(str);
								break;
							case 1:
								preamble(str);
								break;
							case 2:
								// Prefix and suffix need a track chosen in a second dialog. These
								// three values are the only ones trackPrefix (52 to 54) and
								// trackSuffix (55 to 57) accept, and they are indexed by the
								// chosen row.
								chooseTrackMethod(context, str, new int[]{0x34,0x35,0x36},type);
								break;
							case 3:
								chooseTrackMethod(context, str,new int[]{0x37,0x38,0x39},type);
								break;
							case 4:
								// The string is non-empty here and limited to one character, so
								// charAt(0) is the whole input.
								setMagneticTrackSeparator(str.charAt(0));
								break;
							case 5:
								terminator(str.charAt(0));
								break;
							default:
								break;
							}
							dialog.cancel();
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * which (0 to 2) indexes trackNumbers directly. type 2 sends a prefix and type 3 a suffix, the
	 * same codes inputMethod uses.
	 */
	private void chooseTrackMethod(Context c, final String fix, final int[] trackNumbers, final int type) {

		final String[] tracks = { "Track1", "Track2", "Track3"};

		new AlertDialog.Builder(c).setTitle("Choose Track")
				.setSingleChoiceItems(tracks, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (type == 2) {
							trackPrefix(trackNumbers[which], fix);
						} else if (type == 3) {
							trackSuffix(trackNumbers[which], fix);
						}
						dialog.cancel();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * The type argument uses the operation type codes, so the dialog opened for a reply routes the
	 * choice back to the matching setter. which indexes cmds in the same order as items. Types 0
	 * and 1 ignore cmds and send a review request for the chosen track instead.
	 */
	private void settings(Context c, final String[] items, final int[] cmds, final int type) {

		AlertDialog dialog = new AlertDialog.Builder(c).setTitle("Your Choice")
				.setSingleChoiceItems(items, mCheckedItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (type) {
						case 0:
							switch (which) {
							case 0:
								setTrackSuffixReview(SUFFIX_TRACK1_REVIEW_CMD);
								break;
							case 1:
								setTrackSuffixReview(SUFFIX_TRACK2_REVIEW_CMD);
								break;
							case 2:
								setTrackSuffixReview(SUFFIX_TRACK3_REVIEW_CMD);
								break;

							default:
								break;
							}
							break;
						case 1:
							switch (which) {
							case 0:
								setTrackPrefixReview(PREFIX_TRACK1_REVIEW_CMD);
								break;
							case 1:
								setTrackPrefixReview(PREFIX_TRACK2_REVIEW_CMD);
								break;
							case 2:
								setTrackPrefixReview(PREFIX_TRACK3_REVIEW_CMD);
								break;
							default:
								break;
							}
							break;
						case 2:
							setMagneticTrack(cmds[which]);
							break;
						case 3:
							// "Others" asks for a custom character
							if (which == 2) {
								inputMethod(4);
							} else {
								setMagneticTrackSeparator((char) cmds[which]);
							}
							break;
						case 6:
							setDecodingMethod(cmds[which]);
							break;
						case 7:
							// "Others" asks for a custom character
							if (which == 2) {
								inputMethod(5);
							} else {
								terminator(cmds[which]);
							}
							break;
						case 8:
							setKeyManagementType(cmds[which]);
							break;
						case 10:
							setEncryption(cmds[which]);
							break;
						default:
							break;
						}
						// A single tap applies the choice and closes the dialog.
						dialog.cancel();
					}

				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		dialog.show();
	}

	// ---------------------------- review method segment ----------------------------
	protected void setDecodingMethodReview() {
		int[] decodings = new int[] { 48, 49, 50, 51, 52 };
		String[] decodings1 = new String[] { "Raw Data Decoding in Both Directions, send out in ID TECH mode",
				"Decoding in Both Directions",
				"Moving stripe along head in direction of encoding",
				"Moving stripe along head against direction of encoding",
				"Raw Data Decoding in Both Directions, send out in other mode",
		};
		settings(mContext, decodings1, decodings, 6);
	}

	protected void setEncryptionReview() {
		// This order, 50 before 49, is what the swapped mapping in onReceive relies on.
		int[] encryptions = new int[] { 50, 49 };
		String[] encryptions1 = new String[] { "Enable AES Encryption", "Enable TDES Encryption", };
		settings(mContext, encryptions1, encryptions, 10);
	}

	protected void setKeyManagementTypeReview() {
		int[] keytypes = new int[] { 48, 49 };
		String[] keytypes1 = new String[] { "Fix Key", "DUKPT Key", };
		settings(mContext, keytypes1, keytypes, 8);
	}

	protected void setMagneticTrackReview() {
		int[] tracks = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
		String[] tracks1 = new String[] { "Any Track", "Require Track 1 Only", "Require Track 2 Only",
				"Require Track 1 and Track 2", "Require Track 3 Only", "Require Track 1 and Track 3",
				"Require Track 2 and Track 3", "Require All Tracks", "Any Track 1 and 2", "Any Track 2 and 3", };
		settings(mContext, tracks1, tracks, 2);
	}

	protected void setMagneticTrackSeparatorReview() {
		int[] separators = new int[] { 0x0D, 0x00, 0x01 };
		String[] swparators2 = new String[] { "CR(0Dh)", "NONE(00h)", "Others" };
		settings(mContext, swparators2, separators, 3);
	}

	protected void setTerminatorReview() {
		int[] terminators = new int[] { 0x0D, 0x00, 0x01 };
		String[] terminators1 = new String[] { "CR(0Dh)", "NONE(00h)", "Others" };
		settings(mContext, terminators1, terminators, 7);
	}
	// ---------------------------- setting method segment ----------------------------

	// ASCII Code is limited to 15 characters.
	public void postamble(String postamble) {
		// Input is cut to 15 characters. Any exception, including a null string or an overflowing
		// length byte, is swallowed, and the write result is ignored, so no error reaches the
		// listener.
		try {
			if (postamble != null && postamble.length() > 15) {
				postamble = postamble.substring(0, 15);
			}
			byte[] header = new byte[] { 0x02, 0x53, (byte) 0xD3 };
			// Set before writing so the reply is handled as type 12, which the ACK default branch
			// reports as success.
			this.operationType = 12;
			write(getBytes(postamble, header));
		} catch (Exception e) {
		}
	}

	/**
	 * Builds header + length bytes + text + ETX + xor checksum.
	 */
	private byte[] getBytes(String str, byte[] header) {
		// Example with "AB" and a 3-byte header: the body is len, strlength, 'A', 'B' (4 bytes),
		// so size is 4 + 3 + 2 = 9. Index 7 holds 0x03 and index 8 holds the check byte.
		byte[] body = getBytes(str);
		int headerLength = header.length;
		int bodyLength = body.length;
		int size = bodyLength + headerLength + 2;
		byte[] bytes = new byte[size];
		bytes[size - 2] = 0x03;
		System.arraycopy(header, 0, bytes, 0, headerLength);
		System.arraycopy(body, 0, bytes, headerLength, bodyLength);
		// The check byte combines IDTechUtils.xor of header and of body with the 0x03 at size - 2.
		bytes[size - 1] = (byte) (0x03 ^ (IDTechUtils.xor(header) ^ IDTechUtils.xor(body)));
		return bytes;
	}

	private byte[] getBytes(String str) {
		if (str != null) {
			byte[] bs = str.getBytes();
			// lengths are written as the hex reading of their decimal digits
			byte strlength = Byte.parseByte(String.valueOf(str.length()), 16);
			// The byte count plus one: "ABC" gives 4, which becomes 0x04, and 15 ASCII characters
			// give 16, which becomes 0x16. From 80 upward the digits read as hex exceed 127, and
			// parseByte throws NumberFormatException. getBytes uses the default charset, so
			// non-ASCII text can make this count differ from strlength.
			byte len = Byte.parseByte(String.valueOf(bs.length + 1), 16);
			byte[] bytes = new byte[bs.length + 2];
			bytes[0] = len;
			bytes[1] = strlength;
			System.arraycopy(bs, 0, bytes, 2, bs.length);
			return bytes;
		}
		// Returns null for null input. The framing overload then throws NullPointerException at
		// body.length.
		return null;
	}

	// ASCII Code is limited to 15 characters.
	public void preamble(String preamble) {
		try {
			if (preamble != null && preamble.length() > 15) {
				preamble = preamble.substring(0, 15);
			}
			byte[] header = new byte[] { 0x02, 0x53, (byte) 0xD2 };
			this.operationType = 12;
			write(getBytes(preamble, header));
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a 7-byte frame with the value in byte 4. The xor runs while byte 6 is still zero.
	 * Values outside 48 to 52 send nothing and produce no callback.
	 */
	public void setDecodingMethod(int type) {
		byte[] bytes = new byte[7];
		bytes[0] = 0x02;
		bytes[1] = 0x53;
		bytes[2] = 0x1D;
		bytes[3] = 0x01;
		bytes[5] = 0x03;
		switch (type) {
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			bytes[4] = (byte) type;
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = 6;
			write(bytes);
		default:
			break;
		}		
	}

	/**
	 * The counters are reset after CMD1 is written, so the first ACK is handled at step 0.
	 */
	public void setDefault() {
		this.setDefault(IDTechReader.CHANGE_TO_DEFAULT_CMD1);
		mCount = 0;
		failedCount = 0;
	}

	/**
	 * Accepts 48 to 50, although the review dialog offers only 49 and 50.
	 */
	public void setEncryption(int type) {
		byte[] bytes = new byte[7];
		bytes[0] = 0x02;
		bytes[1] = 0x53;
		bytes[2] = 0x4C;
		bytes[3] = 0x01;
		bytes[5] = 0x03;
		switch (type) {
		case 48:
		case 49:// Enable TDES Encryption
		case 50:// Enable AES Encryption
			bytes[4] = (byte) type;
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = 10;
			write(bytes);
			break;
		default:
			break;
		}
	}

	public void setKeyManagementType(int type) {
		// Key Management Type
		byte[] bytes = new byte[7];
		bytes[0] = 0x02;
		bytes[1] = 0x53;
		bytes[2] = 0x58;
		bytes[3] = 0x01;
		bytes[5] = 0x03;
		switch (type) {
		case 48:// Fix Key
		case 49:// DUKPT Key
			bytes[4] = (byte) type;
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = 8;
			write(bytes);
			break;
		default:
			break;
		}
	}

	/**
	 * Accepts the same ten values that setMagneticTrackReview offers; any other value sends
	 * nothing.
	 */
	public void setMagneticTrack(int type) {
		byte[] bytes = new byte[7];
		bytes[0] = 0x02;
		bytes[1] = 0x53;
		bytes[2] = 0x13;
		bytes[3] = 0x01;
		bytes[5] = 0x03;
		switch (type) {
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
			bytes[4] = (byte) type;
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = 2;
			write(bytes);
		default:
			break;
		}		
	}

	/**
	 * Only characters 0 to 127 are sent; others are ignored with no callback.
	 */
	public void setMagneticTrackSeparator(char c) {
		if ((int) c >= 0 && (int) c <= 127) {
			byte[] bytes = new byte[7];
			bytes[0] = 0x02;
			bytes[1] = 0x53;
			bytes[2] = 0x17;
			bytes[3] = 0x01;
			bytes[4] = (byte) c;
			bytes[5] = 0x03;
			operationType = 3;
			bytes[6] = IDTechUtils.xor(bytes);
			write(bytes);
		}
	}

	/**
	 * There is no range check. The byte cast keeps the low 8 bits, so 0x10D is sent as 0x0D.
	 */
	public void terminator(int c) {
		byte[] bytes = new byte[7];
		bytes[0] = 0x02;
		bytes[1] = 0x53;
		bytes[2] = 0x21;
		bytes[3] = 0x01;
		bytes[4] = (byte) c;
		bytes[5] = 0x03;
		operationType = 7;
		bytes[6] = IDTechUtils.xor(bytes);
		write(bytes);
	}

	/**
	 * Cut to 6 characters. The track value becomes the third header byte. A null prefix throws
	 * here, because unlike postamble this method catches nothing.
	 */
	public void trackPrefix(int track, String prefix) {
		if (prefix != null && prefix.length() > 6) {
			prefix = prefix.substring(0, 6);
		}
		byte[] bs = new byte[3];
		bs[0] = 0x02;
		bs[1] = 0x53;
		switch (track) {
		case 52:
		case 53:
		case 54:
			bs[2] = (byte) track;
			operationType = 1;
			write(getBytes(prefix, bs));
			break;
		default:
			break;
		}		
	}

	/**
	 * Accepts 55 to 57 and is handled as type 0, the same code setTrackSuffixReview uses.
	 */
	public void trackSuffix(int track, String suffix) {
		if (suffix != null && suffix.length() > 6) {
			suffix = suffix.substring(0, 6);
		}
		byte[] bs = new byte[3];
		bs[0] = 0x02;
		bs[1] = 0x53;
		switch (track) {
		case 55:
		case 56:
		case 57:
			bs[2] = (byte) track;
			operationType = 0;
			write(getBytes(suffix, bs));
			break;
		default:
			break;
		}
	}

	// -----------------------setDefaultType method-----------------------
	/**
	 * Sends one step of the reset to default settings
	 */
	protected void setDefault(byte[] cmd) {
		// Type 11 keeps onReceive from calling setDefaultType and routes ACK and NAK to the mCount
		// logic.
		operationType = 11;
		write(cmd);
	}

	/**
	 * Requests the current track prefix
	 */
	public void setTrackPrefixReview(byte[] cmd) {
		// Uses code 1, the same as trackPrefix, so the data reply is attributed to the prefix.
		operationType = 1;
		write(cmd);
	}

	/**
	 * Requests the current track suffix
	 */
	public void setTrackSuffixReview(byte[] cmd) {
		operationType = 0;
		write(cmd);
	}

	/**
	 * Resets the pending operation type
	 */
	public void setDefaultType() {
		// 19 is the starting value of both type fields, and the reader thread resets currentType
		// to it on failure.
		operationType = 19;
	}

	private class ConnectionThread extends Thread {

		private BluetoothDevice mBluetoothDevice = null;

		/**
		 * Runs on the thread that called connect and only creates the socket; the connection is
		 * made in run().
		 */
		public ConnectionThread(BluetoothDevice bd) {
			try {
				String phoneModel = android.os.Build.MODEL;
				BluetoothSocket tmp = null;
				if (phoneModel != null) {
					phoneModel = phoneModel.toUpperCase();
					// For this model the socket is made by reflection on createRfcommSocket with
					// channel 1, instead of through the UUID.
					if (phoneModel.contains("HTC")) {
						Method m = bd.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
						tmp = (BluetoothSocket) m.invoke(bd, 1);
					}else{
						tmp = getBluetoothSocket(bd);
					}
				}else {
					tmp = getBluetoothSocket(bd);
				}

				mBluetoothSocket = tmp;
				mBluetoothDevice = bd;

			} catch (Exception e) {
				// Any failure leaves mBluetoothSocket as it was, possibly null. run() then throws
				// and reports reason 1.
				e.printStackTrace();
			}
		}

		public void run() {
			try {
				mBluetoothAdapter.cancelDiscovery();
				// connect() blocks this thread until the link is up or fails. Discovery is
				// cancelled first.
				mBluetoothSocket.connect();
				managerBluetoothSocket(mBluetoothSocket);
			} catch (Exception e) {
				// Closes the socket, clears hasStarted and reports reason 1 with the device name,
				// or <NULL>.
				IDTechOpenHelper.this.close();
				hasStarted =false;
				String name = "<NULL>";
				if(mBluetoothDevice!=null){
					name = mBluetoothDevice.getName();
				}
				connectErrorInfo("Failed to connect "+name+" because of "+e.getMessage(),1);
			}

		}

		public void close() {
		}
	}

	private class ReceiverThread extends Thread {

		private Timer mTimer = null;

		public ReceiverThread(BluetoothSocket bs) {
			try {
				// Runs on the connection thread and sets the outer fields that write and close
				// use.
				mBluetoothSocket = bs;
				mInputStream = bs.getInputStream();
				mOutputStream = bs.getOutputStream();

				mTimer = new Timer();
				// Ticks every 50 ms from the start. Once run() has set isAvailable, it posts
				// onConnected and cancels itself. If getting a stream throws, no timer is made and
				// reason 1 is reported.
				mTimer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						if (isAvailable) {
							connected();
							mTimer.cancel();
						}
					}
				}, 0, 50);
				
			} catch (Exception e) {
				connectErrorInfo("Can't get stream because of "+e.getMessage(), 1);
			}
		}

		public void run() {
			int length = 0;
			// Leaves only through the exception branch. Each pass blocks in read.
			while (true) {
				isAvailable = true;
				byte[] buffer = new byte[1024];
				try {
					//Read will block until receive data.
					length = mInputStream.read(buffer);
					// At end of stream read returns -1, and allocating the array throws, which
					// takes the disconnect branch. The copy trims the posted bytes to the length
					// actually read.
					final byte[] bytes = new byte[length];
					System.arraycopy(buffer,0,bytes,0,length);
					// Only a data reply sets currentType here; ACK and NAK set it inside
					// handleReplyMessage.
					boolean isReply = handleReplyMessage(bytes, length);
					if(!isReply){
						currentType = operationType;
						receive(bytes,0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any read failure, including the one caused by close() closing the socket,
					// posts onDisconnected, resets the flags and calls close(), whose sleep then
					// runs on this thread.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if(receiveListener!=null){
								receiveListener.onDisconnected();
							}
							
						}
					});
					isAvailable = false;
					currentType = 19;
					IDTechOpenHelper.this.close();
					break;
				}
			}
		}

		public void close() {
		}
		
		/**
		 * Runs on the caller's thread. Returns false when the stream is not set or writing throws,
		 * and the exception is swallowed.
		 */
		public boolean write(byte[] bs) {
			try {
				if(mOutputStream!=null){
					mOutputStream.write(bs);
					mOutputStream.flush();
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		}
		
		// a one or two byte reply is an ACK (6) or NAK (21)
		private boolean handleReplyMessage(byte[] bs, int length){
			// A one- or two-byte read that starts with any other byte goes to the data path, and
			// so does a longer read that starts with 6 or 21.
			if(length == 1 || length == 2){
				if (bs[0] == 6) {
					int type = 6;
					// An ACK or a NAK refreshes currentType from the last command sent.
					currentType = operationType;
					receive(bs,type);
					return true;
				}else if(bs[0] == 21){
					int type = 21;
					currentType = operationType;
					receive(bs,type);
					return true;
				}
			}
			return false;
		}
	}
}
