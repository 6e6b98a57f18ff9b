package garrano.stubs;

import android.widget.Button;
import android.widget.LinearLayout;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import garrano.visao.Principal;

/**
 * Start of the app under Robolectric, its host here (no device): starts the stand-in update site (SiteStandIn),
 * points the app update at it, opens the launcher activity and prints the actions that it offers.
 * mvn -B test -Dtest=Iniciar -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {
	@Test
	public void iniciar() throws Exception {
		SiteStandIn site = new SiteStandIn(Files.createTempDirectory("site").toFile());
		System.setProperty("garrano.siteApp", "http://" + site.endereco());
		Principal principal = Robolectric.buildActivity(Principal.class).setup().get();
		LinearLayout tela = (LinearLayout) principal.findViewById(garrano.visao.R.id.btnSite).getParent();
		System.out.println("Site de atualização: " + site.endereco());
		for (int i = 0; i < tela.getChildCount(); i++) {
			System.out.println("[" + ((Button) tela.getChildAt(i)).getText() + "]");
		}
		site.parar();
	}
}
