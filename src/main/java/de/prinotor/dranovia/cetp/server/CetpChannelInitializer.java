/*
 * Builds the inbound pipeline for each accepted socket: a length-field frame decoder cuts the byte
 * stream into whole frames, CetpDecoder turns each frame into a CetpMessage, and CetpHandler
 * passes its event to the shared EventDispatcher. configurePipeline is kept apart from initChannel
 * so a subclass can put handlers in front and then call it.
 */
package de.prinotor.dranovia.cetp.server;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CetpChannelInitializer extends ChannelInitializer<SocketChannel> {
    private static final Logger log =  LoggerFactory.getLogger(CetpChannelInitializer.class);

    private final EventDispatcher handler;

    public CetpChannelInitializer(EventDispatcher handler) {
        this.handler = handler;
    }

    public void configurePipeline(SocketChannel channel) {
        log.trace("initChannel()...");
        // Handlers run in the order added. The frame decoder reads a 4-byte length at offset 4 and
        // strips nothing, so a frame is 8 bytes plus that value, with the header kept for
        // CetpMessage to check; a value of 100 yields a 108-byte frame.
        channel.pipeline()
                .addLast("frameDecoder", new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 4, 4))
                .addLast("cetpDecoder", new CetpDecoder())
                .addLast("cetpHandler", new CetpHandler(handler));
        log.trace("initChannel()... Done[void]");
    }

    @Override
    public void initChannel(SocketChannel channel) {
        configurePipeline(channel);
    }


}
