/*
 * Launcher screen that prepares the garrano folder and the shared state, then hands each of its
 * five buttons to a fresh Download. It creates the folder before ctrPreferencias opens
 * preferencias.db inside it, and stores the context and preferences in ParamSingleton before any
 * click can need them.
 */
package garrano.visao;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import garrano.controle.ctrPreferencias;
import garrano.internet.Download;
import garrano.param.Diversos;
import garrano.param.ParamSingleton;

public class Principal extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.principal);

		// openOrCreateDatabase needs the parent folder to exist, so this must come before
		// lerPreferencias.
		Diversos.arquivo("").mkdirs();
		ParamSingleton sing = ParamSingleton.getInstance();
		sing.setSingMyContext(this);
		// Preferences are read once per activity creation. A siteDB saved later is seen only after
		// the activity is created again.
		sing.setSingPreferencias(new ctrPreferencias().lerPreferencias());

		int[] idList = new int[] { R.id.btnSite, R.id.btnBanco, R.id.btnImagens, R.id.btnApp, R.id.btnFtp };
		for (int id : idList) {
			findViewById(id).setOnClickListener(this);
		}
	}

	public void onClick(View v) {
		// A new Download per click, so no state carries over between clicks. For btnImagens an
		// empty name updates every image, as the tests show.
		Download download = new Download();
		switch (v.getId()) {
		case R.id.btnSite:
			download.showCustomSite();
			break;
		case R.id.btnBanco:
			download.atualizarStatus();
			break;
		case R.id.btnImagens:
			download.atualizarImagens("", this);
			break;
		case R.id.btnApp:
			download.atualizarStatusApp();
			break;
		case R.id.btnFtp:
			download.getBancoFTP();
			break;
		}
	}
}
