/*
 * Carries a list of relations with an extras bundle, both stored as given, with no tag, and
 * returned by getRelations and extra.
 */
package nl.miribex.mpos.eventbus;

import android.os.Bundle;

import com.zalteto.epos.services.data.Relation;

import java.util.List;

public class RelationDataReceivedEvent {

    private final List<Relation>   mData;
    private final Bundle      extra;

    public RelationDataReceivedEvent(List<Relation> data, Bundle extra) {
        mData = data;
        this.extra = extra;
    }

    public List<Relation> getRelations() {
        return mData;
    }

    public Bundle extra() {
        return extra;
    }
}
