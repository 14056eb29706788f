/*
 * Builds the Netty 3 pipeline for each new connection: an optional TLS layer first, then HTTP
 * request decoding, chunk aggregation, response encoding and finally ServerHandler. This order
 * means the handler sees whole, decrypted HTTP requests.
 */
package org.valrotor.server;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;

public class ServerPipelineFactory implements ChannelPipelineFactory {

	/**
	 * Read on every getPipeline() call, so a change affects only connections opened afterwards.
	 */
	public boolean useSSL = false;
	public String hostname = null;
	
	
	@Override
	public ChannelPipeline getPipeline() throws Exception {

		// Create a default pipeline implementation.
		ChannelPipeline pipeline = Channels.pipeline();

		//enable secure settings
		if (this.useSSL) {
			TimedLog.println("STARTING SECURE PIPELINE " + this.hostname);
			
			SSLContext sslContext = Server.sslContextGnLocal;
			// The hostname "GnSelf" picks the second context and any other value uses the first;
			// hostname must be non-null when useSSL is true.
			if (this.hostname.equals("GnSelf")) {
				sslContext = Server.sslContextGnSelf;
			}

			SSLEngine engine = sslContext.createSSLEngine();
			// Server mode: this side answers the TLS handshake.
			engine.setUseClientMode(false);

			//define ciphers: forward-secret ones first, the old one still for old clients
			engine.setEnabledCipherSuites(new String[] {"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA"});
			
			pipeline.addLast("ssl", new SslHandler(engine));
		}
		else {
			TimedLog.println("STARTING INSECURE PIPELINE");
		}

		// Limits: an initial line of up to 4096*4096 = 16,777,216 bytes, and headers and chunks of
		// up to 8192 bytes each; a combined body over 65,536 bytes fails in the aggregator.
		pipeline.addLast("decoder", new HttpRequestDecoder(4096*4096, 4*2048, 4*2048));
		pipeline.addLast("aggregator", new HttpChunkAggregator(1024*64));
		pipeline.addLast("encoder", new HttpResponseEncoder());

		// Each connection gets its own handler instance.
		pipeline.addLast("handler", new ServerHandler());

		return pipeline;
	}
}
