/*
 * Builds a fixed catalogue of VPN servers on first use, each tied to a Location that points at
 * country, region and state Region entries, and turns a chosen server into a VpnProfile through
 * VpnManager. getServerList fills the server list only after getLocationList, which first fills
 * the three Region lists, so every lookup by integer constant lands in a list that is already
 * built. The integer constants on Location and Region are positions in those lists, and each
 * Server's index is its position in the server list. Static helpers also fill a location details
 * table and apply per-server enable flags read from a string.
 */
package com.cyvatia.vpn;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralreren.vpn.L2tpIpsecProfile;
import com.ralreren.vpn.PptpProfile;
import com.ralreren.vpn.VpnManager;
import com.ralreren.vpn.VpnProfile;
import com.ralreren.vpn.VpnType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Server {
	/**
	 * Besides naming the profile, this value names both the CA and the user certificate of
	 * L2TP/IPSec profiles.
	 */
	static final String CYVATIA_PROFILE = CyvaTia.PROFILE_NAME;
	
	/**
	 * Next index handed out by create; getServerList resets it to 0 before building, so each
	 * server's index equals its list position.
	 */
	private static int sServerIx = 0;
	
	/**
	 * Null until the first getServerList call, then built once and reused by every later call.
	 */
	private static List<Server> sServers = null;

	int index;

	/**
	 * Combined with the location's own flag in getEnabled; setServerStatus changes it.
	 */
	private boolean mEnabled = true;
	
	/**
	 * Only returned by getName and getShortName when no location is set.
	 */
	private String name;
	private String type;		// access protocol (PPTP, L2TP, L2TP/IPSec)
	private String address;		// server hostname
	/**
	 * Only stored and returned; serverToProfile connects by the hostname in address instead.
	 */
	private String mIPAddress;	// Actual VPN server IP

	private Location mLocation;
	private boolean mEncrypted;

	
	Server(int index, String name, String address, String type) {
		this.index = index;
		this.setName(name);
		this.setAddress(address);
		this.setType(type);
	}


	/**
	 * Only the exact, case-sensitive type "PPTP" yields a PptpServer; every other type yields a
	 * plain Server. The index is read before the counter is incremented, so the first server gets
	 * 0.
	 */
	private static Server create(String name, String server, String type) {
		Server sp = null;
		int index = Server.sServerIx;
		sp = (type.equals("PPTP")) ? 
				new PptpServer(index, name, server, type) : 
					new Server(index, name, server, type);
		Server.sServerIx++;
		return sp;
	}

	private static Server create(String name, String server, String ipAddress, String type) {
		Server sp = create(name, server, type);
		sp.setIPAddress(ipAddress);
		return sp;
	}

	private void setIPAddress(String ipAddress) {
		mIPAddress = ipAddress;
	}


	/**
	 * textColor is a color resource id that is resolved for each cell, not a color value. When a
	 * location is given, the table is filled before it is returned.
	 */
	public static View createLocationView(Context context, Location location, int textColor) {
		TableLayout tl = (TableLayout)View.inflate(context, R.layout.location_details, null);
		if (location != null)
			updateLocationView(tl, location);
		// On Gingerbread MR1 and earlier, every cell's text color is overridden; the casts require
		// the layout to hold only TableRows of TextViews.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// Fix text colors
			int nrows = tl.getChildCount();
			for (int ix = 0; ix < nrows; ix++) {
				TableRow tr = (TableRow) tl.getChildAt(ix);
				int ncols = tr.getChildCount();
				for (int jx = 0; jx < ncols; jx++) {
					TextView tv = (TextView) tr.getChildAt(jx);
					int color = context.getResources().getColor(textColor);
					tv.setTextColor(color);
				}
			}
		}
		return tl;
	}


	/**
	 * index must lie in 0..size-1; it works only because create's indexes match list positions.
	 */
	public static Server getServer(int index) {
		return getServerList().get(index);
	}


	public static List<Server> getServerList() {
		if (sServers == null) {
			// Must come first, because setLocation looks locations up in a list that stays null
			// until this call.
			Location.getLocationList();
			Server.sServerIx = 0;
			Server sp = null;
			Server.sServers = new ArrayList<Server>();
			// Insertion order fixes each index: "LA(L)" is 0, "SJ(Pe)" is 1, and so on.
			// setLocation also adds the server to its location's server list.
			sp = create("LA(L)", "west2.vpnservice.example", "203.0.113.1", "L2TP").setLocation(Location.LA1);
			Server.sServers.add(sp);
			sp = create("SJ(Pe)", "west_pe.vpnservice.example", "203.0.113.2", "PPTP").setLocation(Location.SJ1);
			Server.sServers.add(sp);
			sp = create("MI(L)", "east2.vpnservice.example", "203.0.113.3", "L2TP").setLocation(Location.FL1);
			Server.sServers.add(sp);
			sp = create("SC(L)", "east.vpnservice.example", "203.0.113.4", "L2TP").setLocation(Location.PA1);
			Server.sServers.add(sp);
			sp = create("SJ(L)", "west.vpnservice.example", "203.0.113.2", "L2TP").setLocation(Location.SJ1);
			Server.sServers.add(sp);
			sp = create("DA(L)", "south.vpnservice.example", "203.0.113.5", "L2TP").setLocation(Location.DA1);
			Server.sServers.add(sp);
			sp = create("CH(L)", "north.vpnservice.example", "203.0.113.6", "L2TP").setLocation(Location.CH1);
			Server.sServers.add(sp);
			sp = create("LA(P)", "west_p.vpnservice.example", "203.0.113.1", "PPTP").setLocation(Location.LA1).setEncrypted(false);
			Server.sServers.add(sp);
			sp = create("PA(Pe)", "east.vpnservice.example", "203.0.113.4", "PPTP").setLocation(Location.PA1).setEncrypted(true);
			Server.sServers.add(sp);
			sp = create("DA(Pe)", "south_pe.vpnservice.example", "203.0.113.5", "PPTP").setLocation(Location.DA1).setEncrypted(true);
			Server.sServers.add(sp);
			sp = create("AM(L)", "nl_l.eu.vpnservice.example", "203.0.113.7", "L2TP").setLocation(Location.AM1);
			Server.sServers.add(sp);
			sp = create("AM(P)", "nl_p.eu.vpnservice.example", "203.0.113.7", "PPTP").setLocation(Location.AM1).setEncrypted(false);
			Server.sServers.add(sp);
			sp = create("LO(L)", "uk.eu.vpnservice.example", "203.0.113.8", "L2TP").setLocation(Location.LO1);
			Server.sServers.add(sp);
			sp = create("LO(Pe)", "uk_pe.eu.vpnservice.example", "203.0.113.8", "PPTP").setLocation(Location.LO1).setEnabled(true);
			Server.sServers.add(sp);
			sp = create("LO(L/I)", "uk_li.eu.vpnservice.example", "203.0.113.8", "L2TP/IPSec").setLocation(Location.LO1).setEncrypted(true).setEnabled(true);
			Server.sServers.add(sp);
			sp = create("NY(L/I)", "ny_li.vpnservice.example", "203.0.113.9", "L2TP/IPSec").setLocation(Location.NY1).setEncrypted(true).setEnabled(true);
			Server.sServers.add(sp);
			sp = create("NY(P)", "ny_p.vpnservice.example", "203.0.113.9", "PPTP").setLocation(Location.NY1).setEncrypted(false).setEnabled(true);
			Server.sServers.add(sp);
			sp = create("LA(L/I)", "west_li.vpnservice.example", "203.0.113.1", "L2TP/IPSec").setLocation(Location.LA1).setEncrypted(true).setEnabled(true);
			Server.sServers.add(sp);
			sp = create("DA(L/I)", "south_li.vpnservice.example", "203.0.113.5", "L2TP/IPSec").setLocation(Location.DA1).setEncrypted(false);
			Server.sServers.add(sp);
		}
		return Server.sServers;
	}


	/**
	 * A new VpnManager is made for each call; the branch depends only on the server's type string.
	 */
	public static VpnProfile serverToProfile(Context context, Server server) {
		VpnProfile profile = null;
		VpnManager manager = new VpnManager(context);
		if (server.isPptp()) {
			PptpProfile pp = (PptpProfile) manager.createVpnProfile(VpnType.PPTP);
			// PPTP is the only branch that copies the server's encryption flag into the profile.
			pp.setEncryptionEnabled(server.getEncrypted());
			profile = pp;
		} else if (server.isL2tpIPSec()) {
			L2tpIpsecProfile svp = (L2tpIpsecProfile) manager.createVpnProfile(VpnType.L2TP_IPSEC);
			svp.setCaCertificate(Server.CYVATIA_PROFILE);
			svp.setUserCertificate(Server.CYVATIA_PROFILE);
			profile = svp;
		} else {
			profile = manager.createVpnProfile(VpnType.L2TP);
		}
		profile.setDomainSuffices("");
		profile.setRouteList("");
		profile.setName(Server.CYVATIA_PROFILE);
		profile.setId("1234");
		// The hostname goes to the profile, not the stored IP address.
		profile.setServerName(server.address);
		return profile;
	}

	
	private Server setEnabled(boolean enabled) {
		mEnabled = enabled;
		return this;
	}


	/**
	 * The argument is a Location constant such as Location.LA1 and needs getLocationList to have
	 * run; the server is also added to that location's list.
	 */
	private Server setLocation(int location) {
		mLocation = Location.getLocation(location);
		mLocation.addServer(this);
		return this;
	}


	/**
	 * Needs getLocationList to have run, since getLocation reads the built list.
	 */
	public static void updateLocationView(View tl, int ix) {
		Location location = Location.getLocation(ix);
		updateLocationView(tl, location);
	}


	/**
	 * The location's country, region and state must be non-null. The servers cell lists the types
	 * with a trailing separator; for Los Angeles it reads "L2TP, PPTP, L2TP/IPSec, ".
	 */
	public static void updateLocationView(View tl, Location location) {
		TextView tv = (TextView) tl.findViewById(R.id.name);
		String name = location.getName();
		tv.setText(name);
		tv = (TextView) tl.findViewById(R.id.country);
		name = location.getCountry().mName;
		tv.setText(name);
		tv = (TextView) tl.findViewById(R.id.region);
		name = location.mRegion.mName;
		tv.setText(name);
		tv = (TextView) tl.findViewById(R.id.state);
		name = location.mState.mName;
		tv.setText(name);
		tv = (TextView) tl.findViewById(R.id.servers);
		String types = "";
		for (Server server : location.mServers) {
			String type = server.getType();
			types += type + ", ";
		}
		tv.setText(types);
	}
	

	/**
	 * Uses the state's flag, which falls back to its country's flag (see getFlagRes).
	 */
	public int countryFlagRes() {
		return mLocation.mState.getFlagRes(); 
	}

	public String getAddress() {
		return address;
	}
	
	
	public String getIPAddress() {
		return mIPAddress;
	}


	public Region getCountry() {
		return mLocation.getCountry();
	}


	/**
	 * True only when both the server and its location are enabled.
	 */
	public boolean getEnabled() {
		return (mEnabled && mLocation.getEnabled());
	}


	public boolean getEncrypted() {
		return mEncrypted;
	}


	public int getIndex() {
		return index;
	}


	public int getLocation() {
		return mLocation.getIndex();
	}


	public String getName() {
		// With a location, the name comes from the location and type, e.g. "Los Angeles(L2TP)";
		// the constructor's name is used only without one.
		return (mLocation != null) ? 
				String.format("%s(%s)", mLocation.getName(), type) : name;
	}


	public String getShortName() {
		// Takes the location code plus the first letter of the type: an L2TP server at LA gives
		// "LA(L)". L2TP/IPSec also gives 'L'.
		return (mLocation != null) ? 
				String.format("%s(%c)", mLocation.getCode(), type.charAt(0)) : name;
	}


	public String getRegionCode() {
		return mLocation.getRegionCode();
	}


	public String getStateCode() {
		return mLocation.getStateCode();
	}


	public String getType() {
		return type;
	}


	public boolean isL2tp() {
		return type.equals("L2TP");
	}


	public boolean isPptp() {
		return type.equals("PPTP");
	}


	public Server setAddress(String address) {
		this.address = address;
		return this;
	}

	public Server setEncrypted(boolean encrypted) {
		mEncrypted = encrypted;
		return this;
	}


	public Server setName(String name) {
		this.name = name;
		return this;
	}


	public void setType(String type) {
		this.type = type;
	}


	public String getLocationCode() {
		return mLocation.getCode();		
	}


	public String getLocationName() {
		return mLocation.getName();		
	}


	/**
	 * nextInt(3) gives 0, 1 or 2 with equal chance, mapped to 0, 3 and 4 respectively.
	 */
	public static int getRandom() {
		Random rand = new Random();
		int ix = rand.nextInt(3);
		switch (ix) {
		case 1:
			ix = 3;
			break;
		case 2:
			ix = 4;
			break;
		default:
			ix = 0;
		}
		return ix;
	}


	/**
	 * One character per server in list order: '1' enables it and any other character disables it.
	 * For "101", server 0 is enabled, server 1 disabled and server 2 enabled. Servers beyond the
	 * string's length keep their current flag, and extra characters are ignored.
	 */
	public static void setServerStatus(String enableFlags) {
		int flx = 0;
		int mx = enableFlags.length();
		for (Server server : getServerList()) {
			if (flx >= mx)
				break;
			boolean enabled = (enableFlags.charAt(flx++) == '1');
			server.setEnabled(enabled);
		}
	}
	

	public boolean isL2tpIPSec() {
		return type.equals("L2TP/IPSec");
	}

	
	/**
	 * A city that servers are attached to, pointing at a country, region and state Region and
	 * holding the servers registered through Server.setLocation.
	 */
	public static class Location {
		/**
		 * Each value is the position of a city in getLocationList's order; for example, PA1 = 2 is
		 * the Scranton entry.
		 */
		public static final int AM1 = 6;
		public static final int CH1 = 3;
		public static final int DA1 = 1;
		public static final int FL1 = 4;
		public static final int LA1 = 0;
		public static final int LO1 = 7;
		public static final int NY1 = 8;
		public static final int PA1 = 2;
		public static final int SJ1 = 5;
		/**
		 * Reset to 0 before the list is built, so each location's index equals its list position.
		 */
		private static int sLocationIx = 0;
		private static ArrayList<Location> sLocations = null;
		private Region mCountry;
		private boolean mEnabled;
		private int index;
		private String mCode;
		private String mName;
		private Region mRegion;
		private Region mState;
		/**
		 * Filled by Server.setLocation and read by updateLocationView to list server types.
		 */
		ArrayList<Server> mServers = new ArrayList<Server>();

		Location(String code, String name) {
			mCode = code;
			mName = name;
			mEnabled = true;
			this.index = Location.sLocationIx++;
		}

		private static Location getLocation(int index) {
			return sLocations.get(index);
		}


		public static List<Location> getLocationList() {
			if (Location.sLocations == null) {
				// The Region lists must exist before setRegion, setState and setCountry look
				// entries up by index.
				Region.getCountryList();
				Region.getRegionList();
				Region.getStateList();
				Location.sLocationIx = 0;
				Location.sLocations = new ArrayList<Location>();
				Location l = null;
				l = (new Location("LA", "Los Angeles")).setRegion(Region.W).setState(Region.CA).setCountry(Region.US);
				Location.sLocations.add(l);
				l = (new Location("DA", "Dallas")).setRegion(Region.S).setState(Region.TX).setCountry(Region.US);
				Location.sLocations.add(l);
				l = (new Location("SC", "Scranton")).setRegion(Region.NE).setState(Region.PA).setCountry(Region.US);
				Location.sLocations.add(l);
				l = (new Location("CH", "Chicago")).setRegion(Region.NE).setState(Region.IL).setCountry(Region.US);
				Location.sLocations.add(l);
				l = (new Location("MI", "Miami")).setRegion(Region.SE).setState(Region.FL).setCountry(Region.US);
				Location.sLocations.add(l);
				l = (new Location("SJ", "San Jose")).setRegion(Region.W).setState(Region.CA).setCountry(Region.US);
				Location.sLocations.add(l);
				l = (new Location("AM", "Amsterdam")).setRegion(Region.W).setState(Region.NL).setCountry(Region.EU);
				Location.sLocations.add(l);
				l = (new Location("LO", "London")).setRegion(Region.W).setState(Region.UK).setCountry(Region.EU);
				Location.sLocations.add(l);
				l = (new Location("NY", "New York")).setRegion(Region.E).setState(Region.NY).setCountry(Region.US);
				Location.sLocations.add(l);
			}
			return Location.sLocations;
		}

	
		private Location setCountry(int ix) {
			mCountry = Region.getCountry(ix);
			return this;
		}


		private Location setRegion(int ix) {
			mRegion = Region.getRegion(ix);
			return this;
		}


		private Location setState(int ix) {
			mState = Region.getState(ix);
			return this;
		}


		public void addServer(Server server) {
			mServers.add(server);
		}


		public Region getCountry() {
			return mCountry;
		}


		public boolean getEnabled() {
			return mEnabled;
		}


		public int getIndex() {
			return index;
		}


		public String getName() {
			return mName;
		}


		public String getCode() {
			return mCode;
		}


		/**
		 * Returns "-" when no region was set; getStateCode does the same for the state.
		 */
		public String getRegionCode() {
			return (mRegion != null) ? mRegion.mCode : "-";
		}


		public String getStateCode() {
			return (mState != null) ? mState.mCode : "-";
		}


		public Location setEnabled(boolean enabled) {
			mEnabled = enabled;
			return this;
		}

	}

	/**
	 * Used for countries, regions and states alike, kept in three separate static lists; states
	 * point to their country as superregion.
	 */
	public static class Region {
		/**
		 * Values are positions within one of the three lists, so the same number names different
		 * entries; for example, 1 is TX as a state, E as a region and EU as a country, depending
		 * on which getter is called.
		 */
		public static final int CA = 0;		// US
		public static final int E = 1;		// Region
		public static final int EU = 1;		// Country
		public static final int FL = 2;		// US
		public static final int IL = 4;		// US
		public static final int N = 2;		// Region
		public static final int NE = 7;		// Region
		public static final int NL = 5;		// EU
		public static final int NW = 5;		// Region
		public static final int NY = 7;		// US
		public static final int PA = 3;		// US
		public static final int S = 3;		// Region
		public static final int SE = 6;		// Region
		public static final int SW = 4;		// Region
		public static final int TX = 1;		// US
		public static final int UK = 6;		// EU
		public static final int US = 0;		// Country
		public static final int W = 0;		// Region
		private static List<Region> sCountries = null;
		private static int sCountryIx = 0;
		private static int sRegionIx = 0;
		private static List<Region> sRegions = null;
		private static int sStateIx = 0;
		private static List<Region> sStates = null;
		private String mCode = "";
		private ArrayList<Location> mLocations;
		private String mName = "";
		private int mRegionFlagRes = 0;
		@SuppressWarnings("unused")
		private ArrayList<Region> mSubregions;
		private Region mSuperregion;

		
		Region(String code, String name) {
			mCode = code;
			mName = name;
		}

	
		public static Region getCountry(int index) {
			return sCountries.get(index);
		}


		/**
		 * Builds US at 0 and EU at 1; only countries get their own flag resources.
		 */
		private static List<Region> getCountryList() {
			Region r = null;
			if (sCountries == null) {
				Region.sCountryIx = 0;
				sCountries = new ArrayList<Region>();
				r = (new Region("US", "USA")).setFlagRes(R.drawable.us_flag);
				sCountries.add(r);
				r = (new Region("EU", "Europe")).setFlagRes(R.drawable.eu_flag);
				sCountries.add(r);
			}
			return sCountries;
		}


		public static Region getRegion(int index) {
			return sRegions.get(index);
		}


		private static List<Region> getRegionList() {
			Region r = null;
			if (sRegions == null) {
				Region.sRegions = new ArrayList<Region>();
				r = (new Region("W", "West"));
				sRegions.add(r);
				r = (new Region("E", "East"));
				sRegions.add(r);
				r = (new Region("N", "North"));
				sRegions.add(r);
				r = (new Region("S", "South"));
				sRegions.add(r);
				r = (new Region("SW", "South West"));
				sRegions.add(r);
				r = (new Region("NW", "North West"));
				sRegions.add(r);
				r = (new Region("SE", "South East"));
				sRegions.add(r);
				r = (new Region("NE", "North East"));
				sRegions.add(r);
			}
			return sRegions;
		}


		public static Region getState(int index) {
			return sStates.get(index);
		}


		private static List<Region> getStateList() {
			Region r = null;
			// Called first because each state's superregion is looked up in the country list.
			getCountryList();
			if (sStates == null) {
				Region.sStates = new ArrayList<Region>();
				r = (new Region("CA", "California")).setSuperregion(getCountry(US));
				sStates.add(r);
				r = (new Region("TX", "Texas")).setSuperregion(getCountry(US));
				sStates.add(r);
				r = (new Region("FL", "Florida")).setSuperregion(getCountry(US));
				sStates.add(r);
				r = (new Region("PA", "Pennsylvania")).setSuperregion(getCountry(US));
				sStates.add(r);
				r = (new Region("IL", "Illinois")).setSuperregion(getCountry(US));
				sStates.add(r);
				r = (new Region("NL", "Netherlands")).setSuperregion(getCountry(EU));
				sStates.add(r);
				r = (new Region("UK", "United Kingdom")).setSuperregion(getCountry(EU));
				sStates.add(r);
				r = (new Region("NY", "New York")).setSuperregion(getCountry(US));
				sStates.add(r);
			}
			return sStates;
		}


		private Region setFlagRes(int res) {
			mRegionFlagRes = res;
			return this;
		}


		/**
		 * Own flag if it is set above 0; otherwise the superregion's flag, and the US flag when
		 * there is neither. For example, California has no flag of its own, so it resolves to the
		 * US flag through its superregion.
		 */
		public int getFlagRes() {
			return (mRegionFlagRes > 0) ? mRegionFlagRes : 
				((mSuperregion != null) ? mSuperregion.getFlagRes() : R.drawable.us_flag);
		}

		
		Region setSuperregion(Region superregion) {
			mSuperregion = superregion;
			return this;
		}
	}

}
