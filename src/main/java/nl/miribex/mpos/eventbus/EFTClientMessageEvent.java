/*
 * Event carrying one EFT client message in a public final field.
 */
package nl.miribex.mpos.eventbus;

import com.zalteto.epos.services.data.EFTClientMessage;

public class EFTClientMessageEvent {

    public final EFTClientMessage data;

    public EFTClientMessageEvent(EFTClientMessage data) {

        this.data = data;
    }

}
