/*
 * Fetches a retaguarda database, product images and an application package over HTTP into a
 * garrano folder on external storage, with an FTP route for the database as well. The public
 * atualizar methods create a ProgressDialog on the calling thread, then start a worker thread that
 * runs getBanco, getImagens or getApp to completion. Those download methods write
 * progressBarStatus and progressBarMaxValue, which the worker polls before posting toasts through
 * progressBarHandler. carregarPref must run before any download, because the HTTP methods build
 * their URLs from site and show UI through context, both read from ParamSingleton. When no site is
 * set, atualizarStatus opens showCustomSite, whose listener saves the address and starts the
 * update again.
 */
package garrano.internet;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import garrano.DAO.DispositivosDAO;
import garrano.controle.ctrPreferencias;
import garrano.controle.ctrProdutos;
import garrano.modelo.Produtos;
import garrano.param.Diversos;
import garrano.param.ParamSingleton;
import garrano.visao.R;

/**
 * Holds the state of a download session: the site address, the context, one progress dialog shared
 * by whichever update is running, and the FTP client.
 */
public class Download {
	/**
	 * Host, optionally with a path, that HTTP URLs are built from; filled from the siteDB
	 * preference by carregarPref and set to "" when the preference value is null.
	 */
	private String site;
	/**
	 * Taken from ParamSingleton; used for dialogs, the installer intent and toasts, and cast to
	 * Activity in msg, so it must be an Activity there.
	 */
	private Context context;
	/**
	 * Destination of the FTP transfer; set in getBancoFTP before the worker thread reads it.
	 */
	private File file;
	private ProgressDialog loading; // para ftp
	int maxBarValue;
	int typeBar;
	/**
	 * Singleton cached by carregarPref; the site listener also writes refreshed preferences back
	 * into it.
	 */
	private ParamSingleton sing;
	/**
	 * Replaced on every atualizar call; getBanco, getImagens and getApp call setMax and
	 * setProgress on it, so one of those calls must have created it first.
	 */
	private ProgressDialog progressBarD;
	/**
	 * Bytes written so far by the current download; the worker thread writes it, and the polling
	 * loops and posted runnables read it.
	 */
	private int progressBarStatus = 0;
	/**
	 * Content-Length of the current download; when the server sends no length it is -1, and every
	 * polling loop exits at once.
	 */
	private int progressBarMaxValue = 0;
	/**
	 * A Handler created with no arguments binds to the constructing thread's Looper, so posted
	 * toast work runs there and needs construction on the main thread.
	 */
	private Handler progressBarHandler = new Handler();
	private long fileSize = 0;
	/**
	 * Address-entry dialog from showCustomSite, closed by BtnSiteClickListener.
	 */
	private Dialog dialog;
	// components
	private TextView txtSite;
	// listeners
	private BtnSiteClickListener mSiteClickListener;
	/**
	 * Shared by getBancoFTP (connect, login, change directory), ftpDownload (transfer) and the
	 * worker thread's disconnect.
	 */
	private FTPClient ftp = new FTPClient();

	/**
	 * Loads preferences first, so site and context are set before any other method uses them.
	 */
	public Download() {
		carregarPref();
	}

	/**
	 * Downloads retaguarda.db and returns true only when verificaBaseRetaguarda accepts the new
	 * file. When a valid base already exists, it is first rotated to retaguarda.bkp. A rejected
	 * file or an HTTP or I/O error deletes the new file and renames the backup back into place.
	 */
	public boolean getBanco() {
		try {

			Diversos div = new Diversos();

			// Verifica backup
			if (div.verificaBaseRetaguarda()) {
				// ARQUIVOS
				File book = new File(Environment.getExternalStorageDirectory(),
						"/garrano/retaguarda.db");
				File bookOld = new File(Environment.getExternalStorageDirectory(),
						"/garrano/retaguarda.bkp");

				// DELETAR E RENOMEAR ARQUIVOS

				if (bookOld.exists() && book.exists()) {			
					// Both files present: the old backup is dropped and the current base becomes
					// the new backup; the following delete only matters if the rename failed.
					bookOld.delete();
					book.renameTo(bookOld);
					book.delete();
				} else {					
					// With only the base present it becomes the backup; with neither present there
					// is nothing to keep.
					if (book.exists() && !bookOld.exists()) {
						book.renameTo(bookOld);						
					}					
				}
			}

			URL url = new URL("http://" + site + "/retaguarda.db");
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			// An HTTP error status surfaces later as an IOException from getInputStream, which
			// goes to the restoring catch block.
			urlConnection.connect();

			File SDCardRoot = Environment.getExternalStorageDirectory();
			// create a new file, to save the downloaded file
			File file = new File(SDCardRoot, "/garrano/retaguarda.db");

			// Opening the stream creates or truncates retaguarda.db before any byte arrives, so a
			// failure after this point leaves a partial file that the catch blocks replace with
			// the backup.
			FileOutputStream fileOutput = new FileOutputStream(file);

			// Stream used for reading the data from the internet
			InputStream inputStream = urlConnection.getInputStream();

			// this is the total size of the file which we are downloading
			int totalSize = urlConnection.getContentLength();

			// create a buffer...
			int downloadedSize = 0;
			// Each read returns at most 1024 bytes, so a 2048000-byte body gives at least 2000
			// progress updates.
			byte[] buffer = new byte[1024];
			int bufferLength = 0; // used to store a temporary size of the
									// buffer

			progressBarMaxValue = totalSize;
			// Progress is measured in bytes, e.g. Content-Length 2048000 sets the maximum to
			// 2048000.
			progressBarD.setMax(progressBarMaxValue);

			// now, read through the input buffer and write the contents to the
			// file
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				// Written from this worker thread; the caller's polling loop compares it with
				// progressBarMaxValue after this method returns.
				progressBarStatus = downloadedSize;
				progressBarD.setProgress(progressBarStatus);
			}
			// close the output stream when complete //
			fileOutput.close();

			// The second check decides the result, now against the freshly downloaded file.
			if (div.verificaBaseRetaguarda()) {
				String strMD5 = "";
				String arqMD5 = "";
				if (strMD5.trim().equals(arqMD5.trim())) {
					// Before success is reported, the device is recorded through DispositivosDAO.
					DispositivosDAO disp = new DispositivosDAO();
					disp.inserirDispositivoSite();
					return true;
				} else {
					div.log(":: MD5_BANCO ::");
					div.log("MD5 TXT  : " + strMD5);
					div.log("MD5 FILE : " + arqMD5);
					return false;
				}	
			}else{
//				TRATA ERRO DO ARQUIVO
                File book = new File(Environment.getExternalStorageDirectory(), "/garrano/retaguarda.db");
                // Rejected download: the new file is removed and the backup renamed back to
                // retaguarda.db.
                File bookOld = new File(Environment.getExternalStorageDirectory(), "/garrano/retaguarda.bkp");
                book.delete();
                bookOld.renameTo(book);
                
				div.log(":: ERRO VERIFICAR BASE RETAGUARDA ::");
				return false; 
			}

		} catch (MalformedURLException e) {
			// ARQUIVOS
            File book = new File(Environment.getExternalStorageDirectory(),
            		"/garrano/retaguarda.db");
            File bookOld = new File(Environment.getExternalStorageDirectory(),
            		"/garrano/retaguarda.bkp");
            // The URL is built after the rotation, so a malformed site still restores the backup.
            book.delete();
            bookOld.renameTo(book);
            
			Diversos divLog = new Diversos();
			divLog.log("::ERRO GET_BANCO ::");
			divLog.log(e.getMessage());
			e.printStackTrace();
			return false;
		} catch (IOException e) {
//			TRATA ERRO DO ARQUIVO
            File book = new File(Environment.getExternalStorageDirectory(),
            		"/garrano/retaguarda.db");
            File bookOld = new File(Environment.getExternalStorageDirectory(),
            		"/garrano/retaguarda.bkp");
            // Covers connection failures, HTTP error statuses and write errors, restoring the
            // backup just as the rejected-file path does.
            book.delete();
            bookOld.renameTo(book);            
            
			Diversos div = new Diversos();
			div.log("::ERRO GET_BANCO ::");
			div.log(e.getMessage());
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			// Other exceptions are only logged; the files are left as the steps before left them.
			Diversos divLog = new Diversos();
			divLog.log("::ERRO GET_BANCO ::");
			divLog.log(e.getMessage());			
			return false;
		}
	}

	/**
	 * Downloads one file from site's img path. A blank name requests the img path itself, saves
	 * the body as /garrano/img.zip and returns the result of unzipping it into img. Any other name
	 * is saved under /garrano/img/ and returns true once all bytes are written.
	 */
	public boolean getImagens(String img) {
		try {

			Diversos div = new Diversos();
			String Url;

			// The name is appended as given, so it must already be valid in a URL path.
			Url = "http://" + site + "/img/" + img;
			URL url = new URL(Url);

			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();

			String strFile;
			if (img.trim().equals("")) {
				strFile = "/garrano/img.zip";
			} else {
				String dirSaida = Environment.getExternalStorageDirectory()
						+ "/garrano/img/";
				File direct = new File(dirSaida);
				if (!direct.exists()) {
					// mkdir creates only the last level, so /garrano must already exist.
					direct.mkdir();
				}
				strFile = "/garrano/img/" + img;
			}

			File SDCardRoot = Environment.getExternalStorageDirectory();
			// create a new file, to save the downloaded file
			File file = new File(SDCardRoot, strFile);

			// Stream used for reading the data from the internet
			InputStream inputStream = urlConnection.getInputStream();

			// Here the input stream is obtained first, so an HTTP error status throws before an
			// existing local image is truncated.
			FileOutputStream fileOutput = new FileOutputStream(file);

			// this is the total size of the file which we are downloading
			int totalSize = urlConnection.getContentLength();

			// create a buffer...
			int downloadedSize = 0;
			byte[] buffer = new byte[1024];
			int bufferLength = 0; // used to store a temporary size of the
									// buffer

			progressBarMaxValue = totalSize;
			// Feeds the same shared dialog, so the bar restarts for each image in a batch.
			progressBarD.setMax(progressBarMaxValue);

			// now, read through the input buffer and write the contents to the
			// file
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				progressBarStatus = downloadedSize;
				progressBarD.setProgress(progressBarStatus);
			}
			// close the output stream when complete //
			fileOutput.close();

			if (img.trim().equals("")) {
				String strMD5 = "";
				String arqMD5 = "";
				if (strMD5.trim().equals(arqMD5.trim())) {
					// Archive case: the result is whatever Diversos.unzip reports for img.zip into
					// img.
					return div.unzip("img.zip", "img");
				} else {
					return false;
				}
			} else {
				// A named file gets no checksum check here; atualizarImagens compares checksums
				// before choosing what to fetch.
				return true;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Errors are printed and reported as false; any partly written file stays on disk.
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Downloads garrano_work.apk from the base given by the garrano.siteApp system property, not
	 * from site. It then checks the file against the checksum from getMD5App, starts the package
	 * installer and ends the process when they match.
	 */
	public boolean getApp() {
		try {

			Diversos div = new Diversos();
			String Url;

			// The base address is independent of the siteDB preference, so an app update does not
			// need a configured site.
			Url = System.getProperty("garrano.siteApp", "https://updates.example/soft/android") + "/garrano_work.apk";
			URL url = new URL(Url);

			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();

			File SDCardRoot = Environment.getExternalStorageDirectory();
			// create a new file, to save the downloaded file
			File file = new File(SDCardRoot,
					"/garrano/garrano_work.apk");

			FileOutputStream fileOutput = new FileOutputStream(file);

			// Stream used for reading the data from the internet
			InputStream inputStream = urlConnection.getInputStream();

			// this is the total size of the file which we are downloading
			int totalSize = urlConnection.getContentLength();

			// create a buffer...
			int downloadedSize = 0;
			byte[] buffer = new byte[1024];
			int bufferLength = 0; // used to store a temporary size of the
									// buffer

			progressBarMaxValue = totalSize;
			progressBarD.setMax(progressBarMaxValue);

			// now, read through the input buffer and write the contents to the
			// file
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				progressBarStatus = downloadedSize;
				progressBarD.setProgress(progressBarStatus);
			}
			// close the output stream when complete //
			fileOutput.close();

			// getMD5App returns "" on any failure, and an empty published checksum is rejected
			// below, so a failed checksum fetch makes the update fail.
			String strMD5 = getMD5App();
			String arqMD5 = div.getMd5OfFile(file.getAbsolutePath());
			// Compared ignoring case, so an uppercase and a lowercase hex digest of the same file
			// match.
			if (strMD5 != null && arqMD5 != null
					&& !strMD5.trim().equals("")
					&& strMD5.trim().equalsIgnoreCase(arqMD5.trim())) {
				// ACTION_VIEW with the package-archive MIME type hands the file to the system
				// installer.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory()
								+ "/garrano/garrano_work.apk")),
						"application/vnd.android.package-archive");
				context.startActivity(intent);

				// System.exit does not return normally, so after an install starts the caller's
				// polling and success toast do not run.
				System.exit(0);

				return true;
			} else {
				return false;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes any old local matriz.txt, fetches matriz.txt from site into md5Banco.txt, and
	 * returns its text trimmed, or "" on any error.
	 */
	public String getMD5Banco() {
		try {

			URL url = null;
			File arqMD5 = new File(Environment.getExternalStorageDirectory(),
					"/garrano/matriz.txt");

			if (arqMD5.exists()) arqMD5.delete();
			url = new URL("http://" + site + "/matriz.txt");

			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();

			File SDCardRoot = Environment.getExternalStorageDirectory();
			// create a new file, to save the downloaded file
			File file = new File(SDCardRoot, "/garrano/md5Banco.txt");

			FileOutputStream fileOutput = new FileOutputStream(file);

			// Stream used for reading the data from the internet
			InputStream inputStream = urlConnection.getInputStream();

			// this is the total size of the file which we are downloading
			int totalSize = urlConnection.getContentLength();

			// create a buffer...
			int downloadedSize = 0;
			byte[] buffer = new byte[1024];
			int bufferLength = 0; // used to store a temporary size of the
									// buffer

			// now, read through the input buffer and write the contents to the
			// file
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				// Checksum files are small, so this loop updates no progress bar.
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
			}
			// close the output stream when complete //
			fileOutput.close();

			// LER ARQUIVO MD5
			StringBuilder text = new StringBuilder();
			// Lines are joined without a separator, e.g. "ab" then "cd" become "abcd", and trim
			// removes outer whitespace.
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line);
				}
				br.close();
			} catch (IOException e) {
				// A read failure gives "", the same value as a failed download.
				return "";
			}

			return text.toString().trim();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Same fetch-and-read sequence as getMD5Banco for md5Img.txt from site, using the same name
	 * locally.
	 */
	public String getMD5Imagens() {
		try {

			URL url = null;
			File arqMD5 = new File(Environment.getExternalStorageDirectory(),
					"/garrano/md5Img.txt");

			// Deleted first, so a fetch that fails before writing leaves no earlier checksum on
			// disk.
			if (arqMD5.exists()) {
				arqMD5.delete();
			}

			url = new URL("http://" + site + "/md5Img.txt");

			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();

			File SDCardRoot = Environment.getExternalStorageDirectory();
			// create a new file, to save the downloaded file
			File file = new File(SDCardRoot, "/garrano/md5Img.txt");

			FileOutputStream fileOutput = new FileOutputStream(file);

			// Stream used for reading the data from the internet
			InputStream inputStream = urlConnection.getInputStream();

			// this is the total size of the file which we are downloading
			int totalSize = urlConnection.getContentLength();

			// create a buffer...
			int downloadedSize = 0;
			byte[] buffer = new byte[1024];
			int bufferLength = 0; // used to store a temporary size of the
									// buffer

			// now, read through the input buffer and write the contents to the
			// file
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
			}
			// close the output stream when complete //
			fileOutput.close();

			// LER ARQUIVO MD5
			StringBuilder text = new StringBuilder();
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line);
				}
				br.close();
			} catch (IOException e) {
				return "";
			}

			return text.toString().trim();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Parses /garrano/img/listaImg.txt into image name to checksum, taking fields 0 and 2 of each
	 * pipe-separated line. Example: "p1.jpg|x|ab12" maps p1.jpg to ab12, and a later line with the
	 * same name replaces the earlier one. Returns null when the file cannot be read.
	 */
	public Hashtable<String, String> carregarListaImagemSite() {
		StringBuilder text = new StringBuilder();
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot, "/garrano/img/listaImg.txt");
		Hashtable<String, String> listPrd = new Hashtable<String, String>();
		String[] strPart;
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				// The pipe is escaped because split takes a regex. A line with fewer than three
				// fields throws ArrayIndexOutOfBoundsException, which this catch does not handle.
				strPart = line.split("\\|");
				listPrd.put(strPart[0], strPart[2]);
			}
			br.close();
		} catch (IOException e) {
			return null;
		}
		return listPrd;
	}

	/**
	 * Fetches md5App.txt from the garrano.siteApp base and returns its trimmed text, or "" on any
	 * error; getApp compares this value with the downloaded package.
	 */
	public String getMD5App() {
		try {

			URL url = null;
			File arqMD5 = new File(Environment.getExternalStorageDirectory(),
					"/garrano/md5App.txt");

			if (arqMD5.exists()) {
				arqMD5.delete();
			}

			url = new URL(System.getProperty("garrano.siteApp", "https://updates.example/soft/android") + "/md5App.txt");

			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.connect();

			File SDCardRoot = Environment.getExternalStorageDirectory();
			// create a new file, to save the downloaded file
			File file = new File(SDCardRoot, "/garrano/md5App.txt");

			FileOutputStream fileOutput = new FileOutputStream(file);

			// Stream used for reading the data from the internet
			InputStream inputStream = urlConnection.getInputStream();

			// this is the total size of the file which we are downloading
			int totalSize = urlConnection.getContentLength();

			// create a buffer...
			int downloadedSize = 0;
			byte[] buffer = new byte[1024];
			int bufferLength = 0; // used to store a temporary size of the
									// buffer

			// now, read through the input buffer and write the contents to the
			// file
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
			}
			// close the output stream when complete //
			fileOutput.close();

			// LER ARQUIVO MD5
			StringBuilder text = new StringBuilder();
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line);
				}
				br.close();
			} catch (IOException e) {
				return "";
			}

			return text.toString().trim();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Starts the database update on a worker thread, or asks for an address when none is set.
	 */
	public void atualizarStatus() {

		// Re-reading preferences picks up an address saved since construction, as when the site
		// listener calls this method.
		carregarPref();

		if (!site.trim().equals("")) {

			// Created and shown on the calling thread before the worker starts, so the caller must
			// be the UI thread.
			progressBarD = new ProgressDialog(context);
			progressBarD.setMessage("Atualizando base de dados, aguarde ...");
			progressBarD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBarD.setProgress(0);
			progressBarD.show();

			// Reset so a value left by an earlier download cannot end the polling loop early.
			progressBarStatus = 0;
			fileSize = 0;

			// The network work runs off the calling thread; Android rejects network access on the
			// main thread.
			new Thread(new Runnable() {
				public void run() {

					if (getBanco()) {

						// getBanco has already finished, so progressBarStatus holds the final byte
						// count; the loop only re-posts that value and is skipped when
						// Content-Length was -1.
						while (progressBarStatus < progressBarMaxValue) {

							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							progressBarHandler.post(new Runnable() {
								public void run() {
									progressBarD.setProgress(progressBarStatus);
								}
							});
						}

						if (progressBarStatus >= progressBarMaxValue) {

							try {
								// A 2 s pause keeps the full bar on screen before the success
								// toast.
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							progressBarHandler.post(new Runnable() {
								public void run() {
									Diversos div = new Diversos();
									div.msg("info", "Atualizado com sucesso.");
								}
							});
							progressBarD.dismiss();

						}

					} else {

						progressBarHandler.post(new Runnable() {
							public void run() {
								Diversos div = new Diversos();
								div.msg("erro",
										"Problemas na atualização. Verifique o caminho do banco de dados.");
							}
						});
						progressBarD.dismiss();
					}
				}
			}).start();

		} else {
			// After the user saves an address, BtnSiteClickListener calls this method again.
			showCustomSite();
		}
	}

	/**
	 * With a blank selectImg, syncs the image of each product whose file is missing or has a
	 * changed checksum; otherwise downloads only the named image. A missing site gives an error
	 * toast instead of the address prompt.
	 */
	public void atualizarImagens(final String selectImg, final Context ctx) {
		carregarPref();

		if (!site.trim().equals("")) {

			// A passed ctx takes precedence over the stored context, for both the dialog and the
			// power service.
			if (ctx != null) {
				progressBarD = new ProgressDialog(ctx);
			} else {
				progressBarD = new ProgressDialog(context);
			}

			progressBarD.setMessage("Atualizando imagens de produtos, aguarde ...");
			progressBarD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBarD.setProgress(0);
			progressBarD.show();

			progressBarStatus = 0;
			fileSize = 0;

			new Thread(new Runnable() {
				public void run() {

					ArrayList<Produtos> listProd = new ArrayList<Produtos>();
					ArrayList<Produtos> listProdFinal = new ArrayList<Produtos>();

					if (selectImg.trim().equals("")) {

						ParamSingleton sing = ParamSingleton.getInstance();
						// The product list cached in the singleton is used when present; otherwise
						// it is loaded from ctrProdutos.
						if (sing.getSingProd().getListProd() == null) {
							ctrProdutos ctrProd = new ctrProdutos();
							listProd = ctrProd.pesquisarAllProdutos();
						} else {
							listProd = sing.getSingProd().getListProd();
						}

						// atualiza arquivo de lista do site
						if (getImagens("listaImg.txt")) {
							// listaImg.txt goes through getImagens, so it lands in /garrano/img/,
							// where carregarListaImagemSite reads it.
							Hashtable<String, String> listImg = new Hashtable<String, String>();
							// carrega lista
							listImg = carregarListaImagemSite();

							// Selection example: p1.jpg exists with local checksum "aa"; the list
							// saying "bb" queues it, "aa" skips it, and a missing entry or
							// unreadable list queues it. Blank image names are never queued here.
							for (Produtos prod : listProd) {
								if (!prod.getImagem().trim().equals("")) {
									File SDCardRoot = Environment
											.getExternalStorageDirectory();
									File file = new File(
											SDCardRoot,
											"/garrano/img/"
													+ prod.getImagem());
									if (file.exists()) {
										Diversos div = new Diversos();
										String arqMD5 = div
												.getMd5OfFile(Environment
														.getExternalStorageDirectory()
														+ "/garrano/img/"
														+ prod.getImagem());
										if (listImg != null) {
											if (listImg.containsKey(prod
													.getImagem())) {
												// Exact, case-sensitive String comparison, so the
												// list must use the same letter case as
												// getMd5OfFile.
												if (!listImg.get(
														prod.getImagem())
														.equals(arqMD5)) {
													listProdFinal.add(prod);
												}
											} else {
												listProdFinal.add(prod);
											}
										} else {
											listProdFinal.add(prod);
										}
									} else {
										listProdFinal.add(prod);
									}
								}
							}
						} else {
							// Without the list, every product is queued, including blank names,
							// which make getImagens fetch and unzip the archive.
							listProdFinal = listProd;
						}

						// TRATAMENTOS DA OPERAÇÃO

						final int sizeListFinal = listProdFinal.size();

						progressBarHandler.post(new Runnable() {
							public void run() {
								progressBarD
										.setMessage("Atualizando imagem 1 de "
												+ String.valueOf(sizeListFinal));
							}
						});

						// The wake lock keeps the screen dimly on and wakes the device for the
						// whole batch, until the release after the loop.
						PowerManager pm = (PowerManager) (ctx != null ? ctx : context)
								.getSystemService(Context.POWER_SERVICE);
						PowerManager.WakeLock wakeLock = pm.newWakeLock(
								(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
								"TempWakeLock");
						wakeLock.acquire();

						// i is the 1-based position shown to the user; falhas counts images that
						// failed.
						int i = 1;
						int falhas = 0;
						for (Produtos prdFinal : listProdFinal) {

							final Integer cont = i;

							// init stores this iteration's number in the runnable, so item 3 of 10
							// shows "Atualizando imagem 3 de 10" even if the loop has moved on
							// before it runs.
							progressBarHandler.post(new Runnable() {
								Integer cont;

								public void run() {
									progressBarD
											.setMessage("Atualizando imagem "
													+ cont
													+ " de "
													+ String.valueOf(sizeListFinal));
								}

								public Runnable init(Integer pCont) {
									cont = pCont;
									return this;
								}
							}.init(cont));

							i++;

							// A failed image is counted and skipped; the batch goes on with the
							// next product.
							if (!getImagens(prdFinal.getImagem())) {
								falhas++;
								continue;
							}
							while (progressBarStatus < progressBarMaxValue) {

								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								progressBarHandler.post(new Runnable() {
									public void run() {
										progressBarD
												.setProgress(progressBarStatus);
									}
								});
							}
						}
						// Success needs every queued image to succeed; an empty queue also counts
						// as success.
						final boolean sucesso = falhas == 0;
						progressBarHandler.post(new Runnable() {
							public void run() {
								Diversos div = new Diversos();
								if (sucesso) {
									div.msg("info", "Atualizado com sucesso.");
								} else {
									div.msg("erro", "Problemas na atualização. Verifique com o suporte.");
								}
							}
						});
						progressBarD.dismiss();

						wakeLock.release();

					} else {

						// A single named image follows the same flow as atualizarStatus.
						if (getImagens(selectImg)) {

							while (progressBarStatus < progressBarMaxValue) {

								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								progressBarHandler.post(new Runnable() {
									public void run() {
										progressBarD
												.setProgress(progressBarStatus);
									}
								});
							}

							if (progressBarStatus >= progressBarMaxValue) {
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								progressBarHandler.post(new Runnable() {
									public void run() {
										Diversos div = new Diversos();
										div.msg("info",
												"Atualizado com sucesso.");
									}
								});
								progressBarD.dismiss();
							}
						} else {

							progressBarHandler.post(new Runnable() {
								public void run() {
									Diversos div = new Diversos();
									div.msg("erro",
											"Problemas na atualização. Verifique com o suporte.");
								}
							});
							progressBarD.dismiss();
						}
					}
				}
			}).start();
		} else {
			// Unlike atualizarStatus, a missing address only shows an error and opens no entry
			// dialog.
			Diversos div = new Diversos();
			div.msg("erro",
					"Problemas na atualização. O endereço para atualização de dados não foi definido.");
		}
	}

	/**
	 * No site check here, because getApp takes its address from a system property.
	 */
	public void atualizarStatusApp() {

		carregarPref();

		progressBarD = new ProgressDialog(context);
		progressBarD.setMessage("Atualizando Aplicativo, aguarde ...");
		progressBarD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressBarD.setProgress(0);
		progressBarD.show();

		progressBarStatus = 0;
		fileSize = 0;

		new Thread(new Runnable() {
			public void run() {

				// getApp ends the process after starting the installer, so the success branch
				// below only runs if it returned true otherwise.
				if (getApp()) {

					while (progressBarStatus < progressBarMaxValue) {

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						progressBarHandler.post(new Runnable() {
							public void run() {
								progressBarD.setProgress(progressBarStatus);
							}
						});
					}

					if (progressBarStatus >= progressBarMaxValue) {

						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						progressBarHandler.post(new Runnable() {
							public void run() {
								Diversos div = new Diversos();
								div.msg("info", "Atualizado com sucesso.");
							}
						});
						progressBarD.dismiss();

					}

				} else {

					progressBarHandler.post(new Runnable() {
						public void run() {
							Diversos div = new Diversos();
							div.msg("erro", "Problemas na atualização.");
						}
					});
					progressBarD.dismiss();

				}
			}
		}).start();
	}

	/**
	 * Connects, logs in and changes directory on the calling thread, then runs the transfer into
	 * retaguarda.db on a worker thread, which disconnects afterwards. Any exception while setting
	 * up shows an error toast.
	 */
	public void getBancoFTP() {
		try {
			File root = Environment.getExternalStorageDirectory();
			file = new File(root, "/garrano/retaguarda.db");

			// Host and port come from system properties; the port falls back to FTP.DEFAULT_PORT
			// (21).
			ftp.connect(System.getProperty("garrano.ftpHost", "ftp.updates.example"), Integer.getInteger("garrano.ftpPort", FTP.DEFAULT_PORT));
			ftp.login("FTP_USER", "FTP_PASSWORD");
			ftp.changeWorkingDirectory("/www/soft/nfe");

			loading = new ProgressDialog(context);
			loading.setMessage("Atualizando base de dados, aguarde ...");
			loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loading.show();

			new Thread(new Runnable() {

				public void run() {
					// Both outcomes just close the spinner; a failure message comes only from the
					// toast that ftpDownload posts.
					if (ftpDownload("retaguarda.db", file.getAbsolutePath())) {
						loading.dismiss();
					} else {
						loading.dismiss();
					}
					try {
						ftp.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}).start();

			loading.dismiss();
		} catch (Exception e) {

			Diversos div = new Diversos();
			div.msg("erro", "Problemas no ftp.");
		}
	}

	/**
	 * Downloads srcFilePath from the connected server's working directory into desFilePath and
	 * returns retrieveFile's result, or false when an exception is posted as an error toast. The
	 * local file is opened, and so truncated, before the transfer starts, and try-with-resources
	 * closes it on every path.
	 */
	public boolean ftpDownload(String srcFilePath, String desFilePath) {

		boolean status = false;
		try (FileOutputStream desFileStream = new FileOutputStream(desFilePath)) {
			// Binary mode keeps the bytes unchanged; ASCII mode could rewrite line endings in a
			// database file.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// Passive mode has the client open the data connection, which works when the device
			// cannot accept inbound connections.
			ftp.enterLocalPassiveMode();
			status = ftp.retrieveFile(srcFilePath, desFileStream);
		} catch (Exception e) {
			// String.valueOf turns a null message into the text "null".
			final String erro = String.valueOf(e.getMessage());
			progressBarHandler.post(new Runnable() {
				public void run() {
					msg("erro", erro);
				}
			});
		}

		return status;
	}

	/**
	 * Reads the preference rows from ParamSingleton as arrays with the name at index 0 and the
	 * value at index 2. If rows exist but none is named siteDB, site keeps its previous value;
	 * with several siteDB rows the last one wins. context is refreshed from the singleton on every
	 * call.
	 */
	private void carregarPref() {
		sing = ParamSingleton.getInstance();

		ArrayList<String[]> listPref = sing.getSingPreferencias();

		if (listPref != null) {

			for (String[] pref : listPref) {
				// endereço do site de atualização
				if (pref[0].equals("siteDB")) {
					if (pref[2] != null) {
						site = pref[2];
					} else {
						site = "";
					}
				}
			}

			context = sing.getSingMyContext();

		} else {
			context = sing.getSingMyContext();
			site = "";
		}
	}

	/**
	 * Shows a long, vertically centred toast built from toast_layout. "info" and "quest" choose an
	 * icon; other types such as "erro" keep the layout's default image. It needs a Looper thread,
	 * so worker threads reach it through progressBarHandler.
	 */
	public void msg(String tipo, String mensagem) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) ((Activity) context)
						.findViewById(R.id.toast_layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.image);
		if (tipo == "info") {
			image.setImageResource(R.drawable.info36);
		}
		if (tipo == "quest") {
			image.setImageResource(R.drawable.quest36);
		}

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(mensagem);

		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Opens an input dialog for the update address, prefilled with the current site or showing a
	 * sample hint when empty. Its two buttons share one BtnSiteClickListener.
	 */
	public void showCustomSite() {
		dialog = new Dialog(context);
		dialog.setContentView(R.layout.dlg_imputbox);
		dialog.setTitle("Insira o endereço para atualização de dados.");

		txtSite = (TextView) dialog.findViewById(R.id.txtdlgImput);

		if (site.trim().equals("")) {
			txtSite.setHint("www.exemplo.com.br");
		} else {
			txtSite.setText(site);
		}

		// listeners
		mSiteClickListener = new BtnSiteClickListener();
		int[] idList = new int[] { R.id.dlg_btnImput, R.id.dlg_btnImputCancel };
		// setup on-click listener for each button
		for (int id : idList) {
			View v = dialog.findViewById(id);
			v.setOnClickListener(mSiteClickListener);
		}
		dialog.show();
	}

	/**
	 * Handles the address dialog: save stores a non-blank address and restarts the update, while
	 * cancel closes the dialog with nothing changed.
	 */
	private class BtnSiteClickListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dlg_btnImput:

				if (!txtSite.getText().toString().trim().equals("")) {

					ctrPreferencias ctrPref = new ctrPreferencias();
					ctrPref.alterarPreferencias("siteDB", txtSite.getText()
							.toString());

					// The singleton is refreshed before carregarPref, because carregarPref reads
					// from it; the reverse order would keep the old address.
					sing.setSingPreferencias(ctrPref.lerPreferencias());

					carregarPref();

					dialog.dismiss();

					// site is now non-blank, so this starts the download instead of reopening the
					// dialog.
					atualizarStatus();

				} else {
					// A blank address leaves the dialog open so the user can type again.
					msg("info", "O endereço do deve ser preenchido");
				}

				break;
			case R.id.dlg_btnImputCancel:
				dialog.dismiss();
				break;
			}
		}
	}
}
