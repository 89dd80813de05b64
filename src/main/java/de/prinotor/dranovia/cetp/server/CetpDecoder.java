/*
 * Copies all readable bytes of one frame into an array and parses it into a CetpMessage for the
 * next handler. It depends on the frame decoder ahead of it, so that each call sees exactly one
 * complete frame.
 */
package de.prinotor.dranovia.cetp.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CetpDecoder extends ByteToMessageDecoder {
    private static final Logger log = LoggerFactory.getLogger(CetpDecoder.class);

    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf in, List<Object> out) {
        byte[] data = new byte[in.readableBytes()];
        in.readBytes(data);
        if(log.isTraceEnabled()) {
            log.trace("Data: {}",Hex.toHexString(data));
        }
        // A parse failure is thrown out of decode, which Netty passes on to exceptionCaught in
        // CetpHandler, and that closes the connection.
        out.add(CetpMessage.parse(data));
    }
}
