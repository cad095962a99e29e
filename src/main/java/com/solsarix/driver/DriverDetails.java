/*
 * Saves and reads driver and ride state in four private SharedPreferences files through static
 * helpers, and each helper opens its file by name on every call. "loginCredentials" holds the
 * driver id, profile and fare values; "Requests2" holds the current request, status, cancellation
 * settings and car data; "Requests3" holds fares for an upcoming ride; "File1" holds the location
 * track, tokens, trip info and other extras. Most values are stored as strings, and readers turn
 * them into numbers or booleans by matching fixed text such as "1", "yes" or "stuck", with a
 * default when the key is absent. Writers use commit, which writes synchronously, so a value is
 * saved before the call returns; putAllLatLngs can skip its commit.
 */
package com.solsarix.driver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has getters and setters for saved info of driver
 */
public class DriverDetails {
	
	private static String TAG = DriverDetails.class.getSimpleName();
	/**
	 * Returns "def111" when no id was ever saved, while getLoginStat treats a missing id as "-1",
	 * so this value alone cannot tell whether a driver is logged in.
	 */
	public static String getId(Context context){
        SharedPreferences mEditor =
                context.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
        String id = mEditor.getString("id", "def111");
        return id;
	}
	/**
	 * Returns the text before the first space of the stored "ptime" value, so for "x y" it returns
	 * "x"; the stored value must contain a space, because indexOf gives -1 otherwise and
	 * substring(0, -1) throws.
	 */
	public static String getPickupDate(Context ctx) {
		SharedPreferences mEditor = ctx.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        String temp = mEditor.getString("ptime", "12-12-2014 00:00:00");
        Log.d("sending date",temp);

        return temp.substring(0, temp.indexOf(' '));
    }
	/**
	 * Returns everything after the first space of "ptime", so for "x y" it returns "y"; with no
	 * space, indexOf gives -1 and the whole string comes back.
	 */
	public static String getPickupTime(Context ctx){
		SharedPreferences mEditor = ctx.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        String temp = mEditor.getString("ptime", "12-12-2014 00:00:00");
        Log.d("sending time",temp);

        return temp.substring(temp.indexOf(' ')+1);
    }

	/**
	 * Writes "-1", the id that marks a logged-out driver (as Utilities.SignOut does), so
	 * getLoginStat returns 0 and MainActivity opens Login.
	 */
	public static void deleteid(Activity activity) {
		
		 SharedPreferences mEditor =
	                activity.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
		 	SharedPreferences.Editor ed = mEditor.edit();
		 	ed.putString("id", "-1");
		 	ed.commit();
		 	
		
	}


	/**
	 * Stores the fare text exactly as given, with no parsing; getPPUT does the numeric check when
	 * reading it back.
	 */
	public static void putPPUT(Context context, String pput) {
		
		 SharedPreferences mEditor = context.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
		 SharedPreferences.Editor ed = mEditor.edit();
		 	ed.putString("price_per_unit_time", pput);
		 	ed.commit();
		 	// Reads the key back straight after commit, so the log shows what was actually saved.
		 	Log.d("put strin1111 ",":"+mEditor.getString("price_per_unit_time", "0.0"));
		
	}
	/**
	 * Saves under "price_per_unit_distance", which is the key getPPUD reads.
	 */
	public static void putPPUD(Context context, String pput) {
		
		 SharedPreferences mEditor = context.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
		 SharedPreferences.Editor ed = mEditor.edit();
		 	ed.putString("price_per_unit_distance", pput);
		 	ed.commit();
		 	
		
	}
	/**
	 * Saves under "base_price", which is the key getBase reads.
	 */
	public static void putBase(Context context, String pput) {
		
		 SharedPreferences mEditor = context.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
		 	SharedPreferences.Editor ed = mEditor.edit();
		 	ed.putString("base_price", pput);
		 	ed.commit();
		 	

	}
	 public static void putMin(Context context, String pput) {

	        SharedPreferences mEditor = context.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
	        SharedPreferences.Editor ed = mEditor.edit();
	        ed.putString("minf", pput);
	        ed.commit();


	    }
	
	 /**
	  * Unlike the other fare getters, returns the stored text unparsed, and "0.0" when nothing was
	  * saved.
	  */
	 public static String getMinf(Context context) {

	        SharedPreferences mEditor = context.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
	        String min = mEditor.getString("minf", "0.0");
	       return min;


	    }

	/**
	 * Parses the stored fare and returns it re-formatted as a double string: "2.5" gives "2.5",
	 * "3" gives "3.0", a missing key gives "0.0", and unparsable text such as "abc" gives "4.0".
	 */
	public static String getPPUT(Context context) {
		// This 4 survives only when parsing fails, because a missing key already yields "0.0".
		double pput = 4;
		 	SharedPreferences mEditor = context.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
		 	String str = mEditor.getString("price_per_unit_time", "0.0");
		 	try{
		 		pput = Double.parseDouble(str);
		 		Log.d("pput3","pput:"+pput);
		 		}catch(Exception e){
		 			Log.d("erringetmov",""+str);
		 		}
		return ""+pput;
	}
	/**
	 * Same scheme as getPPUT: a missing key gives "0.0", and 10 is returned only when the stored
	 * text fails to parse.
	 */
	public static String getBase(Context context) {
		double base = 10;
		SharedPreferences mEditor = context.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
		String str = mEditor.getString("base_price", "0.0");
		try{
	 		base = Double.parseDouble(str);
	 		Log.d("pput1","base:"+base);
	 		
		}catch(Exception e){
			Log.d("erringetmov",""+str);
		}
		return ""+base;
	}
	/**
	 * Same scheme as getPPUT: a missing key gives "0.0", and 5 is returned only when the stored
	 * text fails to parse.
	 */
	public static String getPPUD(Context context) {
		double ppud = 5;
		SharedPreferences mEditor = context.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
		String str = mEditor.getString("price_per_unit_distance", "0.0");
		try{
	 		ppud = Double.parseDouble(str);
	 		Log.d("pput2","ppud:"+ppud);
	 		}catch(Exception e){
	 			Log.d("erringetmov",""+str);
	 		}
		return ""+ppud;
	}
	/**
	 * Returns "0000" when no phone number is saved.
	 */
	public static String getPhone(Activity activity) {
		
		SharedPreferences mEditor = activity.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
		String id = mEditor.getString("phone", "0000");
		 	
		return id;
	}
	public static String getFirstName(Activity activity) {
		
		SharedPreferences mEditor = activity.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
		String id = mEditor.getString("first_name", "def555");
		 	
		return id;
	}
	public static String getRate(Activity activity) {
		
		SharedPreferences mEditor = activity.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
		String id = mEditor.getString("rate", "def555");
		 	
		return id;
	}
	/**
	 * The key must have been saved as a float, because getFloat throws ClassCastException for a
	 * value of another type. The rating is formatted to two decimals in the default locale, so
	 * 4.5f becomes "4.50", or "4,50" in locales that use a decimal comma.
	 */
	public static String getDriverRate(Activity activity) {
		
		SharedPreferences mEditor = activity.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
		float id = mEditor.getFloat("driver_rating", 0.0f);

		return String.format("%.2f",id);
	}
	public static String getCarno(Activity activity) {
		
		SharedPreferences mEditor = activity.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
		String id = mEditor.getString("car_number", "def555");
		 	
		return id;
	}

	/**
	 * Reads the running distance "movingdist2" from Requests2; it is 0 when the key is absent or
	 * its text fails to parse.
	 */
	public static double getMovDist(SaveRequestInfo saveRequestInfo) {
		double total = 0;
		SharedPreferences mEditor = saveRequestInfo.getSharedPreferences("Requests2", Context.MODE_PRIVATE);


		try {
			total = Double.parseDouble(mEditor.getString("movingdist2", "0.0"));
			Log.d("pput4",":"+total);
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		return total;

		
	}

	 
	


	
	 
	 /**
	  * Returns "def111" until putStatus has run, so callers see neither "free" nor "busy" at
	  * first.
	  */
	 public static String getStatus(Context context) {
		 	
		 	SharedPreferences mEditor = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		 	String id = mEditor.getString("status122", "def111");
		 	
		return id;
		 	
		
	}
	/**
	 * Reduces any input to two states: exactly "free" is stored as "free" and every other value as
	 * "busy". The argument must not be null, because equals is called on it.
	 */
	public static void putStatus(Context context, String string) {
		
		SharedPreferences mEditor = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mEditor.edit();
		 	if(string.equals("free")){
		 		ed.putString("status122", "free");
		 	}else{
		 		ed.putString("status122", "busy");
		 	}
		 	ed.commit();
		 	
		
	}
		private static String cancelUpc;
		/**
		 * Read back by getCancellationTime when the cancel type in File1 is "normal".
		 */
		public static void putCancelNormal(Context context, String canceltime) {
			
			SharedPreferences mEditor = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = mEditor.edit();
			ed.putString("cancel_normal", canceltime);
		 	ed.commit();
		 	
			
		}
		/**
		 * Read by getCancellationTime for every non-"normal" type, and by getCancelUpc.
		 */
		public static void putCancelUpc(Context context, String canceltime) {
			
			SharedPreferences mEditor = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = mEditor.edit();
			ed.putString("cancel_upcoming", canceltime);
		 	ed.commit();
		 	
			
		}
		public static void putCancelfees(Context context, String canceltime) {
			
			SharedPreferences mEditor = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = mEditor.edit();
			ed.putString("cancel_fees", canceltime);
		 	ed.commit();
		 	
			
		}
		/**
		 * Returns the raw text, with "9" when nothing was saved.
		 */
		public static String getCancelfees(Activity activity) {
			
			SharedPreferences mEditor = activity.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
			String canceltime = mEditor.getString("cancel_fees", "9");
			 	
			return canceltime;
		 	
			
		}
		/**
		 * Picks the cancellation window by the "canceltype" value in File1. "normal", or no value
		 * at all, reads "cancel_normal" (default 9.0); any other type reads "cancel_upcoming"
		 * (default 14.0). If the stored text fails to parse, the fallback is 9 or 14 for the
		 * matching branch.
		 */
		public static double getCancellationTime(Activity activity) {

			SharedPreferences mEditor1 = activity.getSharedPreferences("File1", Context.MODE_PRIVATE);
			String type = mEditor1.getString("canceltype", "normal");

			
			SharedPreferences mEditor = activity.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
			double canceltime = 9;
			if(type.equals("normal")){
				 try {
					canceltime = Double.parseDouble(mEditor.getString("cancel_normal", "9.0"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
			 	// Sets the upcoming-branch fallback before parsing, replacing the 9 used by the
			 	// normal branch.
			 	canceltime = 14;
			 	try {
					canceltime = Double.parseDouble(mEditor.getString("cancel_upcoming", "14.0"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return canceltime;
		 	
			
		}

		/**
		 * True only for the exact text "yes"; a missing key counts as "no".
		 */
		public static boolean isFirstRide(Activity activity) {
			
		 	SharedPreferences mEditor = activity.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		 	String id = mEditor.getString("firstride","no");
		 	if(id.equals("yes"))
		 		return true;
		 	else
		 		return false;
		}
		/**
		 * Sets the Requests2 first-ride flag to "no"; putFirstRide sets it to "yes". The Requests3
		 * flag handled by the Upc variants is a separate value.
		 */
		public static void putFirstRide2(Context context) {

		    SharedPreferences mEditor = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		    SharedPreferences.Editor ed = mEditor.edit();
		    ed.putString("firstride", "no");
		    ed.commit();


		}
		public static void putFirstRide(Context context) {

			SharedPreferences mEditor = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
			 	SharedPreferences.Editor ed = mEditor.edit();
			 	ed.putString("firstride", "yes");
			 	ed.commit();


		}
		/**
		 * Writes the "firstride" flag in Requests3, which is kept apart from the Requests2 flag of
		 * the same name.
		 */
		public static void putFirstRideUpc(Context context) {

			SharedPreferences mEditor = context.getSharedPreferences("Requests3", Context.MODE_PRIVATE);
			 	SharedPreferences.Editor ed = mEditor.edit();
			 	ed.putString("firstride", "yes");
			 	ed.commit();


		}
		public static void putFirstRideUpc2(Context context) {

			SharedPreferences mEditor = context.getSharedPreferences("Requests3", Context.MODE_PRIVATE);
			 	SharedPreferences.Editor ed = mEditor.edit();
			 	ed.putString("firstride", "no");
			 	ed.commit();


		}
		
		/**
		 * The upcoming-ride fares use the short keys "ppud", "pput" and "base" in Requests3,
		 * separate from the long keys in loginCredentials, so setting one group leaves the other
		 * untouched.
		 */
		public static void putPPUDUpc(Context context, String ppu) {

			SharedPreferences mEditor = context.getSharedPreferences("Requests3", Context.MODE_PRIVATE);
			 	SharedPreferences.Editor ed = mEditor.edit();
			 	ed.putString("ppud", ppu);
			 	ed.commit();

			
		}

		public static void putPPUTUpc(Context context, String ppu) {

			SharedPreferences mEditor = context.getSharedPreferences("Requests3", Context.MODE_PRIVATE);
			 	SharedPreferences.Editor ed = mEditor.edit();
			 	ed.putString("pput", ppu);
			 	ed.commit();

			
		}
		public static void putBaseUpc(Context context, String ppu) {

			SharedPreferences mEditor = context.getSharedPreferences("Requests3", Context.MODE_PRIVATE);
			 	SharedPreferences.Editor ed = mEditor.edit();
			 	ed.putString("base", ppu);
			 	ed.commit();

			
		}
		 public static void putMinUpc(Context context, String ppu) {

		        SharedPreferences mEditor = context.getSharedPreferences("Requests3", Context.MODE_PRIVATE);
		        SharedPreferences.Editor ed = mEditor.edit();
		        ed.putString("minf", ppu);
		        ed.commit();


		    }

		 public static void putCancelfeesUpc(Context context, String ppu) {

		        SharedPreferences mEditor = context.getSharedPreferences("Requests3", Context.MODE_PRIVATE);
		        SharedPreferences.Editor ed = mEditor.edit();
		        ed.putString("cancel_fees", ppu);
		        ed.commit();


		    }

		/**
		 * Reduces the stored flag to "yes" or "no", so any text other than "yes" comes back as
		 * "no".
		 */
		public static String getFirstRideUpc(Context context) {
		 	SharedPreferences mEditor = context.getSharedPreferences("Requests3", Context.MODE_PRIVATE);
		 	String id = mEditor.getString("firstride","no");
		 	if(id.equals("yes"))
		 		return "yes";
		 	else
		 		return "no";
		}
		/**
		 * The upcoming-ride getters return stored text without parsing, and each has its own
		 * default when nothing was saved: "1.0" here.
		 */
		public static String getPPUDUpc(Context context) {
		 	SharedPreferences mEditor = context.getSharedPreferences("Requests3", Context.MODE_PRIVATE);
		 	String id = mEditor.getString("ppud","1.0");
		 	
		 		return id;
		}
		public static String getPPUTUpc(Context context) {
		 	SharedPreferences mEditor = context.getSharedPreferences("Requests3", Context.MODE_PRIVATE);
		 	String id = mEditor.getString("pput","1.2");
		 	
		 		return id;
		}
		public static String getBaseUpc(Context context) {
		 	SharedPreferences mEditor = context.getSharedPreferences("Requests3", Context.MODE_PRIVATE);
		 	String id = mEditor.getString("base","5.0");
		 	
		 		return id;
		}
		 public static String getMinUpc(Context context) {
		        SharedPreferences mEditor = context.getSharedPreferences("Requests3", Context.MODE_PRIVATE);
		        String id = mEditor.getString("minf", "10.0");


		        return id;

		    }
		 /**
		  * Returns "5.0" when nothing is saved, while getCancelfees on Requests2 returns "9".
		  */
		 public static String getCancelfeesUpc(Context context) {
		        SharedPreferences mEditor = context.getSharedPreferences("Requests3", Context.MODE_PRIVATE);
		        String id = mEditor.getString("cancel_fees", "5.0");


		        return id;

		    }

	/**
	 * Reads the same key as getCancellationTime's upcoming branch, but returns the raw text with
	 * default "0" instead of a parsed 14.0.
	 */
	public static String getCancelUpc(Context context) {
		 	SharedPreferences mEditor = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		 	String id = mEditor.getString("cancel_upcoming", "0");
		 	
		 		return id;
	}
	/**
	 * This overload and the Context one write the same key in the same way.
	 */
	public static void putUpcStatus(Activity activity, String stuck) {
		 	SharedPreferences mEditor = activity.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		 	SharedPreferences.Editor ed = mEditor.edit();
		 	ed.putString("upcstat", stuck);
		 	ed.commit();
	}
	public static void putUpcStatus(Context context, String stuck) {
		 	SharedPreferences mEditor = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		 	SharedPreferences.Editor ed = mEditor.edit();
		 	ed.putString("upcstat", stuck);
		 	ed.commit();
	}
	/**
	 * Returns 1 only when the stored text is exactly "stuck"; a missing key ("ok") or any other
	 * text gives 0.
	 */
	public static int getUpcStatus(Activity activity) {
		 	SharedPreferences mEditor = activity.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		 	String stat = mEditor.getString("upcstat","ok");
		if(stat.equals("stuck"))
			return 1;
		else
			return 0;
		 	
	}
	
	/**
	 * Returns the id saved by putCurrReqID, or "0" when none was saved.
	 */
	public static String getCurrRequestId(Context context) {
		 	SharedPreferences mEditor = context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		 	String id = mEditor.getString("request_id", "0");
		 	
		return id;
		
	}
	
	/**
	 * Reads "ridelaterid" from File1; nothing in this class writes that key.
	 */
	public static String getCurrUpcRequestId(Context context) {
		 	SharedPreferences mEditor = context.getSharedPreferences("File1", Context.MODE_PRIVATE);
		 	String id = mEditor.getString("ridelaterid", "0");
		 	
		return id;
		
	}
	/**
	 * Marks the upcoming ride as ended by writing "def111" to the File1 key "ride2".
	 */
	public static void endUpcRide(Context context) {
		
		SharedPreferences mEditor = context.getSharedPreferences("File1", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mEditor.edit();
		 	ed.putString("ride2", "def111");
		 	ed.commit();
		 	
		
	}
	/**
	 * Returns 0 when the id is missing or equals "-1" (the value deleteid writes), and 1 for any
	 * other stored id.
	 */
	public static int getLoginStat(Context context) {
		
	 	SharedPreferences mEditor = context.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
	 	String id = mEditor.getString("id", "-1");
	 	
	 	if(id.equals("-1"))
	 		return 0;
	 	else
	 		return 1;
		
	}

	public static void putLink(Activity activity, String string) {
		
		 SharedPreferences mEditor =
	                activity.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = mEditor.edit();
	        editor.putString("applink", string);
	        editor.commit();
		
	}
	public static void putLink(Context context, String string) {
		
		 SharedPreferences mEditor =
	                context.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = mEditor.edit();
	        editor.putString("applink", string);
	        editor.commit();
		
	}

	/**
	 * When no link is saved, the result is the four-letter string "null", not a null reference, so
	 * callers must compare the text.
	 */
	public static String getLink(Activity activity) {
		 SharedPreferences mEditor =
	                activity.getSharedPreferences("loginCredentials", Context.MODE_PRIVATE);
	        String id = mEditor.getString("applink", "null");
	        return id;
		
	}
	

	/**
	 * Returns "def111" when no token has been saved to File1.
	 */
	public static String getToken(Activity activity) {
		 SharedPreferences mEditor =
	                activity.getSharedPreferences("File1", Context.MODE_PRIVATE);
	        String id = mEditor.getString("gcmtoken", "def111");
	        return id;
		
	}
	
	public static void putNewRideID(Context context, String grp_id) {
		SharedPreferences mEditor =
				context.getSharedPreferences("File1", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mEditor.edit();
		ed.putString("newRideID", ""+grp_id);
		ed.commit();


	}
	/**
	 * Returns "-1" when putNewRideID has not been called.
	 */
	public static String getNewRideID(Context context) {
		SharedPreferences mEditor =
				context.getSharedPreferences("File1", Context.MODE_PRIVATE);
		String id = mEditor.getString("newRideID", "-1");
		return id;
	}

	/**
	 * Returns the text saved by putLastTripInfo, or "def111" when there is none.
	 */
	public static String getLastTripInfo(Activity activity) {
		SharedPreferences mEditor =
                activity.getSharedPreferences("File1", Context.MODE_PRIVATE);
		String id = mEditor.getString("lastripinfo", "def111");
        return id;
	}

	
	public static void putLastTripInfo(Context context, String object2) {
		SharedPreferences mEditor =
				context.getSharedPreferences("File1", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mEditor.edit();
		ed.putString("lastripinfo", object2);
		ed.commit();


	}

	
	/**
	 * Takes the phone number as the first argument, before the Activity, unlike the other writers.
	 */
	public static void putCustNo(String phone, Activity activity) {
		SharedPreferences mEditor =
                activity.getSharedPreferences("File1", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
        ed.putString("phoneno", phone);
        ed.commit();
	}
	
	public static String getCustNo(Activity activity) {
		SharedPreferences mEditor =
                activity.getSharedPreferences("File1", Context.MODE_PRIVATE);
		String id = mEditor.getString("phoneno", "0000");
        return id;
	}


	public static void putAdNoti(Context context, String object2) {
		SharedPreferences mEditor =
				context.getSharedPreferences("File1", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mEditor.edit();
		ed.putString("adnoti", ""+object2);
		ed.commit();
	}

	/**
	 * Returns an empty string when nothing has been saved.
	 */
	public static String getAdNoti(Context context) {
		SharedPreferences mEditor =
				context.getSharedPreferences("File1", Context.MODE_PRIVATE);
		String id = mEditor.getString("adnoti", "");
        return id;
	}

	
	/**
	 * Returns the JSON array text built by putAllLatLngs, or "[]" when no point has been stored.
	 */
	public static String getAllLatLngs(Activity activity) {
		String id;
		SharedPreferences mEditor =
                activity.getSharedPreferences("File1", Context.MODE_PRIVATE);
		Log.d("length777",":"+mEditor.getString("further", "[]").length());
		id = mEditor.getString("further", "[]");

        return id;
	}

	/**
	 * Appends one location record to the JSON array kept in File1 under "further". When the stored
	 * text reaches 2960 characters, it is first thinned by dropalternaterecords. The new record is
	 * appended to the thinned array, but the write is committed only if the thinned text is below
	 * 2960 characters.
	 */
	public static void putAllLatLngs(Activity activity, JSONObject object2) {
        SharedPreferences mEditor =
                activity.getSharedPreferences("File1", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
		JSONArray ja = null;
        String further = mEditor.getString("further", "[]");
        // thin out the stored track once it grows too long
        if (further.length() >= 2960){
            Log.d("lengthexceeds", ":" + further.length());
            // Returns null only when the stored text fails to parse as a JSON array; the null
            // check then keeps the unthinned text.
            String dropped = dropalternaterecords(further);
            if (dropped == null)
                Log.d("received777", ":" + dropped);
            else
                further = dropped;
            Log.d("lengthperfected", ":" + further.length());
        }
		// A stored "[]" skips parsing and starts an empty array.
		if(further.equals("[]"))
        	ja = new JSONArray();
		else{
			try {
				ja = new JSONArray(further);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		if(ja != null)
        	ja.put(object2);
        ed.putString("further", ""+ja);
        // The gate measures the text before the new record was added. If stored text of 2950
        // characters gains a 40-character record, 2991 characters are saved and the next call
        // thins them. If thinning still leaves at least 2960 characters, the staged put is dropped
        // with the editor and the new point is not saved.
        if(further.length()<2960){
			ed.commit();
		}
		else{
			Log.d("not commiting", further.length()+":string:"+further);
		}
		Log.d("exiting", "S data: "+further.length()+":string:"+further+"\nsp data: "+mEditor.getString("further", "[]").length()+":string:"+mEditor.getString("further", "[]"));
    }
	/**
	 * Keeps records 0, 2, 4 and so on, plus the last record, which roughly halves the array while
	 * keeping both ends of the track. Any element that is not a JSON object is skipped.
	 */
	private static String dropalternaterecords(String further) {
		JSONArray ja = null, result = null;
		try {
			ja = new JSONArray(further);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String possible_result = null;
		if (ja != null) {
			result = new JSONArray();
			// Stepping by 2 always keeps the first record and drops each odd index.
			for (int i = 0; i < ja.length(); i += 2) {
				try {
					result.put(ja.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// keep the last record when the loop skipped it
			if ((ja.length() - 1) % 2 != 0) {
				try {
					result.put(ja.getJSONObject(ja.length() - 1));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// Returns the thinned array as JSON text, which putAllLatLngs then parses again.
			possible_result = ""+result;
		}
			return possible_result;

	}

	/**
	 * Values are stored as "lat,lon" text, so saving 12.5 and 77.1 gives "12.5,77.1"; callers
	 * split on the comma. "0,0" is returned when nothing is saved.
	 */
	public static String getFirstLat(Activity activity) {
		SharedPreferences mEditor =
                activity.getSharedPreferences("File1", Context.MODE_PRIVATE);
		String id = mEditor.getString("flat", "0,0");

        return id;
	}

	public static String getLastLat(Activity activity) {
		SharedPreferences mEditor =
                activity.getSharedPreferences("File1", Context.MODE_PRIVATE);
		String id = mEditor.getString("llat", "0,0");

        return id;
	}

	/**
	 * Builds the "lat,lon" text from the default double-to-string conversion, with no rounding.
	 */
	public static void putFirstLat(Activity activity, double lat, double lon) {
		SharedPreferences mEditor =
                activity.getSharedPreferences("File1", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
        ed.putString("flat", "" + lat+","+lon);
        ed.commit();
	}
	public static void putLastLat(Activity activity, double lat, double lon) {
		SharedPreferences mEditor =
                activity.getSharedPreferences("File1", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
        ed.putString("llat", "" + lat+","+lon);
        ed.commit();
	}

	/**
	 * Parses the stored "add_det" text into a new JSONObject, giving an empty object when nothing
	 * is saved; it throws JSONException if the stored text is not a JSON object.
	 */
	public static JSONObject getAdditionalData(Context context, JSONObject json) throws JSONException {
		SharedPreferences mEditor =
				context.getSharedPreferences("File1", Context.MODE_PRIVATE);
		return new JSONObject(mEditor.getString("add_det", "{}"));
    }

	/**
	 * Stores the object's JSON text form, which getAdditionalData parses back.
	 */
	public static void putAdditionalData(Context context, JSONObject json) {
		SharedPreferences mEditor =
				context.getSharedPreferences("File1", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mEditor.edit();
		ed.putString("add_det", ""+json);
		ed.commit();

	}

	/**
	 * Returns "0" when no request time has been saved.
	 */
	public static String getRequestTime(Context context) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		return mEditor.getString("request_time","0");
	}

	public static void putRequestTime(Context context, String time) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mEditor.edit();
		ed.putString("request_time",""+time);
		ed.commit();
	}

	/**
	 * Returns "def555" when putAccRejNeg has not been called.
	 */
	public static String getAccRejNeg(Context context) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		return mEditor.getString("request_accrejneg","def555");
	}

	public static void putAccRejNeg(Context context, String accept) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mEditor.edit();
		ed.putString("request_accrejneg",""+accept);
		ed.commit();
	}


	/**
	 * Sets the id returned by getCurrRequestId; the argument is stored as text, so a null becomes
	 * "null".
	 */
	public static void putCurrReqID(Context context, String reqId) {
		Log.d("putID",":"+reqId);
        SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mEditor.edit();
		ed.putString("request_id",""+reqId);
		ed.commit();
		
	}
	
	public static void putAllowLoadServer(Context context, String allow) {
		Log.d("putAllow", ":" + allow);
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		 SharedPreferences.Editor ed = mEditor.edit();
         ed.putString("allowload", ""+allow);
         ed.commit();
	}

	/**
	 * Returns false only for the exact text "false"; a missing key or any other text allows
	 * loading.
	 */
	public static boolean isAllowLoadServer(Context context) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		String id = mEditor.getString("allowload", "true");
		if(id.equals("false"))
	 		return false;
	 	else
	 		return true;
	}

	/**
	 * True only when tokenNotReceived last stored exactly "1"; a missing key counts as false.
	 */
	public static boolean isTokenNotReceived(Context context) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		String id = mEditor.getString("tokenrecvd2","0");
		if(id.equals("1"))
	 		return true;
	 	else
	 		return false;
	}
	
	/**
	 * Stores the flag read by isTokenNotReceived, where only "1" counts as true.
	 */
	public static void tokenNotReceived(Context context, String string) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		 SharedPreferences.Editor ed = mEditor.edit();
         ed.putString("tokenrecvd2", ""+string);
         ed.commit();
	}

	public static void putPriority(Context context, String string) {
		SharedPreferences mEditor =
		context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mEditor.edit();
		ed.putString("priority", ""+string);
		ed.commit();
		
	}

	/**
	 * True only when putPriority stored exactly "1".
	 */
	public static boolean getPriority(Context context) {
		SharedPreferences mEditor =
				context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		String id = mEditor.getString("priority","0");
		if(id.equals("1"))
	 		return true;
	 	else
	 		return false;
	}

	public static void putSaveRequestResponse(Context context, String resp) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
        ed.putString("save_req_response", resp);
        ed.commit();
		
	}

	/**
	 * Returns an empty string when no response has been saved.
	 */
	public static String getSaveRequestResponse(Context context) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		return mEditor.getString("save_req_response","");
	}

	/**
	 * Stores the array's JSON text under "walker_cars"; getCarTypesExclusive returns it, or "[]"
	 * when nothing is saved.
	 */
	public static void putCarTypesExclusive(Context context, JSONArray jsonArray) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
        ed.putString("walker_cars", ""+jsonArray);
        ed.commit();
		
	}

	public static String getCarTypesExclusive(Context context) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		String id = mEditor.getString("walker_cars", "[]");
        return id;
	}

	/**
	 * Returns the JSON array text that resolveNameFromType searches, or "[]" when nothing is
	 * saved.
	 */
	public static String getCarTypesAll(Context context) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		String id = mEditor.getString("walker_types", "[]");
		return id;

	}

	public static void putCarTypesAll(Context context, JSONArray jsonArray) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
        ed.putString("walker_types", ""+jsonArray);
        ed.commit();
	
		
	}
	
	/**
	 * The car model, type and plate getters return an empty string until their put methods run.
	 */
	public static String getCarModel(Context context) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		String id = mEditor.getString("car_model", "");
        return id;
	}
	
	public static String getType(Context context) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		String id = mEditor.getString("ab_type", "");
        return id;
	}
	
	public static String getPlateNum(Context context) {
		SharedPreferences mEditor =
                context.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		String id = mEditor.getString("plate_num", "");
        return id;
	}
	public static void putCarModel(Context applicationContext, String cmodel) {
		SharedPreferences mEditor =
                applicationContext.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
        ed.putString("car_model", ""+cmodel);
        ed.commit();
		
	}
	
	public static void putType(Context applicationContext, String cabtype) {
		SharedPreferences mEditor =
                applicationContext.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
        ed.putString("ab_type", ""+cabtype);
        ed.commit();
		
	}

	public static void putPlateNumber(Context applicationContext, String cabno) {

		SharedPreferences mEditor =
                applicationContext.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
        ed.putString("plate_num", ""+cabno);
        ed.commit();
		
	}

	/**
	 * Only the stored text "1" later reads as chosen in getCarChosen.
	 */
	public static void putCarChosen(Context applicationContext, String cartype) {

		SharedPreferences mEditor =
                applicationContext.getSharedPreferences("Requests2",Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
        ed.putString("car_chosen", ""+cartype);
        ed.commit();
		
	}
	
	/**
	 * True only when the stored text is exactly "1"; the initial true is always replaced by the
	 * if/else.
	 */
	public static boolean getCarChosen(Context applicationContext) {
		SharedPreferences mEditor =
                applicationContext.getSharedPreferences("Requests2",Context.MODE_PRIVATE);
		boolean selected = true;
		if(mEditor.getString("car_chosen", "0").equals("1"))
			selected = true;
		else
			selected = false;
		return selected;
	}

	/**
	 * Scans the array saved by putCarTypesAll for the first object whose "id" equals id2 and
	 * returns its "name". It returns "NONE" when nothing matches, when the array text fails to
	 * parse, or when an element lacks "id" or "name", because any exception ends the search.
	 */
	public static String resolveNameFromType(Context applicationContext, String id2) {
		String cabName = "NONE";
		try {
			JSONArray ja = new JSONArray(DriverDetails.getCarTypesAll(applicationContext));
			for(int ii=0;ii<ja.length();ii++){
				if(ja.getJSONObject(ii).getString("id").equals(id2)){
					cabName = ja.getJSONObject(ii).getString("name");
					return cabName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cabName;
	}

	public static void putTimetoArr(Context applicationContext, String time_toarr) {
		SharedPreferences mEditor =
                applicationContext.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
        ed.putString("time_toarr", ""+time_toarr);
        ed.commit();
		
	}


	/**
	 * Returns "--" when no time to arrive has been saved.
	 */
	public static String getTimetoArr(Context applicationContext, String s) {
        SharedPreferences mEditor =
                applicationContext.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
			String id= mEditor.getString("time_toarr", "--");
			return id;
		
	}

	public static void putArrivedAt(Context applicationContext, String time_arr) {

		SharedPreferences mEditor =
                applicationContext.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
        ed.putString("arriv_at", ""+time_arr);
        ed.commit();
		
	}
	/**
	 * The stored text must be digits, because Long.parseLong is unguarded and throws
	 * NumberFormatException on anything else; a missing key gives 0.
	 */
	public static long getArrivedAt(Context applicationContext) {

		SharedPreferences mEditor =
                applicationContext.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		long arr_at = Long.parseLong(mEditor.getString("arriv_at", "0"));
        return arr_at;
		
	}

	public static void putApiInterval(Context applicationContext, String time_arr) {

		SharedPreferences mEditor =
                applicationContext.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = mEditor.edit();
        ed.putString("api_interval", ""+time_arr);
        ed.commit();
		
	}
	/**
	 * The apec argument is both the default text and the fallback. With apec 30, a stored "15"
	 * returns 15, a missing key returns 30, and unparsable text such as "x" returns 30.
	 */
	public static int getApiInterval(Context applicationContext, int apec) {

		SharedPreferences mEditor =
                applicationContext.getSharedPreferences("Requests2", Context.MODE_PRIVATE);
		String str = mEditor.getString("api_interval", ""+apec);
        try {
			apec = Integer.parseInt(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apec;
		
	}

}
