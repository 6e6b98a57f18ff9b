/*
 * Keeps device-only settings in their own preferencias.db inside the garrano folder. abrir creates
 * the table and seeds the siteDB row, and each public method opens and closes its own connection
 * through it. That folder must exist before the first call.
 */
package garrano.controle;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import garrano.param.Diversos;

// Preferências do aparelho: base própria, que não é trocada com a retaguarda.db
public class ctrPreferencias {

	private SQLiteDatabase abrir() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Diversos.arquivo("preferencias.db"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS PREFERENCIAS (NOME TEXT PRIMARY KEY, DESCRICAO TEXT, VALOR TEXT)");
		// INSERT OR IGNORE adds the empty siteDB row only when it is missing, so a saved address
		// survives every later open.
		db.execSQL("INSERT OR IGNORE INTO PREFERENCIAS VALUES (?, ?, ?)",
				new Object[] { "siteDB", "Endereço do site de atualização", "" });
		return db;
	}

	public ArrayList<String[]> lerPreferencias() {
		ArrayList<String[]> list = new ArrayList<String[]>();
		SQLiteDatabase db = abrir();
		Cursor c = db.rawQuery("SELECT NOME, DESCRICAO, VALOR FROM PREFERENCIAS", null);
		while (c.moveToNext()) {
			// Each array is {NOME, DESCRICAO, VALOR}, and DispositivosDAO reads the value at index
			// 2.
			list.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * Only updates an existing row, so an unknown nome changes nothing. Of the rows abrir seeds,
	 * that leaves siteDB.
	 */
	public void alterarPreferencias(String nome, String valor) {
		SQLiteDatabase db = abrir();
		db.execSQL("UPDATE PREFERENCIAS SET VALOR = ? WHERE NOME = ?", new Object[] { valor, nome });
		db.close();
	}
}
