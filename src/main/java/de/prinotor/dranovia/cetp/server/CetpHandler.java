/*
 * Takes decoded CetpMessages and hands each event to the EventDispatcher as a task on the
 * channel's executor. Errors raised in the pipeline close the connection, while errors from
 * dispatching are only logged.
 */
package de.prinotor.dranovia.cetp.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CetpHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(CetpHandler.class);

    private final EventDispatcher handler;

    public CetpHandler(EventDispatcher handler) {
        this.handler = handler;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The cast relies on CetpDecoder being ahead in the pipeline; any other message type
        // raises ClassCastException, which reaches exceptionCaught.
        CetpMessage message = (CetpMessage) msg;
        ctx.executor().execute(() -> {
            // A RuntimeException from a listener is caught and logged here, so the connection
            // stays open, unlike failures that reach exceptionCaught.
            try {
                handler.dispatch(ctx, message.getEvent());
            } catch (RuntimeException ex) {
                log.error(ex.getMessage(), ex);
            }
        });
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("Error caused closing a connection", cause);
        ctx.close();
    }
}
