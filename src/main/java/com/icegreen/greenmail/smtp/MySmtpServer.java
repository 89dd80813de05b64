/*
 * Runs an SMTP server whose connections use the custom command registry and a fresh MyWorkspace,
 * with a listening socket from a shared factory for secure setups or a plain ServerSocket
 * otherwise.
 */
package com.icegreen.greenmail.smtp;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.server.ProtocolHandler;
import com.icegreen.greenmail.util.ServerSetup;

import de.prinotor.puppetry.controller.mail.ServerSocketFactoryProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import lombok.SneakyThrows;

public class MySmtpServer extends SmtpServer {

    public MySmtpServer(ServerSetup setup, Managers managers) {
        super(setup, managers);
    }

    protected ProtocolHandler createProtocolHandler(Socket s) {
        // A new registry and workspace per socket keep suffix headers and command objects from
        // being shared between connections.
        return new MySmtpHandler(new MySmtpCommandRegistry(), managers.getSmtpManager(), new MyWorkspace(), s);
    }

    public Managers getManagers() {
        return managers;
    }

    @Override
    /**
     * Open the server socket.
     */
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
                // Close the unbound socket on failure, then rethrow; SneakyThrows lets the
                // IOException escape undeclared.
                result.close();
            } catch (IOException ce) {
                log.trace("Ignoring attempt to close connection", ce);
            }
            throw e;
        }
        return result;
    }
}
