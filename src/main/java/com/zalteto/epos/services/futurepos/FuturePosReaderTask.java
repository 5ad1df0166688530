/*
 * Helpers for streaming JSON reader tasks: turning a server error object into a thrown
 * ServiceLayerException, and expanding a menu-attribute bit mask into an EnumSet.
 */
package com.zalteto.epos.services.futurepos;

import android.util.JsonReader;

import com.zalteto.epos.services.R;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.base.ReaderTask;
import com.zalteto.epos.services.data.ErrorInfo;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.utils.ServicesUtils;

import java.io.IOException;
import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

public abstract class FuturePosReaderTask<V> implements ReaderTask<V> {

    /**
     * Reads an error object whose "t" holds the text and "s" the status, skipping other keys, and
     * always throws. Non-blank text becomes the message; otherwise the generic unexpected-error
     * message is used. A missing "s" leaves status null when passed to
     * ServicesUtils.getErrorStatus.
     */
    static void handleErrorMessage(JsonReader reader) throws IOException, ServiceLayerException {
        String text = "";
        String status = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String tag = reader.nextName();
            if ("t".equals(tag)) {
                text = reader.nextString();
            } else if ("s".equals(tag)) {
                status = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (StringUtils.isNotBlank(text)) {
            throw new ServiceLayerException(
                    new ErrorInfo.Builder(ServicesUtils.getErrorStatus(status))
                            .message(text)
                            .extraDetails("Server did not return any message")
                            .build()
            );
        }
        else {
            throw new ServiceLayerException(
                    new ErrorInfo.Builder(ServicesUtils.getErrorStatus(status))
                            .messageId(R.string.msg_unexpected_error)
                            .extraDetails("Server did not return any message")
                            .build()
            );
        }
    }

    /**
     * Includes each attribute whose associated code shares at least one bit with flags. If
     * attributes had codes 1, 2 and 4, flags 5 would select the first and third, and flags 0 gives
     * an empty set.
     */
    static java.util.EnumSet<MenuItem.Attribute> readMenuAttributes(int flags) {
        java.util.EnumSet<MenuItem.Attribute> set = EnumSet.noneOf(MenuItem.Attribute.class);
        for (MenuItem.Attribute a : MenuItem.Attribute.values()) {
            if ((a.getAssociatedCode() & flags) != 0) {
                set.add(a);
            }
        }
        return set;
    }

}
