/*
 * Shows a web storefront inside an embedded WebView, with a drop-down navigation menu anchored to
 * the side-slip image. onCreate registers the activity with the ExitApplication singleton, wires
 * the image click to showPopupWindowShop and loads the page. MyWebViewClient shows a progress
 * dialog from page start to page finish and keeps navigation inside the WebView. While the menu is
 * open the window is dimmed to 0.6 alpha, and PopupDismissListener restores it; every menu item
 * goes through startActivityShop, which closes the menu, launches the target screen and finishes
 * this one.
 */
package com.alravia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.alravia.view.ExitApplication;

public class MJShoppingViewActivity extends Activity implements
		OnClickListener {
	private ImageView openSideslip;
	private WebView webView = null;
	/**
	 * Null means no page load is in progress; onPageStarted creates a dialog only in that state,
	 * and onPageFinished clears it again.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * A new popup is built on every tap of the side-slip image, so startActivityShop always
	 * dismisses the one that belongs to the tapped item.
	 */
	private PopupWindow mpopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mjshoppingview);
		
		// The same singleton also holds the connection flag that the settings item reads further
		// down.
		ExitApplication.getInstance().addActivity(this);
		
		openSideslip = (ImageView) findViewById(R.id.shopp_left);
		openSideslip.setOnClickListener(this);
		showWebSite();

	}

	private void showWebSite(){
		webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl("http://www.storefront.example");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new MyWebViewClient());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.shopp_left:
			showPopupWindowShop(view);
			break;
		default:
			break;
		}
	}
	/**开始跳转界面     */
	private void startActivityShop(Class<?> tag) {
		// Only the menu's items call this, so the menu is closed before this screen finishes.
		mpopupWindow.dismiss();
		Intent intent = new Intent(this,tag);
		startActivity(intent);
		finish();
	}
	
	private void showPopupWindowShop(View view) {
		// 弹出选择详细信息
		View contentView = LayoutInflater.from(MJShoppingViewActivity.this)
				.inflate(R.layout.pop_window, null);
		/* 打开视频 */
		LinearLayout video = (LinearLayout) contentView
				.findViewById(R.id.open_video);
		video.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityShop(MJVideoViewActivity.class); //开始跳转界面
			}
		});
		
		/* 打开添加设备 */
		LinearLayout adddevice = (LinearLayout) contentView
				.findViewById(R.id.open_add_device);
		adddevice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityShop(MJDeviceViewActivity.class); //开始跳转界面
						}
			});
		
		/* 打开设置 */
		LinearLayout setting = (LinearLayout) contentView
				.findViewById(R.id.open_setting);
		setting.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Settings opens the timer manager only while ExitApplication reports a
						// connection; otherwise the user is sent to the device screen first.
						if (ExitApplication.getInstance().getConnected()) {
							startActivityShop(MJTimerManagerViewActivity.class); //开始跳转界面
														} else {
							startActivityShop(MJDeviceViewActivity.class); //开始跳转界面
								}
							}
						});
		
		/* 打开Help */
		LinearLayout help = (LinearLayout) contentView
				.findViewById(R.id.open_help);
		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityShop(MJHelpViewActivity.class); //开始跳转界面
						}
					});
		
		/* 打开购物 */
		LinearLayout shop = (LinearLayout) contentView
				.findViewById(R.id.open_shopping);
		shop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Choosing shopping from this screen starts a fresh instance of the same activity
				// and finishes this one, which reloads the page.
				startActivityShop(MJShoppingViewActivity.class); //开始跳转界面
							}
						});
		
		/* 打开主页 */
		LinearLayout home = (LinearLayout) contentView
				.findViewById(R.id.open_home);
		home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityShop(MainActivity.class); //开始跳转界面
							}
		});
		
		// 创建一个PopuWidow对象
		mpopupWindow = new PopupWindow(contentView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mpopupWindow.setTouchable(true);

		mpopupWindow.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false passes each touch on to the popup, so an outside tap can still
				// dismiss it.
				return false;
				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
			}
		});

		// A non-null background, even a transparent one, is what lets PopupWindow dismiss itself
		// on outside touches and Back.
		mpopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// The whole activity window stays dimmed to 60% until the dismiss listener sets alpha back
		// to 1.
		backgroundAlpha(0.6f);//设置屏幕透明度
		//添加popupWindow关闭事件
		mpopupWindow.setOnDismissListener(new PopupDismissListener( ));
		//设置位置
		mpopupWindow.showAsDropDown(view);
	}
	
	/**添加黑色半透明背景*/
	private void backgroundAlpha(float bgAlpha )
	{
	// Window attributes only take effect once they are passed back through setAttributes, so the
	// alpha is written and then reapplied.
	WindowManager.LayoutParams lp = getWindow().getAttributes();
	lp.alpha = bgAlpha; 
	getWindow().setAttributes(lp);
	}

	class PopupDismissListener implements OnDismissListener{
		@Override
		public void onDismiss() {
			backgroundAlpha(1f);
		}
		
	}

	private class MyWebViewClient extends WebViewClient {
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// If a redirect starts another page before the first one finishes, the null check
			// keeps a single dialog. The WebView stays disabled until onPageFinished.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(MJShoppingViewActivity.this);  
				progressDialog.setMessage("Data loading, please later...");  
				progressDialog.show(); 
				webView.setEnabled(false);
			}
			super.onPageStarted(view, url, favicon);
		}

		public void onPageFinished(WebView view, String url) {
			// The dialog may have been cancelled with Back; it is reset and the page enabled anyway.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				webView.setEnabled(true);
			}
		}

		/*
		 * 打开网页时不调用系统浏览器， 而是在本WebView中显示
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads the link in this WebView instead of handing it to an external browser.
			view.loadUrl(url);
			return false;
		}

	}
}
