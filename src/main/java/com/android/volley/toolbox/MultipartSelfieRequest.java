/*
 * Builds a multipart/form-data POST for a selfie and its images, and Volley delivers the reply as
 * a string. getBody writes the JSON part, then one part per image in list order, then the closing
 * boundary, all through the static writePart and writeEnd. SelfieUserEditRequest uses the same two
 * writers with the same BOUNDARY, so both content types match their bodies. The whole body is held
 * in memory, image bytes included.
 */
package com.android.volley.toolbox;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.pridanor.selfie360.model.Selfie;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Posts a selfie as multipart/form-data: the selfie as JSON in the part "selfie", then each image
 * file as a JPEG in the parts "image0", "image1"... The response body is delivered as a string.
 */
public class MultipartSelfieRequest extends StringRequest {
	/** Separates the parts of the bodies built here. */
	static final String BOUNDARY = "----Selfie360FormBoundary7d93a51c2f6e";

	/**
	 * The files are read only when getBody runs, so they must still exist when the request is
	 * sent.
	 */
	private final List<File> mImages;
	private final String mSelfieJson;

	public MultipartSelfieRequest(String url, Response.ErrorListener errorListener,
			Response.Listener<String> listener, List<File> images, Selfie selfie) {
		super(Method.POST, url, listener, errorListener);
		mImages = images;
		// The JSON is fixed here, so later changes to the Selfie object are not sent.
		mSelfieJson = new Gson().toJson(selfie);
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	@Override
	public byte[] getBody() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			writePart(body, "selfie", mSelfieJson, null);
			for (int i = 0; i < mImages.size(); i++) {
				writePart(body, "image" + i, null, mImages.get(i));
			}
			writeEnd(body);
		} catch (IOException e) {
			// Volley's dispatcher hands this to the error listener.
			throw new RuntimeException(e);
		}
		return body.toByteArray();
	}

	/** Writes a part holding either the text or the file, sent as a JPEG. */
	static void writePart(ByteArrayOutputStream body, String name, String text, File file) throws IOException {
		// For name "image0" and file a.jpg this gives a boundary line, then Content-Disposition:
		// form-data; name="image0"; filename="a.jpg", then Content-Type: image/jpeg, each line
		// ended by CRLF, then an empty line.
		String headers = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"";
		if (file != null) {
			headers += "; filename=\"" + file.getName() + "\"\r\nContent-Type: image/jpeg";
		}
		body.write((headers + "\r\n\r\n").getBytes("UTF-8"));
		if (file != null) {
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		} else {
			// Reached whenever file is null, so text must then be non-null.
			body.write(text.getBytes("UTF-8"));
		}
		body.write("\r\n".getBytes("UTF-8"));
	}

	/** Writes the closing boundary. */
	static void writeEnd(ByteArrayOutputStream body) throws IOException {
		body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
	}
}
