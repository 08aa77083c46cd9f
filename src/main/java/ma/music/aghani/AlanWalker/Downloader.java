/*
 * Fetches a URI with one HTTP GET and streams the body to disk, optionally reporting progress to a
 * listener that can cancel. Failures surface as IOException, while a cancel returns normally, so a
 * normal return alone does not mean the file was written. The connection is always disconnected on
 * the way out.
 */
package ma.music.aghani.AlanWalker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP GET of one URI into a file. */
public final class Downloader {
	private Downloader() {
	}

	public interface ProgressListener {
		/** Bytes between two onProgress calls. */
		int getProgressInterval();

		/** Returns true to stop; download then returns normally without the file. */
		boolean onProgress(long bytes);

		/** Content length, 0 if unknown; called before the first onProgress. */
		void setTotalBytes(long bytes);
	}

	/**
	 * Writes the body to file (through file + ".part", so file only ever holds a whole download).
	 * Throws IOException for a failed request, a non-200 reply or a content type in
	 * unacceptableMimeTypes.
	 */
	public static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes,
	                            ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + uri);
			}
			String mimeType = connection.getContentType();
			if (mimeType != null && unacceptableMimeTypes != null) {
				// Parameters are cut off and the type lower-cased before the lookup, so
				// "Audio/MPEG; charset=x" is checked as "audio/mpeg".
				mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
				}
			}
			long total = connection.getContentLength();
			if (listener != null) {
				// getContentLength gives -1 when the length is unknown, which Math.max turns into
				// 0.
				listener.setTotalBytes(Math.max(total, 0));
			}

			File partFile = new File(file.getPath() + ".part");
			boolean complete = false;
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(partFile);
				try {
					byte[] buffer = new byte[16384];
					long bytes = 0;
					long reported = 0;
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						bytes += count;
						// With an interval of 65536 and reads that fill the 16384-byte buffer,
						// onProgress fires every fourth read; a 100000-byte body gets calls at
						// 65536 and, after the loop, at 100000.
						if (listener != null && bytes - reported >= listener.getProgressInterval()) {
							reported = bytes;
							if (listener.onProgress(bytes)) {
								// On cancel the finally blocks still close both streams and, since
								// complete is false, delete the part file.
								return;
							}
						}
					}
					complete = true;
					if (listener != null && bytes != reported) {
						listener.onProgress(bytes);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
				if (!complete) {
					partFile.delete();
				}
			}
			if (!partFile.renameTo(file)) {
				partFile.delete();
				throw new IOException("Unable to write " + file);
			}
		} finally {
			connection.disconnect();
		}
	}
}
