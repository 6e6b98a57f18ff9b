package garrano.stubs;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the update site, a plain file server that is not rebuilt here. It copies stubs/site into a folder,
 * builds retaguarda.db there from retaguarda.sql, and serves the folder over HTTP on 127.0.0.1 with the JDK's
 * HttpServer: a file's address answers with the file, a folder's address ("img/") with the folder zipped, any other
 * with 404. Runs under Robolectric, whose SQLite builds the database.
 */
public class SiteStandIn {
	public final File raiz;
	private final HttpServer server;

	public SiteStandIn(File raiz) throws IOException {
		this.raiz = raiz;
		Path origem = new File("stubs/site").toPath();
		try (Stream<Path> arquivos = Files.walk(origem)) {
			for (Path p : (Iterable<Path>) arquivos::iterator) {
				Path destino = raiz.toPath().resolve(origem.relativize(p).toString());
				if (!Files.isDirectory(destino)) {
					Files.copy(p, destino);
				}
			}
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(raiz, "retaguarda.db"), null);
		String sql = new String(Files.readAllBytes(new File(raiz, "retaguarda.sql").toPath()), StandardCharsets.UTF_8);
		for (String comando : sql.replaceAll("(?m)^--.*$", "").split(";")) {
			if (!comando.trim().isEmpty()) {
				db.execSQL(comando);
			}
		}
		db.close();

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", troca -> {
			File arquivo = new File(raiz, troca.getRequestURI().getPath());
			byte[] corpo = arquivo.isDirectory() ? zip(arquivo) : arquivo.isFile() ? Files.readAllBytes(arquivo.toPath()) : null;
			troca.sendResponseHeaders(corpo == null ? 404 : 200, corpo == null ? -1 : corpo.length);
			try (OutputStream out = troca.getResponseBody()) {
				if (corpo != null) {
					out.write(corpo);
				}
			}
		});
		server.start();
	}

	private static byte[] zip(File pasta) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File f : pasta.listFiles(File::isFile)) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** host:port, as the app's preference siteDB takes it */
	public String endereco() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void parar() {
		server.stop(0);
	}
}
