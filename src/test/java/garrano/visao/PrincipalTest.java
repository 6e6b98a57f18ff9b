/*
 * Robolectric tests drive Principal's buttons against a local HTTP server from SiteStandIn rooted
 * in a per-test temporary folder, with garrano.siteApp pointed at it and ANDROID_ID fixed. Work
 * started by a click runs off the main thread, so each test polls with esperar, running the main
 * looper until an expected toast, file or exit shows up. Files are checked under Diversos.arquivo,
 * and siteDB is written to preferencias.db before the activity is built, because onCreate reads it
 * only then.
 */
package garrano.visao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import garrano.controle.ctrPreferencias;
import garrano.internet.Download;
import garrano.param.Diversos;
import garrano.param.ParamSingleton;
import garrano.stubs.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {
	/**
	 * A fresh folder per test holds the served files, so changes a test makes to them do not leak
	 * into others.
	 */
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();
	private SiteStandIn site;
	private Principal principal;

	@Before
	public void iniciar() throws IOException {
		site = new SiteStandIn(pasta.getRoot());
		// Set before any activity is built so that app updates go to this server. ANDROID_ID is
		// fixed to the value atualizaBaseDeDados expects in DISPOSITIVOS.
		System.setProperty("garrano.siteApp", "http://" + site.endereco());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"aparelho-1");
	}

	@After
	public void parar() {
		// Frees the server's port after every test, including failed ones.
		site.parar();
	}

	/**
	 * null keeps whatever siteDB is stored. Otherwise the value is saved before the build, because
	 * onCreate copies preferences into ParamSingleton once. Calling this again builds a new
	 * activity, which rereads them.
	 */
	private void abrir(String siteDB) {
		if (siteDB != null) {
			Diversos.arquivo("").mkdirs();
			new ctrPreferencias().alterarPreferencias("siteDB", siteDB);
		}
		principal = Robolectric.buildActivity(Principal.class).setup().get();
	}

	private void clicar(int id) {
		principal.findViewById(id).performClick();
	}

	/**
	 * Waits up to 30 seconds. Each pass idles the main looper so posted toasts and dialog updates
	 * run, then sleeps 50 ms to let worker threads progress, and fails with tempo esgotado on
	 * timeout.
	 */
	private void esperar(BooleanSupplier condicao) {
		long fim = System.currentTimeMillis() + 30000;
		while (!condicao.getAsBoolean()) {
			assertTrue("tempo esgotado", System.currentTimeMillis() < fim);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Looks at every toast shown since the last ShadowToast.reset, comparing its R.id.text label
	 * exactly. Tests reset before waiting for a message already seen.
	 */
	private boolean toast(String texto) {
		return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
				.anyMatch(t -> texto.equals(((TextView) t.getView().findViewById(R.id.text)).getText().toString()));
	}

	private void esperarToast(String texto) {
		esperar(() -> toast(texto));
	}

	private static byte[] ler(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/**
	 * With no siteDB stored, btnBanco asks for the address. An empty entry keeps the dialog open
	 * with a warning, and a filled one closes it and the update succeeds.
	 */
	@Test
	public void enderecoDeAtualizacao() {
		abrir(null);
		clicar(R.id.btnBanco);
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.dlg_btnImput).performClick();
		esperarToast("O endereço do deve ser preenchido");
		assertTrue(dlg.isShowing());

		((TextView) dlg.findViewById(R.id.txtdlgImput)).setText(site.endereco());
		dlg.findViewById(R.id.dlg_btnImput).performClick();
		assertFalse(dlg.isShowing());
		esperarToast("Atualizado com sucesso.");

		// The new activity rereads preferencias.db, so the btnSite dialog showing the address
		// proves it was saved.
		abrir(null);
		clicar(R.id.btnSite);
		dlg = ShadowDialog.getLatestDialog();
		assertEquals(site.endereco(), ((TextView) dlg.findViewById(R.id.txtdlgImput)).getText().toString());
		dlg.findViewById(R.id.dlg_btnImputCancel).performClick();
		assertFalse(dlg.isShowing());
	}

	/**
	 * The first update downloads the base and records one device row. The second must leave the
	 * previous base, captured byte for byte, as retaguarda.bkp.
	 */
	@Test
	public void atualizaBaseDeDados() throws IOException {
		abrir(site.endereco());
		clicar(R.id.btnBanco);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		esperarToast("Atualizado com sucesso.");
		File base = Diversos.arquivo("retaguarda.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(base.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT DISPOSITIVO, SITE FROM DISPOSITIVOS", null);
		assertTrue(c.moveToFirst());
		assertEquals("aparelho-1", c.getString(0));
		assertEquals(site.endereco(), c.getString(1));
		assertEquals(1, c.getCount());
		c.close();
		db.close();

		// Captured before the second click, which replaces retaguarda.db.
		byte[] anterior = ler(base);
		ShadowToast.reset();
		clicar(R.id.btnBanco);
		esperarToast("Atualizado com sucesso.");
		assertArrayEquals(anterior, ler(Diversos.arquivo("retaguarda.bkp")));
	}

	/**
	 * A served HTML page and then a 404 must both leave the existing base unchanged and log their
	 * own error marker.
	 */
	@Test
	public void downloadRuimRestauraBase() throws IOException {
		abrir(site.endereco());
		File base = Diversos.arquivo("retaguarda.db");
		// A valid local base is put in place first so there is something to keep.
		Files.copy(new File(site.raiz, "retaguarda.db").toPath(), base.toPath());
		byte[] anterior = ler(base);
		Files.write(new File(site.raiz, "retaguarda.db").toPath(), "<html>não é a base</html>".getBytes());
		clicar(R.id.btnBanco);
		esperarToast("Problemas na atualização. Verifique o caminho do banco de dados.");
		assertArrayEquals(anterior, ler(base));
		assertTrue(new String(ler(Diversos.arquivo("log.txt"))).contains(":: ERRO VERIFICAR BASE RETAGUARDA ::"));

		new File(site.raiz, "retaguarda.db").delete();
		ShadowToast.reset();
		clicar(R.id.btnBanco);
		esperarToast("Problemas na atualização. Verifique o caminho do banco de dados.");
		assertArrayEquals(anterior, ler(base));
		assertTrue(new String(ler(Diversos.arquivo("log.txt"))).contains("::ERRO GET_BANCO ::"));
	}

	/**
	 * Each getter returns the trimmed content of its file on the site. Once the files are deleted
	 * and the server answers 404, each returns an empty string.
	 */
	@Test
	public void checksumsDoSite() throws IOException {
		abrir(site.endereco());
		Download download = new Download();
		assertEquals(new String(ler(new File(site.raiz, "matriz.txt"))).trim(), download.getMD5Banco());
		assertEquals(new String(ler(new File(site.raiz, "md5Img.txt"))).trim(), download.getMD5Imagens());
		assertEquals(new String(ler(new File(site.raiz, "md5App.txt"))).trim(), download.getMD5App());
		for (String nome : new String[] { "matriz.txt", "md5Img.txt", "md5App.txt" }) {
			new File(site.raiz, nome).delete();
		}
		assertEquals("", download.getMD5Banco());
		assertEquals("", download.getMD5Imagens());
		assertEquals("", download.getMD5App());
	}

	/**
	 * Locally, camisa.png already matches the site, bermuda.png is stale and bone.png is missing.
	 * Afterwards all three must match, and camisa's old timestamp must be unchanged, so an
	 * up-to-date image is not rewritten. The last progress message counts two images.
	 */
	@Test
	public void atualizaImagens() throws IOException {
		abrir(site.endereco());
		Files.copy(new File(site.raiz, "retaguarda.db").toPath(), Diversos.arquivo("retaguarda.db").toPath());
		File img = Diversos.arquivo("img");
		img.mkdirs();
		File atual = new File(img, "camisa.png");
		Files.copy(new File(site.raiz, "img/camisa.png").toPath(), atual.toPath());
		atual.setLastModified(1000000000L);
		Files.write(new File(img, "bermuda.png").toPath(), "antiga".getBytes());
		clicar(R.id.btnImagens);
		esperarToast("Atualizado com sucesso.");
		assertEquals("Atualizando imagem 2 de 2", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		for (String nome : new String[] { "camisa.png", "bermuda.png", "bone.png" }) {
			assertArrayEquals(nome, ler(new File(site.raiz, "img/" + nome)), ler(new File(img, nome)));
		}
		assertEquals(1000000000L, atual.lastModified());

		// Second half: a raw HTTP server that announces the full Content-Length for each file, but
		// sends only half of bone.png, waits a second, then closes with SO_LINGER 0 to reset the
		// connection. The update must fail and release its wake lock.
		ServerSocket corte = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (Socket s = corte.accept()) {
					BufferedReader pedido = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// The path is the second token of the request line, and the header lines are
					// skipped up to the blank one.
					String caminho = pedido.readLine().split(" ")[1];
					while (!pedido.readLine().isEmpty()) {
					}
					byte[] corpo = ler(new File(site.raiz, caminho));
					boolean cortar = caminho.endsWith("bone.png");
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + corpo.length
							+ "\r\n\r\n").getBytes());
					s.getOutputStream().write(corpo, 0, cortar ? corpo.length / 2 : corpo.length);
					if (cortar) {
						Thread.sleep(1000);
						s.setSoLinger(true, 0);
					}
				} catch (Exception e) {
					// accept throws once corte is closed at the end of the test, which ends this
					// thread.
					return;
				}
			}
		}).start();
		// A stale local bone.png makes sure that image is requested and so gets cut.
		Files.write(new File(img, "bone.png").toPath(), "antiga".getBytes());
		abrir("127.0.0.1:" + corte.getLocalPort());
		ShadowToast.reset();
		clicar(R.id.btnImagens);
		esperarToast("Problemas na atualização. Verifique com o suporte.");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		corte.close();
	}

	/**
	 * A single image missing on the site must fail and leave the local file alone, while an
	 * existing one replaces it. getImagens("") fetches img.zip, which the site builds from the img
	 * folder, and unpacks it into img.
	 */
	@Test
	public void imagemUnicaEZip() throws IOException {
		abrir(site.endereco());
		Download download = new Download();
		Diversos.arquivo("img").mkdirs();
		Files.write(Diversos.arquivo("img/falta.png").toPath(), "antiga".getBytes());
		download.atualizarImagens("falta.png", principal);
		esperarToast("Problemas na atualização. Verifique com o suporte.");
		assertArrayEquals("antiga".getBytes(), ler(Diversos.arquivo("img/falta.png")));
		download.atualizarImagens("bone.png", principal);
		esperarToast("Atualizado com sucesso.");
		assertArrayEquals(ler(new File(site.raiz, "img/bone.png")), ler(Diversos.arquivo("img/bone.png")));

		assertTrue(download.getImagens(""));
		assertTrue(Diversos.arquivo("img.zip").isFile());
		assertArrayEquals(ler(new File(site.raiz, "img/listaImg.txt")), ler(Diversos.arquivo("img/listaImg.txt")));
		assertArrayEquals(ler(new File(site.raiz, "img/camisa.png")), ler(Diversos.arquivo("img/camisa.png")));
	}

	/**
	 * The expected digest starts with zeros, so it checks the padding in getMd5OfFile. A file that
	 * does not exist gives null.
	 */
	@Test
	public void md5ComZeroAEsquerda() throws IOException {
		File f = pasta.newFile("zero.txt");
		Files.write(f.toPath(), "garrano 177\n".getBytes());
		assertEquals("0069c8ea410e3a92ed2bb849bfe3c718", new Diversos().getMd5OfFile(f.getPath()));
		assertNull(new Diversos().getMd5OfFile(new File(pasta.getRoot(), "falta").getPath()));
	}

	/**
	 * Allows every permission but turns System.exit into a SecurityException after recording the
	 * status, so the test JVM keeps running. The field is volatile because another thread sets it.
	 */
	private static class SaidaBarrada extends SecurityManager {
		volatile Integer status;

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			this.status = status;
			throw new SecurityException("exit");
		}
	}

	/**
	 * Updating the app must download the APK, start an installer intent for that file with the
	 * package-archive MIME type, then exit with status 0. The security manager is always removed
	 * so later tests are unaffected.
	 */
	@Test
	public void atualizaAplicativo() throws IOException {
		abrir(site.endereco());
		SaidaBarrada saida = new SaidaBarrada();
		System.setSecurityManager(saida);
		try {
			clicar(R.id.btnApp);
			esperar(() -> saida.status != null);
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, (int) saida.status);
		File apk = Diversos.arquivo("garrano_work.apk");
		assertArrayEquals(ler(new File(site.raiz, "garrano_work.apk")), ler(apk));
		Intent intent = shadowOf(principal).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(apk), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	/**
	 * The site's app checksum is changed to one that differs from the APK's digest, so the update
	 * must fail without starting the installer.
	 */
	@Test
	public void aplicativoComMd5Divergente() throws IOException {
		abrir(site.endereco());
		Files.write(new File(site.raiz, "md5App.txt").toPath(), "00000000000000000000000000000000".getBytes());
		clicar(R.id.btnApp);
		esperarToast("Problemas na atualização.");
		assertNull(shadowOf(principal).getNextStartedActivity());
	}

	/**
	 * An in-memory FTP server on a free port serves the base at /www/soft/nfe/retaguarda.db, and
	 * host and port reach the app through system properties. The first download is done once the
	 * local file has the source's length.
	 */
	@Test
	public void baseDeDadosPorFtp() throws IOException {
		byte[] base = ler(new File(site.raiz, "retaguarda.db"));
		FakeFtpServer ftp = new FakeFtpServer();
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("FTP_USER", "FTP_PASSWORD", "/"));
		UnixFakeFileSystem arquivos = new UnixFakeFileSystem();
		FileEntry entrada = new FileEntry("/www/soft/nfe/retaguarda.db");
		entrada.setContents(base);
		arquivos.add(entrada);
		ftp.setFileSystem(arquivos);
		ftp.start();
		try {
			System.setProperty("garrano.ftpHost", "127.0.0.1");
			System.setProperty("garrano.ftpPort", String.valueOf(ftp.getServerControlPort()));
			abrir(null);
			clicar(R.id.btnFtp);
			File destino = Diversos.arquivo("retaguarda.db");
			esperar(() -> destino.length() == base.length);
			assertArrayEquals(base, ler(destino));

			// Closing the session on RETR makes the second download fail, and the test only
			// requires that some toast appears.
			ftp.setCommandHandler("RETR", (comando, sessao) -> sessao.close());
			clicar(R.id.btnFtp);
			esperar(() -> ShadowToast.shownToastCount() > 0);
		} finally {
			ftp.stop();
		}
	}

	@Test
	public void ftpRecusado() throws IOException {
		// Opening and closing a socket on port 0 yields a port with nothing listening, so the FTP
		// connection is refused.
		ServerSocket livre = new ServerSocket(0);
		livre.close();
		System.setProperty("garrano.ftpHost", "127.0.0.1");
		System.setProperty("garrano.ftpPort", String.valueOf(livre.getLocalPort()));
		abrir(null);
		clicar(R.id.btnFtp);
		esperarToast("Problemas no ftp.");
	}
}
