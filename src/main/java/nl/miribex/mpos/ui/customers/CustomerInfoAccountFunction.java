package nl.miribex.mpos.ui.customers;

import com.zalteto.epos.services.data.CustomerAccount;

import io.reactivex.functions.Function;

// Hands the account to the presenter's lambda and passes the customer info on.
public final class CustomerInfoAccountFunction implements Function {

    private final CustomerAccountsPresenter.CustomerInfo info;

    public CustomerInfoAccountFunction(CustomerAccountsPresenter.CustomerInfo info) {
        this.info = info;
    }

    @Override
    public final Object apply(Object account) throws Exception {
        // Raw-typed, so any upstream item that is not a CustomerAccount throws ClassCastException
        // here.
        CustomerAccountsPresenter._lambda$null$21(this.info, (CustomerAccount) account);
        return this.info;
    }
}
