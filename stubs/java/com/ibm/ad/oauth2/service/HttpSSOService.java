package com.ibm.ad.oauth2.service;

import com.ibm.ad.oauth2.model.HttpResponseConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the client program's signed-in HTTP client: plain HttpURLConnection, with no
 * sign-in.
 */
public class HttpSSOService implements SSOService {

	@Override
	public void request(URL url, HttpResponseConsumer consumer) throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		consumer.setHttpCode(con.getResponseCode());
		consumer.accept(read(consumer.getHttpCode() >= 400 ? con.getErrorStream() : con.getInputStream()));
	}

	@Override
	public void request(URL url, String method, String body, HttpResponseConsumer consumer,
			HTTPErrorHandler handler) {
		try {
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod(method);
			con.setRequestProperty("Content-Type", "application/json");
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = con.getResponseCode();
			if (status == 200) {
				consumer.setHttpCode(status);
				consumer.accept(read(con.getInputStream()));
			} else {
				handler.execute(status, con.getErrorStream());
			}
		} catch (IOException e) {
			handler.treatException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
