package com.bralevo.casino.client.game.proxy.api;

import com.bralevo.casino.gateway.game.messages.BonusDetailRequest;
import com.bralevo.casino.gateway.game.messages.ExtendedGameAdvisorRequest;
import com.bralevo.casino.gateway.game.messages.WaitingMessagesRequest;
import com.bralevo.core.client.api.RequestClass;

import java.util.List;

/**
 * The casino gateway's game calls.
 */
public interface IGameService {
    /**
     * The arguments map in order onto ExtendedGameAdvisorRequest's constructor.
     */
    @RequestClass(ExtendedGameAdvisorRequest.class)
    void extendedGameAdvisor(String sessionToken, int mode, String gameId);

    /**
     * The list becomes the request's message types.
     */
    @RequestClass(WaitingMessagesRequest.class)
    void getWaitingMessages(List<String> messageTypes);

    @RequestClass(BonusDetailRequest.class)
    void getBonusDetail(String remoteBonusId);
}
