/*
 * Lets the user pick a VPN server from a list filtered by VPN type, encryption and region, and
 * returns the chosen server to the caller. onCreate seeds the filter from the last connected
 * server, and updateFilter rebuilds the list from Server.getServerList() through serverCanUse. The
 * type and region dialogs change the filter fields and then call updateFilter again. A tap puts
 * the server's address, type and index into the result Intent and finishes. A long press stores
 * the server in mSelectedServer and shows a details dialog, which onPrepareDialog fills from it.
 */
package com.cyvatia.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvatia.vpn.Server.Region;

import java.util.ArrayList;
import java.util.List;

public class SelectServer extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
/**
 * Keys for the extras that onItemClick puts into the result Intent.
 */
public static String EXTRA_SERVER_INDEX = "server_index";
public static String EXTRA_RESID = "res_id";
public static String EXTRA_SERVER_TYPE = "server_type";
public static String EXTRA_SERVER_ADDRESS = "server_address";

private static final int DIALOG_INFO = 0;
private static final int DIALOG_CHOOSE_TYPE = 1;
private static final int DIALOG_CHOOSE_COUNTRY = 2;

private ServerListAdapter mListAdapter;
private ListView mList;
/**
 * Server from the last long press; onPrepareDialog reads it to fill the details dialog.
 */
private Server mSelectedServer;
/**
 * Last connected server; getView bolds the row with the same index.
 */
private Server mCurrentServer;

private String mSelectedType;
private boolean mSelectedEncrypted;
private Region mSelectedCountry;

private Button mChooseRegion;
private Button mChooseType;
private ImageView mRegion;
private TextView mType;

@Override
protected int getLayout()
{
    return R.layout.choose_server;
}

@Override
protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    mList = (ListView)findViewById(android.R.id.list);
    mList.setEmptyView(findViewById(android.R.id.empty));

    // Falls back to server index 1 when no connection has been recorded.
    mCurrentServer = Server.getServer(mPrefs.getInt("last_connnected", 1));
    mSelectedType = mCurrentServer.getType();
    mSelectedEncrypted = mCurrentServer.getEncrypted(); 
    mSelectedCountry = mCurrentServer.getCountry();

    mChooseRegion = (Button) findViewById(R.id.choose_region_button);
    mChooseType = (Button) findViewById(R.id.choose_type_button);
    mRegion = (ImageView)findViewById(R.id.region);
    mType = (TextView)findViewById(R.id.type);

    updateFilter();
    
    mList.setOnItemClickListener(this);
    mList.setOnItemLongClickListener(this);
    
}

/**
 * Builds a new adapter on each call rather than filtering the old one. mSelectedCountry must be
 * set before this runs, because its flag is read here.
 */
private void updateFilter() {
    List<Server> serverList = new ArrayList<Server>();
    
    for (Server svr : Server.getServerList()) {
        if (serverCanUse(svr)) {
            serverList.add(svr);
        }
    }
    mRegion.setImageResource(mSelectedCountry.getFlagRes());
    mType.setText(mSelectedType + (mSelectedEncrypted ? " (Encrypted)" : ""));
    mListAdapter = new ServerListAdapter(this, serverList);
    mList.setAdapter(mListAdapter);
}


public boolean onItemLongClick(AdapterView<?> parent, View view,
							   int position, long id)
{
	mSelectedServer = mListAdapter.getItem(position);
	showDialog(DIALOG_INFO);
	return true;
}

@Override
protected Dialog onCreateDialog(int id)
{
	Dialog dialog;

	switch (id) {
	case DIALOG_INFO:
        {
            // The details dialog is created once; its scroll view gets an empty location table
            // that onPrepareDialog fills each time the dialog is shown.
            LinearLayout layout = (LinearLayout)View.inflate(this, R.layout.connection_details, null);
            ScrollView locationScroll = (ScrollView)layout.findViewById(R.id.location_scroll);
            View locationTable = Server.createLocationView(this, null, R.color.light_grey);
            locationScroll.addView(locationTable);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.connection_details_title)
                .setView(layout)
                .setPositiveButton(R.string.ok_button, this);
            dialog = builder.create();
        }
	    break;
		case DIALOG_CHOOSE_TYPE:
        {
            // typeItems holds the labels shown to the user, and types at the same position holds
            // the value matched against Server.getType(). For example, item 3 "PPTP Encrypted
            // (128b)" selects type "PPTP" with encryption on.
            final CharSequence[] typeItems = { "L2TP", "PPTP", "L2TP/IPSec Encrypted (256b)", "PPTP Encrypted (128b)" };
            final CharSequence[] types = { "L2TP", "PPTP", "L2TP/IPSec", "PPTP" };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose VPN Type");
            builder.setItems(typeItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mSelectedType = types[item].toString();
                    // Items 2 and 3 are the encrypted variants, so "PPTP" at item 1 and at item 3
                    // differ only in this flag.
                    mSelectedEncrypted = (item >= 2);
                    updateFilter();
                }
            });
            dialog = builder.create();
        }
	    break;
		case DIALOG_CHOOSE_COUNTRY:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose Region");
            CharSequence[] countries = { "USA", "Europe" };
            builder.setItems(countries, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Entry 0 ("USA") maps to Region.getCountry(0), and any other entry maps to
                    // Region.getCountry(1).
                    if (item == 0)
                        mSelectedCountry = Region.getCountry(0);
                    else
                        mSelectedCountry = Region.getCountry(1);
                    updateFilter();
                }
            });
            dialog = builder.create();
        }
	    break;
		default:
        {
            dialog = super.onCreateDialog(id);
        }
	}

	return dialog;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
	Server svr;

	switch (id) {
	case DIALOG_INFO:
        {
            // Uses the server stored by the last onItemLongClick.
            svr = mSelectedServer;
            TextView vpnType = (TextView)dialog.findViewById(R.id.vpn_type);
            vpnType.setText(svr.getType() + (svr.getEncrypted() ? "(Encrypted)" : ""));
            
            View locDetails = dialog.findViewById(R.id.location);
            Server.updateLocationView(locDetails, svr.getLocation());
        }

	default:
	    break;
	}
}

public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
{
    Server svr = mListAdapter.getItem(position);
    // The Intent only carries data back through setResult; the caller reads the extras in its
    // result callback.
    Intent result = new Intent(this, SelectServer.class);
    result.putExtra(EXTRA_SERVER_ADDRESS, svr.getAddress());
    result.putExtra(EXTRA_SERVER_TYPE, svr.getType());
    result.putExtra(EXTRA_SERVER_INDEX, svr.index);
    setResult(Activity.RESULT_OK, result);
	finish();
}

public class ServerListAdapter extends ArrayAdapter<Server> {
    ViewGroup.LayoutParams defaultParams;
    
    public ServerListAdapter(Context ctx, List<Server> servers) {
        super(ctx, 0, servers);
    }
    
    public View getView(int position, View row, ViewGroup parent) {
        Server svr = getItem(position);
        if (row == null)
			row = View.inflate(SelectServer.this, R.layout.server_item, null);
			
        ImageView image = (ImageView)row.findViewById(android.R.id.icon);
        TextView nameText = (TextView)row.findViewById(android.R.id.text1);
        String name = svr.getLocationName();
        if (svr.index == mCurrentServer.index) {
            name = "<b>"+name+"</b>";
        } 
        nameText.setText(Html.fromHtml(name));

        TextView typeText = (TextView)row.findViewById(android.R.id.text2);
        // The label is cut to 7 characters: "PPTP" with encryption becomes "PPTP(E)", which fits
        // exactly, while "L2TP/IPSec" becomes "L2TP/IP" whether it is encrypted or not.
        String typeLabel = svr.getType();
        if (svr.getEncrypted())
            typeLabel += "(E)";
        if (typeLabel.length()> 7)
            typeLabel = typeLabel.substring(0, 7);
        typeText.setText(typeLabel);
        
        TextView regionText = (TextView)row.findViewById(R.id.region_code);
        String region = svr.getRegionCode();
        regionText.setText(region);

        TextView stateText = (TextView)row.findViewById(R.id.state_code);
        String state = svr.getStateCode();
        stateText.setText(state);
        
        // A server with no country hides the flag icon, and VISIBLE is set again for recycled
        // rows.
        if (svr.getCountry() == null) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(svr.countryFlagRes());
        }

		return(row);
    }
}    

/**
 * A server is listed only when it is enabled and its type, encryption flag and country all equal
 * the current filter values.
 */
private boolean serverCanUse(Server svr)
{
    if ((svr.getEnabled()) && 
        (svr.getType().equals(mSelectedType)) && (svr.getEncrypted() == mSelectedEncrypted) &&
        (svr.getCountry().equals(mSelectedCountry)))
        return true;
    else 
        return false;
}
	
/**
 * Handles the details dialog's OK button; dismissing the dialog needs no extra work.
 */
public void onClick(DialogInterface dialog, int which) {
	
}
  public void chooseRegionClicked(View v) {
      // Choosing an entry in this dialog replaces mSelectedCountry and rebuilds the list.
      showDialog(DIALOG_CHOOSE_COUNTRY);
  }
  
  public void chooseTypeClicked(View v) {
      // Choosing an entry in this dialog sets mSelectedType and mSelectedEncrypted and rebuilds
      // the list.
      showDialog(DIALOG_CHOOSE_TYPE);
  }

}
