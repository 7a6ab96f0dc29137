/*
 * Service with no behaviour; onBind returns null, so binding gives clients nothing.
 */
package com.ixtebex.utility;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WSPInternetChecker extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
