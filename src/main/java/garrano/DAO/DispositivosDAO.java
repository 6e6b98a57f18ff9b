/*
 * Records this device in the DISPOSITIVOS table of the downloaded retaguarda.db, together with the
 * update site address taken from the preferences loaded in ParamSingleton.
 */
package garrano.DAO;

import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import garrano.param.Diversos;
import garrano.param.ParamSingleton;

public class DispositivosDAO {

	// registra este aparelho e o site de atualização na base da retaguarda
	public void inserirDispositivoSite() {
		ParamSingleton sing = ParamSingleton.getInstance();
		String site = "";
		// The preferences must already be set, as Principal.onCreate does. If several rows are
		// named siteDB the last one wins, and if none is, an empty site is stored.
		for (String[] pref : sing.getSingPreferencias()) {
			if (pref[0].equals("siteDB")) {
				site = pref[2];
			}
		}
		String dispositivo = Settings.Secure.getString(sing.getSingMyContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Diversos.arquivo("retaguarda.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// Each call adds a new row, with no check for an existing one.
		db.execSQL("INSERT INTO DISPOSITIVOS (DISPOSITIVO, SITE) VALUES (?, ?)", new Object[] { dispositivo, site });
		db.close();
	}
}
