/*
 * Reads the IMAGEM column of every PRODUTOS row in retaguarda.db, opened read-only, into Produtos
 * objects. It also keeps the last result for getListProd.
 */
package garrano.controle;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import garrano.modelo.Produtos;
import garrano.param.Diversos;

public class ctrProdutos {
	private ArrayList<Produtos> listProd;

	public ArrayList<Produtos> pesquisarAllProdutos() {
		ArrayList<Produtos> list = new ArrayList<Produtos>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Diversos.arquivo("retaguarda.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// IFNULL turns a NULL image into an empty string, so every Produtos gets a non-null name.
		// Row order is left to SQLite.
		Cursor c = db.rawQuery("SELECT IFNULL(IMAGEM, '') FROM PRODUTOS", null);
		while (c.moveToNext()) {
			list.add(new Produtos(c.getString(0)));
		}
		c.close();
		db.close();
		listProd = list;
		return list;
	}

	/**
	 * Returns null until pesquisarAllProdutos has run once.
	 */
	public ArrayList<Produtos> getListProd() {
		return listProd;
	}
}
