/*
 * Runs the help screen: four rows open the FAQ, feedback and about screens or a device reset
 * confirmation, and the top-left image opens a navigation popup menu. A shared connection flag in
 * ExitApplication decides what the reset button and the menu's setting item do. That flag is
 * cleared when a reset is sent or a disconnect broadcast arrives. A local broadcast receiver,
 * registered in onCreate and removed in onDestroy, turns disconnect and reset-result broadcasts
 * into dialogs. Paths that leave through the disconnected dialogs or the menu finish this
 * activity, while the three plain rows leave it on the back stack.
 */
package com.alravia;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.renvoro.util.BLEUtil;
import com.alravia.helper.MyDialog;
import com.alravia.view.ExitApplication;

/**
 * One listener serves the image and all four rows, and onClick tells them apart by view id.
 */
public class MJHelpViewActivity extends Activity implements OnClickListener{

	private LinearLayout faqLinearLayout = null;
	private LinearLayout feedbackLinearLayout = null;
	private LinearLayout aboutLinearLayout = null;
	private LinearLayout restLinearLayout = null;
	private ImageView openright;
	/**
	 * Used only by the reset confirmation's sure button, to send the reset.
	 */
	private BLEUtil mBLEUtil = null;
	/**
	 * rDialog is a field because the nested buttons of both follow-up dialogs must dismiss it
	 * along with their own dialog.
	 */
	private Dialog rDialog, hDialog;
	/**
	 * Replaced on every showPopupWindow call and null until the menu is first shown; only the
	 * menu's items read it.
	 */
	private PopupWindow mpopupWindow;
	@Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.mjhelperview);
	  ExitApplication.getInstance().addActivity(this);
	  helpInit();
	  mBLEUtil = BLEUtil.getInstance(this);
	  // The receiver field's initializer has already run before onCreate, so the null check inside
	  // passes and any earlier registration of this receiver is removed before it is added.
	  unRegisterReciver();
	  registerReciver();
	 }
	
	private void helpInit(){
		
		openright = (ImageView) findViewById( R.id.help_left);
		openright.setOnClickListener(this);
		
		faqLinearLayout = (LinearLayout) findViewById(R.id.faq_textview);
		feedbackLinearLayout = (LinearLayout) findViewById(R.id.feedback_textview);
		aboutLinearLayout = (LinearLayout) findViewById(R.id.about_textview);
		restLinearLayout = (LinearLayout) findViewById(R.id.rest_textview);
		
		restLinearLayout.setOnClickListener(this);
		faqLinearLayout.setOnClickListener(this);
		feedbackLinearLayout.setOnClickListener(this);
		aboutLinearLayout.setOnClickListener(this);
	}
	
	/**
	 * Unlike startActivityHelp, this overload does not finish the help screen, so back returns
	 * here.
	 */
	private void startActivity(Class<?> tag){
		Intent intent = new Intent(this, tag);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help_left:
			// Anchors the menu to the tapped image.
			showPopupWindow(v);  			
			break;
		case R.id.faq_textview:                                           //FAQ页面按钮
			startActivity(MJFAQViewActivity.class);
			break;
		case R.id.feedback_textview:                                         //意见反馈页面按钮
			startActivity(MJFeedbackViewActivity.class);
			break;
		case R.id.about_textview:                                         //关于页面按钮
			startActivity(MJAboutViewActivity.class);
			break;
		case R.id.rest_textview:
			// Each tap builds a fresh confirmation dialog and overwrites rDialog, so the inner
			// listeners, which read the field when pressed, dismiss the latest one.
			final View viewHelper = View.inflate(this,R.layout.mjhelper_resttimer, null);
			final Button cancel = (Button) viewHelper.findViewById(R.id.cancel_btn_1);
			final Button sure = (Button) viewHelper.findViewById(R.id.sure_btn_1);
			rDialog = new  MyDialog(this, 0, 0, viewHelper, R.style.dialog);
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					rDialog.dismiss();
				}
			});
			sure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Only a connected device gets the reset request; otherwise the same
					// disconnected notice is shown without sending anything.
					if(ExitApplication.getInstance().getConnected()){
						mBLEUtil.resetDevice();
						// The flag is cleared right after the request rather than on a broadcast,
						// so the menu's setting item goes to the device screen from now on.
						ExitApplication.getInstance().setConnected(false);
						final View view = View.inflate(MJHelpViewActivity.this, R.layout.mjtimepick_disconnected, null);
	        			final Button sure = (Button) view.findViewById(R.id.sure_btn_1);
	        			// Local and final so its own button can dismiss it.
	        			final Dialog sDialog = new  MyDialog(MJHelpViewActivity.this, 0, 0, view, R.style.dialog);
	        			sure.setOnClickListener(new OnClickListener() {
	        				@Override
	        				public void onClick(View arg0) {
	        					// Both dialogs are closed before finish so neither stays attached
	        					// to the finishing activity's window.
	        					sDialog.dismiss();
	        					rDialog.dismiss();
	        					Intent intent = new Intent(MJHelpViewActivity.this, MJDeviceViewActivity.class);
								startActivity(intent);
								finish();
	        				}
	        			});
	        			sDialog.setContentView(view);
	        			sDialog.show();
					}else {
						View view = View.inflate(MJHelpViewActivity.this, R.layout.mjtimepick_disconnected, null);
	        			Button sure = (Button) view.findViewById(R.id.sure_btn_1);
	        			// Kept in a field, unlike the connected branch's dialog; its button closes it
	        			// and the reset dialog before leaving.
	        			hDialog = new  MyDialog(MJHelpViewActivity.this, 0, 0, view, R.style.dialog);
	        			sure.setOnClickListener(new OnClickListener() {
	        				@Override
	        				public void onClick(View arg0) {
	        					hDialog.dismiss();
	        					rDialog.dismiss();
	        					Intent intent = new Intent(MJHelpViewActivity.this, MJDeviceViewActivity.class);
								startActivity(intent);
								finish();
	        				}
	        			});
	        			hDialog.setContentView(view);
	        			hDialog.show();
					}
				}
			});
			rDialog.setContentView(viewHelper);
			rDialog.show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 注册广播接收者
	 */
	private void registerReciver(){
		 // Only these three actions reach the receiver; its if-chain handles each and nothing
		 // else.
		 final IntentFilter intentFilter = new IntentFilter();
		 intentFilter.addAction("com.savvy.lock.service.ACTION_GATT_DISCONNECTED");
		 intentFilter.addAction("com.savvy.lock.service.ACTION_ELECTRIC_RESET_SUCCESS");
		 intentFilter.addAction("com.savvy.lock.service.ACTION_ELECTRIC_RESET_FAILED");
		 LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothStateChange, intentFilter);

	}
	/**
	 * 取消广播接收者
	 */
	private void unRegisterReciver(){
		 if(bluetoothStateChange != null){
		  LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothStateChange);
		 }
	}
	
	/**
	 * 自定义一个广播接收者
	 */
	private BroadcastReceiver bluetoothStateChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(action.equals("com.savvy.lock.service.ACTION_GATT_DISCONNECTED")){
				// Keeps the shared flag in step with the lost link before telling the user.
				ExitApplication.getInstance().setConnected(false);
				final View viewdisconnected = View.inflate(MJHelpViewActivity.this, R.layout.mjtimepick_disconnected, null);
        		final Button sure = (Button) viewdisconnected.findViewById(R.id.sure_btn_1);
        		final Dialog dDialog = new  MyDialog(MJHelpViewActivity.this, 0, 0, viewdisconnected, R.style.dialog);
				sure.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dDialog.dismiss();
						// As with the reset path, acknowledging the disconnect leaves for the
						// device screen and finishes this one.
						Intent intent = new Intent(MJHelpViewActivity.this, MJDeviceViewActivity.class);
						startActivity(intent);
						finish();
					}
				});
				dDialog.setContentView(viewdisconnected);
				dDialog.show();
			}else if(action.equals("com.savvy.lock.service.ACTION_ELECTRIC_RESET_SUCCESS")){
				// The success and failure dialogs only dismiss themselves, so the user stays on
				// the help screen.
				final View viewSuccess = View.inflate(MJHelpViewActivity.this, R.layout.mjhelper_rest_success, null);
        		Button sure = (Button) viewSuccess.findViewById(R.id.sure_btn_1);
        		final Dialog tDialog = new  MyDialog(MJHelpViewActivity.this, 0, 0, viewSuccess, R.style.dialog);
        		sure.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						
						tDialog.dismiss();
					}
				});
        		tDialog.setContentView(viewSuccess);
				tDialog.show();
			}else if (action.equals("com.savvy.lock.service.ACTION_ELECTRIC_RESET_FAILED")) {
				View viewfailed = View.inflate(MJHelpViewActivity.this, R.layout.mjhelper_failed, null);
        		Button sure = (Button) viewfailed.findViewById(R.id.sure_btn_1);
        		final Dialog tDialog = new  MyDialog(MJHelpViewActivity.this, 0, 0, viewfailed, R.style.dialog);
        		sure.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						tDialog.dismiss();
					}
				});
				tDialog.setContentView(viewfailed);
				tDialog.show();
			}
		}
	 };
	
	
	@Override
	 protected void onDestroy()
	 {
	  // Removed before super.onDestroy so no broadcast can build a dialog for a destroyed
	  // activity.
	  unRegisterReciver();
	  super.onDestroy();
	 }
	
	private void startActivityHelp(Class<?> tag)
     {
		 // Only the menu's items call this, so the menu is closed before this screen finishes.
		 mpopupWindow.dismiss();
		 Intent intent = new Intent(this, tag);
		 startActivity(intent);
		 finish();
     }
	
	/**
	 * popueWindow菜单
	 */
	public void showPopupWindow(View v) {

		// 一个自定义的布局，作为显示的内容

		View contentView = LayoutInflater.from(this).inflate(
				R.layout.pop_window, null);
		// 设置按钮的点击事件
		LinearLayout video = (LinearLayout) contentView.findViewById(R.id.open_video);
		// All six menu items go through startActivityHelp, which closes the popup, starts the
		// target and finishes this screen.
		video.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivityHelp(MJVideoViewActivity.class);
			}
		});

		LinearLayout adddevice = (LinearLayout) contentView.findViewById(R.id.open_add_device);
		adddevice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivityHelp(MJDeviceViewActivity.class);
			}
		});
		LinearLayout setting = (LinearLayout) contentView.findViewById(R.id.open_setting);
		setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reads the flag at tap time, so a disconnect or reset since the menu opened sends
				// the user to the device screen instead of the timer manager.
				if(ExitApplication.getInstance().getConnected()){
					startActivityHelp(MJTimerManagerViewActivity.class);
				} else {
					startActivityHelp(MJDeviceViewActivity.class);
				}
			}
		});

		LinearLayout help = (LinearLayout) contentView.findViewById(R.id.open_help);
		help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// This opens a new help screen and finishes the current one, closing the popup
				// first.
				startActivityHelp(MJHelpViewActivity.class);
			}
		});
		
		LinearLayout shop = (LinearLayout) contentView.findViewById(R.id.open_shopping);
		shop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivityHelp(MJShoppingViewActivity.class);
			}
		});
		
		LinearLayout home = (LinearLayout) contentView.findViewById(R.id.open_home);
		home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivityHelp(MainActivity.class);
			}
		});

		// 声明一个弹出框
		mpopupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

		// The constructor's last argument true makes the popup focusable, which lets it take key
		// events such as back while it is shown.
		mpopupWindow.setTouchable(true);

		mpopupWindow.setTouchInterceptor(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
				return false;
			}
		});

		/**
		 * 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键 都无法dismiss弹框
		 */
		mpopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// 设置好参数之后再show

		backgroundAlpha(0.6f);
		// The window was dimmed to 0.6 just above, and this listener restores it to 1 on any kind
		// of dismissal, whether by outside touch, back, or startActivityHelp.
		mpopupWindow.setOnDismissListener(new PopupDismissListener());

		// Positions the popup just below the anchor view passed in.
		mpopupWindow.showAsDropDown(v);

	}
	
	/**
	 * 给一个PopupWindow关闭事件的监听类
	 */
	class PopupDismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {

			// Undoes the 0.6 dimming applied when the menu was shown.
			backgroundAlpha(1f);

		}

	}

	/**
	 * 设置屏幕透明度
	 */
	private void backgroundAlpha(float bgAlpha) {

		// The alpha applies to this activity's whole window, and the change only takes effect once
		// the params are written back with setAttributes; 0.6 leaves it at sixty percent opacity.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}	
	
}
