package nl.miribex.mpos.ui.common;

import android.app.Activity;

import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.Relation;

import java.util.UUID;

import io.reactivex.Maybe;

/**
 * Rx form of FindRelationDialog: searches relations and returns the one picked. With removal
 * allowed, "remove" returns a relation without reservation id (the caller then clears the
 * order's relation). With customerAccount, only relations with a customer account are searched.
 */
public class FindRelationRxDialog extends RelationSearchRxDialog<Relation> {

    private boolean customerAccount;

    public FindRelationRxDialog(Activity ownerActivity, UUID salesType) {
        super(ownerActivity, salesType);
    }

    public FindRelationRxDialog deleteRelationAllowed(boolean value) {
        deleteAllowed = value;
        return this;
    }

    public FindRelationRxDialog paymentMethod(PaymentMethod value) {
        paymentMethod = value;
        return this;
    }

    public FindRelationRxDialog customerAccount(boolean value) {
        customerAccount = value;
        return this;
    }

    @Override
    protected boolean customerAccountsOnly() {
        return customerAccount;
    }

    @Override
    protected Maybe<Relation> onRelationPicked(Relation relation) {
        return Maybe.just(relation);
    }
}
