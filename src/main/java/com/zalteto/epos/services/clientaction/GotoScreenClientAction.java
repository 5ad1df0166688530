/*
 * Carries a GOTO_SCREEN action together with the screen the client should switch to; the
 * destination is fixed at construction and may be null.
 */
package com.zalteto.epos.services.clientaction;

public class GotoScreenClientAction implements ClientAction {
    public enum Destination {
        PAYMENT_SCREEN
    }

    private final Destination destination;

    public GotoScreenClientAction(Destination dest) {
        destination = dest;
    }

    public Destination getDestination() {
        return destination;
    }

    @Override
    public ID getId() {
        return ID.GOTO_SCREEN;
    }
}
