/*
 * Sends a profile edit as a multipart/form-data PUT, using MultipartSelfieRequest's boundary and
 * part writers. getBody writes the profile JSON part, then the picture part only when a file was
 * given, then the closing boundary.
 */
package com.android.volley.toolbox;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.pridanor.selfie360.model.Profile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Updates a profile with a PUT as multipart/form-data: the profile as JSON in the part "user",
 * and the new picture as a JPEG in the part "image" when there is one. The response body is
 * delivered as a string.
 */
public class SelfieUserEditRequest extends StringRequest {
	private final String mProfileJson;
	private final File mImage;

	public SelfieUserEditRequest(String url, Profile profile, File image,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.PUT, url, listener, errorListener);
		// The JSON is fixed here, so changes to the Profile after construction are not sent.
		// Gson's default settings leave null fields out.
		mProfileJson = new Gson().toJson(profile);
		mImage = image;
	}

	@Override
	public String getBodyContentType() {
		// This must be the same boundary the part writers put into the body.
		return "multipart/form-data; boundary=" + MultipartSelfieRequest.BOUNDARY;
	}

	@Override
	public byte[] getBody() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			MultipartSelfieRequest.writePart(body, "user", mProfileJson, null);
			if (mImage != null) {
				MultipartSelfieRequest.writePart(body, "image", null, mImage);
			}
			MultipartSelfieRequest.writeEnd(body);
		} catch (IOException e) {
			// Volley's dispatcher hands this to the error listener.
			throw new RuntimeException(e);
		}
		return body.toByteArray();
	}
}
