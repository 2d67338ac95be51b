/*
 * Works out two flags in the background, using a database helper that it releases when done. Index
 * 0 says whether to ask the user to turn location on. Index 1 is true only when geo locations are
 * stored and the event date checks pass. Any failure in the date checks clears both flags.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.location.LocationManager;

import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class AskLocationProvidersTask extends AsyncTaskCompat<Void, Void, boolean[]>
{
	private Context context;

	public AskLocationProvidersTask(Context context)
	{
		this.context = context;
	}

	protected Context getContext()
	{
		return context;
	}

	@Override
	protected boolean[] doInBackground(Void... params)
	{
		SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
		try
		{
			final boolean[] ret = new boolean[2];
			ret[0] = true;// true means the user should be asked to turn location on

			if (helper.getPreparedQueries().getGeoLocationsCount() > 0) ret[1] = true;
			else
			{
				ret[0] = false;
				ret[1] = false;
			}

			LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			// An enabled GPS or network provider means there is nothing to ask for.
			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				ret[0] = false;

			try
			{
				String timezone = ConfigUnits.getString(helper, "eventsTimeZone");
				if (!DateUtils.after(timezone, ConfigUnits.getEventStart(helper), false) || !DateUtils.before(timezone, ConfigUnits.getEventEnd(helper), false))
				{
					ret[0] = false;
					ret[1] = false;
				}
			}
			catch (Exception ignored){
				ret[0] = false;
				ret[1] = false;
			}
			// A stored user_turned_location_on setting suppresses only the prompt flag; index 1 is
			// left as computed.
			if(Settings.get().getBoolean("user_turned_location_on")) ret[0] = false;

			return ret;
		}
		finally
		{
			if (helper != null)
			{
				OpenHelperManager.releaseHelper();
			}
		}
	}
}
