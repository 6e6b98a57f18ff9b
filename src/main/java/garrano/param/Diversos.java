/*
 * Shared helpers around the garrano folder on external storage. They resolve file paths, check
 * that retaguarda.db opens and has a PRODUTOS table, append to log.txt, extract a zip into a
 * subfolder, hash a file to hex MD5 and forward messages to Download. verificaBaseRetaguarda, log
 * and unzip resolve their names through arquivo, while getMd5OfFile takes a full path. unzip
 * reports its failures through log.
 */
package garrano.param;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import garrano.internet.Download;

public class Diversos {

	// arquivo da pasta garrano no armazenamento externo
	public static File arquivo(String nome) {
		// arquivo("") yields the garrano folder itself, which Principal creates with mkdirs.
		return new File(Environment.getExternalStorageDirectory(), "garrano/" + nome);
	}

	public boolean verificaBaseRetaguarda() {
		File base = arquivo("retaguarda.db");
		if (!base.exists()) {
			return false;
		}
		try {
			// The no-op error handler replaces Android's default one, which deletes a database
			// file it finds corrupt, so a bad download stays on disk. The COUNT query then fails
			// on a file without PRODUTOS, and any RuntimeException gives false.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(base.getPath(), null,
					SQLiteDatabase.OPEN_READONLY, dbObj -> { });
			try {
				db.rawQuery("SELECT COUNT(*) FROM PRODUTOS", null).close();
				return true;
			} finally {
				db.close();
			}
		} catch (RuntimeException e) {
			return false;
		}
	}

	public void log(String texto) {
		// FileWriter in append mode adds one line per call. A write error, such as a missing
		// garrano folder, is only printed and never thrown.
		try (PrintWriter out = new PrintWriter(new FileWriter(arquivo("log.txt"), true))) {
			out.println(texto);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean unzip(String zipName, String dirName) {
		File dir = arquivo(dirName);
		byte[] buffer = new byte[1024];
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(arquivo(zipName)))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Entry names are used as given, relative to dir, and parent folders are created
				// before each file is written.
				File saida = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					saida.mkdirs();
					continue;
				}
				saida.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(saida)) {
					int len;
					while ((len = zip.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				}
			}
			return true;
		} catch (IOException e) {
			log(e.getMessage());
			return false;
		}
	}

	public String getMd5OfFile(String filePath) {
		try (InputStream in = new FileInputStream(filePath)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) > 0) {
				md.update(buffer, 0, len);
			}
			// BigInteger drops leading zero bytes, so %032x pads back to 32 hex digits. For
			// example, a digest starting 00 69 prints as 0069…, not 69…. A missing file gives
			// null.
			return String.format("%032x", new BigInteger(1, md.digest()));
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}

	public void msg(String tipo, String mensagem) {
		new Download().msg(tipo, mensagem);
	}
}
