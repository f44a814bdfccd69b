/*
 * Keeps the HTTP library's default redirect handling in every other respect but answers false from
 * isRedirected for any request, response or context, so 3xx responses come straight back to the
 * caller.
 */
package com.fenvetra.eclipse.monline.filemodel;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

/**
	Turns off automatic redirection for
	the File connections.
*/
public class MOnlineRedirectStrategy extends DefaultRedirectStrategy
{
	public MOnlineRedirectStrategy()
	{
	}
	
	public boolean isRedirected(final HttpRequest request, final HttpResponse response,
            final HttpContext context) throws ProtocolException
	{
		return false;
	}
}
