/*
 * Fetches the listener and song-title line from a SHOUTcast server's status page and turns it into
 * a LoadResult. The page URL is built from the stream URL, read in full, stripped of HTML, and
 * split into seven fields, six of them numbers. Any read or number error gives LoadResult.empty().
 */
package com.mivorio.dev616728.app604422;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page /7.html of a live stream's server:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class MetadataTask extends TaskBase<String> {

	public MetadataTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected LoadResult doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			// SHOUTcast servers send the stream itself instead of the page to non-browser clients.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream html = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				html.write(buffer, 0, count);
			}
			in.close();
			// Html.fromHtml drops the tags and decodes entities. The limit of 7 keeps commas in
			// the song title, e.g. "12,1,30,100,25,128,A, B" gives fields[6] "A, B".
			String[] fields = Html.fromHtml(html.toString("UTF-8")).toString().trim().split(",", 7);
			// Fewer than seven fields means the body is not the status line.
			if (fields.length < 7) {
				return LoadResult.empty();
			}
			LoadResult result = new LoadResult(fields[6]);
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.listenerLimit = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			return result;
		} catch (IOException | NumberFormatException e) {
			return LoadResult.empty();
		} finally {
			// Runs on success and on failure, so the connection is always released.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
