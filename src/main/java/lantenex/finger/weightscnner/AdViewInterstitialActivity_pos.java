/*
 * Shows a full-screen grid of promoted apps with a back row and a privacy policy link. The ad list
 * comes from the static store on TapToStartActivity_pos.AdData and is shown at once when the store
 * is filled. Otherwise AdDataInterstitialFetch downloads it on a background thread, saves it to
 * the store and calls showAd on the UI thread. A tapped ad is counted through UpdateCounter and
 * then opened in the store. Where the back row and the Back key lead depends on the Key_Press
 * extra of the launching intent.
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
import android.widget.LinearLayout;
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

public class AdViewInterstitialActivity_pos extends Activity implements OnClickListener{
	
	/**
	 * Base url of the ad server
	 */
	public static final String HOST_URL = System.getProperty("adservice.url", "http://adservice.example/prank_adservice/");
	
    LinearLayout lin_ad_back;
	TextView txt_privacyPolicy;
	RecyclerView ad_inter_recycle_view;
	private Context mContext;
	ArrayList<AdData> arrAdDataInterstitial = new ArrayList<AdData>();
	/**
	 * Holds the success flag of the last ad response, written on the background thread. Only 1
	 * lets getAdDataInterstitial read the data array.
	 */
	int success=0;
	
	/**
	 * Taken from the Key_Press extra. Home_Press sends the user to TapToStartActivity_pos, and any
	 * other value just closes this screen.
	 */
	String press;
	TextView txt_nav;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching intent must carry extras that include Key_Press. getExtras gives null for
		// an intent without extras, and press is later compared with equals.
		Bundle extras=getIntent().getExtras();
		press=extras.getString("Key_Press");
		
		// This must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adview_layout_inter_pos);
		mContext = this;
		// Runs after mContext is assigned, because the listeners, the adapter and the server calls
		// all use it.
		setContentView();
	}
	
	
	private void setContentView(){
		
		txt_nav=findViewById(R.id.txt_nav);
		
		lin_ad_back=findViewById(R.id.lin_ad_back);
		lin_ad_back.setOnClickListener(this);
		
		txt_privacyPolicy=findViewById(R.id.txt_inter_privacy);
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
		
		
		arrAdDataInterstitial = TapToStartActivity_pos.AdData.getArrAdDataInterstitial();
		
		// Cached entries skip the network. An empty store starts a fetch, whose onPostExecute
		// calls showAd when the download ends, whether it worked or not.
		if(arrAdDataInterstitial.size() > 0){
			showAd();
		}else{
			//Fetch AdData from server
			new AdDataInterstitialFetch().execute();
		}		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_ad_back:
			
			 // Home_Press relaunches TapToStartActivity_pos with FLAG_ACTIVITY_CLEAR_TOP. If that
			 // activity is already in the task, this removes the activities above it, this one
			 // included. For any other value the screen simply finishes.
			 if(press.equals("Home_Press")){
	        	   Intent intent=new Intent(this,TapToStartActivity_pos.class);
	        	   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	   startActivity(intent);
	          }else{
	        	   finish();
	         }
			
			break;
		}
	}


	@Override
	public void onBackPressed() {
		
		 // Back follows the same rule as the back row, so both ways out lead to the same place.
		 if(press.equals("Home_Press")){
       	   Intent intent=new Intent(this,TapToStartActivity_pos.class);
       	   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       	   startActivity(intent);
         }else{
       	   finish();
        }
	}
	

	private void callWhenAdNotVisible(){
    
	}
	
	
	private void showAd() {
		
		// Reads the store again, because a completed fetch writes its result there.
		arrAdDataInterstitial = TapToStartActivity_pos.AdData.getArrAdDataInterstitial();
		
		if (arrAdDataInterstitial.size() > 0) {
			
			ad_inter_recycle_view=findViewById(R.id.ad_inter_recycle_view);
			ad_inter_recycle_view.setHasFixedSize(true);
			// setLayoutFrozen stops scrolling and further layout passes, so the grid stays as
			// first drawn.
			ad_inter_recycle_view.setLayoutFrozen(true);
			
			// Three columns filled row by row: 5 ads give a row of 3 and then a row of 2.
			GridLayoutManager llm=new GridLayoutManager(this, 3);
			llm.setOrientation(LinearLayoutManager.VERTICAL);
			ad_inter_recycle_view.setLayoutManager(llm);
			
			AdViewAdapter adViewAdapter=new AdViewAdapter(mContext, arrAdDataInterstitial);
			ad_inter_recycle_view.setAdapter(adViewAdapter);
			
			ItemClickSupport_pos.addTo(ad_inter_recycle_view).setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClicked(RecyclerView recyclerView, int position, View v) {
					// position indexes arrAdDataInterstitial, the list the adapter draws, so the
					// tapped cell maps to its own package.
					gotoAppStore(arrAdDataInterstitial.get(position).getApp_name(),arrAdDataInterstitial.get(position).getPackage_name());
				}
			});
			
		}else{
			callWhenAdNotVisible();
		}
	}	
	
	
	/**
	 * Runs only inside UpdateCounter's background thread. Posts this app's package, the clicked
	 * package and adtype 3, where the exit screen sends 2 to the same script. The reply is only
	 * logged, and network errors are dropped, so a failed count is invisible to the user.
	 */
	private void updateCounter(String clickedpackagename) {
		String adurl = HOST_URL + "updatecount.php";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(adurl);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("frompackagename", mContext.getPackageName()));
			nameValuePairs.add(new BasicNameValuePair("clickedpackagename", clickedpackagename));
			nameValuePairs.add(new BasicNameValuePair("adtype", "3"));
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			Log.i("Response : ", "" + result);
			
		} catch (ClientProtocolException e) {
			
		} catch (IOException e) {
			
		}
	}
	
	
	
	private void gotoAppStore(String app_name, String package_name) {

		// Started before the store opens and never awaited, so reporting the click never delays
		// navigation.
		new UpdateCounter().execute(package_name);
		
		try {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + package_name)));
		} catch (ActivityNotFoundException anfe) {
			// Reached when no app handles market: links, so the same package page opens as a web
			// address.
			mContext.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ package_name)));
		}
	}	
	
	
	
	private void getAdDataInterstitial() {
		// Called from AdDataInterstitialFetch.doInBackground, which keeps the blocking request off
		// the UI thread. When success is 1, each element's app_name, package_name and app_icon
		// fill an AdData that is appended to the list. The store is rewritten after each append.
		// Unlike the exit screen, app_desc is not read, so entries without it still load. A JSON
		// error stops the loop but keeps earlier entries: if element two of three lacks app_icon,
		// only element one remains.
		String adurl = HOST_URL+"getadinterstitial.php";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(adurl);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
			nameValuePairs.add(new BasicNameValuePair("packagename", mContext.getPackageName()));
			 httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			 
			 HttpResponse response = httpclient.execute(httppost);
			 String result = EntityUtils.toString(response.getEntity());
			 
			 Log.i("Response : ", ""+result);
			 
			 JSONObject jsonObject = new JSONObject(result);
			 success = jsonObject.getInt("success");
			 
			 // Any other value leaves the list empty, so showAd builds no grid.
			 if(success==1){
				 JSONArray jsonArray = jsonObject.getJSONArray("data");
				 
				 for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject2 = jsonArray.getJSONObject(i);
					
					String app_name=jsonObject2.getString("app_name");
					String package_name=jsonObject2.getString("package_name");
					String app_icon=jsonObject2.getString("app_icon");
					
					AdData adData = new AdData();
					adData.setApp_name(app_name);
					adData.setPackage_name(package_name);
					adData.setApp_icon(app_icon);
					arrAdDataInterstitial.add(adData);
					TapToStartActivity_pos.AdData.setArrAdDataInterstitial(arrAdDataInterstitial);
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
		 * Keeps the passed list itself, so item count and binding follow the list the activity
		 * supplied.
		 */
		public AdViewAdapter(Context context,ArrayList<AdData> data) {
			this.data = data;
			this.context=context;
		}

		@Override
		public AdViewHolderView_pos onCreateViewHolder(ViewGroup parent,
				int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.adview_listitem_inter_pos, parent, false);
			return new AdViewHolderView_pos(v);
		}

		@Override
		public void onBindViewHolder(AdViewHolderView_pos holder, int position) {
			AdData adData = data.get(position);
			
		    // Picasso loads the icon URL asynchronously using the activity's context.
		    // setTextSize(12) is in scaled pixels.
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
	  * Fetches the ads off the UI thread, then calls showAd in onPostExecute on the UI thread,
	  * where views may be changed.
	  */
	 private class AdDataInterstitialFetch extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			getAdDataInterstitial();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			showAd();
		}
		
	    }
	 
	    /**
	     * Expects exactly one argument, the clicked package name. Only the first value is read,
	     * and a call with none fails on the index.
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
