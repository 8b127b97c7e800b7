// Stand-in for com.newrelic.agent.android.instrumentation.Instrumentation from the New Relic
// Android agent, which cannot be had. Not the real agent: it only runs the request.
package com.newrelic.agent.android.instrumentation;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public final class Instrumentation {

	private Instrumentation() {
	}

	public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public static HttpResponse execute(HttpClient client, HttpUriRequest request, HttpContext context) throws IOException {
		return client.execute(request, context);
	}
}
