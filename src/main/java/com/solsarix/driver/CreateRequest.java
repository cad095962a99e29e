/*
 * Rebuilds a Request from string values saved in the "Requests2" preferences, giving each field a
 * fallback when its key is missing. Enum fields go through valueOf, so a stored name that matches
 * no constant throws. Pickup and dropoff start as device locations from Utilities and then have
 * their coordinates replaced by the saved "startLoc" and "endLoc" pairs. A failure anywhere except
 * the pickup-time parse shows toasts and returns null, so callers must handle a null result.
 */
package com.solsarix.driver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CreateRequest
{
	public static Request createRequest(Activity ac)
	{
		//create the request object
		try
		{SharedPreferences sp;

		sp = ac.getSharedPreferences("Requests2", Context.MODE_PRIVATE);

		Log.d("re4",":requestobjwritten");

		Request request = new Request();

		Log.d("re5",":requestobjwritten");

		request.setRequestId(sp.getString("request_id", "def111"));
		request.setCustomerName(sp.getString("customer_name", "def111"));

		Log.d("re6",":requestobjwritten");

		// The balance is stored as text. A non-numeric value throws here and the whole method
		// returns null.
		request.setCustomerBalance(Double.parseDouble(sp.getString("customer_blnc", "0.0")));
		// valueOf needs the stored text to match a constant name exactly, for example "REGULAR" or
		// "NEW". Anything else throws and leads to a null result.
		request.setCustomerType(CustomerType.valueOf(sp.getString("customer_type", "REGULAR")));

		Log.d("re7",":requestobjwritten"+sp.getString("car_type",":"));

		request.setCarType(CarType.valueOf(sp.getString("car_type", "MINI")));

		Log.d("re8",":requestobjwritten");

		request.setPickupAddress(sp.getString("pickup", "def111"));
		request.setDropoffAddress(sp.getString("dropoff", "def111"));

		request.setPaymentMethod(PaymentMethod.valueOf(sp.getString("pmethod", "CASH")));

		Log.d("re9",":requestobjwritten");

		Location lc1;
		Location lc2 ;

		// When this returns null, both locations are fetched through LocationManager instead. lc2
		// is built with the Location copy constructor, so it is a separate object from lc1 and
		// setting its coordinates does not change lc1.
		Location locpickup = Utilities.checkNullAndSetLocation(ac);


		if(locpickup==null)
		{
			LocationManager locManager = (LocationManager) ac.getSystemService(
					Context.LOCATION_SERVICE);
			lc1 = Utilities.getLocation(locManager, ac);
			Log.e("here1",":");
			lc2 = new Location(Utilities.getLocation(locManager, ac));
			Log.e("here11",":");
		}
		else
		{
			lc1 = locpickup;
			lc2 = new Location(Utilities.checkNullAndSetLocation(ac));
		}
		Log.e("here15",":");

		// stored as "latitude,longitude"
		String string = sp.getString("startLoc","0.0,0.0");
		// For a saved value of "24.5,46.7", getVal with 1 gives 24.5 and getVal with 2 gives 46.7.
		// Only the coordinates are replaced; the other fields of the base location stay as they
		// were.
		lc1.setLatitude(getVal(string,1));
		Log.e("re10",":requestobjwritten"+string);
		Log.e("re10",":requestobjwritten"+lc1.getLatitude());

		lc1.setLongitude(getVal(string,2));
		string = sp.getString("endLoc","0.0,0.0");
		lc2.setLatitude(getVal(string,1));
		lc2.setLongitude(getVal(string,2));

		Log.e("re11",":requestobjwritten"+lc1.getLatitude());
		request.setPickupLocation(lc1);
		Log.e("re10",":requestobjwritten"+request.getPickupLocation().getLatitude());
		Log.e("re11",":requestobjwritten"+lc1.getLatitude());
		request.setDropoffLocation(lc2);
		request.setPickupSchedule(PickupSchedule.valueOf(sp.getString("pschedule", "NOW")));

		// Pickup time must match the "yyyy-MM-dd HH:mm:ss" pattern. The fallback "def111" and any
		// other non-matching text raise ParseException, which is caught right here, so
		// setPickupTime is skipped and the request is still returned.
		String dateString = sp.getString("ptime", "def111");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			request.setPickupTime(sdf.parse(dateString));
		}
		catch (ParseException e)
		{
			e.printStackTrace();

		}
		// A missing notes key gives the four-character text "null", not a null reference.
		request.setDriverNotes(sp.getString("notes", "null"));
		Log.d("reachedBu","here1");

		return request;
		}
		catch (Exception e)
		{
                // Any other exception shows four long toasts and prints the stack trace. The
                // return inside the loop ends the method on its first pass with null.
                Exception ee=e;
                while(true)
                {
                    Log.d("print111stack",":");

			Toast.makeText(ac,"Error print stack : "+ee,Toast.LENGTH_LONG).show();
			Toast.makeText(ac,"Error print stack : "+ee,Toast.LENGTH_LONG).show();
			Toast.makeText(ac,"Error print stack : "+ee,Toast.LENGTH_LONG).show();
			Toast.makeText(ac,"Error print stack : "+ee,Toast.LENGTH_LONG).show();
                    ee.printStackTrace();
                    try{
                    return null;
                    }
                    catch(Exception bb){ee=bb;}
                }
		}
	}

	/**
	 * Splits at the first comma: 1 selects the text before it and any other value selects the text
	 * after it. With no comma, indexOf gives -1, so selector 1 throws and selector 2 parses the
	 * whole string. A throw here reaches createRequest's catch and yields null.
	 */
	private static double getVal(String sample, int whichInt)
	{
		String string = new String(sample);
		if(whichInt==1)
			return Double.parseDouble(string.substring(0,string.indexOf(',')));
		else return Double.parseDouble(string.substring(string.indexOf(',')+1));
	}
}
