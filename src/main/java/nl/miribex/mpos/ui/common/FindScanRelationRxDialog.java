package nl.miribex.mpos.ui.common;

import android.app.Activity;

import com.zalteto.epos.services.MenuService;
import com.zalteto.epos.services.OrderService;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.ProcessedToken;
import com.zalteto.epos.services.data.Relation;
import com.zalteto.epos.services.utils.RxUtils;

import java.util.UUID;

import io.reactivex.Maybe;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Links a relation to an order when scan services are on. A scanned or typed code is first handed
 * to the server as a token for the order (MenuService.processInterpretedToken); when the server
 * processed it, the order is linked and the dialog returns true. Otherwise the code is searched as
 * a relation, and the relation picked is set on the order (OrderService.setRelation), also
 * returning true; "remove" clears it. The caller re-opens the order afterwards.
 */
public class FindScanRelationRxDialog extends RelationSearchRxDialog<Boolean> {

    private UUID orderId;

    public FindScanRelationRxDialog(Activity ownerActivity, UUID salesType) {
        super(ownerActivity, salesType);
    }

    public FindScanRelationRxDialog deleteRelationAllowed(boolean value) {
        deleteAllowed = value;
        return this;
    }

    public FindScanRelationRxDialog paymentMethod(PaymentMethod value) {
        paymentMethod = value;
        return this;
    }

    public FindScanRelationRxDialog orderId(UUID value) {
        orderId = value;
        return this;
    }

    @Override
    protected Maybe<Boolean> onSearchToken(String text) {
        return servicesFactory.obtain(MenuService.class)
                .map(service -> service.processInterpretedToken(orderId.toString(), text))
                .compose(RxUtils.applyMaybeSchedulers())
                .flatMap((ProcessedToken token) -> {
                    if (Boolean.TRUE.equals(token.processed())) {
                        return Maybe.just(true);
                    }
                    if (StringUtils.isNotBlank(token.message())) {
                        UiUtils.showToast(ownerActivity, token.message());
                    }
                    return Maybe.empty();
                });
    }

    @Override
    protected Maybe<Boolean> onRelationPicked(Relation relation) {
        return servicesFactory.obtain(OrderService.class)
                .map(service -> service.setRelation(orderId, relation.reservationId()))
                .compose(RxUtils.applyMaybeSchedulers())
                .map(orderData -> true);
    }
}
