/*
 * Contract for a forwarding target: accept screens flags, the handle overloads receive each
 * message kind, and openResource and closeResource bracket a session.
 */
package com.syrerio.xtela.crawler.forwarding;

public interface DataFilter {
    public boolean accept(int flag);
    public void handle(int flag, InfoMsg msg);
    public void handle(int flag, DebugMsg msg);
    public void handle(int flag, DataMsg msg);
    public void handle(int flag, TraceMsg msg);
    public boolean openResource();
    public boolean closeResource();
}// interface
