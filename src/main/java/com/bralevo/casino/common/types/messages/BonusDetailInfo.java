package com.bralevo.casino.common.types.messages;

/**
 * One bonus: its amount in cents and whether the player has accepted it.
 */
public class BonusDetailInfo {
    public String bonusId;
    public String description;
    /**
     * Cents of currencyCode, held as a long so that amounts beyond int range still fit.
     */
    public long amount;
    public String currencyCode;
    public boolean accepted;

    public BonusDetailInfo() {
    }

    public BonusDetailInfo(String bonusId, String description, long amount, String currencyCode, boolean accepted) {
        this.bonusId = bonusId;
        this.description = description;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.accepted = accepted;
    }
}
