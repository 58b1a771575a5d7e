/*
 * Builds a settings screen as a list of fixed rows, where section headers are disabled and every
 * other row opens a managed dialog or a web page when tapped. Choices made in dialogs are saved
 * through the base activity's update methods, and then the adapter is told to refresh so each row
 * re-reads its current value. Turning push delivery on or off runs on worker threads. Registration
 * gets an ID through Pusher, saves it, and reports success by a broadcast that mUpdateUIReceiver
 * handles, while unregistration reports back through a Handler. Failures lead to retry dialogs
 * whose buttons are chosen by their message text.
 */
package com.lanretix.au.android.brandgarden;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvania.pusher.GetRegistrationIdCallback;
import com.solvania.pusher.Pusher;
import com.solvania.pusher.PusherException;
import com.solvania.pusher.SaveRegistrationIdCallback;
import com.lanretix.au.android.brandgarden.c2dm.C2DMessaging;
import com.lanretix.au.android.brandgarden.facebook.FbLogoutTask;
import com.lanretix.au.android.brandgarden.gcm.GCMUtil;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.AubgUtil;
import com.lanretix.au.android.brandgarden.utils.ImageFileUtil;
import com.lanretix.au.android.brandgarden.utils.LogUtil;

import java.util.Arrays;
import java.util.List;

/**
 * 設定画面
 */
public class SettingActivity extends BaseListViewActivity<SettingActivity.SettingAdapter>
		implements AdapterView.OnItemClickListener, FbLogoutTask.FbLogoutTaskDelegate {

	/**
	 * Row titles in display order. A row's index here is the position that onItemClick switches on
	 * and getCurrentValue reads, so any reordering must be matched in both places and in
	 * CELL_NOT_ENABLED_INDEX.
	 */
	private static final String[] CELLS = new String[] {
			"設定",
			"性別を変更する",
			"シェイクを利用する",
			"キャッシュ削除",
			"Facebook認証情報初期化",
			"PUSH配信を受け取る",
			"その他",
			"インフォメーション",
			"ヘルプ",
			"利用規約"
		};
	
	/**
	 * Positions of the two section header rows. SettingAdapter.isEnabled reports them as not
	 * clickable, and getView hard-codes the same two positions to pick the header layout.
	 */
	private static final Integer[] CELL_NOT_ENABLED_INDEX = new Integer[] {
		0, 6
	};
	
	/**
	 * Ids passed to showDialog and removeDialog. onCreateDialog maps each one to its builder, so
	 * the values only need to be distinct.
	 */
	private static final Integer DIALOG_USER_INFO              = 1001;
	private static final Integer DIALOG_SHAKE                  = 1002;
	private static final Integer DIALOG_INFOMATION             = 1003;
	private static final Integer DIALOG_FACEBOOK               = 1004;
	private static final Integer DIALOG_CACHE                  = 1005;
	private static final Integer DIALOG_PROGRESS               = 1006;
	private static final Integer DIALOG_PUSH_C2DM              = 1007;
	private static final Integer DIALOG_REGISTRATION_PROGRESS  = 1008;
	private static final Integer DIALOG_REGISTRATION_RETRY     = 1009;
	private static final Integer DIALOG_UNREGISTRATION_RETRY   = 1010;
	private static final Integer DIALOG_PUSH_C2DM_ALERT        = 1011;
	
	private static final Integer DIALOG_NO_CONNECTION = 1012;
	
	private SettingAdapter mAdapter;
	
	/**
	 * Receives the registration-finished broadcast sent by saveRegistrationIdInBackground. It is
	 * registered only while a registration is in progress.
	 */
	final private BroadcastReceiver mUpdateUIReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The stored result code is only logged; the decision below uses the intent's extra.
			final String errorIdFromSharedPreference
				= getSharedPreferences().getString("resultCode", "");
			final String errorId = intent.getStringExtra(DeviceRegistrar.STATUS_RESULT_CODE);
			LogUtil.d("C2DM", "sharedPreferences saved " + errorIdFromSharedPreference);
			LogUtil.d("C2DM", "intent said " + errorId);
			// On success the mode flag is set to on, the list is refreshed, the progress dialog is
			// dropped, and the receiver unregisters itself. The catch covers a receiver that is no
			// longer registered.
			if (DeviceRegistrar.RESULT_SUCCESS.equals(errorId)) {
				updatePushC2dmMode(UserInfo.PUSH_C2DM_FLG_ON);
				getAdapter().notifyDataSetChanged();
				removeDialog(DIALOG_REGISTRATION_PROGRESS);
				
				Toast toast = Toast.makeText(
						context, 
						R.string.settings_push_delivery_registration_finished, 
						Toast.LENGTH_SHORT);
				toast.show();
				
				try {
					unregisterReceiver(mUpdateUIReceiver);
				} catch (IllegalArgumentException e) {
					LogUtil.w("mUpdateUIReceiver not registered");
				}
				
			} else if (String.valueOf(DeviceRegistrar.RESULT_DUPLICATED_REGISTRATION_ID).equals(errorId)) {
				LogUtil.w("C2DM", "refreshing...");
			} else {
				LogUtil.w("C2DM", "" + errorId);
				removeDialog(DIALOG_REGISTRATION_PROGRESS);
				showDialog(DIALOG_REGISTRATION_RETRY);
			}
		}
	};
	
	public SettingActivity() { }
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		makeView();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    doTrackingPageView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The receiver is registered only while registration runs and unregisters itself on
		// success, so it may not be registered here. In that case unregisterReceiver throws
		// IllegalArgumentException.
		try {
			unregisterReceiver(mUpdateUIReceiver);
		} catch (IllegalArgumentException e) {
			LogUtil.d("C2DM", "mUpdateUIReceiver not registered");
		}
	}
	
	/**
	 * 画面を作成します。
	 */
	private void makeView() {
		// The content view must be set before the header and list lookups, because they find views
		// by id in this layout.
		setContentView(R.layout.setting);
		setHeaderView();
		setFooterView();
		setListView();
	}
	
	/**
	 * 一覧を設定します。
	 */
	private void setListView() {
		getListView().setAdapter(getAdapter());
		getListView().setOnItemClickListener(this);
	}

	/**
	 * HeaderViewをセットします。
	 */
	@Override
	protected void setHeaderView() {
		View header = findViewById(R.id.setting_header);
		LinearLayout.LayoutParams p = getHeaderLinearLayoutLayoutParams();
		header.setLayoutParams(p);
		
		// 閉じるボタン
		ImageView closeBtn = (ImageView) findViewById(R.id.setting_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * FooterViewをセットします。
	 */
	@Override
	protected void setFooterView() {
		// なし
	}
	
	/**
	 * メニュー作成時に呼ばれます。
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//　なし
		return false;
	}
	
	@Override
	protected ListView getListView() {
		// Looked up once and cached in the inherited mListView field.
		if (mListView == null)  {
			mListView = (ListView) findViewById(R.id.setting_list);
		}
		return mListView;
	}
	
	@Override
	protected SettingAdapter getAdapter() {
		// Created lazily so every caller shares one adapter instance, which the
		// notifyDataSetChanged calls throughout depend on.
		if (mAdapter == null) {
			mAdapter = new SettingAdapter();
		}
		return mAdapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions follow CELLS. Header positions 0 and 6 are disabled by the adapter and would
		// fall to default here anyway.
		switch(position) {
		case 1: // 性別を変更する
			showDialog(DIALOG_USER_INFO);
			doTrackingTapped("SexSetting");
			break;
		case 2: // シェイクを利用する
			showDialog(DIALOG_SHAKE);
			doTrackingTapped("ShakeSetting");
			break;
		case 3: // キャッシュ削除
			showDialog(DIALOG_CACHE);
			doTrackingTapped("CacheSetting");
			break;
		case 4: // Facebook認証情報初期化
			showDialog(DIALOG_FACEBOOK);
			doTrackingTapped("FacebookSetting");
			break;
		case 5: // PUSH配信
			// Devices below API level 8 get an explanatory alert instead of the push toggle
			// dialog.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				showDialog(DIALOG_PUSH_C2DM_ALERT);
			} else {
				showDialog(DIALOG_PUSH_C2DM);
			}
			doTrackingTapped("PushDeliverySetting");
			break;
		case 7: // インフォメーション
			showDialog(DIALOG_INFOMATION);
			doTrackingPageView("/info");
			doTrackingTapped("Infomation");
			break;
		case 8: // ヘルプ
			// The help and terms rows open fixed pages through the base class's web view intent
			// and record a page view for each.
			pushWebViewIntent("http://info.example/apphelpa01?affid3=sapp10003");
			doTrackingPageView("/help");
			doTrackingTapped("Help");
			break;
		case 9: // 利用規約
			pushWebViewIntent("http://info.example/appkiyaku?affid3=sapp10004");
			doTrackingPageView("/term");
			doTrackingTapped("Term");
			break;
		default:
			break;
		}
	}
	
	/**
	 * 性別設定の画面を表示します。
	 * @return Dialog
	 */
	private Dialog pushUserInfoDialog() {
		// Built by hand with a custom layout rather than as an AlertDialog. Each of the two image
		// buttons saves the chosen sex and closes the dialog.
		final Dialog dialog = new Dialog(this, R.style.UserInfoSettingDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dialog.setContentView(R.layout.user_info);
		
		// 男性
		final ImageView mens = (ImageView) dialog.findViewById(R.id.dialog_mens);
		mens.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// removeDialog discards the managed dialog, so the next showDialog rebuilds it and
				// highlights the new selection.
				updateUserInfoSex(UserInfo.SEX_MEN, UPDATE_SERVER_INFO);
				getAdapter().notifyDataSetChanged();
				removeDialog(DIALOG_USER_INFO);
			}
		});
		
		// 女性
		final ImageView womens = (ImageView) dialog.findViewById(R.id.dialog_womens);
		womens.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUserInfoSex(UserInfo.SEX_WOMEN, UPDATE_SERVER_INFO);
				getAdapter().notifyDataSetChanged();
				removeDialog(DIALOG_USER_INFO);
			}
		});
		
		// 選択状態を表示
		if (isMen()) {
			mens.setBackgroundResource(R.drawable.btn_dialog_mens_on);
		} else {
			womens.setBackgroundResource(R.drawable.btn_dialog_womens_on);
		}
		return dialog;
	}
	
	/**
	 * シェイクの設定画面を表示します。
	 * @return Dialog
	 */
	private Dialog pushShakeDialog() {
		final String[] text = getResources().getStringArray(R.array.settings_shake_list);
		// The current shake mode is used directly as the checked index, so the flag values must
		// line up with the order of settings_shake_list. Index 0 saves off and index 1 saves on.
		final Integer shakeMode = getShakeMode();
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
		alertDialogBuilder.setTitle(getString(R.string.settings_shake_title));
		alertDialogBuilder.setSingleChoiceItems(text, shakeMode, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				// Removed rather than dismissed, so the checked item is rebuilt from the saved
				// mode the next time.
				removeDialog(DIALOG_SHAKE);
				if (which == 0) {
					updateShakeMode(UserInfo.SHAKE_FLG_OFF);
				} else if (which == 1) {
					updateShakeMode(UserInfo.SHAKE_FLG_ON);
				}
				getAdapter().notifyDataSetChanged();
			}
		});
		return alertDialogBuilder.create();
	}
	
	/**
	 * インフォメーションダイアログの表示をします。
	 * @return Dialog
	 */
	private Dialog pushInfoDialog(){
		// The link text gets web URL auto-linking so it can be tapped below the message.
		TextView view = new TextView(this);
		view.setAutoLinkMask(Linkify.WEB_URLS);
		view.setText("http://info.example");
		view.setGravity(Gravity.CENTER);
		view.setTextSize(17);
		view.setPadding(0, 0, 0, 25);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this)
         .setTitle(getString(R.string.app_name) + "\n" + getString(R.string.app_home_name))
         .setIcon(R.drawable.ic_launcher)
         .setMessage(AubgUtil.getInfomationMsg())
         .setView(view)
         .setPositiveButton(getString(R.string.label_ok),
         new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeDialog(DIALOG_INFOMATION);
			}
		});
		return alertDialogBuilder.create();
	}
	
	/**
	 * Facebook認証情報初期化ダイアログの表示
	 * @return Dialog
	 */
	private Dialog pushFacebookDialog() {
		return new AlertDialog.Builder(SettingActivity.this)
        .setTitle(R.string.settings_facebook_initial_title)
        .setMessage(R.string.settings_facebook_initial_message)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(R.string.label_ok, 
        		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The logout task runs on the shared thread pool, and its completion comes
						// back through the FbLogoutTaskDelegate's onSuccess.
						FbLogoutTask task = new FbLogoutTask(SettingActivity.this);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				
        })
        .setNegativeButton(R.string.label_cancel, null).create();
	}
	
	/**
	 * キャッシュ削除ダイアログの表示
	 * @return DIalog
	 */
	private Dialog pushCacheDialog() {
		return new AlertDialog.Builder(SettingActivity.this)
        .setTitle(R.string.settings_cache_delete_title)
        .setMessage(R.string.settings_cache_delete_message)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(R.string.label_ok, 
        		new DialogInterface.OnClickListener() {
        			@Override
    				public void onClick(DialogInterface dialog, int which) {
        				// The confirmation closes first, then a plain thread deletes the files off
        				// the UI thread. The Handler is created here on the UI thread so both
        				// posted runnables run there.
        				dialog.dismiss();
        				final Handler handler = new Handler();
        				Thread thread = new Thread(new Runnable() {
        					@Override
        					public void run() {
        						// Posted through the Handler because showDialog must run on the UI
        						// thread. It is queued before deletion starts.
        						handler.post(new Runnable() {
        							@Override
        							public void run() {
        								showDialog(DIALOG_PROGRESS);
        							}
        						});
        						// The three image directories are cleared one after another, and
        						// the completion toast is posted only after all three calls
        						// return.
        						ImageFileUtil.deleteAll(ImageFileUtil.getItemListIDir()); // 商品
        						ImageFileUtil.deleteAll(ImageFileUtil.getFavoriteDir());  // お気に入り
        						ImageFileUtil.deleteAll(ImageFileUtil.getBannerDir());    // バナー
        						
        						handler.post(new Runnable() {
        							@Override
        							public void run() {
        								removeDialog(DIALOG_PROGRESS);
        								Toast toast = Toast.makeText(
        										getApplicationContext(),
        										R.string.settings_cache_delete_finished,
        										Toast.LENGTH_SHORT);
        								toast.show();
        							}
        						});
        					}
        				});
        				thread.start();
					}
				
        })
        .setNegativeButton(R.string.label_cancel, null).create();
	}

	/**
	 * プログレスダイアログを表示します。
	 * @param message String
	 * @return Dialog
	 */
	private Dialog pushProgressDialog(String message) {
		// Shared by cache deletion and push registration progress; only the message differs.
		ProgressDialog dialog = new ProgressDialog(SettingActivity.this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(message);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the search and back keys, so the user cannot close the
				// spinner while the work runs.
				return KeyEvent.KEYCODE_SEARCH == keyCode  // 検索キー
					|| KeyEvent.KEYCODE_BACK == keyCode;  // 戻るキー
			}
		});
		return dialog;
	}
	
	private Dialog pushPushC2dmDialog() {
		final String[] text = getResources().getStringArray(R.array.settings_push_c2dm_list);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
		alertDialogBuilder.setTitle(getString(R.string.setting_push_c2dm_title));
		// The current push mode is the checked index, and which is compared against the flags
		// below, so the flag values must equal positions in settings_push_c2dm_list.
		alertDialogBuilder.setSingleChoiceItems(text, getPushC2dmMode(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				removeDialog(DIALOG_PUSH_C2DM);
				
				// Work starts only when the choice differs from the stored mode, so picking the
				// current value just closes the dialog. Example: with the mode stored as off,
				// choosing on starts registration when connected and shows the no-connection
				// dialog otherwise.
				final Integer pushMode = getPushC2dmMode();
				if (which == UserInfo.PUSH_C2DM_FLG_OFF) {
					if (pushMode.equals(UserInfo.PUSH_C2DM_FLG_ON)) {
						if (AubgUtil.isConnected(getApplicationContext())) {
							getUnregisterProgressDialog().start();
						} else {
							showDialog(DIALOG_NO_CONNECTION);
						}
					}
				} else if (which == UserInfo.PUSH_C2DM_FLG_ON) {
					if (pushMode.equals(UserInfo.PUSH_C2DM_FLG_OFF)) {
						if (AubgUtil.isConnected(getApplicationContext())) {
							getRegisterProgressDialog().start();
						} else {
							showDialog(DIALOG_NO_CONNECTION);
						}
					}
				}
				getAdapter().notifyDataSetChanged();
			}
		});
		return alertDialogBuilder.create();
	}
	
	private Dialog pushPushC2dmAlertDialog() {
		// Shown instead of the toggle on devices below API level 8. It has only an OK button.
		return new AlertDialog.Builder(SettingActivity.this)
        .setTitle(R.string.settings_c2dm_alert_title)
        .setMessage(R.string.settings_c2dm_alert_message)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(R.string.label_ok, null).create();
	}

	/**
	 * Behavior is chosen by comparing message with string resources. Callers must pass exactly
	 * settings_push_delivery_registration_failed or settings_push_delivery_unregistration_failed
	 * to get retry buttons; any other message gives a single button that closes the activity.
	 */
	private Dialog pushRetryDialog(final Context context, final String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
			.setTitle(getString(R.string.title_network_error))
			.setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_alert);
		
		if (getString(R.string.settings_push_delivery_registration_failed).equals(message)) {
			alertDialogBuilder.setPositiveButton(
					R.string.label_retry,
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							// Retry restarts registration only when connected. Otherwise the
							// stored registration and notify IDs are cleared and the mode is set
							// to off before the no-connection dialog appears.
							if (AubgUtil.isConnected(getApplicationContext())) {
								dialog.dismiss();
								getRegisterProgressDialog().start();
							} else {
								C2DMessaging.clearRegistrationId(context);
								DeviceRegistrar.clearNotifyId(context);
								updatePushC2dmMode(UserInfo.PUSH_C2DM_FLG_OFF);
								
								getAdapter().notifyDataSetChanged();
								
								showDialog(DIALOG_NO_CONNECTION);
							}
						}
					});
			
			// Cancelling a failed registration also clears both stored IDs and sets the mode to
			// off, so the list shows push as off.
			alertDialogBuilder.setNegativeButton(
					R.string.label_cancel,
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							C2DMessaging.clearRegistrationId(context);
							DeviceRegistrar.clearNotifyId(context);
							updatePushC2dmMode(UserInfo.PUSH_C2DM_FLG_OFF);
							
							getAdapter().notifyDataSetChanged();
							dialog.dismiss();
						}
					});
		} else if (getString(R.string.settings_push_delivery_unregistration_failed).equals(message)) {
			alertDialogBuilder.setPositiveButton(
					R.string.label_retry,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (AubgUtil.isConnected(getApplicationContext())) {
								dialog.dismiss();
								getUnregisterProgressDialog().start();
							} else {
								showDialog(DIALOG_NO_CONNECTION);
							}
						}
					});
			// Cancelling a failed unregistration puts the mode back to on, because unregistration
			// did not succeed.
			alertDialogBuilder.setNegativeButton(
					R.string.label_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updatePushC2dmMode(UserInfo.PUSH_C2DM_FLG_ON);
							getAdapter().notifyDataSetChanged();
							dialog.dismiss();
						}
					});
		} else {
			alertDialogBuilder.setPositiveButton(
					"閉じる",
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
		}
		return alertDialogBuilder.create();
	}

	/**
	 * Returns an unstarted thread that the caller must start. The Handler is bound to the calling
	 * thread, so this must be called from the UI thread for the progress dialog to appear there.
	 */
	private Thread getRegisterProgressDialog() {
		final Handler handler = new Handler();
		return new Thread(new Runnable() {
			@Override public void run() {
				handler.post(new Runnable() {
					@Override public void run() {
						showDialog(DIALOG_REGISTRATION_PROGRESS);
					}
				});
				// The receiver is registered before the request begins, so the success broadcast
				// from saveRegistrationIdInBackground has a listener. The saved result code is
				// cleared so an older value is not logged for this attempt.
				registerReceiver(mUpdateUIReceiver, new IntentFilter(DeviceRegistrar.DEVICE_REGISTRATION_FINISHED_INTENT));
				getSharedPreferences().edit().remove("resultCode").commit();
				
				// When an ID arrives, the save step follows. On failure the receiver is released
				// and the retry dialog is shown.
				Pusher.getRegistrationIdInBackground(GCMUtil.senderID(), new GetRegistrationIdCallback() {
					@Override
					public void onSuccess(String registrationId) {
						saveRegistrationIdInBackground(registrationId);
					}

					@Override
					public void onFailure(String message) {
						showRegistrationRetry();
					}});
			}
		});
	}
	
	/**
	 * A successful save is reported as a broadcast carrying RESULT_SUCCESS, which
	 * mUpdateUIReceiver turns into the on state. A failure is moved to the UI thread before the
	 * retry dialog is shown.
	 */
	private void saveRegistrationIdInBackground(String registrationId) {
		Pusher.registerRegistrationIdInBackground(registrationId, new SaveRegistrationIdCallback() {
			@Override
			public void onSuccess(boolean result) {
				Intent registrationFinishedIntent = new Intent(DeviceRegistrar.DEVICE_REGISTRATION_FINISHED_INTENT);
				registrationFinishedIntent.putExtra(DeviceRegistrar.STATUS_RESULT_CODE, DeviceRegistrar.RESULT_SUCCESS);
				getApplicationContext().sendBroadcast(registrationFinishedIntent);
			}

			@Override
			public void onFailure(PusherException e) {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						showRegistrationRetry();
					}
				});
			}
		});
	}

	/** A failed registration lets go of the receiver and offers to try again. */
	private void showRegistrationRetry() {
		// Expects the receiver registered by getRegisterProgressDialog to still be registered,
		// since unregisterReceiver throws IllegalArgumentException otherwise.
		unregisterReceiver(mUpdateUIReceiver);
		removeDialog(DIALOG_REGISTRATION_PROGRESS);
		showDialog(DIALOG_REGISTRATION_RETRY);
	}

	/**
	 * Like the registration thread, this returns an unstarted thread whose Handler belongs to the
	 * caller's thread. It reuses DIALOG_REGISTRATION_PROGRESS as its spinner.
	 */
	protected Thread getUnregisterProgressDialog() {
		final Handler handler = new Handler();
		return new Thread(new Runnable() {
			@Override public void run() {
				handler.post(new Runnable() {
					@Override public void run() {
						showDialog(DIALOG_REGISTRATION_PROGRESS);
					}
				});
				Pusher.unregisterRegistrationIdInBackground(new SaveRegistrationIdCallback() {
					@Override
					public void onSuccess(boolean result) {
						LogUtil.v("PusherSDK", "scucceess");
						// The mode is saved as off before the UI runnable is posted, so the
						// refreshed list reads the new value.
						updatePushC2dmMode(UserInfo.PUSH_C2DM_FLG_OFF);
						handler.post(getUnregisterSuccessRunnable());
					}

					@Override
					public void onFailure(PusherException error) {
						LogUtil.v("PusherSDK", "error:" + error);
						// On failure the spinner is replaced by the unregistration retry dialog,
						// which runs on the Handler's thread.
						handler.post(getUnregisterFailedRunnable(error.toString()));
					}
				});
			}

			private Runnable getUnregisterSuccessRunnable() {
				return new Runnable() {@Override public void run() {
						getAdapter().notifyDataSetChanged();
						removeDialog(DIALOG_REGISTRATION_PROGRESS);
						
						Toast toast = Toast.makeText(
								getApplicationContext(), 
								R.string.settings_push_delivery_unregistration_finished, 
								Toast.LENGTH_SHORT);
						toast.show();
					}
				};
			}
			
			private Runnable getUnregisterFailedRunnable(final String result) {
				return new Runnable() {@Override public void run() {
						removeDialog(DIALOG_REGISTRATION_PROGRESS);
						showDialog(DIALOG_UNREGISTRATION_RETRY);
					}
				};
			}
		});
	}
	
	
	/**
	 * ダイアログを作成します。
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The int id is boxed for each equals call against the Integer constants, and ids not
		// listed fall through to the base class. DIALOG_PROGRESS and DIALOG_REGISTRATION_PROGRESS
		// both use pushProgressDialog with different messages.
		return DIALOG_USER_INFO.equals(id) ? pushUserInfoDialog()
				: DIALOG_SHAKE.equals(id) ? pushShakeDialog()
				: DIALOG_INFOMATION.equals(id) ? pushInfoDialog()
				: DIALOG_FACEBOOK.equals(id) ? pushFacebookDialog()
				: DIALOG_CACHE.equals(id) ? pushCacheDialog()
				: DIALOG_PROGRESS.equals(id) ? pushProgressDialog(getString(R.string.settings_cache_delete_progress))
				: DIALOG_PUSH_C2DM.equals(id) ? pushPushC2dmDialog()
				: DIALOG_PUSH_C2DM_ALERT.equals(id) ? pushPushC2dmAlertDialog()
				: DIALOG_REGISTRATION_PROGRESS.equals(id) ? pushProgressDialog(getString(R.string.settings_push_registrationg_progress))
				: DIALOG_REGISTRATION_RETRY.equals(id) ? pushRetryDialog(this, getString(R.string.settings_push_delivery_registration_failed))
				: DIALOG_UNREGISTRATION_RETRY.equals(id) ? pushRetryDialog(this, getString(R.string.settings_push_delivery_unregistration_failed))
				: DIALOG_NO_CONNECTION.equals(id) ? pushNoConnectionDialog(this)
				: super.onCreateDialog(id);
	}
	
	/**
	 * 処理成功時の処理
	 */
	@Override
	public void onSuccess(FbLogoutTask task) {
		// Called back by FbLogoutTask when logout completes. Only a toast follows, because no list
		// row shows a Facebook value.
		Toast toast = Toast.makeText(
				getApplicationContext(), R.string.settings_facebook_initial_finished, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Only informs the user. OK just dismisses it and leaves the stored push mode unchanged.
	 */
	private Dialog pushNoConnectionDialog(final Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
			.setTitle(getString(R.string.title_network_error))
			.setMessage(R.string.msg_not_connected)
			.setIcon(android.R.drawable.ic_dialog_alert);
		
		alertDialogBuilder.setPositiveButton(R.string.label_ok,
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		return alertDialogBuilder.create();
	}
	
	/**
	 * 設定一覧Adapter
	 */
	protected class SettingAdapter extends BaseAdapter {
		
		/**
		 * Built from the header positions. contains works on this Integer list because the int
		 * position is boxed.
		 */
		private List<Integer> mNotClickAbleList = Arrays.asList(CELL_NOT_ENABLED_INDEX);
		
		public SettingAdapter() {
		}
		
		/**
		 * One row per entry in CELLS, with each row's position used as its id.
		 */
		public int getCount() {
			return CELLS.length;
		}

		public String getItem(int position) {
			return CELLS[position];
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * The disabled positions are the headers, so taps on them are not delivered to
		 * onItemClick.
		 */
		public boolean isEnabled(int position) {
			return !mNotClickAbleList.contains(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Header positions get the section layout with a title only; all other rows get the
			// title-and-value layout.
			if (position == 0 || position == 6) {
				view = getLayoutInflater().inflate(R.layout.setting_section_row, null);
				TextView textView = (TextView) view.findViewById(R.id.setting_section_text);
				textView.setText(getItem(position));
			} else {
				view = getLayoutInflater().inflate(R.layout.setting_row, null);
				TextView textView = (TextView) view.findViewById(R.id.setting_menu_title);
				textView.setText(getItem(position));
				
				// A null value leaves the value text view as the layout defines it. Only rows 1, 2
				// and 5 can produce a value.
				String value = getCurrentValue(position);
				if (value != null) {
					TextView valueTextView = (TextView) view.findViewById(R.id.setting_menu_value);
					valueTextView.setText(value);
					valueTextView.setVisibility(View.VISIBLE);
				}
			}			
			return view;
		}
		
		/**
		 * Maps a row to its current setting label. For example, position 5 with the push mode
		 * equal to PUSH_C2DM_FLG_ON yields the on string, while an unmatched flag or any other row
		 * returns null.
		 */
		private String getCurrentValue(int position) {
			String value = null;
			
			switch(position) {
			case 1:
				final Integer sex = getUserInfoSex();
				if (sex == UserInfo.SEX_MEN) {
					value = getString(R.string.mens);
				} else if (sex == UserInfo.SEX_WOMEN) {
					value = getString(R.string.womens);
				}
				break;
			case 2:
				final Integer shake = getShakeMode();
				if (UserInfo.SHAKE_FLG_ON == shake) {
					value = getString(R.string.on);
				} else if (UserInfo.SHAKE_FLG_OFF == shake) {
					value = getString(R.string.off);
				}
				break;
			case 5:
				if (UserInfo.PUSH_C2DM_FLG_ON == getPushC2dmMode()) {
					value = getString(R.string.on);
				} else if (UserInfo.PUSH_C2DM_FLG_OFF == getPushC2dmMode()) {
					value = getString(R.string.off);
				}
				break;
			}
			return value;
		}
	}
}
