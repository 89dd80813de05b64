/*
 * Runs a POP3 server whose connections use the custom command registry, with a listening socket
 * from a shared factory for secure setups or a plain ServerSocket otherwise. Each accepted socket
 * gets its own handler and registry, so command objects are not shared between connections.
 */
package com.icegreen.greenmail.pop3;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.server.ProtocolHandler;
import com.icegreen.greenmail.util.ServerSetup;

import de.prinotor.puppetry.controller.mail.ServerSocketFactoryProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import lombok.SneakyThrows;

public class MyPop3Server extends Pop3Server {
    public MyPop3Server(ServerSetup setup, Managers managers) {
        super(setup, managers);
    }

    @Override
    protected ProtocolHandler createProtocolHandler(Socket socket) {
        return new Pop3Handler(new MyPop3CommandRegistry(), managers.getUserManager(), socket);
    }

    public Managers getManagers() {
        return managers;
    }

    @Override
    @SneakyThrows
    protected ServerSocket openServerSocket() {
        ServerSocket result;
        if (setup.isSecure()) {
            result = ServerSocketFactoryProvider.getFactory().createServerSocket();
        } else {
            result = new ServerSocket();
        }
        // Set before bind, as it is only defined then, so the port can be bound while an earlier
        // connection on it is still in a timeout state.
        result.setReuseAddress(true);
        try {
            result.bind(new InetSocketAddress(bindTo, setup.getPort()));
        } catch (IOException e) {
            // close the socket if an error happens
            try {
                // Closing here keeps a failed bind from leaving the unbound socket open before the
                // IOException is rethrown; SneakyThrows lets it pass undeclared.
                result.close();
            } catch (IOException ce) {
                log.trace("Ignoring attempt to close connection", ce);
            }
            throw e;
        }
        return result;
    }
}
