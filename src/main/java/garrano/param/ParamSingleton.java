/*
 * Process-wide holder, created lazily on the first getInstance, for the preference rows read from
 * preferencias.db, the Android Context and one ctrProdutos. Principal.onCreate sets the context
 * and the preferences, and DispositivosDAO reads both, so it relies on that having run first. Both
 * getters return null before then.
 */
package garrano.param;

import android.content.Context;

import java.util.ArrayList;

import garrano.controle.ctrProdutos;

public class ParamSingleton {
	private static ParamSingleton instance;
	private ArrayList<String[]> singPreferencias;
	private Context singMyContext;
	private ctrProdutos singProd = new ctrProdutos();

	public static synchronized ParamSingleton getInstance() {
		if (instance == null) {
			instance = new ParamSingleton();
		}
		return instance;
	}

	public ArrayList<String[]> getSingPreferencias() {
		return singPreferencias;
	}

	public void setSingPreferencias(ArrayList<String[]> singPreferencias) {
		this.singPreferencias = singPreferencias;
	}

	public Context getSingMyContext() {
		return singMyContext;
	}

	public void setSingMyContext(Context singMyContext) {
		this.singMyContext = singMyContext;
	}

	public ctrProdutos getSingProd() {
		return singProd;
	}
}
