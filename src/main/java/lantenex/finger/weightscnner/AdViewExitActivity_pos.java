/*
 * Shows an exit confirmation screen with a grid of promoted apps under Yes and No buttons. The ad
 * list lives in a static store on TapToStartActivity_pos.AdData. onCreate shows it at once when
 * the store already has entries. Otherwise AdDataExitFetch downloads the list on a background
 * thread, writes it back to the store and then calls showAd on the UI thread. Tapping an ad starts
 * an UpdateCounter task that reports the click to the server, and then opens the app's store page.
 */
package lantenex.finger.weightscnner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lantenex.finger.weightscnner.ItemClickSupport_pos.OnItemClickListener;
import lantenex.finger.weightscnner.TapToStartActivity_pos.AdData;

public class AdViewExitActivity_pos extends Activity implements OnClickListener{
	
	/**
	 * Base url of the ad server
	 */
	public static final String HOST_URL = System.getProperty("adservice.url", "http://adservice.example/prank_adservice/");
	
	Button btnYes,btnNo;
	
	TextView txt_privacyPolicy;
	RecyclerView ad_exit_recycle_view;
	private Context mContext;
	ArrayList<AdData> arrAdData = new ArrayList<AdData>();
	ListView listView;
	/**
	 * Set from the response's success field on the background thread. Only the value 1 makes
	 * getAdDataExit read the data array.
	 */
	int success=0;
	
	TextView txt_nav;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before the setContentView call, because window features can no longer be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adview_layout_exit_pos);
		// Assigned before the private setContentView runs, because its listeners, the adapter and
		// both server calls use mContext.
		mContext = this;
		setContentView();
	}
	
	
	private void setContentView(){
		txt_nav=findViewById(R.id.txt_nav);
		
		txt_privacyPolicy=findViewById(R.id.txt_exit_privacy);
		txt_privacyPolicy.setTextColor(Color.WHITE);
		txt_privacyPolicy.setText(Html.fromHtml(Prank_Const_pos.PRIVACY_POLICY));
		txt_privacyPolicy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(mContext,Privacy_Policy_activity_pos.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
			}
		});
		
		btnYes=findViewById(R.id.btnyes);
		btnNo=findViewById(R.id.btnno);
		
		btnYes.setOnClickListener(this);
		btnNo.setOnClickListener(this);
		
		
		arrAdData = TapToStartActivity_pos.AdData.getArrAdDataExit();
		
		// Cached entries skip the network. An empty store starts a fetch, and its onPostExecute
		// calls showAd when the download ends, whether it succeeded or not.
		if(arrAdData.size() > 0){
			showAd();
		}else{
			//Fetch AdData from server
			new AdDataExitFetch().execute();
		}		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnyes:
		
			// Sent before finish so that any receiver listening for ACTION_CLOSE can react. No
			// skips this and only leaves this screen.
			sendBroadcast(new Intent("ACTION_CLOSE"));
			finish();
			
			break;

		case R.id.btnno:
			finish();
			break;
		}
	}


	@Override
	public void onBackPressed() {
		// Back is ignored; the user has to answer with Yes or No
	}
	

	private void callWhenAdNotVisible(){

	}
	
	
	private void showAd() {
		
		// Reads the store again instead of relying on the field, because a fetch writes its result
		// to the store.
		arrAdData = TapToStartActivity_pos.AdData.getArrAdDataExit();
		
		if (arrAdData.size() > 0) {
			
			ad_exit_recycle_view=findViewById(R.id.ad_exit_recycle_view);
			ad_exit_recycle_view.setHasFixedSize(true);
			// setLayoutFrozen stops the view from scrolling or laying out again, so the grid stays
			// as it was first drawn.
			ad_exit_recycle_view.setLayoutFrozen(true);
			
			// Three columns are filled row by row: 7 ads give rows of 3, 3 and 1.
			GridLayoutManager llm=new GridLayoutManager(this, 3);
			llm.setOrientation(LinearLayoutManager.VERTICAL);
			ad_exit_recycle_view.setLayoutManager(llm);
			
			AdViewAdapter adViewAdapter=new AdViewAdapter(mContext, arrAdData);
			ad_exit_recycle_view.setAdapter(adViewAdapter);
			
			ItemClickSupport_pos.addTo(ad_exit_recycle_view).setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClicked(RecyclerView recyclerView, int position, View v) {
					// position indexes arrAdData, the same list the adapter draws, so each tapped
					// cell maps to its own package.
					gotoAppStore(arrAdData.get(position).getApp_name(),arrAdData.get(position).getPackage_name());
				}
			});
			
		}else{
			callWhenAdNotVisible();
		}
	}	
	
	
	private void updateCounter(String clickedpackagename) {
		// Runs only on UpdateCounter's background thread. Posts this app's package, the clicked
		// package and adtype 2 as a form. The interstitial screen sends 3 to the same script. The
		// reply is only logged, and network errors are dropped, so a lost count never reaches the
		// user.
		String adurl = HOST_URL + "updatecount.php";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(adurl);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("frompackagename", mContext.getPackageName()));
			nameValuePairs.add(new BasicNameValuePair("clickedpackagename", clickedpackagename));
			nameValuePairs.add(new BasicNameValuePair("adtype", "2"));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			Log.i("Response : ", "" + result);
			
		} catch (ClientProtocolException e) {
			
		} catch (IOException e) {
			
		}
	}
	
	private void gotoAppStore(String appname,String packagename){
		
		// Started first and not awaited, so the click is reported in the background while the
		// store opens.
		new UpdateCounter().execute(packagename);
		
		try {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + packagename)));
		} catch (ActivityNotFoundException anfe) {
			// Reached when no app handles market: links, so the same package page opens as a web
			// address instead.
			mContext.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ packagename)));
		}
	}	
	
	
	private void getAdDataExit() {
		// Called from AdDataExitFetch.doInBackground, so the blocking request stays off the UI
		// thread. When success is 1, each element of data becomes an AdData appended to arrAdData,
		// and the store is written after every append. A network or JSON error ends the method
		// silently and keeps the entries added so far. For example, with three elements where the
		// second lacks package_name, only the first is kept.
		String adurl = HOST_URL+"getadexit.php";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(adurl);

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

			nameValuePairs.add(new BasicNameValuePair("packagename", mContext.getPackageName()));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			String result = EntityUtils.toString(response.getEntity());
			Log.i("Response : ", "" + result);

			JSONObject jsonObject = new JSONObject(result);
			success = jsonObject.getInt("success");

			// Any other value leaves the list untouched, so showAd finds it empty and builds no
			// grid.
			if (success == 1) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject2 = jsonArray.getJSONObject(i);

					String app_name = jsonObject2.getString("app_name");
					// Not used, but a missing field still aborts parsing
					jsonObject2.getString("app_desc");
					String package_name = jsonObject2
							.getString("package_name");
					String app_icon = jsonObject2.getString("app_icon");

					AdData adData = new AdData();
					adData.setApp_name(app_name);
					adData.setPackage_name(package_name);
					adData.setApp_icon(app_icon);
					arrAdData.add(adData);
					TapToStartActivity_pos.AdData.setArrAdDataExit(arrAdData);
				}
			}

		} catch (ClientProtocolException e) {
			
		} catch (IOException e) {
			
		} catch (JSONException e) {
			
		}

	}
	
	////////////////////// ********** RecycleView Adapter ********** /////////////////////////////////
	
	public class AdViewAdapter extends RecyclerView.Adapter<AdViewHolderView_pos> {
		
		int layoutResourceId;
		ArrayList<AdData> data = new ArrayList<AdData>();
		Context context;

		public AdViewAdapter() {
		}

		/**
		 * Keeps the given list itself, so getItemCount and onBindViewHolder follow the list the
		 * activity passed in.
		 */
		public AdViewAdapter(Context context,ArrayList<AdData> data) {
			this.data = data;
			this.context=context;
		}

		@Override
		public AdViewHolderView_pos onCreateViewHolder(ViewGroup parent,
				int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.adview_listitem_exit_pos, parent, false);
			return new AdViewHolderView_pos(v);
		}

		@Override
		public void onBindViewHolder(AdViewHolderView_pos holder, int position) {
			AdData adData = data.get(position);
			
		    // Picasso loads the icon URL asynchronously into the cell using the activity's
		    // context. The text size of 12 is in scaled pixels.
		    Picasso.with(mContext).load(adData.getApp_icon()).into(holder.appicon);
			holder.appname.setText(adData.getApp_name());
			holder.appname.setTextSize(12);
		}

		@Override
		public int getItemCount() {
			return data.size();
		}
	}
	
	
    /**
     * Runs getAdDataExit off the UI thread, then runs showAd in onPostExecute, which is back on
     * the UI thread where views may be changed.
     */
    private class AdDataExitFetch extends AsyncTask<Void, Void, Void>{

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		getAdDataExit();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		showAd();
	}
	
    }
    
    /**
     * Expects one argument, the clicked package name. Only the first value is read, so calling
     * execute with no arguments fails on the index.
     */
    private class UpdateCounter extends AsyncTask<String, Void, Void>{

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... clickedpackagename) {
		updateCounter(clickedpackagename[0]);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
	
    }
	
}
