/*
 * Home screen. Tapping the start text opens the interstitial ad screen with Key_Press=Home_Press,
 * back opens the exit ad screen instead of leaving, and an ACTION_CLOSE broadcast finishes it. The
 * receiver is registered in onCreate and unregistered in onDestroy, so the two must stay paired.
 * The nested AdData carries one ad's fields plus two static lists shared by the ad screens.
 */
package lantenex.finger.weightscnner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import java.util.ArrayList;

public class TapToStartActivity_pos extends Activity {
	
	/**
	 * Lets another screen end home by broadcasting ACTION_CLOSE; the exit screen's yes button does
	 * this, as the tests check.
	 */
	BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tap_to_start_pos);
		
		findViewById(R.id.txt_tap_to_start).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TapToStartActivity_pos.this, AdViewInterstitialActivity_pos.class);
				// With Home_Press, back on the interstitial returns here with
				// FLAG_ACTIVITY_CLEAR_TOP; with other values it just finishes.
				intent.putExtra("Key_Press", "Home_Press");
				startActivity(intent);
			}
		});
		
		registerReceiver(closeReceiver, new IntentFilter("ACTION_CLOSE"));
	}
	
	@Override
	public void onBackPressed() {
		// Back never finishes home directly; the exit screen decides, and closes home through
		// ACTION_CLOSE.
		startActivity(new Intent(this, AdViewExitActivity_pos.class));
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}
	
	public static class AdData {
		
		/**
		 * These lists are static, so they outlive every activity; the tests empty both before each
		 * run.
		 */
		private static ArrayList<AdData> arrAdDataExit = new ArrayList<AdData>();
		private static ArrayList<AdData> arrAdDataInterstitial = new ArrayList<AdData>();
		
		String app_name, package_name, app_icon;
		
		public static ArrayList<AdData> getArrAdDataExit() {
			return arrAdDataExit;
		}
		
		public static void setArrAdDataExit(ArrayList<AdData> arrAdDataExit) {
			AdData.arrAdDataExit = arrAdDataExit;
		}
		
		public static ArrayList<AdData> getArrAdDataInterstitial() {
			return arrAdDataInterstitial;
		}
		
		public static void setArrAdDataInterstitial(ArrayList<AdData> arrAdDataInterstitial) {
			AdData.arrAdDataInterstitial = arrAdDataInterstitial;
		}
		
		public String getApp_name() {
			return app_name;
		}
		
		public void setApp_name(String app_name) {
			this.app_name = app_name;
		}
		
		public String getPackage_name() {
			return package_name;
		}
		
		public void setPackage_name(String package_name) {
			this.package_name = package_name;
		}
		
		public String getApp_icon() {
			return app_icon;
		}
		
		public void setApp_icon(String app_icon) {
			this.app_icon = app_icon;
		}
	}
	
}
