/*
 * Pair of strings, a private code and a lottery code, set through a chained Builder; either stays
 * null if its setter is never called.
 */
package com.zalteto.epos.services.data;

public class FiscalCode {

    private final String privateCode;
    private final String lotteryCode;


    /**
     * The constructor is public, so a FiscalCode can also be created directly from a Builder
     * instead of through build().
     */
    public FiscalCode(Builder builder) {
        this.privateCode = builder.privateCode;
        this.lotteryCode = builder.lotteryCode;
    }

    public String getPrivateCode() {
        return privateCode;
    }

    public String getLotteryCode() {
        return lotteryCode;
    }

    public static class Builder {
        private String privateCode;
        private String lotteryCode;

        public Builder privateCode(String privateCode) {
            this.privateCode = privateCode;

            return this;
        }

        public Builder lotteryCode(String lotteryCode) {
            this.lotteryCode = lotteryCode;

            return this;
        }

        public FiscalCode build() {
            return new FiscalCode(this);
        }
    }
    
}
