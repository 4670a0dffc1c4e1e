/*
 * Lists every location from Location.getLocationList() with a check icon, where a tap flips that
 * location's enabled flag and a long press opens a details dialog for it. The Location objects in
 * that list are the shared state: the adapter draws from them, and onPause writes their enabled
 * flags to preferences under "locations". The location of the last connected server is shown in
 * bold. mSelectedLocation links the long press to onPrepareDialog and is kept across recreation
 * through the instance-state bundle.
 */
package com.cyvatia.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvatia.vpn.Server.Location;

import java.util.List;

public class SelectLocationActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
public static String EXTRA_RESID = "res_id";
public static String EXTRA_SERVER_TYPE = "server_type";
public static String EXTRA_SERVER_ADDRESS = "server_address";
    
private static final int DIALOG_INFO = 1;

private LocationListAdapter mListAdapter;
private ListView mList;
/**
 * Index (from Location.getIndex(), not the list position) of the long-pressed location, read by
 * onPrepareDialog to fill the details dialog.
 */
private int mSelectedLocation;
/**
 * Location index of the last connected server, or -1 when none is recorded; getView bolds the row
 * whose index equals it.
 */
private int mCurrentLoc;

@Override
protected int getLayout()
{
    return R.layout.server_list;
}

@Override
protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState); 
	
	((TextView)findViewById(R.id.type)).setText(R.string.select_location_msg);

    mList = (ListView)findViewById(android.R.id.list);
    mList.setEmptyView(findViewById(android.R.id.empty));

    List<Location> list = Location.getLocationList();
    
	mListAdapter = new LocationListAdapter(list);
	mList.setAdapter(mListAdapter);
	mList.setOnItemClickListener(this);
	mList.setOnItemLongClickListener(this);

	// The preference holds a server index, so it is mapped through Server.getServer to that
	// server's location; the default of -1 means nothing has been connected yet.
	int svrIndex = mPrefs.getInt("last_connnected", -1);
	if (svrIndex >= 0)
	    mCurrentLoc = Server.getServer(svrIndex).getLocation();
	else
	    mCurrentLoc = -1;
}

@Override
protected Dialog onCreateDialog(int id, Bundle args)
{
    // Android builds this dialog once and caches it, so the location view starts empty here and
    // onPrepareDialog refills it on every showing.
    View layout = Server.createLocationView(this, null, R.color.light_grey);
    
    return new AlertDialog.Builder(this)
        .setTitle(R.string.location_details_title)
        .setView(layout)
	    .create();
}

public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
{
	// The flag is flipped on the Location object from Location.getLocationList(). That list is
	// what onPause reads back, so the change is saved even though the adapter is never told.
	Location loc = mListAdapter.getItem(position);
	boolean newValue = !loc.getEnabled();
	loc.setEnabled(newValue);
	
	ImageView check = (ImageView)view.findViewById(R.id.check);
	// Only the tapped row's icon is redrawn here, since the adapter is not notified of the change.
	check.setImageResource(newValue ? R.drawable.btn_check_on : R.drawable.btn_check_off);
}

public boolean onItemLongClick(AdapterView<?> parent, View view,
							   int position, long id)
{
	Location loc = mListAdapter.getItem(position);
	mSelectedLocation = loc.getIndex();
	showDialog(DIALOG_INFO);
	return true;
}

@Override
protected void onPause()
{
	super.onPause();
	// One character per location in list order, so enabled, disabled, enabled gives "101";
	// commit() writes it to storage before returning.
	String enable = "";
	for (Location location : Location.getLocationList()) {
		enable += location.getEnabled() ? "1" : "0"; 
	}
	mPrefs.edit().putString("locations", enable).commit();
}

@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
	View locDetails = dialog.findViewById(R.id.location);
	Server.updateLocationView(locDetails, mSelectedLocation);

	super.onPrepareDialog(id, dialog);
}

@Override
protected void onRestoreInstanceState(Bundle state)
{
	// Falls back to 0 if the bundle has no saved selection.
	mSelectedLocation = state.getInt("selected_location", 0);

	super.onRestoreInstanceState(state);
}

@Override
protected void onSaveInstanceState(Bundle outState)
{
    outState.putInt("selected_location", mSelectedLocation);
	
	super.onSaveInstanceState(outState);
}

// This uses as style similar to the SelectServer ServerListAdapter
public class LocationListAdapter extends ArrayAdapter<Location> {
    ViewGroup.LayoutParams defaultParams;
    
    /**
     * Passes 0 as the layout resource because getView always inflates location_item itself.
     */
    public LocationListAdapter(List<Location> locations) {
        super(SelectLocationActivity.this, 0, locations);
    }
    
    /**
     * A recycled row keeps its old contents, so every field is set again on each call.
     */
    public View getView(int position, View row, ViewGroup parent) {
        Location loc = getItem(position);
        if (row == null)
         row = View.inflate(SelectLocationActivity.this, R.layout.location_item, null);
         
        TextView nameText = (TextView)row.findViewById(R.id.name);
        int locIndex = loc.getIndex();
        String name = loc.getName();
        if (locIndex == mCurrentLoc) {
            // The <b> tags make Html.fromHtml render the current location's name in bold.
            name = "<b>"+name+"</b>";
        } 
        nameText.setText(Html.fromHtml(name));

        TextView regionText = (TextView)row.findViewById(R.id.region_code);
        Spanned region = Html.fromHtml(loc.getRegionCode());
        regionText.setText(region);

        TextView stateText = (TextView)row.findViewById(R.id.state_code);
        Spanned state = Html.fromHtml(loc.getStateCode());
        stateText.setText(state);
        
        ImageView image = (ImageView)row.findViewById(android.R.id.icon);
        // A location with no country hides the flag; the else branch sets VISIBLE again in case a
        // recycled row had it hidden.
        if (loc.getCountry() == null) {
            image.setVisibility(View.GONE);
        } else {
            int flagRes = loc.getCountry().getFlagRes();
            image.setImageResource(flagRes);
            image.setVisibility(View.VISIBLE);
        }

        ImageView check = (ImageView)row.findViewById(R.id.check);
        check.setImageResource(
        		loc.getEnabled()? R.drawable.btn_check_on : R.drawable.btn_check_off);
        
        return(row);
    }
}    

}
