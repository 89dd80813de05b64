/*
 * Contract that CetpHandler calls with each decoded event. The channel context lets an
 * implementation inspect the connection, such as its TLS session.
 */
package de.prinotor.dranovia.cetp.server;

import de.prinotor.dranovia.events.server.EventReceiver;
import de.dranovia.ws.conn.eventservice.v7.Event;

import io.netty.channel.ChannelHandlerContext;

public interface EventDispatcher {
    boolean addListener(EventReceiver listener);
    boolean removeListener(EventReceiver listener);
    void dispatch(ChannelHandlerContext ctx, Event event);
}
