/*
 * Holds one grid cell's icon and name views, looked up once in the constructor so binding code can
 * fill them without searching the view tree again.
 */
package lantenex.finger.weightscnner;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AdViewHolderView_pos extends RecyclerView.ViewHolder {
	
	ImageView appicon;
	TextView appname;
	
	public AdViewHolderView_pos(View itemView) {
		super(itemView);
		appicon = itemView.findViewById(R.id.appicon);
		appname = itemView.findViewById(R.id.appname);
	}
	
}
